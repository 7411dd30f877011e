/*
 * Sends raw MQTT 3.1 frames to the started server and checks its answers, its Redis keys and its
 * channel service. MqttConnection.connect returns the CONNACK return code and send takes a header
 * byte and body parts. read returns the header byte followed by the body, without the
 * remaining-length bytes, as the three-byte PUBACK comparison shows. Client ids come from unique,
 * and the tests rely on it giving the same id for the same name. CONNECT and its refusals are
 * tried over both TCP and TLS; the other jobs use TCP only.
 */
package com.zaltelio.rainboots.server;

import static com.zaltelio.rainboots.RainbootsTestSupport.APP_KEY;
import static com.zaltelio.rainboots.RainbootsTestSupport.id;
import static com.zaltelio.rainboots.RainbootsTestSupport.idOf;
import static com.zaltelio.rainboots.RainbootsTestSupport.redis;
import static com.zaltelio.rainboots.RainbootsTestSupport.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltelio.rainboots.RainbootsTestSupport;
import com.zaltelio.rainboots.RainbootsTestSupport.MqttConnection;
import com.zaltelio.rainboots.datastore.DataStore;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.PushType;
import com.zaltelio.rainboots.server.service.RainbootsChannelService;
import com.zaltelio.rainboots.server.ssl.ServerSslContextFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What an MQTT client does against the started program: the connect over TCP and over TLS, the
 * rest over TCP, since after the TLS handler both pipelines are the same.
 */
public class MqttClientJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		RainbootsTestSupport.startServer();
	}

	private static String clientId(String name) {
		return RainbootsTestSupport.unique(name);
	}

	private static MqttConnection connected(boolean tls, String clientId) throws Exception {
		MqttConnection connection = new MqttConnection(tls);
		// Return code 0 means accepted; every test using this helper needs a connection the server
		// has kept open.
		assertEquals(0, connection.connect(clientId, APP_KEY, 3, 60));
		return connection;
	}

	private static MqttConnection connected(String clientId) throws Exception {
		return connected(false, clientId);
	}

	@Test
	public void connectRegistersTheSubscriberWithThisServer() throws Exception {
		for (boolean tls : new boolean[] {false, true}) {
			String clientId = clientId("connect-" + tls);
			try (MqttConnection connection = connected(tls, clientId)) {
				// The subscriber key for this app key and client id must hold the id of the server
				// the client connected to, here 01.
				assertEquals("01", redis().opsForValue().get("subscribers:" + APP_KEY + ":" + clientId));
			}
		}
	}

	@Test
	public void secondConnectWithTheSameClientIdClosesTheFirst() throws Exception {
		String clientId = clientId("twice");
		try (MqttConnection first = connected(clientId); MqttConnection second = connected(clientId)) {
			// The server must close the older connection within 3 seconds, while a PINGREQ (0xC0)
			// on the newer one must still get a PINGRESP (0xD0).
			assertTrue(first.closedWithin(3000));
			second.send(0xC0);
			assertEquals((byte) 0xD0, second.read()[0]);
		}
	}

	@Test
	public void missingKeystoreFailsAtOnceAndKeepsTheWorkingContexts() throws Exception {
		try {
			// Each bad path must fail at once with IllegalStateException, and the TLS connect
			// afterwards shows the contexts loaded at start are still in use.
			ServerSslContextFactory.initialize("no-such.jks", "rainboots", true);
			fail("a missing keystore was accepted");
		} catch (IllegalStateException expected) {
		}
		try {
			ServerSslContextFactory.initializeClient(null, null, "no-such.jks", "rainboots");
			fail("a missing truststore was accepted");
		} catch (IllegalStateException expected) {
		}
		connected(true, clientId("ssl-kept")).close();
	}

	@Test
	public void subscribeIsAcknowledgedWithItsMessageId() throws Exception {
		try (MqttConnection connection = connected(clientId("subscribe"))) {
			// 0x82 is SUBSCRIBE with QoS 1 in the header, and the body holds id 301, the topic and
			// a requested QoS of 1; the SUBACK (0x90) must echo id 301.
			connection.send(0x82, id(301), str(APP_KEY), new byte[] {1});
			byte[] subAck = connection.read();
			assertEquals((byte) 0x90, subAck[0]);
			assertEquals(301, idOf(subAck, 1));
		}
	}

	@Test
	public void publishIsAcknowledgedAsItsQosAsks() throws Exception {
		try (MqttConnection connection = connected(clientId("publish"))) {
			// A PUBLISH at QoS 1 (0x32) must get a PUBACK (0x40) with its id; at QoS 2 (0x34) it
			// must get a PUBREC (0x50), and the PUBREL (0x62) that follows must get a PUBCOMP
			// (0x70), all with id 42.
			connection.send(0x32, str("news"), id(41), "one".getBytes(StandardCharsets.UTF_8));
			assertArrayEquals(new byte[] {0x40, 0, 41}, connection.read());

			connection.send(0x34, str("news"), id(42), "two".getBytes(StandardCharsets.UTF_8));
			assertArrayEquals(new byte[] {0x50, 0, 42}, connection.read());
			connection.send(0x62, id(42));
			assertArrayEquals(new byte[] {0x70, 0, 42}, connection.read());
		}
	}

	@Test
	public void unsubscribeRemovesTheSubscriberAndIsAcknowledged() throws Exception {
		String clientId = clientId("unsubscribe");
		String subscriberKey = "subscribers:" + APP_KEY + ":" + clientId;
		try (MqttConnection connection = connected(clientId)) {
			assertTrue(redis().hasKey(subscriberKey));
			// An UNSUBSCRIBE (0xA2) with id 55 must get an UNSUBACK (0xB0) with the same id, and
			// the subscriber key must be gone by the time that answer arrives.
			connection.send(0xA2, id(55), str(APP_KEY));
			assertArrayEquals(new byte[] {(byte) 0xB0, 0, 55}, connection.read());
			assertFalse(redis().hasKey(subscriberKey));
		}
	}

	@Test
	public void disconnectClosesTheChannel() throws Exception {
		try (MqttConnection connection = connected(clientId("disconnect"))) {
			// 0xE0 is DISCONNECT.
			connection.send(0xE0);
			assertTrue(connection.closedWithin(3000));
		}
	}

	@Test
	public void silentConnectionIsClosedAfterOneAndAHalfKeepAlives() throws Exception {
		try (MqttConnection connection = new MqttConnection(false)) {
			// Keep-alive is 2 seconds, so the server should close at 1.5 × 2 = 3 seconds: the
			// connection is still open at 2 seconds and must be closed by the end of the next 3,
			// that is, within 5.
			assertEquals(0, connection.connect(clientId("idle"), APP_KEY, 3, 2));
			assertFalse(connection.closedWithin(2000));
			assertTrue(connection.closedWithin(3000));
		}
	}

	@Test
	public void deniedClientIsAnsweredButNotActive() throws Exception {
		RainbootsChannelService service = RainbootsTestSupport.bean("rainbootsChannelServiceImpl");
		// The denied client still gets return code 0, but the channel service must not count it as
		// active, while an ordinary client is counted.
		try (MqttConnection connection = connected(RainbootsTestSupport.DENIED_CLIENT)) {
			assertFalse(service.isActiveChannel(RainbootsTestSupport.DENIED_CLIENT));
		}
		try (MqttConnection connection = connected(clientId("allowed"))) {
			assertTrue(service.isActiveChannel(clientId("allowed")));
		}
	}

	@Test
	public void reconnectRepublishesTheUnexpiredAndReportsTheExpired() throws Exception {
		String clientId = clientId("reconnect");
		long now = System.currentTimeMillis();
		DataStore dataStore = RainbootsTestSupport.bean("dataStore");
		// Stores message id 5 with an expiry 60 seconds ahead, so it must be republished on
		// connect.
		dataStore.setMessage(PushType.ONE2ONE, APP_KEY, clientId, "kept-" + clientId, 5, "kept", "PUBLISH", now, now + 60000);

		// a message whose expiry has passed while its hash is still there
		String expiredKey = "msgs:" + APP_KEY + ":" + clientId + ":6";
		Map<String, String> expired = new HashMap<String, String>();
		expired.put("content", "late");
		expired.put("status", "PUBLISH");
		expired.put("request_id", "late-" + clientId);
		expired.put("time", String.valueOf(now - 2000));
		expired.put("expired_time", String.valueOf(now - 1000));
		redis().opsForHash().putAll(expiredKey, expired);
		// The hash key is added to the client's in-flight set so the server finds it on reconnect,
		// as it would a real unacknowledged message.
		redis().opsForSet().add("in_flight_msgs:" + APP_KEY + ":" + clientId, expiredKey);

		try (MqttConnection connection = connected(clientId)) {
			// The first frame after the CONNACK must be the kept message as a QoS 2 PUBLISH: the
			// topic length sits at indexes 1 and 2, the topic starts at 3, id 5 follows the topic,
			// and the payload "kept" runs to the end.
			byte[] publish = connection.read();
			assertEquals(0x34, publish[0]);
			assertEquals(APP_KEY, new String(publish, 3, APP_KEY.length(), StandardCharsets.UTF_8));
			assertEquals(5, idOf(publish, 3 + APP_KEY.length()));
			assertEquals("kept", new String(Arrays.copyOfRange(publish, 5 + APP_KEY.length(), publish.length), StandardCharsets.UTF_8));
		}

		List<String> feedbacks = redis().opsForList().range("feedbacks:" + APP_KEY, 0, -1);
		// The expired message must show up in the app's feedback list with its request id and
		// status 3103, and its hash must be deleted.
		assertTrue(feedbacks.toString(), feedbacks.stream().anyMatch(f -> f.contains("late-" + clientId) && f.contains("\"status\":\"3103\"")));
		assertFalse(redis().hasKey(expiredKey));
	}

	@Test
	public void connectIsRefusedForUnknownAppKeyLongClientIdAndOtherVersion() throws Exception {
		for (boolean tls : new boolean[] {false, true}) {
			try (MqttConnection connection = new MqttConnection(tls)) {
				// Over both TCP and TLS, an unknown app key gets code 4, a 24-character client id
				// gets code 2 (MQTT 3.1 allows at most 23) and protocol version 4 gets code 1; the
				// server must close each connection after refusing it.
				assertEquals(4, connection.connect(clientId("stranger"), "no-such-app", 3, 60));
				assertTrue(connection.closedWithin(3000));
			}
			try (MqttConnection connection = new MqttConnection(tls)) {
				assertEquals(2, connection.connect("client-id-of-24-chars-xx", APP_KEY, 3, 60));
				assertTrue(connection.closedWithin(3000));
			}
			try (MqttConnection connection = new MqttConnection(tls)) {
				assertEquals(1, connection.connect(clientId("version"), APP_KEY, 4, 60));
				assertTrue(connection.closedWithin(3000));
			}
		}
	}
}
