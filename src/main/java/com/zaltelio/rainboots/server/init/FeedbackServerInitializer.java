/*
 * Builds each feedback channel's pipeline. Inbound, a frame is cut by its length prefix and parsed
 * as a FeedbackRequest. Outbound, the response is serialized first and then given its length
 * prefix, because outbound handlers run from the last one added back to the first.
 */
package com.zaltelio.rainboots.server.init;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.messages.FeedbackProtos;
import com.zaltelio.rainboots.server.handler.FeedbackServerHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;

/**
 * Feedback pipeline: 4-byte length frames, a protobuf FeedbackRequest in and a FeedbackResponse
 * out, as FeedbackService frames them. The handler is the context's feedbackServerHandler bean.
 */
public class FeedbackServerInitializer extends ChannelInitializer<SocketChannel> {

	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();

		// Reads a 4-byte big-endian length at offset 0 and strips it. A frame 00 00 00 05 followed
		// by five bytes reaches the protobuf decoder as just those five bytes. Lengths over
		// 1048576 fail with TooLongFrameException.
		pipeline.addLast(RainbootsContext.FRAME_DECODER, new LengthFieldBasedFrameDecoder(1048576, 0, 4, 0, 4));
		pipeline.addLast(RainbootsContext.PROTO_BUF_DECODER, new ProtobufDecoder(FeedbackProtos.FeedbackRequest.getDefaultInstance()));
		pipeline.addLast(RainbootsContext.FRAME_ENCODER, new LengthFieldPrepender(4));
		pipeline.addLast(RainbootsContext.PROTO_BUF_ENCODER, new ProtobufEncoder());
		pipeline.addLast(RainbootsContext.HANDLER, (FeedbackServerHandler) RainbootsContext.getBean("feedbackServerHandler"));
	}
}
