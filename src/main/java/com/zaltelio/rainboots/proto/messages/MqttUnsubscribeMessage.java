/*
 * Holds the topic filters named by one UNSUBSCRIBE, in the order they were added, with the message
 * id from its superclass.
 */
package com.zaltelio.rainboots.proto.messages;

import java.util.ArrayList;
import java.util.List;

public class MqttUnsubscribeMessage extends AbstractMqttMessageIdMessage {

	private List<String> topics = new ArrayList<String>();

	public List<String> getTopics() {
		return topics;
	}

	public void addTopic(String topic) {
		this.topics.add(topic);
	}
}
