/*
 * Publish-release message whose int constructor forwards the identifier to the parent constructor.
 */
package com.zaltelio.rainboots.proto.messages;

public class MqttPubRelMessage extends AbstractMqttMessageIdMessage {
	
	public MqttPubRelMessage() {}
	
	public MqttPubRelMessage(int messageId) {
		super(messageId);
	}
}
