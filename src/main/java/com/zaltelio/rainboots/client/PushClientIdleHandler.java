/*
 * Netty idle handler for push-server channels. When nothing has been written for the writer
 * timeout, it sends a PING RainbootsMsg that carries the channel's server id. When nothing has
 * been read for the reader timeout, it closes the channel. Other idle states are only logged.
 */
package com.zaltelio.rainboots.client;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.messages.PushProtos;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushClientIdleHandler extends IdleStateHandler {

    static final Logger logger = LoggerFactory.getLogger(PushClientIdleHandler.class);

    /**
     * Timeouts are in seconds, and Netty disables any kind that is given as 0.
     */
    public PushClientIdleHandler(int readerIdleTimeSeconds, int writerIdleTimeSeconds, int allIdleTimeSeconds) {
        super(readerIdleTimeSeconds, writerIdleTimeSeconds, allIdleTimeSeconds);
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws Exception {
        // Calling super still passes the idle event on, so later handlers also see it.
        super.channelIdle(ctx, evt);

        // Read from the channel attribute; Netty returns null when it was never set.
        String serverId = ctx.channel().attr(RainbootsContext.PUSH_SERVER_ID_KEY).get();

        logger.info("{} push server channel is idle", serverId);

        // In the ping envelope, chksum is set to the serialized byte size of the Ping body, and
        // version and alpha are both 1.
        if (evt.state() == IdleState.WRITER_IDLE) {

            // Ping 보내기
            PushProtos.Ping ping = PushProtos.Ping.newBuilder()
                    .setServerId(serverId)
                    .build();

            // rainboot message를 만든다.
            PushProtos.RainbootsMsg req = PushProtos.RainbootsMsg.newBuilder()
                    .setType(PushProtos.MsgType.PING)
                    .setVer(RainbootsContext.PROTO_VER)
                    .setAlpha(RainbootsContext.PUSH_DEFAULT_ALPHA)
                    .setChksum(ping.getSerializedSize())
                    .setPing(ping)
                    .build();

            // Writing through ctx starts at this handler, so only the outbound handlers in front
            // of it encode the message.
            ctx.writeAndFlush(req);


        } else if (evt.state() == IdleState.READER_IDLE) {
            logger.debug("server id : {} is READER IDLE", serverId);
            // A silent server is treated as dead, and the channel is closed.
            ctx.close();
        }
    }

}
