/*
 * Spring component that always builds the TLS variant of the MQTT pipeline for each new socket
 * channel. It is registered under its own qualifier so it can be chosen apart from the plain TCP
 * initializer. It makes a new SSLEngine and decoder per channel and reuses the injected encoder
 * and SSL channel handler across all of them.
 */
package com.zaltelio.rainboots.server.init;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.codecs.MqttDecoder;
import com.zaltelio.rainboots.proto.codecs.MqttEncoder;
import com.zaltelio.rainboots.server.handler.BaseChannelHandler;
import com.zaltelio.rainboots.server.handler.RainbootsIdleHandler;
import com.zaltelio.rainboots.server.ssl.ServerSslContextFactory;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Netty 채널 pipeline 설정을 담당하는 객체
 */

@Component
@Qualifier("sslChannelInitializer")
@ChannelHandler.Sharable
public class SslChannelInitializer extends ChannelInitializer<SocketChannel> {
    static final Logger logger = LoggerFactory.getLogger(SslChannelInitializer.class);

    @Autowired
    private BaseChannelHandler sslChannelHandler;

    @Autowired
    private BaseChannelHandler tcpChannelHandler;

    @Autowired
    private MqttEncoder mqttEncoder;

    public SslChannelInitializer() {
        logger.debug("SslChannelInitializer generate!");
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception  {
        logger.debug("SslChannelInitializer initChannel");

        ChannelPipeline pipeline = ch.pipeline();

        // Added first so the idle handler sits ahead of the SSL handler.
        pipeline.addFirst(RainbootsContext.IDLE_HANDLER, new RainbootsIdleHandler(0,0, 120));

        // Per-channel engine from the server context; client mode off makes this side answer the
        // handshake as server.
        SSLEngine engine = ServerSslContextFactory.getServerContext().createSSLEngine();
        engine.setUseClientMode(false);

        // Order matters: SSL before the decoder so MQTT frames are parsed from decrypted bytes,
        // and before the encoder in outbound order so written frames are encrypted.
        pipeline.addLast(RainbootsContext.SSL_HANDLER, new SslHandler(engine));
        pipeline.addLast(RainbootsContext.DECODER, new MqttDecoder());
        pipeline.addLast(RainbootsContext.ENCODER, mqttEncoder);
        pipeline.addLast(RainbootsContext.HANDLER, sslChannelHandler);
    }
}
