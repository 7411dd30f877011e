/*
 * An empty event subtype; its class is its only information.
 */
package com.zaltelio.rainboots.events;

public class InitEvent extends AbstractMsgEvent {

	public InitEvent() {
		super();
	}
	
}
