/*
 * Ping response type, which BaseChannelHandler writes back for each PINGREQ.
 */
package com.zaltelio.rainboots.proto.messages;

public class MqttPingRespMessage extends AbstractMqttZeroMessage {

}
