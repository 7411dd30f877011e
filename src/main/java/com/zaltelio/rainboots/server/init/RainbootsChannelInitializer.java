/*
 * Builds the Netty pipeline for each accepted socket channel. It picks a plain MQTT pipeline or
 * one that first runs bytes through TLS, based on the flag fixed at construction. Every pipeline
 * gets an idle handler at the front, a fresh decoder, and the encoder and channel handler that
 * Spring injects. The sharable mark lets one initializer instance be added to many channels,
 * because it holds no per-channel state.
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

/**
 * 
 * <PRE>
 * Netty 최초 채널 pipeline 설정을 담당하는 객체
 * </PRE>
 * RainbootsChannelInitializer.java
 * 
 *
 */
@ChannelHandler.Sharable
public class RainbootsChannelInitializer  extends ChannelInitializer<SocketChannel>{
	static final Logger logger = LoggerFactory.getLogger(RainbootsChannelInitializer.class);

    @Autowired
    private BaseChannelHandler sslChannelHandler;

    @Autowired
    private BaseChannelHandler tcpChannelHandler;

    @Autowired
    private MqttEncoder mqttEncoder;

    /**
     * The no-arg constructor leaves this false, so only the boolean constructor can turn TLS on.
     */
    private final boolean ssl;

	public RainbootsChannelInitializer(){	
		logger.debug("RainbootsChannelInitializer generate!");
		this.ssl = false;
	}	
	
	public RainbootsChannelInitializer(boolean ssl){	
		logger.debug("RainbootsChannelInitializer generate!");
		this.ssl = ssl;
	}

	@Override
	public void initChannel(SocketChannel ch) throws Exception  {
		logger.debug("ServerInitialize initChannel");
		
		ChannelPipeline pipeline = ch.pipeline();
		
		// addFirst keeps the idle handler ahead of every other handler, including the SSL handler
		// added below.
		pipeline.addFirst(RainbootsContext.IDLE_HANDLER, new RainbootsIdleHandler(0,0, 120));
		
		if (this.ssl) {
			// Each channel needs its own SSLEngine, since an engine carries one connection's
			// handshake state. Client mode off makes it take the server role in the handshake.
			SSLEngine engine = ServerSslContextFactory.getServerContext().createSSLEngine();
			engine.setUseClientMode(false);

			// Inbound data flows first to last, so the decoder gets decrypted bytes. Outbound data
			// flows last to first, so the encoder's output is encrypted before it leaves.
			pipeline.addLast(RainbootsContext.SSL_HANDLER, new SslHandler(engine));
			// The decoder is created per channel, while the same encoder and handler instances are
			// shared by all channels.
			pipeline.addLast(RainbootsContext.DECODER, new MqttDecoder());
			pipeline.addLast(RainbootsContext.ENCODER, mqttEncoder);
			pipeline.addLast(RainbootsContext.HANDLER, sslChannelHandler);
		} else {
			pipeline.addLast(RainbootsContext.DECODER, new MqttDecoder());
			pipeline.addLast(RainbootsContext.ENCODER, mqttEncoder);
			pipeline.addLast(RainbootsContext.HANDLER, tcpChannelHandler);
		}
	}
}
