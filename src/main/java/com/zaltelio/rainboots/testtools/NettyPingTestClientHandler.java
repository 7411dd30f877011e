package com.zaltelio.rainboots.testtools;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for a text channel that only logs incoming strings and keeps NettyTestClient's channel
 * set and disconnect count up to date.
 */
public class NettyPingTestClientHandler extends SimpleChannelInboundHandler<String> {
	final static Logger logger = LoggerFactory.getLogger(NettyPingTestClientHandler.class);
	
	public NettyPingTestClientHandler(){}
	
	@Override
	public void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
		// At most the first 10 characters are logged.
		logger.debug("client received msg : {}", msg.substring(0, Math.min(10, msg.length())));
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception{
		// Closing makes the channel go inactive, where it is counted as disconnected once.
		ctx.close();
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception
	{
		NettyTestClient.removeChannel(ctx.channel());
		super.channelInactive(ctx);
	}

}
