/*
 * Starts the TLS listener. init sets up the SSL context factory from a keystore path and password,
 * then configures the event loops and socket options and gives each accepted connection the
 * injected SslChannelInitializer. The setters must be called before init or start, because init
 * reads both fields once. stop lets the channel service run its stop processing before the base
 * class shuts down.
 */
package com.zaltelio.rainboots.server.impl;

import com.zaltelio.rainboots.server.AbstractRainbootsServer;
import com.zaltelio.rainboots.server.init.SslChannelInitializer;
import com.zaltelio.rainboots.server.service.RainbootsChannelService;
import com.zaltelio.rainboots.server.ssl.ServerSslContextFactory;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RainbootsSslServer  extends AbstractRainbootsServer{

    private static final Logger logger = LoggerFactory.getLogger(RainbootsSslServer.class);

    public static final int DEFAULT_CONNECT_TIMEOUT =  (30*1000);

    @Autowired private RainbootsChannelService rainbootsService;
    @Autowired  private SslChannelInitializer sslChannelInitializer;


    private static final String DEFAULT_SERVER_NAME = "[SSL-Server]";
    private static final int DEFAULT_SERVER_PORT = 20002;
    private String sslJksPath;
    private String sslPassword;


    public RainbootsSslServer(){
        super(DEFAULT_SERVER_NAME, DEFAULT_SERVER_PORT);
    }

    public RainbootsSslServer(String serverName, String serverList, int serverId) {
        super(serverName, serverList, serverId);
    }

    @Override
    public void init() {
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();

        // Runs on every init call with whatever the setters stored; if the setters were never
        // called, both arguments are null.
        ServerSslContextFactory.initialize(sslJksPath, sslPassword, true);

        // The option values apply to the listening channel: a receive buffer of 8 * 1024 * 1024 =
        // 8388608 bytes, which accepted sockets inherit, a 30000 ms connect timeout, and a backlog
        // of 128 pending connections. Only SO_KEEPALIVE is set on each accepted connection.
        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, DEFAULT_CONNECT_TIMEOUT)
                .option(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024)
                .option(ChannelOption.SO_BACKLOG, 128)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(sslChannelInitializer);

    }

    @Override
    public void start() throws InterruptedException {

        if(bossGroup == null || workerGroup == null){
            init();
        }

        channelFuture = bootstrap.bind(serverPort).sync();

        // TODO 서버 시작 메시지를 Rainboots-Message로 전달하게 할지?
        logger.info("{} port :{} is started!!!", serverName, serverPort);

    }

    @Override
    public void stop(){
        // The service's stop processing runs first, before the base class has shut anything down.
        rainbootsService.processStop();
        super.stop();
    }

    public void setSslJksPath(String sslJksPath) {
        this.sslJksPath = sslJksPath;
    }

    public void setSslPassword(String sslPassword) {
        this.sslPassword = sslPassword;
    }

    public static void main(String[] args) {

    }


}
