/*
 * Keeps push-messaging state in Redis through connections borrowed from JedisConnectionFactory:
 * topic hashes, per-token subscriber keys holding a server id, per-topic subscriber counters,
 * per-message hashes listed in per-token in-flight sets, per-topic feedback lists and message id
 * counters. init should run first: it imports topics from a REST endpoint, writes their hashes,
 * then scans all topic keys to fill the topicMap cache, the topicSets snapshot and any missing
 * subscriber counters. Most other methods borrow a connection, run a few commands and return it in
 * finally, catching any exception and returning a default. A message is written by setMessage and
 * later leaves through setMessageStatus, addFeedback or removeMessage; the first two append JSON
 * feedback lines that popFeedbackList drains oldest first.
 */
package com.zaltelio.rainboots.datastore.impl;

import com.zaltelio.rainboots.datastore.DataStore;
import com.zaltelio.rainboots.db.JedisConnectionFactory;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.PushProtos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

import redis.clients.jedis.Jedis;

/**
 * Holds no state beyond topicMap and topicSets; everything else is read from and written to Redis
 * on each call, so separate instances against one Redis share subscribers and messages but keep
 * separate topic caches.
 */
@Deprecated
public class RedisDataStore implements DataStore {

    final static Logger logger = LoggerFactory.getLogger(RedisDataStore.class);

    /**
     * Local set of known topic names; every value put here is true, so only the keys matter. init
     * and setTopic add names, removeTopic drops them, and isTopic checks it before asking Redis.
     * Being a ConcurrentHashMap, it can be read and updated from several threads without outside
     * locking.
     */
    final ConcurrentHashMap<String, Boolean> topicMap = new ConcurrentHashMap<>();

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Endpoint read once by init with a GET; its JSON body must be an object whose code and result
     * fields drive the topic import.
     */
    @Value("${pms.api.url}")
    private String pmsApiUrl;

    /**
     * Snapshot of full topic key names taken by KEYS in init, or by getFeedbackCount when still
     * null; setTopic and removeTopic do not change it, and getAllTopics hands out this same Set
     * object.
     */
    private Set<String> topicSets;

    private RedisDataStore() {
        logger.info("Redis Gengerate !!!");
    }

    @Override
    public void init() {
        // Imports topics from the remote API, then rebuilds the local caches and any missing
        // subscriber counters from Redis, all on one borrowed connection.
        final long startTime = System.currentTimeMillis();
        Jedis jedis = null;

        try {
            // Connects the borrowed connection if it is not connected yet, before the first
            // command; most methods below repeat this step.
            jedis = JedisConnectionFactory.getConnection();

            if (!jedis.isConnected()) {
                jedis.connect();
            }

            // This call sits inside the outer try, so a failed HTTP request skips both the topic
            // import and the Redis key scan below; only a JSON syntax error is caught locally and
            // lets the scan go on.
            String message = restTemplate.getForObject(pmsApiUrl, String.class);
            JSONParser parser = new JSONParser();
            JSONArray jarr = new JSONArray();

            try {
                JSONObject json = (JSONObject) parser.parse(message);

                if (json.containsKey("code")) {
                    // Topics are imported only when the response carries code "000" and a result
                    // field; any other response leaves Redis and topicMap as they were, and the
                    // scan below still runs.
                    if ("000".equals(json.get("code").toString())) {
                        if (json.containsKey("result")) {
                            jarr = (JSONArray) json.get("result");

                            for(int i =0; i<jarr.size(); i++){
                                // A null appKey or appName makes toString throw a
                                // NullPointerException, and a non-object entry a
                                // ClassCastException; neither is a ParseException, so both reach
                                // the outer catch, which skips the key scan and leaves later
                                // entries unwritten.
                                String topicName = ((JSONObject)jarr.get(i)).get("appKey").toString();
                                String appName = ((JSONObject)jarr.get(i)).get("appName").toString();
                                topicMap.put(topicName, true);
                                String key = String.format("%s:%s", KEY_TOPIC, topicName);
                                // appName goes into both the version and desc fields of the topic
                                // hash, the same two fields setTopic writes and getTopicInfo
                                // reads.
                                jedis.hset(key, FIELD_TOPIC_VERSION, appName);
                                jedis.hset(key, FIELD_TOPIC_DESC, appName);

                                logger.info("redis topic set : {}", ((JSONObject)jarr.get(i)).get("appKey").toString());
                            }

                        }

                    }

                }

            }catch(ParseException e) {
                // A syntax error in the response is only logged; the key scan below still runs, so
                // topics already stored in Redis are still cached.
                e.printStackTrace();
                logger.error("[PMS-API-ERROR] : {}", e);
            }

            String pattern = String.format("%s:*", KEY_TOPIC);
            // The result holds full key names with the KEY_TOPIC prefix, and it includes the
            // topics written just above because the scan runs after them.
            this.topicSets = jedis.keys(pattern);

            Iterator<String> it = topicSets.iterator();

            while (it.hasNext()) {
                String topic = it.next();
                // Keeps the text after the last DELIM; a key without DELIM keeps its whole name,
                // because lastIndexOf returns -1 and substring then starts at 0.
                topic = topic.substring(topic.lastIndexOf(DELIM)+1);
                topicMap.put(topic, true);
                logger.info("init topic : {} contain key: {}", topic, topicMap.containsKey(topic));

                // KEY_TOPIC_MAP mirrors the cache as a Redis set; SADD ignores members already
                // present, so repeated init runs add no duplicates.
                jedis.sadd(KEY_TOPIC_MAP, topic);

                String topicSubsCountKey = String.format("%s:%s", KEY_TOPIC_SUBSCRIBER_COUNT, topic);
                // An existing counter is kept as it is; only a topic with no counter key is
                // recounted, by matching its subscriber keys.
                if(!jedis.exists(topicSubsCountKey)) {
                    String key = String.format("%s:%s:*", KEY_SUBSCRIBER, topic);
                    int subscribeCount = jedis.keys(key).size();
                    // Traced for a topic with 5 subscriber keys: INCR creates the absent key and
                    // returns 1, DECRBY 1 brings it to 0, INCRBY 5 returns 5, and SET stores "5"
                    // again.
                    long prevSubsCount = jedis.incr(topicSubsCountKey);

                    // reset the counter to zero, then set it to the current subscriber count
                    jedis.decrBy(topicSubsCountKey, prevSubsCount);
                    jedis.set(topicSubsCountKey, String.valueOf(jedis.incrBy(topicSubsCountKey, subscribeCount)));
                }
            }

        } catch (Exception e) {
            // Any failure, whether the REST call, a cast or Redis, ends up here; topicMap and
            // topicSets keep whatever was filled before it.
            logger.error("error : {}", e);
        } finally {
            // Runs even when getConnection failed, in which case release is reached with jedis
            // still null.
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> initTopics elapsed time : {}", System.currentTimeMillis() - startTime);
        }

    }

    /**
     * Registers the token under the topic if it has no subscriber key yet, then lists the ids of
     * its in-flight messages. The counter rises only when the key is new, so calling this twice
     * for one token counts it once, and an existing key keeps its old server id because the SET
     * sits in the same branch.
     */
    @Override
    public List<Integer> getSubsMessageList(String topicName, String token, String serverId) {
        long startTime = System.currentTimeMillis();
        long setElapsedTime = 0;
        Jedis jedis = null;
        List<Integer> unReadMsgList = new ArrayList<Integer>();

        try {
            jedis = JedisConnectionFactory.getConnection();

            if (!jedis.isConnected()) {
                jedis.connect();
            }

            // Timing starts after connecting, so the slow-call log can show command time apart
            // from the whole call.
            setElapsedTime = System.currentTimeMillis();
            String key = String.format("%s:%s:%s", KEY_SUBSCRIBER, topicName, token);
            String topicKey = String.format("%s:%s", KEY_TOPIC_SUBSCRIBER_COUNT, topicName);
            if(!jedis.exists(key)) {
                jedis.incr(topicKey);
                jedis.set(key, serverId);
            }
            
            String inFlightMsgKey = String.format("%s:%s:%s", KEY_IN_FLIGHT_MESSAGE, topicName, token);
            // An absent or empty in-flight set gives an empty list, not null.
            Set<String> unPublishList = jedis.smembers(inFlightMsgKey);

            // A parse failure stops the loop. The catch logs it, and the ids parsed before it are
            // still returned.
            for(String msgkey : unPublishList){
                // split treats DELIM as a regular expression, and only the last segment is read as
                // the id, so for a member shaped like setMessage's key just the trailing id
                // counts.
                String[] msgKeys = msgkey.split(DELIM);
                logger.debug("unread msgKey : {},  msg id : {}",msgkey, msgKeys[msgKeys.length-1]);
                unReadMsgList.add(Integer.parseInt(msgKeys[msgKeys.length-1]));
            }

            setElapsedTime = System.currentTimeMillis() - setElapsedTime;
        } catch (Exception e) {    
            // the list collected so far is returned
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Calls over 100 ms are logged at info with the command time as well; faster ones only
            // at debug.
            if(elapsedTime > 100) {
                logger.info("REDIS --> setSubscribeAndMessageList elapsed time : {}, setElapsed : {}", elapsedTime, setElapsedTime);
            } else {                
                logger.debug("REDIS --> setSubscribeAndMessageList elapsed time : {}", elapsedTime);
            }
        }
        

        return unReadMsgList;

    }

    /**
     * Does nothing; each method returns its connection before it ends, so no connection is held
     * between calls.
     */
    public void close() {
    }

    /**
     * Writes the token's subscriber key with the given server id whenever both names are non-null.
     */
    @Override
    public void setActiveSubscriber(String topicName, String token, boolean activeFlag, String serverId) {
        long startTime = System.currentTimeMillis();
        if (topicName == null || token == null) {
            return;
        }

        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }
            
            long setStartTime = System.currentTimeMillis();
            String key = String.format("%s:%s:%s", KEY_SUBSCRIBER, topicName, token);
            String topicKey = String.format("%s:%s", KEY_TOPIC_SUBSCRIBER_COUNT, topicName);
            // The topic counter rises only for a new key with activeFlag true; an existing key, or
            // a new one with activeFlag false, leaves it unchanged.
            if(!jedis.exists(key)) {
                if(activeFlag) {
                    jedis.incr(topicKey);
                }
            }
            // The SET runs for either flag, so activeFlag false still creates or overwrites the
            // key, and isActiveSubscriber then reports true for it.
            jedis.set(key, serverId);
            
            long elapsedTime = System.currentTimeMillis() - setStartTime;
            if(elapsedTime > 100) {
                logger.info("REDIS --> setActiveSubscriber elapsed time : {}", elapsedTime);
            }
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> setActiveSubscriber  {} elapsed time : {}", activeFlag ,System.currentTimeMillis() - startTime);
        }

    }
    
    /**
     * Returns the server id stored by setActiveSubscriber or getSubsMessageList, or null for a
     * null argument, a missing key or any error. Unlike the other methods it neither connects the
     * borrowed connection nor logs the exception.
     */
    @Override
    public String getServerId(String topicName, String token) {
        String serverId = null;
        long startTime = System.currentTimeMillis();
        if (topicName == null || token == null) {
            return serverId;
        }
        
        String key = String.format("%s:%s:%s", KEY_SUBSCRIBER, topicName, token);
        
        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();
            
            serverId = jedis.get(key);
        } catch (Exception e) {
            serverId = null;
        } finally {
            JedisConnectionFactory.release(jedis);
            if (logger.isDebugEnabled()) {
                logger.debug("REDIS --> getServerId elapsed time : {}",
                    System.currentTimeMillis() - startTime);
            }
        }
        
        return serverId;
    }

    /**
     * Only the topic is null-checked; a null token is formatted as the text null into the key and
     * looked up like any other.
     */
    @Override
    public boolean isActiveSubscriber(String topicName, String token) {
        long startTime = System.currentTimeMillis();
        boolean resultFlag = false;

        if (topicName == null) {
            return resultFlag;
        }

        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }
            String key = String.format("%s:%s:%s", KEY_SUBSCRIBER, topicName, token);
            resultFlag = jedis.exists(key);

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> isActiveSubscriber elapsed time : {}",
                    System.currentTimeMillis() - startTime);
        }

        return resultFlag;
    }

    /**
     * Deletes the token's subscriber key; null names return before a connection is borrowed.
     */
    @Override
    public void removeSubscriber(String topicName, String token) {
        long startTime = System.currentTimeMillis();
        if (topicName == null || token == null) {
            logger.debug("topic or token is null");
            return;
        }

        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            String key = String.format("%s:%s:%s", KEY_SUBSCRIBER, topicName, token);
            String topicKey = String.format("%s:%s", KEY_TOPIC_SUBSCRIBER_COUNT, topicName);

            // Only a registered subscriber lowers the topic count.
            if(jedis.del(key) > 0) {
                jedis.decr(topicKey);
            }
        } catch (Exception e) {
            logger.error("error : {}", e);

        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> removeSubscriber elapsed time : {}", System.currentTimeMillis()- startTime);
        }
    }

    /**
     * Reads the per-topic counter kept by init, setActiveSubscriber, getSubsMessageList and
     * removeSubscriber rather than counting keys.
     */
    @Override
    public int getSubscriberCount(String topicName) {
        long startTime = System.currentTimeMillis();
        int subscriberCount = 0;
        
        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if (!jedis.isConnected()) {
                jedis.connect();
            }

            String topicKey = String.format("%s:%s", KEY_TOPIC_SUBSCRIBER_COUNT, topicName);
            String subscribers = jedis.get(topicKey);

            if (subscribers != null) {
                // A missing key leaves 0, and a non-numeric value throws NumberFormatException
                // into the catch below, so 0 is returned then too.
                subscriberCount = Integer.parseInt(subscribers);
            }

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> getSubscriberTokens elapsed time : {}",
                    System.currentTimeMillis() - startTime);
        }
        return subscriberCount;
    }

    /**
     * Answers from topicMap when it can and otherwise checks whether the topic hash exists.
     */
    @Override
    public boolean isTopic(String topicName) {
        long startTime = System.currentTimeMillis();
        boolean isTopic = false;

        if (topicName == null) {
            logger.debug("topic is null");
            return isTopic;
        }

        // A cache hit returns before the try, so no connection is borrowed and the timing log in
        // finally does not run.
        if(topicMap.containsKey(topicName)) {
            return true;
        }

        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }


            String key = String.format("%s:%s", KEY_TOPIC, topicName);
            // A topic found only in Redis is not added to topicMap, so each later call for it goes
            // to Redis again.
            isTopic = jedis.exists(key);

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            // Lookups slower than 10 ms are logged at error level, faster ones at debug.
            if(System.currentTimeMillis()- startTime > 10) {
                logger.error("REDIS --> isTopic elapsed time : {}", System.currentTimeMillis()- startTime);
            }else {
                logger.debug("REDIS --> isTopic elapsed time : {}", System.currentTimeMillis()- startTime);
            }
        }

        return isTopic;
    }

    /**
     * Returns the topicSets field itself, full key names with their prefix; it stays null until
     * init or getFeedbackCount has filled it.
     */
    @Override
    public Set<String> getAllTopics() {
        return this.topicSets;
    }

    /**
     * Reads version and desc from the topic hash into a new Properties; a null topic gives an
     * empty one.
     */
    @Override
    public Properties getTopicInfo(String topicName) {
        long startTime = System.currentTimeMillis();
        Properties prop = new Properties();
        if (topicName == null) {
            logger.debug("topic is null");
            return prop;
        }

        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            String key = String.format("%s:%s", KEY_TOPIC, topicName);

            // Properties rejects null values with a NullPointerException, so a missing hash field
            // ends in the catch: a missing version leaves prop empty, and a missing desc leaves
            // only the version.
            prop.setProperty(FIELD_TOPIC_VERSION, jedis.hget(key, FIELD_TOPIC_VERSION));
            prop.setProperty(FIELD_TOPIC_DESC, jedis.hget(key, FIELD_TOPIC_DESC));

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> getTopicInfo elapsed time : {}", System.currentTimeMillis()- startTime);
        }

        return prop;
    }

    /**
     * Creates or overwrites the topic hash and marks the topic in topicMap; topicSets and
     * KEY_TOPIC_MAP are not updated here.
     */
    @Override
    public void setTopic(String topicName, String version, String desc) {
        long startTime = System.currentTimeMillis();
        if (topicName == null) {
            logger.debug("topic is null");
            return;
        }

        // A null version or desc is stored as an empty string, so the hash always gets both
        // fields.
        version =  version==null ? "" : version;
        desc =  desc==null ? "" : desc;

        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            // The cache entry is made before the Redis writes, so a failing write still leaves the
            // topic known to isTopic.
            topicMap.put(topicName, true);

            String key = String.format("%s:%s", KEY_TOPIC, topicName);

            jedis.hset(key, FIELD_TOPIC_VERSION, version);
            jedis.hset(key, FIELD_TOPIC_DESC, desc);

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> setTopic elapsed time : {}", System.currentTimeMillis()- startTime);
        }
    }

    /**
     * Returns "" for a null topic or when the read throws, but null when the hash or its version
     * field is missing, since that is what HGET gives.
     */
    @Override
    public String getTopicVersion(String topicName) {
        long startTime = System.currentTimeMillis();
        String version = "";
        if (topicName == null) {
            logger.debug("topic is null");
            return version;
        }

        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            String key = String.format("%s:%s", KEY_TOPIC, topicName);

            version = jedis.hget(key, FIELD_TOPIC_VERSION);

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> getTopicVersion elapsed time : {}", System.currentTimeMillis()- startTime);
        }

        return version;
    }

    /**
     * Deletes every subscriber key of the topic one by one, then the topic hash, then the cache
     * entry; the subscriber counter and in-flight sets stay in Redis.
     */
    @Override
    public void removeTopic(String topicName) {
        long startTime = System.currentTimeMillis();
        if (topicName == null) {
            logger.debug("topic is null");
            return;
        }

        Jedis jedis = null;
        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            String key = String.format("%s:%s", KEY_TOPIC, topicName);
            String keySubscribers = String.format("%s:%s:*", KEY_SUBSCRIBER, topicName);

            Set<String> subscriberKeys = jedis.keys(keySubscribers);

            Iterator<String> it = subscriberKeys.iterator();
            int count = 0;
            while (it.hasNext()) {
                jedis.del(it.next());
                count++;
                // Progress is logged every 1000 deletions, for example at 1000 and 2000 when there
                // are 2500 keys.
                if (count % 1000 == 0) {
                    logger.debug("removed '{}' all subscribers : {}", key, count);
                }
            }

            jedis.del(key);

            // The cache entry is dropped only after the Redis deletes succeed; an exception above
            // keeps the topic in topicMap.
            topicMap.remove(topicName);

            logger.debug("remove topic : {} : finished", topicName);


        } catch (Exception e) {
            logger.error("removeTopic : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> removeTopic elapsed time : {}", System.currentTimeMillis()- startTime);
        }
    }

    /**
     * Lists in-flight message ids the same way getSubsMessageList does but without registering the
     * subscriber; null names give null rather than an empty list.
     */
    @Override
    public List<Integer> getMessageList(String topic, String token) {
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null) {
            return null;
        }

        List<Integer> unReadMsgList = new ArrayList<Integer>();
        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if (!jedis.isConnected()) {
                jedis.connect();
            }

            String inFlightMsgKey = String.format("%s:%s:%s", KEY_IN_FLIGHT_MESSAGE, topic, token);
            Set<String> unPublishList = jedis.smembers(inFlightMsgKey);

            for(String msgkey : unPublishList){
                String[] msgKeys = msgkey.split(DELIM);
                logger.debug("unread msgKey : {},  msg id : {}",msgkey, msgKeys[msgKeys.length-1]);
                unReadMsgList.add(Integer.parseInt(msgKeys[msgKeys.length-1]));
            }

        } catch (Exception e) {
            logger.error("getMessageList : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> getMessageList elapsed time : {}", System.currentTimeMillis()- startTime);
        }

        return unReadMsgList;

    }

    /**
     * Reads only the content field of one message hash; returns null for bad arguments, a missing
     * message or an error.
     */
    @Override
    public String getMessageContent(String appKey, String token, int messageId) {
        long startTime = System.currentTimeMillis();
        String returnValue = null;
        // Ids outside 0 to MAX_MSG_ID are rejected before any Redis call; setMessage applies the
        // same bounds, so no message it stores lies outside them.
        if (appKey == null || token == null || messageId < 0 || messageId > MAX_MSG_ID) {
            return returnValue;
        }
        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if (!jedis.isConnected()) {
                jedis.connect();
            }

            // The key setMessage writes: msgs:appKey:token:messageId.
            String key = String.format("%s:%s:%s:%d", KEY_MESSAGE, appKey, token, messageId);
            returnValue = jedis.hget(key, FIELD_MESSAGE_CONTENT);

        } catch (Exception e) {
            logger.error("error : {}", e);

        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> getMessageContent elapsed time : {}", System.currentTimeMillis()- startTime);
        }

        return returnValue;
    }




    /**
     * Drops one message, its in-flight entry first and then its hash; unlike addFeedback it queues
     * no feedback.
     */
    @Override
    public void removeMessage(String topic, String token, int msgId) {
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null || msgId < 0 || msgId > MAX_MSG_ID) {
            return;
        }

        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            String key = String.format("%s:%s:%s:%d", KEY_MESSAGE, topic, token, msgId);
            String inFlightMsgKey = String.format("%s:%s:%s", KEY_IN_FLIGHT_MESSAGE, topic, token);

            jedis.srem(inFlightMsgKey, key);
            jedis.del(key);

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> removeMessage elapsed time : {}", System.currentTimeMillis()- startTime);
        }
    }

    /**
     * Draws an id from the single KEY_MESSAGE_ID counter shared by all topics; returns 0 if Redis
     * fails, a value the wrap never yields from a positive counter.
     */
    @Override
    public int getNextMessageId() {
        long startTime = System.currentTimeMillis();

        int msgId = 0;
        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            // INCR creates a missing key at 0 before adding, so the first call returns 1; traced
            // through the wrap, counter 1 gives 1, 32766 gives 32766, 32767 gives 1 again and
            // 65533 gives 1.
            long counter = jedis.incr(KEY_MESSAGE_ID);
            // wrap the global counter into 1..32766 without writing it back
            msgId = (int) ((counter - 1) % 32766 + 1);
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> getNextMessageId elapsed time : {}", System.currentTimeMillis()- startTime);
        }

        return msgId;
    }

    /**
     * Draws the next id from a counter per topic and client, adjusted by the corrections below;
     * returns 0 on failure.
     */
    @Override
    public int getNextMessageId(String topic, String clientId) {
        long startTime = System.currentTimeMillis();

        int msgId = 0;
        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            String key = String.format("%s:%s:%s", KEY_MESSAGE_ID, topic, clientId);
            long counter = jedis.incr(key);

            // per-client ids are kept in the upper range 32768..65534
            if(counter <= MAX_BULK_MSG_ID) {
                // Adding 32768 minus the counter always leaves exactly 32768: a fresh key
                // incremented to 1, if 1 is within MAX_BULK_MSG_ID, gets 32767 added and returns
                // 32768.
                counter = jedis.incrBy(key, (32768-counter));
            }else if(counter >= MAX_MSG_ID) {
                // At or past MAX_MSG_ID the key drops by MAX_BULK_MSG_ID and the lowered value is
                // returned; the branches are exclusive, so one call applies at most one
                // correction, and a counter between the two limits is returned unchanged.
                counter = jedis.decrBy(key, MAX_BULK_MSG_ID);
            }

            msgId = (int) counter;
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> getNextMessageId elapsed time : {}", System.currentTimeMillis()- startTime);
        }

        return msgId;
    }

    /**
     * Removes and returns up to limitCount entries from the head of the topic's feedback list;
     * addFeedback and setMessageStatus append at the tail, so entries come out oldest first.
     */
    @Override
    public List<String> popFeedbackList(String topicName, int limitCount) {
        long startTime = System.currentTimeMillis();

        List<String> returnList = new ArrayList<String>();
        if (topicName == null) {
            // A null topic gives null, while a limitCount of zero or less gives an empty list
            // without popping anything.
            return null;
        }

        Jedis jedis = null;
        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            String key = String.format("%s:%s", KEY_FEEDBACK, topicName);

            // Stops early when LPOP finds the list empty; entries popped before an error are
            // already gone from Redis and are still returned.
            for (int i = 0; i < limitCount; i++) {
                String v = jedis.lpop(key);
                if (v != null)
                    returnList.add(v);
                else
                    break;
            }

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> popFeedbackList elapsed time : {}", System.currentTimeMillis()- startTime);
        }

        return returnList;
    }

    /**
     * Closes out one message: reads its request id and send time, deletes the hash and its
     * in-flight entry, then appends one JSON feedback line to the topic's list.
     */
    @Override
    public void addFeedback(String topic, String token, int msgId, int status) {
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null) {
            logger.debug("feedback error topicName : {}, token :{}, status :{}", topic, token, status);
            return;
        }

        Jedis jedis = null;
        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            String msgKey = String.format("%s:%s:%s:%d", KEY_MESSAGE, topic, token, msgId);
            // The full hash is read only so the error log below can show it when the request id is
            // missing.
            Map<String, String> msgMap = jedis.hgetAll(msgKey);
            String requestId = jedis.hget(msgKey, FIELD_MESSAGE_REQ_ID);

            // A missing request id is logged but does not stop the feedback; String.format then
            // writes the text null in its place.
            if(requestId == null) {
                logger.error("requestId is null [redis msg map :{}]", msgMap.toString());
            }

            String sendTime = jedis.hget(msgKey, FIELD_MESSAGE_TIME);
            String feedbackKey = String.format("%s:%s", KEY_FEEDBACK, topic);
            String inFlightMsgKey = String.format("%s:%s:%s", KEY_IN_FLIGHT_MESSAGE, topic, token);

            // The reads above must come before this deletion; SREM and DEL on an absent member or
            // key just return 0, so a message already gone still gets a feedback line with null
            // fields.
            jedis.srem(inFlightMsgKey, msgKey);
            jedis.del(msgKey);
	    
            String recvTime = "";

            // Only status 1000 is stamped with the current time as receive time; any other status
            // leaves it empty.
            if(status == 1000) {
                recvTime = String.valueOf(System.currentTimeMillis());
            }

            // Arguments go to JSON_FORMAT_FEEDBACK as token, request id, status, send time,
            // receive time, the same order setMessageStatus uses.
            String feedback = String.format(JSON_FORMAT_FEEDBACK, token, requestId, status, sendTime, recvTime);

            Long feedbackSize = jedis.rpush(feedbackKey, feedback);

            logger.debug("FEEDBACK PUSH size {} => msgKey: {}, feedbackKey:{}, feedback:{}", feedbackSize, msgKey, feedbackKey, feedback );

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> addFeedback elapsed time : {}", System.currentTimeMillis()- startTime);
        }
    }

    /**
     * Returns a message's fields only while it is listed in the token's in-flight set; otherwise,
     * and on bad arguments or errors, an empty map.
     */
    @Override
    public Map<String,String> getMessageMap(String topic, String token, int msgId) {
        Map<String,String> messageMap = new HashMap<String,String>();
        long startTime = System.currentTimeMillis();

        if (topic == null || token == null || msgId < 0 || msgId > MAX_MSG_ID) {
            return messageMap;
        }

        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if (!jedis.isConnected()) {
                jedis.connect();
            }

            String key = String.format("%s:%s:%s:%d", KEY_MESSAGE, topic, token, msgId);
            String inFlightMsgKey = String.format("%s:%s:%s", KEY_IN_FLIGHT_MESSAGE, topic, token);

            // A member whose hash has already expired still passes this check, and HGETALL then
            // gives an empty map.
            if(jedis.sismember(inFlightMsgKey, key)) {
                messageMap = jedis.hgetAll(key);
            }

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> getMessageMap elapsed time : {}", System.currentTimeMillis()- startTime);
        }

        return messageMap;

    }

    /**
     * Stores one message as a hash, lists its key in the token's in-flight set and makes the hash
     * expire at expiredTime.
     */
    @Override
    public void setMessage(PushProtos.PushRequest.PushType pushType, String topic, String token, String reqId, int msgId, String content, String status, long time, long expiredTime) {
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null || msgId < 0 || msgId > MAX_MSG_ID) {
            return;
        }

        if(reqId == null) {
            logger.error("setMessage [reqId is null]");
        }

        // A null status is stored as the name of PUBLISH.
        status = status == null ? AbstractMqttMessage.MessageStatus.PUBLISH.name() : status;
        
        Jedis jedis = null;
        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            String key = String.format("%s:%s:%s:%d", KEY_MESSAGE, topic, token, msgId);

            Map<String, String> msgMap = new HashMap<String, String>();

            msgMap.put(FIELD_MESSAGE_CONTENT, content);
            msgMap.put(FIELD_MESSAGE_TIME, String.valueOf(time));
            msgMap.put(FIELD_MESSAGE_STATUS, status);
            msgMap.put(FIELD_MESSAGE_REQ_ID, reqId);
            msgMap.put(FIELD_MESSAGE_EXPIRED_TIME, String.valueOf(expiredTime));

            // HMSET writes all five fields at once; the expiry below truncates to whole seconds,
            // so expiredTime 90500 becomes second 90 and the hash can vanish up to 999 ms before
            // expiredTime.
            jedis.hmset(key, msgMap);
            String inFlightMsgKey = String.format("%s:%s:%s", KEY_IN_FLIGHT_MESSAGE, topic, token);
            // The in-flight set gets no expiry of its own, so a member can remain after its hash
            // has expired; getMessageMap and setMessageStatus check membership before using the
            // hash.
            jedis.sadd(inFlightMsgKey, key);

            // expiredTime is in milliseconds, EXPIREAT takes seconds
            jedis.expireAt(key, expiredTime / 1000);

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> setMessage elapsed time : {}", System.currentTimeMillis()- startTime);
        }
    }

    /**
     * Updates the status of a live in-flight message and returns true; every other case returns
     * false, and a missing or expired message is also turned into a feedback line and removed.
     */
    @Override
    public boolean setMessageStatus(String topic, String token, int msgId, String status) {
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null || msgId < 0 || msgId > MAX_MSG_ID || status == null) {
            return false;
        }

        Jedis jedis = null;

        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            String key = String.format("%s:%s:%s:%d", KEY_MESSAGE, topic, token, msgId);
            String inFlightMsgKey = String.format("%s:%s:%s", KEY_IN_FLIGHT_MESSAGE, topic, token);

            // Both membership and a stored deadline still in the future are needed; a message
            // failing either falls through to the feedback path.
            if(jedis.sismember(inFlightMsgKey, key)) {

                String expiredTime = jedis.hget(key, FIELD_MESSAGE_EXPIRED_TIME);

                // A stored expiredTime that is not a number throws NumberFormatException here, and
                // the catch then returns false without queuing feedback.
                if(!StringUtils.isEmpty(expiredTime) && Long.parseLong(expiredTime) > System.currentTimeMillis()) {

                    jedis.hset(key, FIELD_MESSAGE_STATUS, status);
                    // The same deadline is set again, in seconds, after the status write.
                    jedis.expireAt(key, Long.parseLong(expiredTime) / 1000);

                    return true;
                }
            }

            // the message is missing or expired: report it as an expired feedback
            String requestId =jedis.hget(key, FIELD_MESSAGE_REQ_ID);
            String sendTime = jedis.hget(key, FIELD_MESSAGE_TIME);

            logger.error("{} key expired time is empty [reqId:{}, sendTime:{}]", inFlightMsgKey, requestId, sendTime);
            // When either field is null the hash is read again as a whole and both are taken from
            // it; for a hash that is gone both stay null and are formatted as the text null.
            if(requestId == null || sendTime == null) {
                logger.error("reqId is null :[{}]",jedis.hgetAll(key).toString());

                Map<String,String> msgMap = jedis.hgetAll(key);
                requestId = msgMap.get(FIELD_MESSAGE_REQ_ID);
                sendTime = msgMap.get(FIELD_MESSAGE_TIME);
            }

            String feedbackKey = String.format("%s:%s", KEY_FEEDBACK, topic);


            // This path always queues status 3101, with the moment of the call as receive time.
            String feedback = String.format(JSON_FORMAT_FEEDBACK, token, requestId, 3101, sendTime, String.valueOf(System.currentTimeMillis()));
            long feedbackSize =jedis.rpush(feedbackKey, feedback);
            // The hash is deleted after the feedback is queued, and its entry leaves the in-flight set.
            jedis.del(key);
            jedis.srem(inFlightMsgKey, key);


            logger.debug("feedbck size:{} push msgKey:{}, requestId:{}, sendTime:{}, feedbackKey:{}, feedback:{}", feedbackSize, key, requestId, sendTime, feedbackKey, feedback);

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> set message status elapsed time : {}", System.currentTimeMillis()- startTime);
        }

        // Reached after the feedback path and after any caught exception; only the branch above
        // returns true.
        return false;
    }

    /**
     * Reports how many feedback entries are waiting, checking topics one by one until one has any.
     */
    @Override
    public Long getFeedbackCount() {
        Jedis jedis = null;
        Long feedbackCount = 0L;

        long startTime = System.currentTimeMillis();
        try {
            jedis = JedisConnectionFactory.getConnection();

            if(!jedis.isConnected()) {
                jedis.connect();
            }

            // Fills topicSets on first use when init has not, with the same KEYS pattern, and
            // keeps it for later calls and getAllTopics.
            if(this.topicSets == null) {
                String pattern = String.format("%s:*", KEY_TOPIC);
                this.topicSets = jedis.keys(pattern);
            }

            Iterator<String> it = topicSets.iterator();

            String topicName = null;
            String key = null;

            // returns the feedback count of the first topic that has any
            while (it.hasNext()) {
                topicName = it.next();
                topicName = topicName.substring(topicName.lastIndexOf(DELIM)+1);
                key = String.format("%s:%s", KEY_FEEDBACK, topicName);
                // LLEN of a missing list is 0; with no entries in any topic the loop ends on the
                // last length, 0, and an empty topicSets returns the initial 0. Which topic is
                // reported first follows the Set's iteration order.
                feedbackCount = jedis.llen(key);

                if(feedbackCount > 0L) {
                    break;
                }
            }

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            JedisConnectionFactory.release(jedis);
            logger.debug("REDIS --> set message status elapsed time : {}", System.currentTimeMillis()- startTime);
        }

        return feedbackCount;

    }
}
