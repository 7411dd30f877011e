/*
 * Ping request message type that adds nothing to its parent class.
 */
package com.zaltelio.rainboots.proto.messages;

public class MqttPingReqMessage extends AbstractMqttMessage{
	
}
