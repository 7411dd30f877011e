/*
 * Publish-received message with only a default constructor, so the identifier comes from
 * setMessageId.
 */
package com.zaltelio.rainboots.proto.messages;

public class MqttPubRecMessage extends AbstractMqttMessageIdMessage {
	
}
