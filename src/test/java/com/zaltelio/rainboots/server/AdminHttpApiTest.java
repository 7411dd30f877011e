/*
 * Drives the admin HTTP API on port 8000 with plain GET requests whose path carries the verb, the
 * resource and the arguments, and parses the JSON answers with json-simple. Topics are created,
 * listed, changed and deleted there, and the effect is cross-checked through an MQTT CONNECT that
 * uses the topic as app key, through Redis, and through a reloaded DataStore. Other tests read
 * active-user flags and monitor counts, fire 200 requests at once from 8 threads, and check the
 * answers to malformed or unknown paths. All tests share the one server started before the class.
 */
package com.zaltelio.rainboots.server;

import static com.zaltelio.rainboots.RainbootsTestSupport.APP_KEY;
import static com.zaltelio.rainboots.RainbootsTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltelio.rainboots.RainbootsTestSupport;
import com.zaltelio.rainboots.RainbootsTestSupport.MqttConnection;
import com.zaltelio.rainboots.client.FeedbackService;
import com.zaltelio.rainboots.client.PushSendClientServiceImpl;
import com.zaltelio.rainboots.datastore.DataStore;
import com.zaltelio.rainboots.proto.messages.FeedbackProtos.FeedbackRequest;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin HTTP API on port 8000 of the started program.
 */
public class AdminHttpApiTest {

	@BeforeClass
	public static void start() throws Exception {
		RainbootsTestSupport.startServer();
	}

	static String get(String path) throws Exception {
		// The answer is read to the end of the stream and decoded as UTF-8.
		try (InputStream in = new URL("http://127.0.0.1:8000" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static JSONObject getJson(String path) throws Exception {
		return (JSONObject) JSONValue.parseWithException(get(path));
	}

	/**
	 * Returns the first element whose key equals value, or null if there is none; value must not
	 * be null, and every element is cast to a JSON object.
	 */
	static JSONObject find(JSONArray list, String key, String value) {
		for (Object item : list) {
			if (value.equals(((JSONObject) item).get(key))) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	static int connectCode(String appKey) throws Exception {
		try (MqttConnection connection = new MqttConnection(false)) {
			// Returns the CONNACK return code; try-with-resources closes the connection on the way
			// out.
			return connection.connect(unique("admin"), appKey, 3, 60);
		}
	}

	@Test
	public void topicIsPostedListedUpdatedAndDeleted() throws Exception {
		String topic = unique("topic");
		DataStore dataStore = RainbootsTestSupport.bean("dataStore");

		// Posting the same topic twice must give "100" and then "300".
		assertEquals("100", getJson("/post/topic/" + topic + "/1.0/first").get("result"));
		assertEquals("300", getJson("/post/topic/" + topic + "/1.0/first").get("result"));
		JSONObject listed = find((JSONArray) getJson("/get/topic").get("list"), "topicName", topic);
		assertEquals("1.0", listed.get("version"));
		assertEquals("first", listed.get("desc"));
		// A CONNECT using the new topic as app key gets return code 0, so the posted topic is
		// usable at once.
		assertEquals(0, connectCode(topic));

		// The description is URL-encoded because it holds a space and quotes; the list must show
		// it decoded.
		assertEquals("100", getJson("/put/topic/" + topic + "/2.0/" + URLEncoder.encode("say \"hi\"", "UTF-8")).get("result"));
		assertEquals("say \"hi\"", find((JSONArray) getJson("/get/topic").get("list"), "topicName", topic).get("desc"));

		assertEquals("100", getJson("/delete/topic/" + topic).get("result"));
		assertEquals(null, find((JSONArray) getJson("/get/topic").get("list"), "topicName", topic));
		// After the delete, no Redis subscriber entry for this topic and the admin client may
		// remain, and the same CONNECT is now refused with code 4.
		assertFalse(RainbootsTestSupport.redis().hasKey("subscribers:" + topic + ":" + unique("admin")));
		assertEquals(4, connectCode(topic));

		// what a restart reads back
		dataStore.init();
		assertFalse(dataStore.isTopic(topic));
	}

	@Test
	public void activeUsersAreFlaggedByConnection() throws Exception {
		String online = unique("online");
		// clients is a JSON array of objects with a clientId, URL-encoded into the path; only the
		// first of these clients is connected.
		String clients = "[{\"clientId\":\"" + online + "\"},{\"clientId\":\"" + unique("offline") + "\"}]";
		try (MqttConnection connection = new MqttConnection(false)) {
			assertEquals(0, connection.connect(online, APP_KEY, 3, 60));
			JSONArray list = (JSONArray) getJson("/get/active_users/" + APP_KEY + "/" + URLEncoder.encode(clients, "UTF-8")).get("list");

			assertEquals(Boolean.TRUE, find(list, "clientId", online).get("activeFlag"));
			assertEquals(Boolean.FALSE, find(list, "clientId", unique("offline")).get("activeFlag"));
		}
	}

	@Test
	public void monitorCountsUsersAndTheClientsThatSentRequests() throws Exception {
		PushSendClientServiceImpl pushClient = new PushSendClientServiceImpl("127.0.0.1:20202");
		pushClient.init();
		// These two requests leave a push client with alias monitor-push and a feedback client
		// with alias monitor-feedback, which the server monitor must list with their address.
		pushClient.request(PushRequest.newBuilder().setType(PushRequest.PushType.ONE2ONE).setAppkey(APP_KEY).setAlias("monitor-push").build());
		FeedbackService feedbackService = new FeedbackService("127.0.0.1", 20000);
		feedbackService.request(FeedbackRequest.newBuilder().setAlias("monitor-feedback").setAppkey(APP_KEY).setListCount(1).build());

		try (MqttConnection connection = new MqttConnection(false)) {
			assertEquals(0, connection.connect(unique("monitored"), APP_KEY, 3, 60));

			JSONObject user = getJson("/get/monitor/user/" + APP_KEY);
			// Other tests share the server, so counts are checked as at least 1 rather than
			// exactly; json-simple parses whole numbers as Long.
			assertTrue((Long) user.get("connectUserCount") >= 1);
			JSONObject topic = find((JSONArray) user.get("topicSubscriberCountList"), "topicName", APP_KEY);
			assertTrue((Long) topic.get("activeSubscriberCount") >= 1);
			assertTrue((Long) topic.get("subscriberCount") >= 1);
			assertTrue(find((JSONArray) getJson("/get/monitor/user").get("topicSubscriberCountList"), "topicName", APP_KEY) != null);

			JSONObject server = getJson("/get/monitor/server");
			assertEquals("100", server.get("result"));
			assertEquals("127.0.0.1", find((JSONArray) server.get("pushClientConnectList"), "alias", "monitor-push").get("ip"));
			assertEquals("127.0.0.1", find((JSONArray) server.get("feedbackClientConnectList"), "alias", "monitor-feedback").get("ip"));
			assertTrue((Long) server.get("feedbackClientConnectCount") >= 1);
		} finally {
			pushClient.disconnect();
			feedbackService.disconnect();
		}
	}

	@Test
	public void requestsAtTheSameTimeGetTheirOwnAnswers() throws Exception {
		ExecutorService clients = Executors.newFixedThreadPool(8);
		try {
			List<Future<String>> answers = new ArrayList<Future<String>>();
			for (int i = 0; i < 200; i++) {
				// Even indexes list topics and odd ones delete a missing topic, so each kind of
				// answer has a fixed expected text, and an answer that belongs to another request
				// fails.
				String path = i % 2 == 0 ? "/get/topic" : "/delete/topic/" + unique("missing");
				answers.add(clients.submit(() -> get(path)));
			}
			for (int i = 0; i < answers.size(); i++) {
				String answer = answers.get(i).get(10, TimeUnit.SECONDS);
				assertTrue(answer, i % 2 == 0 ? answer.startsWith("{\"result\":\"100\",\"pageInfo\":{},\"list\":[") : answer.equals("{\"result\":\"200\"}"));
				// Parsing each answer also catches two answers run together or one cut short.
				JSONValue.parseWithException(answer);
			}
		} finally {
			clients.shutdownNow();
		}
	}

	@Test
	public void wrongRequestsGetErrorAnswers() throws Exception {
		// A post without arguments gives "400" and a put or delete of a missing topic gives "200";
		// unknown verbs or resources and a post on the monitor give an empty object; a callback
		// parameter wraps the answer as JSONP.
		assertEquals("{\"result\":\"400\"}", get("/post/topic"));
		assertEquals("{\"result\":\"200\"}", get("/put/topic/" + unique("missing") + "/1/x"));
		assertEquals("{\"result\":\"200\"}", get("/delete/topic/" + unique("missing")));
		assertEquals("{}", get("/get/nothing"));
		assertEquals("{}", get("/bogus/topic"));
		assertEquals("{}", get("/post/monitor/server"));
		assertEquals("cb({})", get("/get/nothing?callback=cb"));
	}
}
