/*
 * Abstract base that adds no fields or methods to its parent message class.
 */
package com.zaltelio.rainboots.proto.messages;

public abstract class AbstractMqttZeroMessage extends AbstractMqttMessage{

}
