/*
 * Builds each push-send channel's pipeline. Inbound frames are cut by their 4-byte length prefix
 * and parsed as RainbootsMsg. Outbound messages are serialized and then given a length prefix,
 * because outbound handlers run from the last one added back to the first.
 */
package com.zaltelio.rainboots.server.init;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.messages.PushProtos;
import com.zaltelio.rainboots.server.handler.PushSendServerHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Push-send pipeline: 4-byte length frames carrying a protobuf RainbootsMsg, as
 * PushSendClientServiceImpl frames them.
 */
@Component
@Qualifier("pushSendServerInitializer")
@ChannelHandler.Sharable
public class PushSendServerInitializer extends ChannelInitializer<SocketChannel> {

	/**
	 * One injected handler joins every channel's pipeline, which is why this initializer is marked
	 * Sharable too.
	 */
	@Autowired
	private PushSendServerHandler pushSendServerHandler;

	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();

		// Same length framing as the feedback pipeline, but it allows frames of up to 8096000
		// bytes; the test's exchange helper writes this framing by hand.
		pipeline.addLast(RainbootsContext.FRAME_DECODER, new LengthFieldBasedFrameDecoder(8096000, 0, 4, 0, 4));
		pipeline.addLast(RainbootsContext.PROTO_BUF_DECODER, new ProtobufDecoder(PushProtos.RainbootsMsg.getDefaultInstance()));
		pipeline.addLast(RainbootsContext.FRAME_ENCODER, new LengthFieldPrepender(4));
		pipeline.addLast(RainbootsContext.PROTO_BUF_ENCODER, new ProtobufEncoder());
		pipeline.addLast(RainbootsContext.HANDLER, pushSendServerHandler);
	}
}
