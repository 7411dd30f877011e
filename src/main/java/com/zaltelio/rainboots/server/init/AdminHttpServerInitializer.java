/*
 * Builds each admin channel. HttpServerCodec turns bytes into HTTP request objects and encodes
 * responses back into bytes, and the autowired AdminHttpServerHandler receives the decoded
 * requests.
 */
package com.zaltelio.rainboots.server.init;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.server.handler.AdminHttpServerHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Admin API pipeline: the HTTP server codec, then AdminHttpServerHandler.
 */
@Component
@Qualifier("adminHttpServerInitializer")
@ChannelHandler.Sharable
public class AdminHttpServerInitializer extends ChannelInitializer<SocketChannel> {

	/**
	 * Spring injects one handler instance, and it goes into every channel's pipeline, so Netty
	 * requires it to be sharable, just as this initializer is.
	 */
	@Autowired
	private AdminHttpServerHandler adminHttpServerHandler;

	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();

		pipeline.addLast("codec", new HttpServerCodec());
		pipeline.addLast(RainbootsContext.HANDLER, adminHttpServerHandler);
	}
}
