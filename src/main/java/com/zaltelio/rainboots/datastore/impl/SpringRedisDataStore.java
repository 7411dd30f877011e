/*
 * Keeps push-service state in Redis through Spring's RedisTemplate: topics, subscribers, per-token
 * messages and delivery feedback. Topics are stored as hashes plus a set of names, and that set is
 * mirrored in the in-memory topicSets. Subscribers are per-token string keys that hold a server
 * id. Each topic's subscriber count is a counter stored under the bare topic name and copied as a
 * string into a separate count key. Messages are hashes keyed by topic, token and id, tracked in a
 * per-token in-flight set until removeMessage or addFeedback clears them, and addFeedback queues
 * JSON records on a per-topic list. init fetches the app list over HTTP, seeds missing topics,
 * loads topicSets and can rebuild counts, so it must run before any method that reads topicSets;
 * most methods log failures and return a default instead of throwing.
 */
package com.zaltelio.rainboots.datastore.impl;

import com.zaltelio.rainboots.datastore.DataStore;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.PushProtos;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class SpringRedisDataStore implements DataStore {

    final static Logger logger = LoggerFactory.getLogger(SpringRedisDataStore.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Endpoint that init reads once with a GET; the reply is parsed as a JSON object carrying a
     * code and a result array.
     */
    @Value("${pms.api.url}")
    private String pmsApiUrl;

    /**
     * When true, init rebuilds the subscriber counter for each topic that has no count key yet.
     */
    @Value("${use.initialize.redis}")
    private boolean useInitRedis;

    /**
     * In-process copy of the Redis topic-name set. It stays null until init or getFeedbackCount
     * fills it; isTopic and setTopic add to it and removeTopic removes from it.
     */
    private Set<String> topicSets;

    private SpringRedisDataStore() {
        logger.info("Redis Gengerate !!!");
    }

    /**
     * Runs in three stages: sync topics from the HTTP API, load topicSets from Redis, then rebuild
     * missing subscriber counts if useInitRedis is on.
     */
    @Override
    public void init(){
        long startTime = System.currentTimeMillis();
        JSONParser parser = new JSONParser();
        //pms api call
        String url = pmsApiUrl;
        JSONObject obj = null;
        // A failed request or an unparsable body only logs and leaves obj null, which skips the
        // API sync; topicSets is still loaded from Redis afterwards.
        try {
            String message = restTemplate.getForObject(url, String.class);
            obj = (JSONObject)parser.parse(message);
        } catch (Exception t) {
            logger.error("[PMS-API-ERROR] : {}", t);
        }

        //topic sync from pmsAPI => redis topic

        if(obj != null){
            // Only a reply with code "000" and a result array is used. Each entry's appKey becomes
            // the topic name, and its appName fills both the version and description fields.
            if(obj.containsKey("code") && "000".equals(obj.get("code").toString()) && obj.containsKey("result")){
                JSONArray jarr = (JSONArray)obj.get("result");
                for(int i = 0; i < jarr.size(); i++){
                    String topicName = ((JSONObject) jarr.get(i)).get("appKey").toString();
                    String appName = ((JSONObject) jarr.get(i)).get("appName").toString();
                    String key = String.format("%s:%s", KEY_TOPIC, topicName);
                    // A topic is written only if its hash is missing or its name is not in the
                    // set. Existing topics keep their fields, so running init again only fills
                    // gaps.
                    if(!redisTemplate.hasKey(key) || !redisTemplate.opsForSet().isMember(KEY_TOPIC, topicName)) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put(FIELD_TOPIC_VERSION, appName);
                        map.put(FIELD_TOPIC_DESC, appName);
                        redisTemplate.opsForHash().putAll(key, map);
                        redisTemplate.opsForSet().remove(KEY_TOPIC, key);
                        redisTemplate.opsForSet().add(KEY_TOPIC, topicName);
                        logger.info("redis topic set : {}",((JSONObject) jarr.get(i)).get("appKey").toString());
                    }
                }
            }
        }

        //redis topicSets sync
        topicSets = redisTemplate.opsForSet().members(KEY_TOPIC);
        logger.info("topicSets :{}",topicSets.toString());

        //redis subscribe count Sync
        if(useInitRedis) {
            for (String topic : topicSets) {
                String topicSubsCountKey = String.format("%s:%s", KEY_TOPIC_SUBSCRIBER_COUNT, topic);
                // Topics that already have a count key are skipped, so a count kept up to date by
                // earlier runs is not overwritten.
                if (!redisTemplate.hasKey(topicSubsCountKey)) {
                    String subsKey = String.format("%s:%s:*", KEY_SUBSCRIBER, topic);
                    // Counts this topic's subscriber keys with a KEYS pattern match over
                    // subscribers:<topic>:*.
                    int subscribeCount = redisTemplate.keys(subsKey).size();
                    logger.info("topic : {}", topic);
                    // Increment by 1 returns the old value plus one (creating the key if absent),
                    // subtracting that brings the counter to 0, and adding the scanned count sets
                    // it. For example, old value 4 gives 5, then 0, then 3 for three subscriber
                    // keys.
                    Long prevSubsCount = redisTemplate.opsForValue().increment(topic, 1);//최초키 생성
                    redisTemplate.opsForValue().increment(topic, -prevSubsCount);
                    redisTemplate.opsForValue().increment(topic, subscribeCount);
                    // The count key gets the same number as a string, which is what
                    // getSubscriberCount reads.
                    redisTemplate.opsForValue().set(topicSubsCountKey, String.valueOf(subscribeCount));
                }

            }
        }
        logger.debug("REDIS --> initTopics elapsed time : {}", System.currentTimeMillis() - startTime);
    }



    /**
     * This registers the token as a subscriber if needed and returns the ids of its in-flight
     * messages. On any Redis or parse failure it logs the error and returns the ids collected so
     * far.
     */
    @Override
    public List<Integer> getSubsMessageList(String topicName, String token, String serverId) {
        long startTime = System.currentTimeMillis();
        List<Integer> unReadMsgList = new ArrayList<>();
        try {
            StringBuilder sb = new StringBuilder();
            // check subscriber
            String key = sb.append(KEY_SUBSCRIBER).append(DELIM).append(topicName).append(DELIM).append(token).toString();
            sb.setLength(0);
            String topicKey = sb.append(KEY_TOPIC_SUBSCRIBER_COUNT).append(DELIM).append(topicName).toString();
            // A new token raises the topic counter, copies the new value into the count key and
            // records the serving server id. A token that already exists keeps its stored server
            // id unchanged.
            if(!redisTemplate.hasKey(key)){
                String topicSubsCount = String.valueOf(redisTemplate.opsForValue().increment(topicName, 1));
                redisTemplate.opsForValue().set(topicKey,topicSubsCount);
                redisTemplate.opsForValue().set(key, serverId);
            }

            // get message list
            sb.setLength(0);
            String inFlightMsgKey=sb.append(KEY_IN_FLIGHT_MESSAGE).append(DELIM).append(topicName).append(DELIM).append(token).toString();
            Set<String> unPublishList = redisTemplate.opsForSet().members(inFlightMsgKey);

            if(unPublishList.size() > 0) {
                logger.info("inFlightMsgKey :{} unPublishList.size:{}", inFlightMsgKey, unPublishList.size());
            }
            // Each in-flight member is a full message key ending in the id, so the last
            // DELIM-separated segment is parsed. For example, a member ending in :token:42 yields
            // 42. split treats DELIM as a regular expression.
            for (String msgkey : unPublishList) {
                String[] msgKeys = msgkey.split(DELIM);
                unReadMsgList.add(Integer.parseInt(msgKeys[msgKeys.length-1]));
            }

        } catch (Exception e) {
            logger.error("error : {}", e);
            // The list may be partly filled when a member's last segment fails to parse.
            return unReadMsgList;
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            logger.debug("REDIS --> setSubscribeAndMessageList elapsed time : {}", elapsedTime);
        }
        return unReadMsgList;
    }

    /**
     * Records which server holds a token. Null topic or token is ignored, and errors are only
     * logged.
     */
    @Override
    public void setActiveSubscriber(String topicName, String token, boolean activeFlag, String serverId) {
        long startTime = System.currentTimeMillis();
        if (topicName == null || token == null)
            return;
        try {

            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_SUBSCRIBER).append(DELIM).append(topicName).append(DELIM).append(token).toString();
            sb.setLength(0);
            String topicKey = sb.append(KEY_TOPIC_SUBSCRIBER_COUNT).append(DELIM).append(topicName).toString();
            // The count rises only for a token not yet present and only when activeFlag is true,
            // so repeated calls for the same token do not inflate it.
            if(!redisTemplate.hasKey(key) && activeFlag){
                redisTemplate.opsForValue().set(topicKey,String.valueOf(redisTemplate.opsForValue().increment(topicName, 1)));
            }
            // The server id is written whether or not activeFlag is set, so a call with false
            // still creates or overwrites the subscriber key.
            redisTemplate.opsForValue().set(key, serverId);
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> setActiveSubscriber  {} elapsed time : {}", activeFlag, System.currentTimeMillis() - startTime);
        }
    }


    /**
     * Returns the server id stored for the token. The result is null for null arguments, for a
     * missing key, or after a Redis failure.
     */
    @Override
    public String getServerId(String topicName, String token) {
        String serverId = null;
        long startTime = System.currentTimeMillis();
        if (topicName == null || token == null) {
            return serverId;
        }
        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_SUBSCRIBER).append(DELIM).append(topicName).append(DELIM).append(token).toString();
            serverId = redisTemplate.opsForValue().get(key);
        } catch (Exception e) {
            logger.error("error : {}", e);
            serverId = null;
        } finally {
            if (logger.isDebugEnabled())
                logger.debug("REDIS --> getServerId elapsed time : {}", System.currentTimeMillis() - startTime);
        }
        return serverId;
    }

    /**
     * A subscriber counts as active when its per-token key exists; the stored server id is not
     * checked. The result is false on a null topic or on error.
     */
    @Override
    public boolean isActiveSubscriber(String topicName, String token) {
        long startTime = System.currentTimeMillis();
        boolean resultFlag = false;

        if (topicName == null) {
            return resultFlag;
        }

        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_SUBSCRIBER).append(DELIM).append(topicName).append(DELIM).append(token).toString();
            resultFlag = redisTemplate.hasKey(key);
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> isActiveSubscriber elapsed time : {}", System.currentTimeMillis() - startTime);
        }
        return resultFlag;
    }

    @Override
    public void removeSubscriber(String topicName, String token) {
        long startTime = System.currentTimeMillis();
        if (topicName == null || token == null) {
            logger.debug("topic or token is null");
            return;
        }

        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_SUBSCRIBER).append(DELIM).append(topicName).append(DELIM).append(token).toString();
            sb.setLength(0);
            String topicKey = sb.append(KEY_TOPIC_SUBSCRIBER_COUNT).append(DELIM).append(topicName).toString();
            // Only a registered token lowers the count, as only a new one raises it.
            if(redisTemplate.hasKey(key)) {
                // The decremented counter value is copied into the count key; for example, 3
                // becomes 2. The subscriber key is then deleted in every case.
                redisTemplate.opsForValue().set(topicKey,String.valueOf(redisTemplate.opsForValue().increment(topicName, -1)));
            }
            redisTemplate.delete(key);
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> removeSubscriber elapsed time : {}", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Reads the string copy kept in the count key rather than the raw counter. A missing key, an
     * unparsable value or a Redis error all yield 0.
     */
    @Override
    public int getSubscriberCount(String topicName) {
        long startTime = System.currentTimeMillis();
        int subscriberCount = 0;

        try {
            StringBuilder sb = new StringBuilder();
            String topicKey = sb.append(KEY_TOPIC_SUBSCRIBER_COUNT).append(DELIM).append(topicName).toString();
            String subscribers = redisTemplate.opsForValue().get(topicKey);
            if (subscribers != null) {
                subscriberCount = Integer.parseInt(subscribers);
            }

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> getSubscriberTokens elapsed time : {}", System.currentTimeMillis() - startTime);
        }

        return subscriberCount;
    }

    /**
     * Answers from topicSets when possible, and otherwise falls back to checking whether the topic
     * hash exists in Redis.
     */
    @Override
    public boolean isTopic(String topicName) {
        long startTime = System.currentTimeMillis();
        boolean isTopic = false;
        if (topicName == null) {
            logger.debug("topic is null");
            return isTopic;
        }


        // Any cache hit returns immediately without touching Redis; a miss that Redis confirms is
        // added to the cache so later calls stay local.
        if(topicSets.contains(topicName)) {
            return true;
        }else{
            try {
                StringBuilder sb = new StringBuilder();
                String key = sb.append(KEY_TOPIC).append(DELIM).append(topicName).toString();
                isTopic = redisTemplate.hasKey(key);
                if(isTopic){
                    topicSets.add(topicName);
                }
            } catch (Exception e) {
                logger.error("error : {}", e);

            } finally {
                // A Redis lookup that takes more than 10 ms is logged at error level, so slow
                // lookups stand out.
                if ((System.currentTimeMillis() - startTime) > 10)
                    logger.error("REDIS --> isTopic elapsed time : {}", System.currentTimeMillis() - startTime);
                else
                    logger.debug("REDIS --> isTopic elapsed time : {}", System.currentTimeMillis() - startTime);
            }

        }
        return isTopic;

    }

    /**
     * Returns the live cached set itself, so callers see later additions and removals and share
     * the same object; the result is null before init.
     */
    @Override
    public Set<String> getAllTopics() {
        return topicSets;
    }


    /**
     * Builds Properties from the topic hash's version and description fields. Properties rejects
     * null values, so a missing field makes setProperty throw; the error is logged and the
     * properties filled so far are returned.
     */
    @Override
    public Properties getTopicInfo(String topicName) {
        long startTime = System.currentTimeMillis();
        Properties prop = new Properties();
        if (topicName == null) {
            logger.debug("topic is null");
            return prop;
        }

        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_TOPIC).append(DELIM).append(topicName).toString();
            prop.setProperty(FIELD_TOPIC_VERSION, (String) redisTemplate.opsForHash().get(key, FIELD_TOPIC_VERSION));
            prop.setProperty(FIELD_TOPIC_DESC,    (String) redisTemplate.opsForHash().get(key, FIELD_TOPIC_DESC));
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> getTopicInfo elapsed time : {}", System.currentTimeMillis() - startTime);
        }
        return prop;
    }

    /**
     * Null version or description is stored as an empty string. The hash, the Redis name set and
     * topicSets are updated in that order, and an existing hash has both fields overwritten.
     */
    @Override
    public void setTopic(String topicName, String version, String desc) {
        long startTime = System.currentTimeMillis();
        if (topicName == null) {
            logger.debug("topic is null");
            return;
        }
        version = (version == null) ? "" : version;
        desc = (desc == null) ? "" : desc;
        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_TOPIC).append(DELIM).append(topicName).toString();
            Map<String, String> map = new HashMap<String, String>();
            map.put(FIELD_TOPIC_VERSION, version);
            map.put(FIELD_TOPIC_DESC, desc);
            redisTemplate.opsForHash().putAll(key, map);
            redisTemplate.opsForSet().add(KEY_TOPIC, topicName);
            topicSets.add(topicName);
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> setTopic elapsed time : {}", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Returns an empty string for a null topic, and null when the hash or its version field is
     * missing.
     */
    @Override
    public String getTopicVersion(String topicName) {
        long startTime = System.currentTimeMillis();
        String version = "";
        if (topicName == null) {
            logger.debug("topic is null");
            return version;
        }

        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_TOPIC).append(DELIM).append(topicName).toString();
            version = (String) redisTemplate.opsForHash().get(key, FIELD_TOPIC_VERSION);

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> getTopicVersion elapsed time : {}", System.currentTimeMillis() - startTime);
        }

        return version;
    }

    /**
     * Deletes the topic's subscriber keys one by one, then the topic hash, then its entry in the
     * Redis set and in topicSets.
     */
    @Override
    public void removeTopic(String topicName) {
        long startTime = System.currentTimeMillis();
        if (topicName == null) {
            logger.debug("topic is null");
            return;
        }

        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_TOPIC).append(DELIM).append(topicName).toString();
            sb.setLength(0);
            String keySubscribers = sb.append(KEY_SUBSCRIBER).append(DELIM).append(topicName).append(":*").toString();
            // The pattern subscribers:<topic>:* matches every per-token subscriber key.
            Set<String> subscriberKeys = redisTemplate.keys(keySubscribers);
            Iterator<String> it = subscriberKeys.iterator();
            int count = 0;
            // A progress line is logged every 1000 deletions; with 2500 keys it is logged at 1000
            // and 2000.
            while (it.hasNext()) {
                redisTemplate.delete(it.next());
                count++;
                if (count % 1000 == 0) {
                    logger.debug("removed '{}' all subscribers : {}", key, count);
                }
            }
            // The topic metadata is removed only after every subscriber key is gone; an exception
            // partway through leaves the topic registered.
            redisTemplate.delete(key);
            redisTemplate.opsForSet().remove(KEY_TOPIC, topicName);
            topicSets.remove(topicName);
            logger.debug("remove topic : {} : finished", topicName);
        } catch (Exception e) {
            logger.error("removeTopic : {}", e);
        } finally {
            logger.debug("REDIS --> removeTopic elapsed time : {}", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Same parsing as getSubsMessageList without registering the subscriber. It returns null for
     * null arguments, but an empty or partly filled list when Redis or parsing fails.
     */
    @Override
    public List<Integer> getMessageList(String topic, String token) {
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null)
            return null;
        List<Integer> unReadMsgList = new ArrayList<>();
        try {
            StringBuilder sb = new StringBuilder();
            String inFlightMsgKey=sb.append(KEY_IN_FLIGHT_MESSAGE).append(DELIM).append(topic).append(DELIM).append(token).toString();
            Set<String> unPublishList = redisTemplate.opsForSet().members(inFlightMsgKey);
            for (String msgkey : unPublishList) {
                String[] msgKeys = msgkey.split(DELIM);
                logger.debug("unread msgKey : {},  msg id : {}",  msgkey, msgKeys[msgKeys.length-1]);
                unReadMsgList.add(Integer.parseInt(msgKeys[msgKeys.length-1]));
            }
        } catch (Exception e) {
            logger.error("getMessageList : {}", e);
        } finally {
            logger.debug("REDIS --> getMessageList elapsed time : {}", System.currentTimeMillis() - startTime);
        }
        return unReadMsgList;
    }

    @Override
    public String getMessageContent(String appKey, String token, int messageId) {
        long startTime = System.currentTimeMillis();
        String returnValue = null;
        // Ids outside 0..65535 are rejected, matching the range of a 16-bit message id. The key is
        // the one setMessage writes: msgs:<appKey>:<token>:<id>.
        if (appKey == null || token == null || messageId < 0 || messageId > MAX_MSG_ID)
            return returnValue;
        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_MESSAGE).append(DELIM).append(appKey).append(DELIM).append(token).append(DELIM).append(messageId).toString();
            // The result is null when the hash or its content field is missing, for example after
            // the key has expired.
            returnValue = (String) redisTemplate.opsForHash().get(key, FIELD_MESSAGE_CONTENT);
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> getMessageContent elapsed time : {}", System.currentTimeMillis() - startTime);
        }
        return returnValue;
    }

    /**
     * Rejected ids or null arguments return without touching Redis. Otherwise the member is
     * dropped from the in-flight set before the hash is deleted, so list readers never get an id
     * whose set entry remains after its hash was removed here.
     */
    @Override
    public void removeMessage(String topic, String token, int msgId) {
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null || msgId < 0 || msgId > MAX_MSG_ID)
            return;

        try {

            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_MESSAGE).append(DELIM).append(topic).append(DELIM)
                    .append(token).append(DELIM).append(msgId).toString();
            sb.setLength(0);
            String inFlightMsgKey = sb.append(KEY_IN_FLIGHT_MESSAGE).append(DELIM)
                    .append(topic).append(DELIM).append(token).toString();
            redisTemplate.opsForSet().remove(inFlightMsgKey, key);
            redisTemplate.delete(key);
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> removeMessage elapsed time : {}", System.currentTimeMillis() - startTime);
        }
    }

    @Override
    public int getNextMessageId() {
        long startTime = System.currentTimeMillis();
        int msgId = 0;
        try {
            long id = redisTemplate.opsForValue().increment(KEY_MESSAGE_ID, 1);
            // This wraps the global counter into 1..32766 without writing it back, so concurrent
            // callers never see 0 or a negative id: 32766 gives 32766, 32767 gives 1.
            msgId = (int) ((id - 1) % 32766 + 1);
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> getNextMessageId elapsed time : {}", System.currentTimeMillis() - startTime);
        }
        return msgId;
    }

    @Override
    public int getNextMessageId(String topic, String clientId) {
        long startTime = System.currentTimeMillis();
        int msgId = 0;
        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_MESSAGE_ID).append(DELIM).append(topic).append(DELIM).append(clientId).toString();
            // The counter key is KEY_MESSAGE_ID:<topic>:<clientId>, so each topic and client pair
            // has its own sequence.
            long id = redisTemplate.opsForValue().increment(key, 1);
            // The per-client counter is moved into 32768..65534 so these ids never collide with
            // the global counter's 1..32766. The first call raises the stored value to 32768 and
            // returns it.
            if (id <= MAX_BULK_MSG_ID) {
                // per-client ids live in the upper half of the range
                id = redisTemplate.opsForValue().increment(key, 32768 - id);
            } else if(id >= MAX_MSG_ID) {
                // Once the counter reaches MAX_MSG_ID it is wound back by MAX_BULK_MSG_ID, and the
                // value after that decrement is the returned id.
                id = redisTemplate.opsForValue().increment(key, -MAX_BULK_MSG_ID);
            }

            // An exception before this line leaves msgId at 0.
            msgId = (int) id;
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> getNextMessageId elapsed time : {}", System.currentTimeMillis() - startTime);
        }
        return msgId;
    }

    /**
     * Returns null for a null topic. Otherwise it returns up to limitCount records, and a zero or
     * negative limit gives an empty list.
     */
    @Override
    public List<String> popFeedbackList(String topicName, int limitCount) {
        long startTime = System.currentTimeMillis();
        List<String> returnList = new ArrayList<>();
        if (topicName == null)
            return null;
        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_FEEDBACK).append(DELIM).append(topicName).toString();

            // Records are popped from the left while addFeedback pushes on the right, so they come
            // out oldest first. The loop stops early once the list is empty, and popped records
            // are removed from Redis.
            for (int i = 0; i < limitCount; i++) {
                String value = redisTemplate.opsForList().leftPop(key);
                if (value == null)
                    break;
                returnList.add(value);
            }
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> popFeedbackList elapsed time : {}", System.currentTimeMillis() - startTime);
        }
        return returnList;
    }

    /**
     * Clears a delivered or failed message and, when the message carried a request id, queues one
     * JSON feedback record for the topic.
     */
    @Override
    public void addFeedback(String topic, String token, int msgId, int status) {
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null) {
            logger.debug("feedback error topicName : {}, token :{}, status :{}",topic,token,status);
            return;
        }

        try {
            StringBuilder sb = new StringBuilder();
            String msgKey = sb.append(KEY_MESSAGE).append(DELIM).append(topic).append(DELIM).append(token).append(DELIM).append(msgId).toString();
            // The request id and send time are read before the hash is deleted below. If the hash
            // has already expired, entries gives an empty map and no feedback is queued.
            Map<String, String> msgMap = redisTemplate.<String, String>opsForHash().entries(msgKey);

            String requestId = msgMap.get(FIELD_MESSAGE_REQ_ID);
            String sendTime = msgMap.get(FIELD_MESSAGE_TIME);

            sb.setLength(0);
            String feedbackKey = sb.append(KEY_FEEDBACK).append(DELIM).append(topic).toString();
            sb.setLength(0);
            String inFlightMsgKey=sb.append(KEY_IN_FLIGHT_MESSAGE).append(DELIM).append(topic).append(DELIM).append(token).toString();
            // This removal has its own try, so a failure here is logged and the message hash is
            // still deleted.
            try {
                redisTemplate.opsForSet().remove(inFlightMsgKey, msgKey);
            }catch(Exception e){
                logger.error("inFlightMsgKey remove error",e);
            }
            logger.info("feedback complte after delete key : {}",msgKey);


            redisTemplate.delete(msgKey);

            if(!StringUtils.isEmpty(requestId)) {
                String recvTime = "";
                // A receive time is filled only for status 1000; any other status leaves it as an
                // empty string in the record.
                if(status == 1000)
                    recvTime = String.valueOf(System.currentTimeMillis());
                String feedback = String.format(JSON_FORMAT_FEEDBACK,
                        JSONObject.escape(token), JSONObject.escape(requestId), status, JSONObject.escape(sendTime), recvTime);
                Long size = redisTemplate.opsForList().rightPush(feedbackKey, feedback);
                logger.debug("FEEDBCK PUSH size {} => msgKey: {}, feedbackKey:{}, feedback:{}", size, msgKey, feedbackKey, feedback);
            }

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> addFeedback elapsed time : {}", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Returns the message fields only while the message key is still in the token's in-flight set.
     * Otherwise, and for bad arguments or on error, it returns an empty map.
     */
    @Override
    public Map<String, String> getMessageMap(String topic, String token, int msgId) {
        Map<String, String> messageMap = new HashMap<>();
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null || msgId < 0 || msgId > MAX_MSG_ID)
            return messageMap;

        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_MESSAGE).append(DELIM).append(topic).append(DELIM).append(token).append(DELIM).append(msgId).toString();
            sb.setLength(0);
            String inFlightMsgKey=sb.append(KEY_IN_FLIGHT_MESSAGE).append(DELIM).append(topic).append(DELIM).append(token).toString();
            if(redisTemplate.opsForSet().isMember(inFlightMsgKey, key)) {
                messageMap = redisTemplate.<String, String>opsForHash().entries(key);
            }
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> getMessageMap elapsed time : {}", System.currentTimeMillis() - startTime);
        }
        return messageMap;
    }

    /**
     * Stores a message hash, registers its key in the token's in-flight set and sets the hash to
     * expire at expiredTime, read as epoch milliseconds. Id 0 and ids above MAX_MSG_ID are
     * ignored.
     */
    @Override
    public void setMessage(PushProtos.PushRequest.PushType pushType, String topic, String token, String reqId, int msgId, String content, String status, long time, long expiredTime) {
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null || msgId > MAX_MSG_ID || msgId == 0)
            return;
        // A null status defaults to the name of MessageStatus.PUBLISH.
        status = (status == null ? AbstractMqttMessage.MessageStatus.PUBLISH.name() : status);
        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_MESSAGE).append(DELIM).append(topic).append(DELIM).append(token).append(DELIM).append(msgId).toString();

            Map<String, String> msgMap = new HashMap<String, String>();
            msgMap.put(FIELD_MESSAGE_CONTENT, content);
            msgMap.put(FIELD_MESSAGE_TIME, String.valueOf(time));
            msgMap.put(FIELD_MESSAGE_STATUS, status);
            msgMap.put(FIELD_MESSAGE_REQ_ID, reqId);
            msgMap.put(FIELD_MESSAGE_EXPIRED_TIME, String.valueOf(expiredTime));
            redisTemplate.opsForHash().putAll(key, msgMap);

            sb.setLength(0);
            String inFlightMsgKey=sb.append(KEY_IN_FLIGHT_MESSAGE).append(DELIM).append(topic).append(DELIM).append(token).toString();
            redisTemplate.opsForSet().add(inFlightMsgKey, key);
            // Only the hash gets the expiry. The in-flight set entry stays until removeMessage or
            // addFeedback removes it, so a later getMessageMap may find the member but an empty
            // hash.
            redisTemplate.expireAt(key, new Date(expiredTime));

        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> setMessage elapsed time : {}", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Returns true only when the status was written. A missing or past expiry time, bad arguments
     * or an error all return false without changing anything.
     */
    @Override
    public boolean setMessageStatus(String topic, String token, int msgId, String status){
        long startTime = System.currentTimeMillis();
        if (topic == null || token == null || msgId < 0 || msgId > MAX_MSG_ID || status == null)
            return false;
        try {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(KEY_MESSAGE).append(DELIM).append(topic).append(DELIM).append(token).append(DELIM).append(msgId).toString();
            String strExpiredTime = (String)redisTemplate.opsForHash().get(key, FIELD_MESSAGE_EXPIRED_TIME);

            // For example, a stored expiry one second in the past returns false, and the status is
            // not written onto a message that has lapsed.
            if(StringUtils.isEmpty(strExpiredTime) || Long.parseLong(strExpiredTime) <= System.currentTimeMillis()){
                return false;
            }else{
                redisTemplate.opsForHash().put(key, FIELD_MESSAGE_STATUS, status);
                // The expiry is applied again from the stored timestamp, so the key still lapses
                // at the time setMessage fixed.
                redisTemplate.expireAt(key, new Date(Long.parseLong(strExpiredTime)));
                return true;
            }
        } catch (Exception e) {
            logger.error("setMessageStatus error [topic:{}, token:{}, msgId:{}, status:{}]", topic, token, msgId, status);
            logger.error("error : {}", e);
            return false;
        } finally {
            logger.debug("REDIS --> set message status elapsed time : {}", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Reports the feedback list length of the first topic whose list is not empty, not a total
     * over all topics. It returns 0 when every list is empty or on error.
     */
    @Override
    public Long getFeedbackCount(){

        long feedbackCount = 0;

        long startTime = System.currentTimeMillis();
        try {
            // Fills topicSets from Redis when init has not run or the cache is empty, so this
            // method also works before init.
            if (topicSets == null || topicSets.isEmpty())
                topicSets = redisTemplate.opsForSet().members(KEY_TOPIC);

            for (Iterator<String> it = topicSets.iterator(); it.hasNext(); ) {
                String topicName = it.next();
                // Only the part after the last DELIM is kept, so a plain topic name is used
                // unchanged and a prefixed one is reduced to its last segment.
                topicName = topicName.substring(topicName.lastIndexOf(DELIM) + 1);
                StringBuilder sb = new StringBuilder();
                feedbackCount = redisTemplate.opsForList().size(sb.append(KEY_FEEDBACK).append(DELIM).append(topicName).toString());
                logger.debug("key : {}, count:{}",sb.toString(),feedbackCount);
                // The scan stops at the first non-empty list; for example, lengths 0, 5 and 7
                // return 5.
                if(feedbackCount > 0)
                    break;
            }
        } catch (Exception e) {
            logger.error("error : {}", e);
        } finally {
            logger.debug("REDIS --> getFeedbackCount elapsed time : {} feedbackCount :{}", System.currentTimeMillis() - startTime,feedbackCount);
        }
        return feedbackCount;
    }
}
