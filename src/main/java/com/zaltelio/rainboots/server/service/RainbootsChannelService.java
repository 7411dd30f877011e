/*
 * Declares what callers use to reach the MQTT channel layer: counts of connected users and of
 * active users per topic, a per-client activity check, handing over inbound protocol messages,
 * pushing outbound messages, connecting, closing a lost connection, reporting queue size, and
 * stopping.
 */
package com.zaltelio.rainboots.server.service;

import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.MqttConnectMessage;
import com.zaltelio.rainboots.proto.messages.PushProtos;

import io.netty.channel.ChannelHandlerContext;

public interface RainbootsChannelService {

	public int getConnectUserCount();
	
	public boolean isActiveChannel(String clientId);

	public void lostConnection(String clientId, ChannelHandlerContext ctx);
	
	public void handelProtocolMessage(String clientId, AbstractMqttMessage msg);

	public boolean publish(PushProtos.PushRequest.PushType publishType, String requestId, String topic, int publishQos, String clientId, String message, int messageId, long expiredTime, boolean unActivePublish);
	
	void processStop();
	
	public long getRingSize();
	
	void processConnect(MqttConnectMessage msg);
	
	public int getActiveUserCount(String topic);
}
