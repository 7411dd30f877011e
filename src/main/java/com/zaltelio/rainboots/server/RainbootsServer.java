package com.zaltelio.rainboots.server;

/**
 * This provides Basic Interface for Server  
 * @see {@link AbstractRainbootsServer}
 */
public interface RainbootsServer {
    
    public static final int DEFAULT_PUSH_KEEP_ALIVE_TIME = 600;
    public static final int DEFAULT_CONNECT_TIMEOUT = 60;
    
    public void init();
	public void start() throws InterruptedException;
	public void stop();

}
