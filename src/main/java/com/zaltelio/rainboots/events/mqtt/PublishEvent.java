/*
 * Describes one publish: topic, push type, QoS, payload, retain flag, client id, request id,
 * message id and expiry time. It can be built from a received MqttPublishMessage, which copies
 * topic and QoS, and the message id for QoS above MOST_ONCE, but not the payload. It can also be
 * built from explicit values, where the nine-argument form delegates to the seven-argument one and
 * adds message id and expiry. Every field stays mutable through setters.
 */
package com.zaltelio.rainboots.events.mqtt;

import com.zaltelio.rainboots.events.AbstractMsgEvent;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.MqttPublishMessage;
import com.zaltelio.rainboots.proto.messages.PushProtos;

import java.nio.ByteBuffer;

public class PublishEvent extends AbstractMsgEvent {
	
    String topic;
    
    PushProtos.PushRequest.PushType publishType;

    AbstractMqttMessage.QOSLevel qosLevel;
    
    /**
     * The buffer is stored by reference, so reading it through getMessage moves the same position
     * that the code passing it in holds.
     */
    ByteBuffer message;
    
    boolean retainFlag = false;
    
    String clientId;
    
    String requestId;
    
    long expiredTime;
    
    int messageId;
    
    /**
     * Leaves message, publishType and requestId null, retainFlag false and expiredTime 0, so code
     * reading getMessage from an event built this way must handle null.
     */
    public PublishEvent(MqttPublishMessage message, String clientId) {
        qosLevel = message.getQosLevel();
        topic = message.getTopicName();
        this.clientId = clientId;
        // At MOST_ONCE the incoming message's id is not read and messageId stays 0, matching MQTT,
        // where QoS 0 publishes carry no packet identifier.
        if ( this.qosLevel != AbstractMqttMessage.QOSLevel.MOST_ONCE) {
            this.messageId = message.getMessageId();
        }
    }
    
    
    /**
     * messageId and expiredTime keep their default 0 unless set later or supplied by the
     * nine-argument form.
     */
    public PublishEvent(PushProtos.PushRequest.PushType publishType, String reqId, String topic, AbstractMqttMessage.QOSLevel qosLevel, ByteBuffer message, boolean retainFlag, String clientId) {
    	this.publishType = publishType;
        this.qosLevel = qosLevel;
        this.topic = topic;
        this.qosLevel = qosLevel;
        this.message = message;
        this.retainFlag = retainFlag;
        this.clientId = clientId;
        this.requestId = reqId;
    }
    
    public PublishEvent(PushProtos.PushRequest.PushType publishType, String reqId, String topic, AbstractMqttMessage.QOSLevel qosLevel, ByteBuffer message, boolean retainFlag, String clientId, int messageId, long expiredTime) {
    	this(publishType, reqId, topic, qosLevel, message, retainFlag, clientId);
        this.messageId = messageId;
        this.expiredTime = expiredTime;
        
    }
    
    public String getTopic() {
        return topic;
    }
    
    public void setTopic(String topic) {
        this.topic = topic;
    }
    
    public AbstractMqttMessage.QOSLevel getQosLevel() {
        return qosLevel;
    }
    
    public void setQosLevel(AbstractMqttMessage.QOSLevel qosLevel) {
        this.qosLevel = qosLevel;
    }
    
    public ByteBuffer getMessage() {
        return message;
    }
    
    public void setMessage(ByteBuffer message) {
        this.message = message;
    }
    
    public boolean isRetainFlag() {
        return retainFlag;
    }

    public void setRetainFlag(boolean retainFlag) {
        this.retainFlag = retainFlag;
    }

    public String getClientId() {
        return clientId;
    }
    
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }
    
    public void setRequestId(String requestId) {
    	this.requestId = requestId;
    }
    
    public String getRequestId() {
    	return this.requestId;
    }
    
    public PushProtos.PushRequest.PushType getPublishType() {
		return publishType;
	}
    
    public void setPublishType(PushProtos.PushRequest.PushType publishType) {
		this.publishType = publishType;
	}
    
    public long getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(long expiredTime) {
		this.expiredTime = expiredTime;
	}
	
	@Override
    public String toString() {
        // Omits payload, push type, request id and expiry time.
        return String.format("MqttPUblishEvent { messageId=%s, clientId=%s, retainFlag=%s, qosLevel=%s, topic=%s }", messageId, clientId, retainFlag, qosLevel, topic);
    }
    
    
}
