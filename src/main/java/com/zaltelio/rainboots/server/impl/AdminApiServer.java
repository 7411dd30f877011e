/*
 * Runs an HTTP listener for admin calls on two fixed event loops of two threads each, and passes
 * each accepted connection to the injected AdminHttpServerInitializer. init builds the loops and
 * configures the bootstrap; start calls init first if the loops are missing, then binds the port.
 */
package com.zaltelio.rainboots.server.impl;

import com.zaltelio.rainboots.server.AbstractRainbootsServer;
import com.zaltelio.rainboots.server.init.AdminHttpServerInitializer;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AdminApiServer extends AbstractRainbootsServer {
    //Logger
    private static final Logger logger = LoggerFactory.getLogger(AdminApiServer.class);

    //default serve thread count
    private static final int FIX_THREAD_CNT = 2;

    private static final String DEFAULT_SERVER_NAME = "[ADMIN-API]";

    private static final int DEFAULT_SERVER_PORT = 8000;

    /**
     * Field injection; init reads this field, so init must run after the container has filled it.
     */
    @Autowired
    private AdminHttpServerInitializer adminHttpServerInitializer;

    public AdminApiServer(){
        super(DEFAULT_SERVER_NAME, DEFAULT_SERVER_PORT);
    }


    public AdminApiServer(String serverName, String serverList, int serverId) {
        super(serverName, serverList, serverId);
    }

    @Override
    public void init() {
        // Two threads accept connections and two handle connection I/O, whatever the core count.
        bossGroup = new NioEventLoopGroup(FIX_THREAD_CNT);
        workerGroup = new NioEventLoopGroup(FIX_THREAD_CNT);

        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .childHandler(adminHttpServerInitializer);
    }

    @Override
    public void start() throws InterruptedException {
        if(bossGroup == null || workerGroup == null){
            init() ;
        }


        // sync blocks until the port is bound and rethrows a bind failure, such as a port already
        // in use; the default constructor binds port 8000.
        channelFuture = bootstrap.bind(serverPort).sync();
        logger.info("{} {} start !!", serverName, serverPort);

    }

    public static void main(String[] args) {
    }

}
