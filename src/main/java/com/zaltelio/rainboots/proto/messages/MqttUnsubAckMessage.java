/*
 * Declares the UnsubAck message type, which adds no fields or methods to
 * AbstractMqttMessageIdMessage.
 */
package com.zaltelio.rainboots.proto.messages;

public class MqttUnsubAckMessage extends AbstractMqttMessageIdMessage{
	
}
