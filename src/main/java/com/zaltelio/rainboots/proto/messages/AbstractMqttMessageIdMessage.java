/*
 * Base for message types that carry a packet identifier, held as a nullable Integer that stays
 * null when the no-argument constructor is used.
 */
package com.zaltelio.rainboots.proto.messages;

public class AbstractMqttMessageIdMessage extends AbstractMqttMessage{
	
	protected Integer messageId;
	
	public AbstractMqttMessageIdMessage() {};
	
	public AbstractMqttMessageIdMessage(Integer msgId) {
		messageId = msgId;
	}
	
	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

}
