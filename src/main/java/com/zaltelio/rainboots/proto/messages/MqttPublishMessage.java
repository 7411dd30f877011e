/*
 * Carries a PUBLISH after its fixed header: the topic name and the payload bytes, with the message
 * id from AbstractMqttMessageIdMessage. The push fields tie the message to the push request it
 * came from: its type, target client id, request id, expiry time and unActivePublish. Of these,
 * requestId, expiredTime and unActivePublish have setters only.
 */
package com.zaltelio.rainboots.proto.messages;

import java.nio.ByteBuffer;

public class MqttPublishMessage extends AbstractMqttMessageIdMessage {

	private String topicName;
	private ByteBuffer payload;

	// push fields, set when a push request is published
	private PushProtos.PushRequest.PushType pushType;
	private String clientId;
	private String requestId;
	private long expiredTime;
	private boolean unActivePublish;

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public ByteBuffer getPayload() {
		return payload;
	}

	public void setPayload(ByteBuffer payload) {
		this.payload = payload;
	}

	public PushProtos.PushRequest.PushType getPushType() {
		return pushType;
	}

	public void setPushType(PushProtos.PushRequest.PushType pushType) {
		this.pushType = pushType;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setExpiredTime(long expiredTime) {
		this.expiredTime = expiredTime;
	}

	public void setUnActivePublish(boolean unActivePublish) {
		this.unActivePublish = unActivePublish;
	}
}
