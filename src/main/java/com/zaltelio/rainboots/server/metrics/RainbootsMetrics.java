/*
 * Counter contract for connections, disconnections, publishes, publish completions and two extra
 * channel kinds. Each event has a total form and, where given, a topic form, plus a call that
 * starts periodic reporting.
 */
package com.zaltelio.rainboots.server.metrics;

public interface RainbootsMetrics  {

	public void setChannelGroupSize(int usersize);
	public void increamentChannel();
	public void increamentChannel(String topic);
	public void decreamentChannel();
	public void decreamentChannel(String topic);
	
	/**
	 * Counts a disconnect; the implementation also lowers the live connection count.
	 */
	public void increamentDisconnectChannel();
	public void increamentDisconnectChannel(String topic);
	
	public void increamentPub();
	public void increamentPubComp();
	public void increamentPub(String topic);
	public void increamentPubComp(String topic);


	public void startMetrics();

	public void increamentAdminApiChannel();
	public void decreamentAdminApiChannel();

	public void increamentPushSendChannel();
	public void decreamentPushSendChannel();

}
