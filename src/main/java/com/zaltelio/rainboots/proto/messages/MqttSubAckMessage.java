/*
 * Subscribe acknowledgement holding QOSLevel entries in call order in a list that starts empty.
 * getQosLevels returns the field itself, so changes a caller makes through it show up in toString.
 * setQosLevels swaps in the caller's list.
 */
package com.zaltelio.rainboots.proto.messages;

import java.util.ArrayList;
import java.util.List;

public class MqttSubAckMessage extends AbstractMqttMessageIdMessage {

	List<QOSLevel> qosLevels = new ArrayList<QOSLevel>();
	
	public List<QOSLevel> getQosLevels() {
		return qosLevels;
	}

	public void setQosLevels(List<QOSLevel> qosLevels) {
		this.qosLevels = qosLevels;
	}
	
	public void addQosLevel(QOSLevel level) {
		this.qosLevels.add(level);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString() + " ");
		sb.append("qosLevels :" + this.qosLevels.toString() + " ");
		sb.append("messageId :" + this.getMessageId() + " ");
		
		
		return sb.toString();
	}

	
}
