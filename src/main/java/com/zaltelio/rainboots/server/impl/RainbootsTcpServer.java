/*
 * Starts the plain TCP listener with the same socket options as the TLS server but no SSL setup,
 * and passes each accepted connection to the injected TcpChannelInitializer. start builds the
 * loops on first use and then binds the port. stop runs the channel service's stop processing
 * before the base class shuts down.
 */
package com.zaltelio.rainboots.server.impl;

import com.zaltelio.rainboots.server.AbstractRainbootsServer;
import com.zaltelio.rainboots.server.init.TcpChannelInitializer;
import com.zaltelio.rainboots.server.service.RainbootsChannelService;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RainbootsTcpServer extends AbstractRainbootsServer {

    private static final Logger logger = LoggerFactory.getLogger(RainbootsTcpServer.class);
    /**
     * 30 * 1000 = 30000 milliseconds, passed as CONNECT_TIMEOUT_MILLIS on the listening channel.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT =  (30*1000);

    @Autowired private RainbootsChannelService rainbootsService;
    @Autowired private TcpChannelInitializer tcpChannelInitializer;

    private static final String DEFAULT_SERVER_NAME = "[TCP-Server]";
    private static final int DEFAULT_SERVER_PORT = 10001;

    public RainbootsTcpServer(){
        super(DEFAULT_SERVER_NAME, DEFAULT_SERVER_PORT);
    }


    /**
     * The name, server list and id are passed up unchanged; the no-argument constructor uses port
     * 10001.
     */
    public RainbootsTcpServer(String serverName, String serverList, int serverId) {
        super(serverName, serverList, serverId);
    }

    @Override
    public void init() {
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();


        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, DEFAULT_CONNECT_TIMEOUT)
                .option(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024)
                .option(ChannelOption.SO_BACKLOG, 128)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(tcpChannelInitializer);

    }

    @Override
    public void start() throws InterruptedException {

        if(bossGroup == null || workerGroup == null){
            init();
        }

        // sync waits until the bind completes and rethrows any failure, so the log line follows
        // only a successful bind.
        channelFuture = bootstrap.bind(serverPort).sync();

        logger.info("{} port : {} is started!!!", serverName, serverPort);

    }

    @Override
    public void stop(){
        // The service's stop processing always runs before the base class stop, in that fixed
        // order.
        rainbootsService.processStop();
        super.stop();
    }

    public static void main(String[] args) {

    }


}
