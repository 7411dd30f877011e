/*
 * Pairs an MQTT message with a Netty Channel; both are private and set only by the constructor, so
 * the pairing cannot change afterwards.
 */
package com.zaltelio.rainboots.events;

import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;

import io.netty.channel.Channel;

public class MQTTOutBoundMsgEvent extends AbstractMsgEvent {
    private Channel channel;
    
    private AbstractMqttMessage message;
    
    public MQTTOutBoundMsgEvent(Channel channel, AbstractMqttMessage message) {
        super();
        this.channel = channel;
        this.message = message;
    }

    public Channel getChannel() {
        return channel;
    }

    public AbstractMqttMessage getMessage() {
        return message;
    }
}
