/*
 * Starts the push-sending listener on event loops of Netty's default size and hands each accepted
 * connection to the injected PushSendServerInitializer. The port comes from a default, from the
 * caller, or from one entry of a server list picked by server id. start runs init when the loops
 * are missing, then binds and blocks until the port is open.
 */
package com.zaltelio.rainboots.server.impl;

import com.zaltelio.rainboots.server.AbstractRainbootsServer;
import com.zaltelio.rainboots.server.init.PushSendServerInitializer;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PushSendServer extends AbstractRainbootsServer {

    //Logger
    private static final Logger logger = LoggerFactory.getLogger(PushSendServer.class);

    private static final String DEFAULT_SERVER_NAME = "[Publish-Sender]";

    private static final int DEFAULT_SERVER_PORT = 20202;

    @Autowired
    private PushSendServerInitializer pushSendServerInitializer;

    public PushSendServer(){
        super(DEFAULT_SERVER_NAME, DEFAULT_SERVER_PORT);
    }

    public PushSendServer(String serverName, int serverPort) {
        super(serverName, serverPort);
    }


    // serverList: comma-separated "host:port" entries; serverId is 1-based
    public PushSendServer(String serverName, String serverList, int serverId) {
        // For "a:20202,b:20203" and serverId 2, split(",")[1] is "b:20203" and the part after the
        // colon gives 20203. A serverId of 0, or one above the entry count, or an entry without a
        // colon, throws ArrayIndexOutOfBoundsException; a port that is not a number throws
        // NumberFormatException.
        super(serverName, Integer.parseInt(serverList.split(",")[serverId-1].split(":")[1]));
    }

    @Override
    public void init() {

        // No thread count is given, so Netty uses its default of twice the available processors
        // unless it is configured otherwise.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();

        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
        .childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
                .option(ChannelOption.SO_TIMEOUT, 5000)
                .option(ChannelOption.TCP_NODELAY,true)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
        .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(pushSendServerInitializer);
    }

    @Override
    public void start() throws InterruptedException {

        if(bossGroup == null || workerGroup == null){
            init();
        }

        channelFuture = bootstrap.bind(serverPort).sync();
        logger.info("{} {} start !!", serverName, serverPort);
    }

    public static void main(String[] args) {
    }
}
