/*
 * Records every newly active TCP connection in one static channel group that all instances and
 * pipelines share, and logs the peer address as each connection arrives.
 */
package com.zaltelio.rainboots.server.handler;

import com.zaltelio.rainboots.server.service.RainbootsChannelService;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("tcpChannelHandler")
@ChannelHandler.Sharable
public class TcpChannelHandler  extends BaseChannelHandler{
    static final Logger logger = LoggerFactory.getLogger(TcpChannelHandler.class);
    @Autowired private RainbootsChannelService rainbootsService;

    /**
     * Netty's DefaultChannelGroup removes a channel by itself once it closes, so the size counts
     * only open connections.
     */
    public static final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    @Override
    public void rainbootsChannelActive(ChannelHandlerContext ctx) throws Exception {
        // The log runs before the add, so the count leaves out this client; the first connection
        // logs 0.
        logger.debug("client : {}, channel count : {}", ctx.channel().remoteAddress().toString(), channels.size());
        channels.add(ctx.channel());
    }
}
