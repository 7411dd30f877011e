/*
 * Base for the Netty servers. It stores a name and port, holds the boss and worker event loop
 * groups, a ServerBootstrap and the bind future, and keeps a ChannelGroup of client channels.
 * bossGroup, workerGroup and channelFuture must be assigned before stop() runs, because stop uses
 * all three without null checks. channelCount and getChannelInfos read the group to report on
 * connected clients.
 */
package com.zaltelio.rainboots.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Server 
 */
public abstract class AbstractRainbootsServer implements RainbootsServer, ChannelMonitor {
	private static final Logger logger = LoggerFactory.getLogger(AbstractRainbootsServer.class);

	protected String serverName;
	protected int serverPort;
	
	protected EventLoopGroup bossGroup;
	protected EventLoopGroup workerGroup;
	
	protected final ServerBootstrap bootstrap = new ServerBootstrap();
	protected ChannelFuture channelFuture;
	
	/**
	 * Public so handlers can register channels directly. DefaultChannelGroup drops a channel by
	 * itself once that channel closes, so the group holds only open channels.
	 */
	public final ChannelGroup channelGroups;
	
	public AbstractRainbootsServer(String name, int port) {
		this.serverName = name;
		this.serverPort = port;
		this.channelGroups = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	}
	
	/**
	 * Only the port of the selected entry is kept. Example: serverList "a:1883,b:1884" with
	 * serverId 2 selects "b:1884" and sets the port to 1884. A serverId outside 1..count throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
	 */
	public AbstractRainbootsServer(String name, String serverList, int serverId) {
	    // serverList is "host:port,host:port,..."; serverId is 1-based
	    String[] serverInfos = serverList.split(",")[serverId - 1].split(":");
	    
	    this.serverName = name;
        this.serverPort = Integer.parseInt(serverInfos[1]);
        this.channelGroups = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	}

	@Override
	public void stop() {
		
		logger.info("{}:{} request stop", serverName, serverPort);
		
		try {
			// Close the server channel and wait until it is closed.
			channelFuture.channel().close().sync();
		} catch (InterruptedException e) {
			e.printStackTrace();
			logger.error("{}", e);
			
		} finally {
			
			logger.info("{}:{} shutdownGracefully", serverName, serverPort);
			
			// This runs in finally, so both event loop groups are asked to shut down even if the
			// close wait is interrupted. shutdownGracefully returns a future and does not block
			// here.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
			
			logger.info("{}:{} shutdown complete!", serverName, serverPort);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zaltelio.rainboots.server.ChannelMonitor#channelCount()
	 */
    @Override
    public int channelCount() {
        return this.channelGroups.size();
    }

    /*
     * (non-Javadoc)
     * @see com.zaltelio.rainboots.server.ChannelMonitor#getChannelInfos(io.netty.util.AttributeKey)
     */
    @Override
    public List<Properties> getChannelInfos(AttributeKey<String> attributeKey) {
        List<Properties> channelList = new ArrayList<Properties>();
 
        for (Channel ch : this.channelGroups) {
            Properties prop = new Properties();
            // Each channel in the group needs the caller's attribute set. Properties rejects null
            // values with NullPointerException.
            prop.setProperty("alias", ch.attr(attributeKey).get());
            // The cast requires an InetSocketAddress remote address, which TCP channels provide.
            prop.setProperty("ip", ((InetSocketAddress) ch.remoteAddress()).getAddress().getHostAddress());
            channelList.add(prop);
        }
        
        return channelList;
    }
}
