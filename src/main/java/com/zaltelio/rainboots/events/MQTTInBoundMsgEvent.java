/*
 * Pairs an MQTT message with a client id string; both are set once in the constructor and then
 * only read through getters.
 */
package com.zaltelio.rainboots.events;

import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;

public class MQTTInBoundMsgEvent extends AbstractMsgEvent {
    
    String clientId;

    AbstractMqttMessage message;

    public MQTTInBoundMsgEvent(String clientId, AbstractMqttMessage message) {
        super();
        this.clientId = clientId;
        this.message = message;
    }

    public String getClientId() {
        return clientId;
    }

    public AbstractMqttMessage getMessage() {
        return message;
    }

}
