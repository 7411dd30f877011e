/*
 * Declares a message type with no members of its own beyond those of AbstractMqttZeroMessage.
 */
package com.zaltelio.rainboots.proto.messages;

public class WrongMessage extends AbstractMqttZeroMessage {
}
