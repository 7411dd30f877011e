/*
 * Abstract shareable Netty inbound handler for decoded MQTT messages. It attaches the channel
 * context to each message and dispatches on the numeric control packet type. CONNECT and the
 * publish/subscribe types go to RainbootsChannelService, PINGREQ is answered directly, and
 * DISCONNECT closes the channel. Subclasses decide what happens when a channel becomes active. The
 * client id is read from the CLIENT_ID_KEY channel attribute, which this class never sets, so it
 * can be null.
 */
package com.zaltelio.rainboots.server.handler;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.MqttConnectMessage;
import com.zaltelio.rainboots.proto.messages.MqttPingRespMessage;
import com.zaltelio.rainboots.server.service.RainbootsChannelService;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ChannelHandler.Sharable
public abstract class BaseChannelHandler extends SimpleChannelInboundHandler<AbstractMqttMessage> {
	
	static final Logger logger = LoggerFactory.getLogger(BaseChannelHandler.class);
	
	/**
	 * Injected by Spring or replaced through setMqttServie, and used for every forwarded message
	 * type.
	 */
	@Autowired protected RainbootsChannelService rainbootsService;
	
	public abstract void rainbootsChannelActive(ChannelHandlerContext ctx) throws Exception;

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
	    // The superclass is not called, so the active event stops here unless the subclass
	    // forwards it.
	    rainbootsChannelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Closes the channel without forwarding the inactive event to later handlers.
		ctx.close();
	}

    @Override
	public void channelRead0(ChannelHandlerContext ctx, AbstractMqttMessage message) {
		
		if(message instanceof AbstractMqttMessage) {
			String clientId = ctx.channel().attr(RainbootsContext.CLIENT_ID_KEY).get();
			// Set before dispatch, because processConnect receives only the message and needs it
			// to reach this channel.
			message.setChannelHandlerContext(ctx);
			
			// MQTT control packet types
			switch(message.getMessageType()) {
				
				case 1 : // CONNECT
					// The cast requires type 1 to arrive as MqttConnectMessage. Any other class
					// throws ClassCastException, which Netty routes to exceptionCaught.
					rainbootsService.processConnect((MqttConnectMessage) message); 
					break; 
					
				case 3 : // PUBLISH
					logger.debug("PUBLISH : {}", clientId);
					// clientId is null if nothing has set the attribute yet, and it is passed on
					// as is.
					rainbootsService.handelProtocolMessage(clientId, message); 
					break; 
					
				case 4:  // PUBACK
				case 5:  // PUBREC
				case 6:  // PUBREL
				case 7:  // PUBCOMP
				case 8:  // SUBSCRIBE
				// Types not listed, such as 2, 9 and 11, fall to the default case and are dropped.
				case 10: // UNSUBSCRIBE
					rainbootsService.handelProtocolMessage(clientId, message); 
					break;
					
				case 12: // PINGREQ
					logger.debug("PINGREQ : {}", clientId);
					// Answered without the service, and flushed immediately.
					ctx.writeAndFlush(new MqttPingRespMessage()); 
					break;
					
				case 13: // PINGRESP
					logger.debug("PINGRESP : {}", clientId);
					break; // ignored
					
				case 14: // DISCONNECT
					logger.debug("DISCONNECT : {}", clientId);
					ctx.close(); 
					break; // close the channel
					
				default : 
					break;
			}
		}
	}
	
	public void setMqttServie(RainbootsChannelService mqttService) {
		this.rainbootsService = mqttService;
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		String clientId = ctx.channel().attr(RainbootsContext.CLIENT_ID_KEY).get();

		// Errors on channels without a client id are not logged, and the channel is closed either
		// way.
		if ((clientId != null) && !"".equals(clientId)) {
			logger.error("exceptionCaught clientId:{}, ip:{}, error:{}", clientId, ctx.channel().remoteAddress().toString(), cause.getMessage());
			if(logger.isDebugEnabled()) logger.debug("error : {}", cause);
		}

		ctx.close();
	}
}
