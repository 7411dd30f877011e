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
		// Messages shorter than 10 characters throw StringIndexOutOfBoundsException, which goes to
		// exceptionCaught.
		logger.debug("client received msg : {}", msg.substring(0, 10));
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception{
		// A failing channel can also go inactive, so it may be counted as disconnected twice.
		NettyTestClient.removeChannel(ctx.channel());
		ctx.close();
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception
	{
		NettyTestClient.removeChannel(ctx.channel());
		super.channelInactive(ctx);
	}

}
