/*
 * An empty event subtype; its class is its only information.
 */
package com.zaltelio.rainboots.events;

public class StopEvent extends AbstractMsgEvent {

	public StopEvent() {
		super();
	}
}
