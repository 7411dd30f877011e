/*
 * Serves admin requests over topics, client activity and server status, and returns each answer as
 * a JSON string. Topic create, update, rename, delete and list go through the injected DataStore.
 * Client activity and per-topic active counts come from the channel service, and connection lists
 * come from the push and feedback servers. Every reply carries a ResultCode number, and failures
 * are logged and answered with empty lists rather than thrown. The class keeps no mutable state of
 * its own beyond these injected collaborators.
 */
package com.zaltelio.rainboots.server.service;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.datastore.DataStore;
import com.zaltelio.rainboots.server.impl.FeedbackServer;
import com.zaltelio.rainboots.server.impl.PushSendServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminHttpServerService {
	final static Logger logger = LoggerFactory.getLogger(AdminHttpServerService.class);

	@Autowired
	private DataStore datastore;

	@Autowired
	private RainbootsChannelService rainbootsService;

	@Autowired
	private PushSendServer pushSendServer;

	@Autowired
	private FeedbackServer feedbackServer;

	/**
	 * Each template puts the result code inside quotes, so it reaches the client as a JSON string
	 * such as "100", while counts stay bare numbers. Slots filled by %s with pageInfo or list text
	 * are inserted unchanged, so those arguments must already be valid JSON.
	 */
	private static final String JSON_FORMAT_TOPIC_SET = "{\"result\":\"%d\"}";
	private static final String JSON_FORMAT_TOPIC_INFO = "{\"topicName\":\"%s\",\"version\":\"%s\",\"desc\":\"%s\"}";
	private static final String JSON_FORMAT_LIST_BASE = "{\"result\":\"%d\",\"pageInfo\":%s,\"list\":%s}";
	/**
	 * activeFlag is left unquoted so the "true" or "false" passed in becomes a JSON boolean.
	 */
	private static final String JSON_FORMAT_ACTIVE_USER_INFO = "{\"clientId\":\"%s\",\"activeFlag\":%s}";
	private static final String JSON_FORMAT_PAGE_INFO = "{\"totalCount\":%d,\"totalPageCount\":%d,\"page\":%d,\"row\":%d}";
	private static final String JSON_FORMAT_MONITOR_USER = "{\"result\":\"%d\",\"connectUserCount\":%d,\"activeUserCount\":%d,\"topicSubscriberCountList\":%s,\"topicCount\":%d}";
	private static final String JSON_FORMAT_TOPIC_SUBSCRIBER_INFO = "{\"topicName\":\"%s\",\"subscriberCount\":%d,\"activeSubscriberCount\":%d}";
	private static final String JSON_FORMAT_MONITOR_SERVER = "{\"result\":\"%d\",\"channelCount\":%d,\"ringBufferSize\":%d,\"pushClientConnectCount\":%d,\"pushClientConnectList\":%s,\"feedbackClientConnectCount\":%d,\"feedbackClientConnectList\":%s,\"messageCurrentCount\":%d,\"feedbackCurrentCount\":%d}";
	private static final String JSON_FORMAT_MONITOR_SERVER_CONNECT_CLIENT_LIST = "{\"alias\":\"%s\",\"ip\":\"%s\"}";

	/**
	 * The numbers, not the names, are what clients see in the "result" field; changing a number
	 * changes the wire format.
	 */
	public static enum ResultCode {
		SUCCESS(100),
		FAILED(200),
		DUPLICATE(300),
		WRONG_VALUE(400);

		final int num;

		private ResultCode(int num) {
			this.num = num;
		}

		public int getNum() {
			return num;
		}
	}

	private AdminHttpServerService() {

	}

	/**
	 * post topic
	 */
	public String postTopic(String topicName, String version, String desc) {

		String returnJsonStr = null;

		version = version == null ? "" : version;
		desc = desc == null ? "" : desc;
		topicName = topicName == null ? "" : topicName;

		// wrong value
		if (topicName.equals("")) {
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.WRONG_VALUE.getNum());
		}
		// exist value
		else if (datastore.isTopic(topicName)) {
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.DUPLICATE.getNum());
		}
		// set
		else {
			datastore.setTopic(topicName, version, desc);
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.SUCCESS.getNum());
		}

		return returnJsonStr;
	}

	/**
	 * put Topic And Desc
	 */
	public String putTopic(String topicName, String version, String desc) {
		String returnJsonStr = null;

		version = version == null ? "" : version;
		desc = desc == null ? "" : desc;
		topicName = topicName == null ? "" : topicName;

		if (topicName.equals("")) {
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.WRONG_VALUE.getNum());
		} else if (!datastore.isTopic(topicName)) {
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.FAILED.getNum());
		} else {
			datastore.setTopic(topicName, version, desc);
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.SUCCESS.getNum());
		}

		return returnJsonStr;
	}

	/**
	 * rename Topic
	 */
	public String renameTopic(String topicName, String newTopicName) {
		String returnJsonStr = null;

		topicName = topicName == null ? "" : topicName;
		newTopicName = newTopicName == null ? "" : newTopicName;

		if (topicName.equals("") || newTopicName.equals("")) {
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.WRONG_VALUE.getNum());
		} else if (!datastore.isTopic(topicName) || datastore.isTopic(newTopicName)) {
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.FAILED.getNum());
		} else {
			// Version and desc are read before any change. The new entry is written before the old
			// one is removed, so at no step is the topic absent under both names.
			Properties topicInfo = datastore.getTopicInfo(topicName);

			datastore.setTopic(newTopicName, topicInfo.getProperty(DataStore.FIELD_TOPIC_VERSION, ""), topicInfo.getProperty(DataStore.FIELD_TOPIC_DESC, ""));
			datastore.removeTopic(topicName);

			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.SUCCESS.getNum());
		}

		return returnJsonStr;
	}

	/**
	 * get TopicList
	 */
	public String getTopicList() {
		StringBuffer resultBuffer = null;
		ResultCode resultCode = ResultCode.SUCCESS;

		try {
			Set<String> topicNameList = datastore.getAllTopics();

			resultBuffer = new StringBuffer(512);

			resultBuffer.append("[");
			int count = 0;
			for (String topicName : topicNameList) {
				Properties topicInfo = datastore.getTopicInfo(topicName);

				// The comma goes before every element after the first, so a single topic gives
				// [{...}] and an empty set gives [].
				if (count > 0) {
					resultBuffer.append(",");
				}

				// Name, version and desc are escaped because they are user-supplied text placed
				// inside quoted JSON slots.
				resultBuffer.append(String.format(JSON_FORMAT_TOPIC_INFO, JSONValue.escape(topicName),
						JSONValue.escape(topicInfo.getProperty(DataStore.FIELD_TOPIC_VERSION, "")), JSONValue.escape(topicInfo.getProperty(DataStore.FIELD_TOPIC_DESC, ""))));
				count++;
			}
			resultBuffer.append("]");

		} catch (Exception e) {
			logger.error("getTopicList Error", e);
			resultBuffer = new StringBuffer("[]");
			resultCode = ResultCode.FAILED;
		}

		return String.format(JSON_FORMAT_LIST_BASE, resultCode.getNum(), "{}",
				(resultBuffer == null ? "[]" : resultBuffer.toString()));
	}

	/**
	 * delete Topic
	 */
	public String deleteTopic(String topicName) {
		String returnJsonStr = null;

		topicName = topicName == null ? "" : topicName;

		if (topicName.equals("")) {
			// wrong value
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.WRONG_VALUE.getNum());
		} else if (!datastore.isTopic(topicName)) {
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.FAILED.getNum());
		} else {
			datastore.removeTopic(topicName);
			returnJsonStr = String.format(JSON_FORMAT_TOPIC_SET, ResultCode.SUCCESS.getNum());
		}

		return returnJsonStr;
	}

	/**
	 * get ActiveUser
	 */
	public String getActiveUsers(String topicName, String clientListJson) {

		// A null topic or a null list is rejected up front with WRONG_VALUE and an empty list.
		if (topicName == null || clientListJson == null) {
			return String.format(JSON_FORMAT_LIST_BASE, ResultCode.WRONG_VALUE.getNum(), "{}", "[]");
		}

		JSONArray resultJsonArr = null;

		try {

			// JSONValue.parse returns null for text it cannot parse. Text that parses to something
			// other than an array throws ClassCastException. That is caught below, and the reply
			// is a WRONG_VALUE with an empty list.
			resultJsonArr = (JSONArray) JSONValue.parse(clientListJson);

			// json wrong Value
			if (resultJsonArr == null) {
				// Unparseable text is answered as an empty list with SUCCESS, not as an error.
				resultJsonArr = new JSONArray();

				logger.warn("resultJsonArr is Null");
			} else {
				for (Object o : resultJsonArr) {

					// Each element must be a JSON object. Any other element throws, which ends the
					// loop with a WRONG_VALUE reply.
					JSONObject json = (JSONObject) o;
					String clientId = String.valueOf(json.get("clientId"));

					if (clientId == null) {
						continue;
					}

					// The parsed element is changed in place, so the later toString of the array
					// carries the new flag.
					json.put("activeFlag", rainbootsService.isActiveChannel(clientId));

				}
			}

		} catch (Exception e) {
			logger.error("json error", e);
			return String.format(JSON_FORMAT_LIST_BASE, ResultCode.WRONG_VALUE.getNum(), "{}", "[]");
		}

		return String.format(JSON_FORMAT_LIST_BASE, ResultCode.SUCCESS.getNum(), "{}",
				(resultJsonArr == null ? "[]" : resultJsonArr.toString()));
	}

	/**
	 * get ActiveUser by page
	 */
	public String getActiveUsers(String topicName, int page, int row) {

		// wrong Value
		if (topicName == null || page == 0 || row == 0) {
			return String.format(JSON_FORMAT_LIST_BASE, ResultCode.WRONG_VALUE.getNum(), "{}", "[]");
		}

		List<String> clientList = new ArrayList<String>();

		int totalCount = clientList.size();
		// Ceiling division: for a count of 25 and row 10 this gives 2, and the remainder of 5
		// raises it to 3.
		int totalPageCount = totalCount / row;
		totalPageCount = totalCount - (totalPageCount * row) > 0 ? totalPageCount + 1 : totalPageCount;
		int currentCount = 0;

		// The window is a zero-based half-open range; page 2 with row 10 covers indices 10 through
		// 19.
		int startCount = (page - 1) * row;
		int endCount = page * row;

		String pageInfo = String.format(JSON_FORMAT_PAGE_INFO, totalCount, totalPageCount, page, row);
		StringBuffer listBuffer = new StringBuffer(512);

		int addCount = 0;

		listBuffer.append("[");
		for (String clientId : clientList) {
			if (currentCount >= startCount && currentCount < endCount) {
				if (addCount > 0) {
					listBuffer.append(",");
				}
				listBuffer.append(String.format(JSON_FORMAT_ACTIVE_USER_INFO, clientId,
						rainbootsService.isActiveChannel(clientId) ? "true" : "false"));
				addCount++;
			}

			// Once the index reaches endCount no later element can be in the window, so the loop
			// stops early.
			if (currentCount >= endCount) {
				break;
			}

			currentCount++;
		}
		listBuffer.append("]");

		return String.format(JSON_FORMAT_LIST_BASE, ResultCode.SUCCESS.getNum(), pageInfo,
				(addCount == 0 ? "[]" : listBuffer.toString()));
	}

	/**
	 * monitor User
	 */
	public String getMonitorUser(String appKey) {
		int connectUserCount = 0;
		int activeUserCount = 0;
		int topicCount = 0;

		StringBuffer listBuffer = new StringBuffer(512);

		ResultCode resultCode = ResultCode.SUCCESS;

		try {
			connectUserCount = rainbootsService.getConnectUserCount();
			activeUserCount = 0;

			Set<String> topicList = new HashSet<String>();
			listBuffer.append("[");

			if ("".equals(appKey)) {
				topicList = datastore.getAllTopics();
			} else {
				topicList.add(appKey);
			}
			int count = 0;
			for (String topic : topicList) {

				if (count > 0) {
					listBuffer.append(",");
				}
				// Subscriber counts come from stored subscriptions, while active counts come from
				// live channels, so the two can differ for the same topic.
				int subscriberCount = datastore.getSubscriberCount(topic);
				int activeCount = rainbootsService.getActiveUserCount(topic);
				// The total active count is the sum of the per-topic counts; for example 3 in one
				// topic and 2 in another give 5.
				activeUserCount += activeCount;

				listBuffer.append(String.format(JSON_FORMAT_TOPIC_SUBSCRIBER_INFO, JSONValue.escape(topic), subscriberCount, activeCount));
				count++;
			}
			listBuffer.append("]");

		} catch (Exception e) {
			logger.error("getMonitorUser Error", e);
			resultCode = ResultCode.FAILED;
			// A partly written list is dropped so the reply still holds a JSON array.
			listBuffer.setLength(0);
			listBuffer.append("[]");
		}

		return String.format(JSON_FORMAT_MONITOR_USER, resultCode.getNum(), connectUserCount, activeUserCount,
				listBuffer.toString(), topicCount);
	}

	/**
	 * monitor Server
	 */
	public String getMonitorServer() {
		int channelCount = 0;
		long ringBufferSize = 0;
		int pushClientConnectCount = 0;
		int feedbackClientConnectCount = 0;
		long currentMessageCount = 0;
		long currentFeedbackCount = 0;

		StringBuffer listPushBuffer = new StringBuffer(512);
		StringBuffer listFeedbackBuffer = new StringBuffer(512);

		ResultCode resultCode = ResultCode.SUCCESS;
		try {
			ringBufferSize = rainbootsService.getRingSize();
			// The connect count comes from channelCount() and the list from getChannelInfos(), so
			// the two are read separately.
			pushClientConnectCount = pushSendServer.channelCount();

			List<Properties> pushClientList = pushSendServer
					.getChannelInfos(RainbootsContext.SEND_SERVER_ALIAS_KEY);
			int pushClientCount = 0;
			listPushBuffer.append("[");

			for (Properties prop : pushClientList) {
				if (pushClientCount > 0) {
					listPushBuffer.append(",");
				}
				// Alias and ip default to empty strings when a channel's Properties lack them.
				listPushBuffer.append(String.format(JSON_FORMAT_MONITOR_SERVER_CONNECT_CLIENT_LIST,
						prop.getProperty("alias", ""), prop.getProperty("ip", "")));

				pushClientCount++;
			}
			listPushBuffer.append("]");
			// A missing feedback server gives a zero count and an empty list instead of an
			// exception, so the push figures are still reported.
			if (feedbackServer != null) {
				feedbackClientConnectCount = feedbackServer.channelCount();

				List<Properties> feedbackClientList = feedbackServer
						.getChannelInfos(RainbootsContext.FEEDBACK_ALIAS_KEY);
				int feedbackClientCount = 0;
				listFeedbackBuffer.append("[");

				for (Properties prop : feedbackClientList) {
					if (feedbackClientCount > 0) {
						listFeedbackBuffer.append(",");
					}
					listFeedbackBuffer.append(String.format(JSON_FORMAT_MONITOR_SERVER_CONNECT_CLIENT_LIST,
							prop.getProperty("alias", ""), prop.getProperty("ip", "")));

					feedbackClientCount++;
				}
				listFeedbackBuffer.append("]");
			}
			else {
				feedbackClientConnectCount = 0;
				listFeedbackBuffer.append("[]");
			}
			currentMessageCount = 0;
			currentFeedbackCount = 0;

		} catch (Exception e) {
			logger.error("getMonitorServer Error", e);
			resultCode = ResultCode.FAILED;

			// Clearing with setLength before appending drops any partly written list, so each slot
			// still holds valid JSON.
			listPushBuffer.setLength(0);
			listPushBuffer.append("[]");

			listFeedbackBuffer.setLength(0);
			listFeedbackBuffer.append("[]");
		}

		return String.format(JSON_FORMAT_MONITOR_SERVER, resultCode.getNum(), channelCount, ringBufferSize,
				pushClientConnectCount, listPushBuffer.toString(), feedbackClientConnectCount,
				listFeedbackBuffer.toString(), currentMessageCount, currentFeedbackCount);
	}
}
