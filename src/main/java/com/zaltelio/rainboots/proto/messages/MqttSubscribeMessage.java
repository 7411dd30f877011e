/*
 * Subscribe request holding an ordered list of Couple entries, each pairing a requested QoS byte
 * with a topic string. subscriptions() returns the list itself, and addSubscription appends in
 * call order without removing duplicates.
 */
package com.zaltelio.rainboots.proto.messages;

import java.util.ArrayList;
import java.util.List;

public class MqttSubscribeMessage extends AbstractMqttMessageIdMessage {
    /**
     * Immutable pair: both fields are set only in the constructor and have no setters.
     */
    public static  class Couple {
        private byte qos;
        private String topic;
        
        public Couple(byte qos, String topic) {
            this.qos = qos;
            this.topic = topic;
        }
        
        public byte getQos() {
            return qos;
        }
        
        public String getTopic() {
            return topic;
        }
    }
    
    private List<Couple> subscriptions = new ArrayList<Couple>();
    
    public List<Couple> subscriptions() {
        return this.subscriptions;
    }
    
    public void addSubscription(Couple subscription) {
        this.subscriptions.add(subscription);
    }
}
