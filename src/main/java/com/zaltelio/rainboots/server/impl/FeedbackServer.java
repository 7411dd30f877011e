/*
 * Starts a listener with two accept threads and two I/O threads. Each accepted connection goes
 * through a FeedbackServerInitializer that init creates, not an injected one. start runs init on
 * first use, then binds the port and blocks until the bind is done.
 */
package com.zaltelio.rainboots.server.impl;

import com.zaltelio.rainboots.server.AbstractRainbootsServer;
import com.zaltelio.rainboots.server.init.FeedbackServerInitializer;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackServer extends AbstractRainbootsServer {

    //Logger
    private static final Logger logger = LoggerFactory.getLogger(FeedbackServer.class);

    private static final int FIX_THREAD_CNT = 2;

    private static final String DEFAULT_SERVER_NAME = "[Feedback-Server]";

    private static final int DEFAULT_SERVER_PORT = 20000;

    public FeedbackServer(){
        super(DEFAULT_SERVER_NAME, DEFAULT_SERVER_PORT);
    }

    /**
     * Lets the caller choose the name and port; the no-argument constructor uses port 20000.
     */
    public FeedbackServer(String serverName, int serverPort) {
        super(serverName, serverPort);
    }


    @Override
    public void init() {
        bossGroup = new NioEventLoopGroup(FIX_THREAD_CNT);
        workerGroup = new NioEventLoopGroup(FIX_THREAD_CNT);

        // ALLOCATOR is set with option, so the pooled allocator applies to the listening channel;
        // accepted channels take only childOption values.
        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .childHandler(new FeedbackServerInitializer());
    }

    @Override
    public void start() throws InterruptedException {

        if(bossGroup == null || workerGroup == null){
            init();
        }

        // Binds serverPort and waits; a bind failure is rethrown here, before the start message is
        // logged.
        channelFuture = bootstrap.bind(serverPort).sync();
        // TODO 서버 시작 메시지를 Rainboots-Message로 전달하게 할지?
        logger.info("{} {} start !!", serverName, serverPort);

    }


    public static void main(String[] args) {
    }
}
