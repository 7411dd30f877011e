/*
 * Closes the channel from Netty's idle callback once the configured reader, writer or all-idle
 * period passes with no traffic. It does not pass the IdleStateEvent down the pipeline, as
 * IdleStateHandler would.
 */
package com.zaltelio.rainboots.server.handler;

import com.zaltelio.rainboots.context.RainbootsContext;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes an MQTT connection that stays idle for the given seconds; 0 turns a kind of idle off.
 */
public class RainbootsIdleHandler extends IdleStateHandler {

	static final Logger logger = LoggerFactory.getLogger(RainbootsIdleHandler.class);

	public RainbootsIdleHandler(int readerIdleTimeSeconds, int writerIdleTimeSeconds, int allIdleTimeSeconds) {
		super(readerIdleTimeSeconds, writerIdleTimeSeconds, allIdleTimeSeconds);
	}

	@Override
	protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws Exception {
		// Logs null as the client id when none has been stored on the channel yet.
		logger.debug("client id : {} is {}, close", ctx.channel().attr(RainbootsContext.CLIENT_ID_KEY).get(), evt.state());
		ctx.close();
	}
}
