/*
 * Command-line utility that loads a properties file, opens a Redis connection pool and runs one
 * named command against it. The commands seed topic and subscriber hashes in one of two layouts,
 * write the keys matching a pattern to a file, or look up a channel id for each token listed in a
 * file. main fills the shared param and pool statics before dispatching. Every command borrows one
 * connection from pool and hands it back in its finally block.
 */
package com.zaltelio.rainboots.testtools;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.zaltelio.rainboots.utils.KeyUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class DataStoreTest {

	final static Logger logger = LoggerFactory.getLogger(DataStoreTest.class);
	/**
	 * Created in main before any command runs, and every command depends on it being set.
	 */
	static JedisPool pool = null;
	/**
	 * Filled from the file named on the command line; commands read their settings from it with
	 * built-in defaults.
	 */
	static Properties param = new Properties();
	
	/**
	 * Seeds one hash per topic under "topics:<name>" and one hash per topic and subscriber under
	 * "subscribers:<topic>:<app key>". With test.topics "a,b" and a count of 3, it writes 2 topic
	 * hashes of four fields each and 6 subscriber hashes, each holding active and channel_id.
	 */
	private static void makeDataType1()
	{
		String topics = param.getProperty("test.topics", "");
		int subscribersCount = Integer.parseInt(param.getProperty("test.subscribers.count", "10000"));
		logger.debug("topics : {}", topics);
		logger.debug("subscribers.count : {}", subscribersCount);
		
		String [] topicList = topics.split(",");
		
		String app_id = null;
		
		// Called before any app id or key is created through KeyUtil in this method.
		KeyUtil.initialze("1");
		
		Jedis jedis = null;
		try
		{
			String strKey = null;
			String userId = null;
			String app_key = null;
			String channel_id = "1";
			

			logger.debug("get jedis connection");
			jedis = pool.getResource();
			logger.debug("regist topics");
			
			for(String t : topicList)
			{
				strKey = "topics:" + t;
				jedis.hset(strKey.getBytes(), "name".getBytes(), t.getBytes());
				jedis.hset(strKey.getBytes(), "user_id".getBytes(), "test".getBytes());
				jedis.hset(strKey.getBytes(), "user_pwd".getBytes(), "test123".getBytes());
				jedis.hset(strKey.getBytes(), "version".getBytes(), "1.0".getBytes());
			}
			logger.debug("regist topics : finished");
			logger.debug("regist subscribers");
			for(String t : topicList)
			{
				// The app id is derived once per topic; each subscriber's app key then combines it
				// with a user id built from the loop index.
				app_id = KeyUtil.createAppId(t);
				logger.debug("topic name : {}, app_id : {} => start", t, app_id);
				for(int i = 0; i < subscribersCount; i++)
				{
					userId = KeyUtil.createUserId(i);
					app_key = KeyUtil.createAppKey(app_id, userId);
					strKey = "subscribers:" + t + ":" + app_key;
					jedis.hset(strKey.getBytes(), "active".getBytes(), "Y".getBytes());
					jedis.hset(strKey.getBytes(), "channel_id".getBytes(), channel_id.getBytes());
					
					// Logs at i = 0, 10000, 20000 and so on; with the default count of 10000, only
					// i = 0 is logged for each topic.
					if(i % 10000 == 0)
					{
						logger.debug("registed : {}", i);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any Redis failure ends the seeding at that point, and hashes already written stay in
			// Redis.
			logger.error("Error : {}",ex);
		}
		finally
		{
			pool.returnResource(jedis);
		}
		logger.debug("finished to regist");
	}
	
	/**
	 * Seeds the second layout: a single "topics" hash with one field per topic, and per topic a
	 * hash "<topic>/users" whose fields are subscriber app keys with the value "user". It reads
	 * "topics" and "subscribers.count", not the test.-prefixed keys of makeDataType1. With topics
	 * "a,b" and count 3, it writes 2 fields into "topics" and 3 fields into each of "a/users" and
	 * "b/users".
	 */
	private static void makeDataType2()
	{
		String topics = param.getProperty("topics", "");
		int subscribersCount = Integer.parseInt(param.getProperty("subscribers.count", "10000"));
		logger.debug("topics : {}", topics);
		logger.debug("subscribers.count : {}", subscribersCount);
		
		String [] topicList = topics.split(",");
		
		String app_id = null;
		
		KeyUtil.initialze("1");
		
		Jedis jedis = null;
		try
		{
			String userId = null;
			String app_key = null;
			logger.debug("get jedis connection");
			jedis = pool.getResource();
			logger.debug("regist topics");
			
			for(String t : topicList)
			{
				jedis.hset("topics".getBytes(), t.getBytes(), "value".getBytes());
			}
			logger.debug("regist topics : finished");
			logger.debug("regist subscribers");
			for(String t : topicList)
			{
				app_id = KeyUtil.createAppId(t);
				String strKey = t + "/users";
				logger.debug("topic name : {}, app_id : {} => start", t, app_id);
				for(int i = 0; i < subscribersCount; i++)
				{
					userId = KeyUtil.createUserId(i);
					app_key = KeyUtil.createAppKey(app_id, userId);
					jedis.hset(strKey.getBytes(), app_key.getBytes(), "user".getBytes());
					// Progress is logged every 1000 subscribers here, ten times as often as in
					// makeDataType1.
					if(i % 1000 == 0)
					{
						logger.debug("registed : {}", i);
					}
				}
			}
		}
		catch(Exception ex)
		{
			logger.error("Error : {}",ex);
		}
		finally
		{
			pool.returnResource(jedis);
		}
		logger.debug("finished to regist");
	}
	
	private static void removeData()
	{
		logger.debug("remove start");
		
		Jedis jedis = null;
		try
		{
			logger.info("get jedis connection");
			jedis = pool.getResource();
			logger.info("remove topics");
		}
		catch(Exception ex)
		{
			logger.error("Error : {}",ex);
		}
		finally
		{
			pool.returnResource(jedis);
		}
		
	}
	
	/**
	 * Writes every key matching the Redis glob pattern in dump.query to dump.file.path, one key
	 * per line; KEYS scans the whole keyspace in a single call.
	 */
	private static void dump()
	{
		String dumpQuery = param.getProperty("dump.query", "");
		String dumpFilePath = param.getProperty("dump.file.path", "");
		
		logger.info("dump start");
		logger.info("dump query : {}", dumpQuery);
		logger.info("dump.file.path : {}", dumpFilePath);
		
		FileOutputStream fos = null;
		PrintWriter pw = null;
		Jedis jedis = null;
		try
		{
			jedis = pool.getResource();
			fos = new FileOutputStream(dumpFilePath);
			pw = new PrintWriter(fos);
			
			Set<String> keys = jedis.keys(dumpQuery);
			Iterator<String> it = keys.iterator();
			while(it.hasNext())
			{
				pw.println(it.next());
			}
		}
		catch(Exception ex)
		{
			// Failures go to standard error, not the logger; the writer and stream are still
			// closed below.
			ex.printStackTrace();
		}
		finally
		{
			if(pw != null)try{pw.close();}
			catch(Exception ex){}
			if(fos != null)try{fos.close();}
			catch(Exception ex){}
			pool.returnResource(jedis);
		}
		logger.info("dump end");
	}
	
	/**
	 * Reads one token per line from token.file.path, fetches the channel_id field of the hash
	 * named by that token, and writes "token,channelId" lines to channel.file.path. A token with
	 * no such hash or field gets a null reply, which is written as "token,null".
	 */
	private static void pushTest1()
	{
		String tokenFilePath = param.getProperty("token.file.path", "");
		String channelFilePath = param.getProperty("channel.file.path", "");
		
		logger.info("push test");
		logger.info("token file path : {}", tokenFilePath);
		logger.info("channel file path : {}", channelFilePath);
		
		
		FileReader fr = null;
		BufferedReader reader = null;
		FileOutputStream fos = null;
		PrintWriter pw = null;
		Jedis jedis = null;
		try
		{
			jedis = pool.getResource();
			fr = new FileReader(tokenFilePath);
			reader = new BufferedReader(fr);
			
			fos = new FileOutputStream(channelFilePath);
			pw = new PrintWriter(fos);
			
			String token = null;
			while((token = reader.readLine()) != null)
			{
				String channelId = jedis.hget(token, "channel_id");
				pw.println(String.format("%s,%s", token, channelId));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(reader != null)try{reader.close();}
			catch(Exception ex){}
			if(fr != null)try{fr.close();}
			catch(Exception ex){}
			if(pw != null)try{pw.close();}
			catch(Exception ex){}
			if(fos != null)try{fos.close();}
			catch(Exception ex){}
			pool.returnResource(jedis);
		}
		logger.info("push end");
	}

	public static void main(String[] args) {
		
		if(args.length != 2)
		{
			System.out.println("Usage : DataStoreTest [command] [conf_path]");
			// A wrong argument count prints the usage and exits with status 0.
			System.exit(0);
		}
		
		String command = args[0];
		String confPath = args[1];
		
		System.out.println("load properties : " + confPath);
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(confPath);
			param.load(fis);
		}
		catch(Exception ex)
		{
			// A missing or unreadable file is only printed; the run goes on with every setting at
			// its default.
			ex.printStackTrace();
		}
		finally
		{
			if(fis != null)try{fis.close();}catch(Exception ex){}
		}
		
		System.out.println("initislize jedis");
		String jedisUrl = param.getProperty("jedis.host", "127.0.0.1");
		String jedisPort = param.getProperty("jedis.port", "6379");
		
		pool = new JedisPool(jedisUrl, Integer.parseInt(jedisPort));
		
		System.out.println("Initialize Logger..");
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator configurator;
		try
		{
			configurator = new JoranConfigurator();
			configurator.setContext(context);
			context.reset();
			// The configuration path comes from the loaded properties, so logging can only be set
			// up after the load above.
			configurator.doConfigure( param.getProperty("logback.conf.path", "./log_back.xml" ));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Commands are matched exactly and case-sensitively; an unmatched command ends the program
		// without running any command.
		if(command.equals("make1"))makeDataType1();
		else if(command.equals("make2"))makeDataType2();
		else if(command.equals("remove")) {}
		else if(command.equals("dump"))dump();
		else if(command.equals("push1"))pushTest1();
		
	}

}
