/*
 * Client-side handler for decoded MQTT messages. It dispatches on the message type, records
 * accepted CONNACKs and delivered messages in NettyTestClient's shared counters, and answers the
 * publish acknowledgement steps the server expects. It is marked sharable, so one instance may sit
 * in many pipelines. It reads the client id from the channel attribute set when the CONNECT was
 * sent.
 */
package com.zaltelio.rainboots.testtools;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.MqttConnAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttPingReqMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubCompMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRecMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRelMessage;
import com.zaltelio.rainboots.proto.messages.MqttPublishMessage;
import com.zaltelio.rainboots.server.service.RainbootsChannelService;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a client-side channel.
 */
@ChannelHandler.Sharable
public class NettyTestClientHandler extends SimpleChannelInboundHandler<AbstractMqttMessage> {
	
	final static Logger logger = LoggerFactory.getLogger(NettyTestClientHandler.class);
	
	private RainbootsChannelService mqttMessaging;
	
	public RainbootsChannelService getMqttMessaging() {
		return mqttMessaging;
	}
	
	
	
	@Override
	public void handlerAdded(ChannelHandlerContext ctx)throws Exception
	{
		super.handlerAdded(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, AbstractMqttMessage msg) throws Exception {
		if(msg instanceof AbstractMqttMessage){

			switch (msg.getMessageType()) {
			case 2: // CONNACK
			{
				logger.debug("CONNECT ACK DECODE {}, returnCode:{}", ctx.channel().attr(RainbootsContext.CLIENT_ID_KEY).get(), ((MqttConnAckMessage) msg).getReturnCode());
				// Any return code other than ACCEPTED closes the connection, so only accepted
				// sessions are counted.
				if(((MqttConnAckMessage) msg).getReturnCode() == MqttConnAckMessage.ACCEPTED)
				{
					NettyTestClient.addConnAckCount();
				}
				else
				{
					logger.info("deny connect message");
					ctx.close();
				}
				break;
			}
			case 3: // PUBLISH
			{
				// A delivered message is counted once whatever its QoS: QoS 0 right here, QoS 1
				// after the PUBACK is sent, and QoS 2 only later, when the PUBREL arrives after
				// this PUBREC reply.
				if (AbstractMqttMessage.QOSLevel.EXACTLY_ONCE == msg.getQosLevel()) {
					logger.info("QOS 2 : PUBLISH DECODE -> PUBLISH RECEIVED {}",ctx.channel().attr(RainbootsContext.CLIENT_ID_KEY).get());
					MqttPubRecMessage message = new MqttPubRecMessage();
					// The PUBREC carries the publish's message id so that it matches the pending
					// QoS 2 delivery.
					message.setMessageId(((MqttPublishMessage) msg).getMessageId());
					
					ctx.writeAndFlush(message);
				}
				else if (AbstractMqttMessage.QOSLevel.LEAST_ONCE == msg.getQosLevel()) {
					logger.info("QOS 1 : PUBLISH DECODE -> PUBLISH ACK {}",ctx.channel().attr(RainbootsContext.CLIENT_ID_KEY).get());
					ctx.writeAndFlush(new MqttPubAckMessage(((MqttPublishMessage) msg).getMessageId()));
					NettyTestClient.addReceivedMessageCount();
				}
				else {
					NettyTestClient.addReceivedMessageCount();
				}
				
				
				break;
			}
			case 13: // PINGRESP
			{
				logger.info("ping response ");
				break;
			}
			case 6: // PUBREL
			{
				// QOS2 시 사용
				logger.info("PUBLISH RELEASE DECODE -> PUBLISH COMPLETE {}",ctx.channel().attr(RainbootsContext.CLIENT_ID_KEY).get());
				NettyTestClient.addReceivedMessageCount();
				// The PUBCOMP echoes the PUBREL's message id and ends the QoS 2 exchange.
				ctx.writeAndFlush(new MqttPubCompMessage(((MqttPubRelMessage)msg).getMessageId()));
				break;
			}
			case 12: // PINGREQ
			{
				ctx.writeAndFlush(new MqttPingReqMessage());
				break;
			}
			case 14: // DISCONNECT
			{
				ctx.channel().close();
				break;
			}

			default:
				break;
			}
		}
	}
	


	/**
	 * The superclass call passes the exception on to the next handler, and the channel is then
	 * closed here regardless.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		super.exceptionCaught(ctx, cause);
		cause.printStackTrace();
		ctx.channel().close();
	}

}
