/*
 * Waits for the TLS handshake on each newly active connection by attaching a listener to the
 * handshake future of the pipeline's SslHandler. The listener runs once the handshake finishes and
 * checks that it succeeded and that the channel is still open.
 */
package com.zaltelio.rainboots.server.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("sslChannelHandler")
@ChannelHandler.Sharable
public class SslChannelHandler extends BaseChannelHandler {

    static final Logger logger = LoggerFactory.getLogger(SslChannelHandler.class);


    @Override
    public void rainbootsChannelActive(ChannelHandlerContext ctx) throws Exception {

       // Requires an SslHandler already in this channel's pipeline, because ChannelPipeline.get
       // returns null when there is none.
       ctx.pipeline().get(SslHandler.class).handshakeFuture().addListener(
                new GenericFutureListener<Future<Channel>>() {
                    @Override
                    public void operationComplete(Future<Channel> future) throws Exception {
                        Channel ch = ctx.channel();
                        if (future.isSuccess() && ch != null && ch.isActive()) {
                            //TODO : 접속이벤트 처리
                        }
                    }
                });
    }

}
