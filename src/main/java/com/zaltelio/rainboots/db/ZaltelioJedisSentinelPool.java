/*
 * Builds a Jedis sentinel pool only when useSentinel is true, using a master name and a
 * comma-separated sentinel list, and exposes it through a getter.
 */
package com.zaltelio.rainboots.db;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisSentinelPool;

public class ZaltelioJedisSentinelPool {
   
    Logger logger = LoggerFactory.getLogger(ZaltelioJedisSentinelPool.class);
    
    private JedisSentinelPool jedisSentinelPool;
    
    public ZaltelioJedisSentinelPool(String master, String sentinels, GenericObjectPoolConfig config, int timeout, String password, boolean useSentinel) {
    	// With useSentinel false, the pool stays null and getJedisSentinelPool returns null. The
    	// list is split on "," without trimming, so "a:26379, b:26379" keeps the space before b;
    	// duplicate entries collapse in the HashSet.
    	if (useSentinel)
    		jedisSentinelPool = new JedisSentinelPool(master, new HashSet<String>(Arrays.asList(sentinels.split(","))), config, timeout, password);
    	
        logger.info("use sentinel is {} sentinels:{}", useSentinel, sentinels);     
    }
   
    public JedisSentinelPool getJedisSentinelPool(){
    	return jedisSentinelPool;
    }
	
}
