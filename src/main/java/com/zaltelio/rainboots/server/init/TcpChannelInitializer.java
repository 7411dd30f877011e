/*
 * Spring component that builds the plain, unencrypted MQTT pipeline for each new socket channel.
 * It puts an idle handler first, then a per-channel decoder, the shared encoder and the shared TCP
 * channel handler. It is registered under its own qualifier so the server can choose it instead of
 * the TLS initializer.
 */
package com.zaltelio.rainboots.server.init;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.codecs.MqttDecoder;
import com.zaltelio.rainboots.proto.codecs.MqttEncoder;
import com.zaltelio.rainboots.server.handler.BaseChannelHandler;
import com.zaltelio.rainboots.server.handler.RainbootsIdleHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Netty 채널 pipeline 설정을 담당하는 객체
 */

@Component
@Qualifier("tcpChannelInitializer")
@ChannelHandler.Sharable
public class TcpChannelInitializer extends ChannelInitializer<SocketChannel> {
    static final Logger logger = LoggerFactory.getLogger(TcpChannelInitializer.class);

    @Autowired
    private BaseChannelHandler sslChannelHandler;

    @Autowired
    private BaseChannelHandler tcpChannelHandler;

    @Autowired
    private MqttEncoder mqttEncoder;

    public TcpChannelInitializer(){
        logger.debug("TcpChannelInitializer generate!");
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception  {
        logger.debug("TcpChannelInitializer initChannel");

        ChannelPipeline pipeline = ch.pipeline();

        // addFirst places the idle handler at the front, before any decoding.
        pipeline.addFirst(RainbootsContext.IDLE_HANDLER, new RainbootsIdleHandler(0,0, 120));
        // Decoder is new for each channel; the encoder and handler below are single injected
        // instances used by all channels.
        pipeline.addLast(RainbootsContext.DECODER, new MqttDecoder());
        pipeline.addLast(RainbootsContext.ENCODER, mqttEncoder);
        pipeline.addLast(RainbootsContext.HANDLER, tcpChannelHandler);
    }
}
