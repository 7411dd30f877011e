/*
 * Publish acknowledgement whose int constructor assigns the inherited identifier field directly.
 */
package com.zaltelio.rainboots.proto.messages;

public class MqttPubAckMessage extends AbstractMqttMessageIdMessage {
	
	public MqttPubAckMessage() {}
	
	public MqttPubAckMessage(int messageId) {
		this.messageId = messageId;
	}
}
