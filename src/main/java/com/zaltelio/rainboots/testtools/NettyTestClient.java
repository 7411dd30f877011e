/*
 * Load-test client that opens one TCP connection, optionally over TLS, for each client id in a
 * configured range, sends an MQTT CONNECT on each, and then keeps running while a monitor thread
 * logs progress. The static counters and channel group are shared across threads.
 * NettyTestClientHandler raises the CONNACK and received-message counts,
 * NettyPingTestClientHandler calls removeChannel when a channel goes inactive, and the connect
 * loop counts failed attempts as disconnects. main must load the properties and set up TLS before
 * the bootstrap is built and connections start.
 */
package com.zaltelio.rainboots.testtools;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.ContextInitializer;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.MqttConnectMessage;
import com.zaltelio.rainboots.server.ssl.ServerSslContextFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyTestClient {
	
	final static Logger logger = LoggerFactory.getLogger(NettyTestClient.class);
	
	/**
	 * Loaded once in main, before any connection is made.
	 */
	public static Properties confProp = new Properties();
	/**
	 * Holds the live connections, and its size is what the progress logs report as the channel
	 * count; a Netty channel group also drops a channel on its own when that channel closes.
	 */
	public static final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	
	/**
	 * Atomic because event-loop threads update these counters while the monitor thread and main
	 * read them.
	 */
	static final AtomicLong receivedMessageCount = new AtomicLong();
	static final AtomicLong disconnectedCount = new AtomicLong();
	static final AtomicLong connAckCount =  new AtomicLong();
	
	boolean isSSL = false;
	
	public static long getConnAckCount() {
		return connAckCount.get(); 
	}
	
	public static long getDisConnectedCount()
	{
		return disconnectedCount.get();
	}
	public static long getReceivedMessageCount()
	{
		return receivedMessageCount.get();
	}
	
	public static void addConnAckCount() {
		connAckCount.incrementAndGet();
	}
	public static void addReceivedMessageCount()
	{
		receivedMessageCount.incrementAndGet();
	}
	
	public static void addDisconnectedCount()
	{
		disconnectedCount.incrementAndGet();
	}
	
	/**
	 * Counts one disconnect per call, whether or not the channel was still in the group.
	 */
	public static void removeChannel(Channel ch)
	{
		channels.remove(ch);
		addDisconnectedCount();
	}

	public static void main(String[] args) {
		
		if(args.length != 1)
		{
			logger.info("[Usage] NettyTestClient test_client.properties");
			System.exit(0);
		}
		
		logger.info("Initialize properties");
		String path = args[0];
		FileInputStream fis = null;
		
		try{

			logger.info("Conf Path : " + path);
			fis = new FileInputStream(path);
			confProp.load(fis);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// the built-in defaults would connect elsewhere: stop
			System.exit(1);
		}
		finally
		{
			if(fis != null)try{fis.close();}catch(Exception ex){}
		}

		
		int port = Integer.parseInt(confProp.getProperty("server.port", "10001"));
		String host = confProp.getProperty("server.host", "localhost");
		// The client id range is inclusive; with the defaults both ends are 1000, so a single
		// client connects.
		int clientStartId = Integer.parseInt(confProp.getProperty("client.test.start.id", "1000"));
		int clientEndId = Integer.parseInt(confProp.getProperty("client.test.end.id", "1000"));
		int sleepMillis = Integer.parseInt(confProp.getProperty("client.test.sleep.millis", "10"));
		Integer.parseInt(confProp.getProperty("client.server.id", "99"));
		// The same keep-alive value sets up the channel pipeline and is sent in each CONNECT.
		int keep_alive = Integer.parseInt(confProp.getProperty("client.keep.alive","480"));
		// Only the exact string "true" turns TLS on, and that is also the default.
		String strSslFlag = confProp.getProperty("server.ssl.flag", "true");
		String kssPath = confProp.getProperty("client.ssl.keystore.path","");
		String kssPass =  confProp.getProperty("client.ssl.keystore.password","");
		String tsPath =  confProp.getProperty("client.ssl.truststore.path","");
		String tsPass =  confProp.getProperty("client.ssl.truststore.password","");
		String logPath = confProp.getProperty("client.logger.conf.path","");
		
		String appKey = confProp.getProperty("app.key", "YOUR_APP_KEY");
		
		
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator configurator;
		try
		{
			configurator = new JoranConfigurator();
			configurator.setContext(context);
			context.reset();
			configurator.doConfigure(logPath);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// the context was reset: fall back to the default configuration rather than log nothing
			try { new ContextInitializer(context).autoConfig(); } catch(Exception e) { e.printStackTrace(); }
		}
	
		final NettyTestClient client = new NettyTestClient();
		try
		{
			if(strSslFlag.equals("true"))
			{
				client.isSSL= true;
			}
			if(client.isSSL)
			{
				// The TLS context and the initializer's flag are set before the bootstrap and its
				// initializer are created below.
				ServerSslContextFactory.initializeClient(kssPath, kssPass, tsPath, tsPass);
				NettyTestClientInitializer.setIsSSL(true);
			}
			// Monitor thread that logs the group size and the three counters every 10 seconds and
			// never ends, so the process keeps running after the connect loop finishes; an
			// interrupt is printed and the loop goes on.
			Thread t = new Thread()
			{
				public void run()
				{
					super.run();
					while(true)
					{
						logger.info(", channel : {}, connAct {} receivedCount : {} disconnectCount : {}", channels.size(), getConnAckCount(), getReceivedMessageCount(), getDisConnectedCount());
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							
							e.printStackTrace();
						}
					}
				}
			};
			t.start();
			
			
	        EventLoopGroup group = new NioEventLoopGroup();
	        Bootstrap b = new Bootstrap();
	        // One bootstrap, with a 10-second connect timeout and pooled buffers, is reused for
	        // every connection.
	        b.group(group)
	         .channel(NioSocketChannel.class)
	         .option(ChannelOption.TCP_NODELAY, true)
	         .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
	         .option(ChannelOption.SO_REUSEADDR, true)
             .option(ChannelOption.SO_KEEPALIVE, true)
             .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT) //buffer pool 사용
	         .handler(new NettyTestClientInitializer(keep_alive));
			int count = 0;
	        // Example: start 1000 and end 1002 open three connections with ids "1000", "1001" and
	        // "1002", which leaves count at 3.
	        for(int i = clientStartId; i <= clientEndId; i++)
			{
				final String clientId = String.format("%d", i);
				count++;
				try
				{
			        // sync blocks until this attempt completes and throws if it fails, so
			        // connections open one after another and a failed one goes to the catch below.
			        // The listener is then added to an already finished future, which Netty runs
			        // at once.
			        ChannelFuture future =  b.connect(host, port).sync();
			        
					future.addListener(new ChannelFutureListener() {
						@Override
						public void operationComplete(ChannelFuture future) throws Exception {
							if (future.isSuccess())
							{
								Channel ch = future.channel();
								channels.add(ch);
								// The fixed header carries QoS 2 while the will QoS stays 0; the
								// user name is the client id and the password is the configured
								// app key.
								MqttConnectMessage message = new MqttConnectMessage();
								message.setMessageType((byte)1);
								message.setDupFlag(false);
								message.setQosLevel(AbstractMqttMessage.QOSLevel.EXACTLY_ONCE);
								message.setRetainFlag(false);
								message.setRemainingLength(0);
								
								message.setWillFlag(false);
								message.setCleanSession(true);
								// no will, so its QoS stays 0
								message.setWillQos((byte)AbstractMqttMessage.QOSLevel.MOST_ONCE.ordinal());
								
								message.setClientId(clientId);
								message.setUserFlag(true);
								message.setUserName(clientId);
		
								message.setPasswordFlag(true);
								message.setPassword(appKey);
										
								message.setKeepAlive(keep_alive);
								
								//Channel Attr에 clientID 설정
								ch.attr(RainbootsContext.CLIENT_ID_KEY).set(clientId);
								
								// Written only after the client id attribute is set, so the
								// handlers that log or read the id find it from the first reply
								// onward.
								ch.writeAndFlush(message);
								
							}
						}
			        });
			        
					// Every 1000th id pauses for sleepMillis and logs progress; for example, ids
					// 1000 to 2500 pause at 1000 and 2000 only.
					if(i % 1000 == 0)
					{
						
						Thread.currentThread().sleep(sleepMillis);
						logger.info("count : " + i + ", channel : " + channels.size() 
								+ ", receivedCount : " + getReceivedMessageCount() 
								+ ", disconnectCount : " + getDisConnectedCount());
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					logger.error("execeptin : {}", ex);
					// A failed connect attempt is counted as a disconnect, so the disconnect count
					// covers both lost connections and ones never made.
					addDisconnectedCount();
				}
			}
			logger.info("count :{}", count);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
