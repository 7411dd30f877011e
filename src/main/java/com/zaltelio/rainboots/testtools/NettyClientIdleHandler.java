/*
 * Idle-time handler for test client channels. When nothing has been written for the writer
 * timeout, it sends a PINGREQ to keep the session alive; when nothing has been read for the reader
 * timeout, it closes the connection.
 */
package com.zaltelio.rainboots.testtools;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.messages.MqttPingReqMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientIdleHandler extends IdleStateHandler  {

	final static Logger logger = LoggerFactory.getLogger(NettyClientIdleHandler.class);
	
	public NettyClientIdleHandler(int readerIdleTimeSeconds, int writerIdleTimeSeconds, int allIdleTimeSeconds) {
		super(readerIdleTimeSeconds, writerIdleTimeSeconds, allIdleTimeSeconds);
		
	}
	
	@Override
	protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws Exception{
		// The superclass call passes the event on down the pipeline before it is acted on here; an
		// ALL_IDLE event gets no action.
		super.channelIdle(ctx, evt);
		
		String clientId = ctx.attr(RainbootsContext.CLIENT_ID_KEY).get();
		if(evt.state() == IdleState.WRITER_IDLE) {
			logger.debug("client id : {} is WRITE IDLE AFTER SEND PING",clientId);
			ctx.channel().writeAndFlush(new MqttPingReqMessage());
		} 
		else if (evt.state() == IdleState.READER_IDLE) {
			logger.debug("client id : {} is READER IDLE",clientId);
			//reader idle일 경우 접속 종료 처리
			ctx.close();
		}
	}

}
