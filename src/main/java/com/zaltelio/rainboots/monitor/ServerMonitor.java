/*
 * Runs a Netty server on its own thread, with child channels set up by
 * WebSocketMonitorInitializer. startMonitor creates the single static instance and its thread on
 * the first call. run binds the port, blocks until the server channel closes, then shuts down both
 * event loop groups.
 */
package com.zaltelio.rainboots.monitor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerMonitor implements Runnable {

    static final Logger logger = LoggerFactory.getLogger(ServerMonitor.class);

    private final int port;
    private static ServerMonitor monitor = null;


    private ServerMonitor(int port) {
        this.port = port;
    }

    /**
     * Only the first call has any effect; later calls, even with another port, return at once
     * because monitor is already set.
     */
    public static void startMonitor(int port) {
        if (monitor == null) {
            monitor = new ServerMonitor(port);
            Thread thread = new Thread(monitor);
            thread.start();
        }
    }

    @Override
    public void run() {
        ServerBootstrap bs = new ServerBootstrap();

        EventLoopGroup bossGroup = new NioEventLoopGroup();
        EventLoopGroup workerGroup = new NioEventLoopGroup();

        try {
            bs.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new WebSocketMonitorInitializer());

            Channel ch = bs.bind(port).sync().channel();

            // Blocks this thread until the server channel closes, so the finally block runs only
            // after a close or after a failed bind.
            ch.closeFuture().sync();
        } catch (Exception e) {
            logger.error("ServerMontiror Error : {}", e);
        } finally {
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();

        }
    }
}
