/*
 * Builds the channel pipeline for a test MQTT client: optional TLS first, then the MQTT decoder
 * and encoder, an idle-timeout handler, and finally one handler object. The static SSL flag is
 * shared by every instance and must be set before a channel is initialized.
 */
package com.zaltelio.rainboots.testtools;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.codecs.MqttClientDecoder;
import com.zaltelio.rainboots.proto.codecs.MqttClientEncoder;
import com.zaltelio.rainboots.server.ssl.ServerSslContextFactory;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

/**
 * sample netty client Initializer
 */
public class NettyTestClientInitializer extends ChannelInitializer<SocketChannel> {

    private final int keepAlive;
    /**
     * Static, so setting it changes every initializer's later channels.
     */
    private static boolean isSSL = false;
    /**
     * Created once per initializer, so every channel it initializes gets this same handler
     * instance.
     */
    NettyTestClientHandler handler = new NettyTestClientHandler();

    public NettyTestClientInitializer(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public static void setIsSSL(boolean isSSL) {
        NettyTestClientInitializer.isSSL = isSSL;
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        // This is the pipeline for clients.
        ChannelPipeline pipeline = ch.pipeline();
        if (NettyTestClientInitializer.isSSL) {
            // Added before the codecs so TLS sits nearest the socket and the MQTT codecs see
            // plaintext bytes.
            SSLEngine engine = ServerSslContextFactory.getClientContext().createSSLEngine();
            // Client mode makes this engine start the handshake as the connecting side.
            engine.setUseClientMode(true);
            pipeline.addLast(RainbootsContext.SSL_HANDLER, new SslHandler(engine));
        }

        //1. MQTT 디코더, 인코더 추가
        pipeline.addLast(RainbootsContext.DECODER, new MqttClientDecoder());
        pipeline.addLast(RainbootsContext.ENCODER, new MqttClientEncoder());
        //2. timeout event 처리.
        pipeline.addLast("idleHandler", new NettyClientIdleHandler((int)(keepAlive * 1.2), keepAlive, 0));

        //3. 메시지 처리
        pipeline.addLast(RainbootsContext.HANDLER, handler);
    }
}
