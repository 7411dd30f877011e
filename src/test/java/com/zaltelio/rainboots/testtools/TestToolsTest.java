/*
 * Runs the DataStoreTest and NettyTestClient tools through their own main methods, then checks
 * what they left in Redis, in files or in the started server. Each tool reads its settings from a
 * temporary properties file that properties writes. dataStoreTest adds the local Redis host, port
 * and logging path to the lines it is given. The dump and push1 tests first fill Redis with make1,
 * and subscriberKey rebuilds the keys make1 is expected to write. The two NettyTestClient runs
 * share its static counters and TLS switch, so each run takes fresh ids and counts only its own
 * increase.
 */
package com.zaltelio.rainboots.testtools;

import static com.zaltelio.rainboots.RainbootsTestSupport.APP_KEY;
import static com.zaltelio.rainboots.RainbootsTestSupport.redis;
import static com.zaltelio.rainboots.RainbootsTestSupport.unique;
import static com.zaltelio.rainboots.RainbootsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltelio.rainboots.RainbootsTestSupport;
import com.zaltelio.rainboots.client.PushSendClientServiceImpl;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest;
import com.zaltelio.rainboots.server.service.RainbootsChannelService;
import com.zaltelio.rainboots.utils.KeyUtil;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DataStoreTest's commands against Redis, and NettyTestClient against the started program over TCP
 * and over TLS, run as their mains run them.
 */
public class TestToolsTest {

	static final String LOGBACK = "src/main/resources/logback.xml";
	/**
	 * Starts at the current milliseconds modulo 100000000, so 1234567890123 gives 67890123. Each
	 * NettyTestClient run reserves three consecutive ids with getAndAdd(3).
	 */
	static final AtomicInteger nextTestClientId = new AtomicInteger((int) (System.currentTimeMillis() % 100000000));

	@BeforeClass
	public static void start() throws Exception {
		// Started once before all tests. The NettyTestClient runs connect to it, and their pushes
		// are routed through it.
		RainbootsTestSupport.startServer();
	}

	/**
	 * Writes each argument as one line of a new temporary file and returns that file's path. push1
	 * also uses it for a plain token list.
	 */
	static String properties(String... lines) throws Exception {
		File file = File.createTempFile("rainboots-tool", ".properties");
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	static String dataStoreTest(String command, String... lines) throws Exception {
		String path = properties(Stream.concat(Arrays.stream(lines),
				Stream.of("jedis.host=127.0.0.1", "jedis.port=6379", "logback.conf.path=" + LOGBACK)).toArray(String[]::new));
		DataStoreTest.main(new String[] {command, path});
		return path;
	}

	static String subscriberKey(String topic, int number) {
		// KeyUtil is initialised before the key is built, so these keys are made the same way each
		// time. Numbers count from 0: push1 expects key 0 to exist after make1 runs with a count
		// of one.
		KeyUtil.initialze("1");
		return "subscribers:" + topic + ":" + KeyUtil.createAppKey(KeyUtil.createAppId(topic), KeyUtil.createUserId(number));
	}

	@Test
	public void make1WritesTopicAndSubscriberHashes() throws Exception {
		String topic = unique("make1");
		dataStoreTest("make1", "test.topics=" + topic, "test.subscribers.count=3");

		// make1 is expected to write a topic hash with version 1.0, one subscriber hash per count,
		// and an active flag of Y on each.
		assertEquals("1.0", redis().opsForHash().get("topics:" + topic, "version"));
		assertEquals(3, redis().keys("subscribers:" + topic + ":*").size());
		assertEquals("Y", redis().opsForHash().get(subscriberKey(topic, 2), "active"));
	}

	@Test
	public void make2WritesTheTopicsHashAndUserHashes() throws Exception {
		// make2 writes its own layout, where "topics" is a hash: the server's set steps aside
		String saved = unique("topics-set");
		redis().rename("topics", saved);
		try {
			String topic = unique("make2");
			dataStoreTest("make2", "topics=" + topic, "subscribers.count=2");

			assertEquals("value", redis().opsForHash().get("topics", topic));
			assertEquals(Long.valueOf(2), redis().opsForHash().size(topic + "/users"));
		} finally {
			// Runs even when an assertion fails, so the server's topics set is back under its name
			// for later tests.
			redis().delete("topics");
			redis().rename(saved, "topics");
		}
	}

	@Test
	public void dumpWritesTheMatchingKeys() throws Exception {
		String topic = unique("dump");
		dataStoreTest("make1", "test.topics=" + topic, "test.subscribers.count=2");
		File dump = File.createTempFile("rainboots-dump", ".txt");

		// The query is a key pattern, so only this test's two subscriber keys match, and the file
		// is read back as one key per line.
		dataStoreTest("dump", "dump.query=subscribers:" + topic + ":*", "dump.file.path=" + dump.getPath());

		List<String> keys = Files.readAllLines(dump.toPath(), StandardCharsets.UTF_8);
		assertEquals(2, keys.size());
		assertTrue(keys.contains(subscriberKey(topic, 1)));
	}

	@Test
	public void push1WritesTheChannelOfEachToken() throws Exception {
		String topic = unique("push1");
		dataStoreTest("make1", "test.topics=" + topic, "test.subscribers.count=1");
		// A real subscriber key and a token absent from Redis, one per line.
		File tokens = new File(properties(subscriberKey(topic, 0), "no-such-token"));
		File channels = File.createTempFile("rainboots-channels", ".txt");

		dataStoreTest("push1", "token.file.path=" + tokens.getPath(), "channel.file.path=" + channels.getPath());

		// Each output line is token,channel, and a token with no channel comes out as the text
		// null.
		assertEquals(Arrays.asList(subscriberKey(topic, 0) + ",1", "no-such-token,null"), Files.readAllLines(channels.toPath()));
	}

	/**
	 * Runs NettyTestClient for three ids over the given transport, then pushes to the first id
	 * at each QoS; its counters are kept for the JVM, so each run waits for its own additions.
	 */
	static void nettyTestClientConnectsAndCountsPushes(String... transport) throws Exception {
		int startId = nextTestClientId.getAndAdd(3);
		long connAcks = NettyTestClient.getConnAckCount();
		long received = NettyTestClient.getReceivedMessageCount();
		NettyTestClient.main(new String[] {properties(Stream.concat(Arrays.stream(transport), Stream.of("server.host=127.0.0.1",
				"client.test.start.id=" + startId, "client.test.end.id=" + (startId + 2), "app.key=" + APP_KEY,
				"client.logger.conf.path=" + LOGBACK)).toArray(String[]::new))});

		// Polls until three acknowledgements arrive. The exact assert that follows also fails on
		// extra acknowledgements.
		waitFor(() -> NettyTestClient.getConnAckCount() >= connAcks + 3);
		assertEquals(connAcks + 3, NettyTestClient.getConnAckCount());
		RainbootsChannelService service = RainbootsTestSupport.bean("rainbootsChannelServiceImpl");
		// startId + 2 is the last of the three ids, so every id up to it should have registered an
		// active channel.
		assertTrue(service.isActiveChannel(String.valueOf(startId + 2)));

		// Sends three ONE2ONE pushes to the first id, one per QoS level 0 to 2 with msgId equal to
		// the level, so exactly three deliveries are expected.
		PushSendClientServiceImpl pushClient = new PushSendClientServiceImpl("127.0.0.1:20202");
		pushClient.init();
		for (int qos = 0; qos <= 2; qos++) {
			pushClient.request(PushRequest.newBuilder().setType(PushRequest.PushType.ONE2ONE).setQosLevel(PushRequest.QosLevel.valueOf(qos))
					.setAppkey(APP_KEY).setAlias("test-tools").addPayload(PushRequest.Payload.newBuilder().setId("tool-" + qos)
							.setToken(String.valueOf(startId)).setMessage("count me").setMsgId(qos).setTimeToLive(60)).build());
		}
		waitFor(() -> NettyTestClient.getReceivedMessageCount() >= received + 3);
		assertEquals(received + 3, NettyTestClient.getReceivedMessageCount());
		pushClient.disconnect();
	}

	@Test
	public void nettyTestClientConnectsAndCountsPushesOverTcp() throws Exception {
		// main only ever turns TLS on; a run after the TLS one starts from off, as a new JVM does
		NettyTestClientInitializer.setIsSSL(false);
		nettyTestClientConnectsAndCountsPushes("server.port=10001", "server.ssl.flag=false", "client.keep.alive=60");
	}

	@Test
	public void nettyTestClientConnectsAndCountsPushesOverTls() throws Exception {
		nettyTestClientConnectsAndCountsPushes("server.port=20002", "server.ssl.flag=true", "client.keep.alive=60",
				"client.ssl.truststore.path=" + RainbootsTestSupport.KEYSTORE, "client.ssl.truststore.password=rainboots");
	}

	@Test
	public void pingTestClientKeepsTheChannelOnAShortMessage() {
		// Drives the handler alone with no server, to check that a short inbound string does not
		// close the channel.
		EmbeddedChannel channel = new EmbeddedChannel(new NettyPingTestClientHandler());
		channel.writeInbound("short");
		assertTrue(channel.isOpen());
	}
}
