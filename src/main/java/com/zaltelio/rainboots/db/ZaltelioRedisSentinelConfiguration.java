/*
 * Builds a Spring Data Redis sentinel configuration from a master name and a comma-separated
 * sentinel list, but only when useSentinel is true. useSentinel() reports which case applies: a
 * configuration, or null from getRedisSentinelConfiguration.
 */
package com.zaltelio.rainboots.db;

import java.util.Arrays;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;

public class ZaltelioRedisSentinelConfiguration {

	/**
	 * Named after ZaltelioJedisSentinelPool, so these log lines appear under that class's logger
	 * name.
	 */
	static Logger logger = LoggerFactory.getLogger(ZaltelioJedisSentinelPool.class);
	
	final RedisSentinelConfiguration sentinelConfig;
    
	private boolean useSentinel;
	

	public ZaltelioRedisSentinelConfiguration(final String master, String sentinels, boolean useSentinel) {
		
		if ( useSentinel ) {
			// The entries are not trimmed after splitting; sentinels is dereferenced only on this
			// branch.
			sentinelConfig = new RedisSentinelConfiguration(master, new HashSet<String>(Arrays.asList(sentinels.split(","))));
		} else {
			// The field is final, so each branch must assign it exactly once.
			sentinelConfig = null;
		}
		
		this.useSentinel = useSentinel;
		
		logger.info("use sentinel is {} sentinels:{}", useSentinel, sentinels);
	
	}
    
    public boolean useSentinel() {
    	return this.useSentinel;
    }
    
    public RedisSentinelConfiguration getRedisSentinelConfiguration() {
    	return this.sentinelConfig;
    }
	
}
