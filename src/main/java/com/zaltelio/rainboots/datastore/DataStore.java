/*
 * Sets the storage contract for the push server: topics, their subscribers, per-subscriber
 * messages, delivery feedback and message id counters. It also fixes the key prefixes, field names
 * and JSON templates that implementations share. Most operations address data by topic plus
 * subscriber id, and message operations add an int message id. Message ids come from two counters,
 * one global and one per topic and subscriber. The last two methods serve an admin view.
 */
package com.zaltelio.rainboots.datastore;

import com.zaltelio.rainboots.proto.messages.PushProtos;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface DataStore {
	
	public final static Integer DEFAULT_TIME_TO_LIVE = 86400;	// 24시간
	/**
	 * 0x7FFF is 32767, the largest positive signed 16-bit value; MAX_MSG_ID below is 0xFFFF,
	 * 65535, the largest unsigned 16-bit value.
	 */
	public final static int MAX_BULK_MSG_ID = 0x7FFF; // 최대 대량 메시지 ID
	public final static int MAX_MSG_ID = 0xFFFF;  // 최대 메시지 ID 값
	
	public final static String DELIM = ":";
	public final static String FEEDBACK_TOKEN = "token";
	public final static String FEEDBACK_REQ_ID = "request_id";
	public final static String FEEDBACK_MSG_ID = "message_id";
	public final static String FEEDBACK_STATUS = "status";
	public final static String FEEDBACK_SEND_TIME = "send_time";
	public final static String FEEDBACK_RECV_TIME = "recv_time";
	
	public final static String KEY_TOPIC_MAP = "topic_map";
	public final static String KEY_TOPIC_SUBSCRIBER_COUNT = "topic_subs_cnt";
	public final static String KEY_TOPIC = "topics";
	public final static String KEY_SUBSCRIBER = "subscribers";
	public final static String KEY_MESSAGE = "msgs";
	public final static String KEY_IN_FLIGHT_MESSAGE = "in_flight_msgs";
	public final static String KEY_MESSAGE_ID = "msgId";
	public final static String KEY_FEEDBACK = "feedbacks";
	
	public final static String FIELD_TOPIC_VERSION 			= "version";
	public final static String FIELD_TOPIC_DESC 			= "desc";
	public final static String FIELD_TOPIC_SUBSCRIBER_CNT 	= "subs_count";
	public final static String FIELD_MESSAGE_CONTENT 		= "content";
	public final static String FIELD_MESSAGE_STATUS  		= "status";
	public final static String FIELD_MESSAGE_TIME	  		= "time";
	public final static String FIELD_MESSAGE_EXPIRED_TIME   = "expired_time";
	public final static String FIELD_MESSAGE_REQ_ID   		= "request_id";
	
	/**
	 * Takes five values in order: token, request id, status, send time, receive time. Status uses
	 * %d, so it needs an integer but still comes out quoted. For example, formatting "t1", "r1",
	 * 2, "100", "200" gives
	 * {"token":"t1","request_id":"r1","status":"2","send_time":"100","recv_time":"200"}.
	 */
	public final static String JSON_FORMAT_FEEDBACK = "{\"token\":\"%s\",\"request_id\":\"%s\",\"status\":\"%d\",\"send_time\":\"%s\",\"recv_time\":\"%s\"}";
	
	public final static String MASTER_NODE_KEY = "rainbootsMaster";
	public final static String SERVER_STATUS_KEY = "rainbootsInfos";
	/**
	 * Takes mode, ip and port, each as %s, so the port is written as a JSON string, for example
	 * "port":"1883".
	 */
	public final static String SERVER_STATUS_JSON_FORMAT = "{\"mode\":\"%s\",\"ip\":\"%s\",\"port\":\"%s\"}";
	
	public void init();
	
	// Subscriber 정보
	public List<Integer> getSubsMessageList(String topic, String subscriberId, String serverId);
	/**
	 * Stores the active flag together with the server id, and getServerId reads that server id
	 * back for the same topic and subscriber.
	 */
	public void setActiveSubscriber(String topic, String subscriberId, boolean active, String serverID);
	public String getServerId(String topic, String subscriberId);
	public boolean isActiveSubscriber(String topic, String subsriber);
	public void removeSubscriber(String topic, String subsriber);
	public int getSubscriberCount(String topic);
	
	// Topic 정보
	public Set<String> getAllTopics();
	public Properties getTopicInfo(String topic);
	public boolean isTopic(String topic);
	public String getTopicVersion(String topic);
	public void setTopic(String topic, String version, String description);
	public void removeTopic(String topic);
	
	// Feedback 정보
	public void addFeedback(String topic, String subscriberId, int messageId, int status);
	/**
	 * Returns up to count entries for the topic.
	 */
	public List<String> popFeedbackList(String topic, int count);
	
	// Message 
	public void setMessage(PushProtos.PushRequest.PushType publishType, String topic, String subscriberId, String requestId, int messageId, String message, String status, long time, long expiredTime);
	/**
	 * Unlike getSubsMessageList, this takes no server id.
	 */
	public List<Integer> getMessageList(String topic, String subscriberId);
	public boolean setMessageStatus(String topic, String subsriberId, int messageId,String status);
	public String getMessageContent(String topic, String subscriberId, int messageId);
	public void removeMessage(String topic, String subscriberId, int messageId);
	/**
	 * Draws from the single global counter; the two-argument form below draws from a counter kept
	 * per topic and subscriber pair.
	 */
	public int getNextMessageId();
	public int getNextMessageId(String topic,String subscriberId);
	
	// admin ui
	public Map<String,String> getMessageMap(String topic, String subscriberId, int messageId);
	/**
	 * Returns a boxed Long, not a primitive.
	 */
	public Long getFeedbackCount();
}
