/*
 * Disconnect message type with nothing beyond its parent class.
 */
package com.zaltelio.rainboots.proto.messages;

public class MqttDisconnectMessage extends AbstractMqttMessage{


}
