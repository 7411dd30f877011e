/*
 * Publish-complete message whose int constructor passes the autoboxed identifier to the parent.
 */
package com.zaltelio.rainboots.proto.messages;

public class MqttPubCompMessage extends AbstractMqttMessageIdMessage {

	public MqttPubCompMessage() {}
	
	public MqttPubCompMessage(int messageId) {
		super(messageId);
	}
}
