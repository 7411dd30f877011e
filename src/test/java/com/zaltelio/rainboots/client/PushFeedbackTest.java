/*
 * Each test drives the running program from outside. Push requests go to port 20202 through the
 * shared pushClient, and MQTT clients on port 10001 read what is published to them. Delivery
 * feedback comes from port 20000 through the shared feedbackService; both shared clients are set
 * up once in start. Helpers give every push request the same alias, app key, message id 900 and
 * time to live, and turn responses into maps keyed by payload id. Some tests put a local
 * ServerSocket in the server's place, to control when answers come or when the connection closes.
 */
package com.zaltelio.rainboots.client;

import static com.zaltelio.rainboots.RainbootsTestSupport.APP_KEY;
import static com.zaltelio.rainboots.RainbootsTestSupport.id;
import static com.zaltelio.rainboots.RainbootsTestSupport.idOf;
import static com.zaltelio.rainboots.RainbootsTestSupport.unique;
import static com.zaltelio.rainboots.RainbootsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltelio.rainboots.RainbootsTestSupport;
import com.zaltelio.rainboots.RainbootsTestSupport.MqttConnection;
import com.zaltelio.rainboots.datastore.DataStore;
import com.zaltelio.rainboots.proto.messages.FeedbackProtos.FeedbackRequest;
import com.zaltelio.rainboots.proto.messages.FeedbackProtos.FeedbackResponse;
import com.zaltelio.rainboots.proto.messages.PushProtos.MsgType;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.PushType;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse.ResultType;
import com.zaltelio.rainboots.proto.messages.PushProtos.RainbootsMsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * App-server pushes through PushSendClientServiceImpl and delivery feedback through
 * FeedbackService, against the started program with MQTT clients connected.
 */
public class PushFeedbackTest {

	static PushSendClientServiceImpl pushClient;
	static FeedbackService feedbackService;

	@BeforeClass
	public static void start() throws Exception {
		RainbootsTestSupport.startServer();
		// The address is a comma-separated host:port list, as the two-server test shows; init runs
		// before any request.
		pushClient = new PushSendClientServiceImpl("127.0.0.1:20202");
		pushClient.init();
		feedbackService = new FeedbackService("127.0.0.1", 20000);
	}

	/**
	 * A BROADCAST delivers the request-wide message and msgId 900, as the broadcast test reads
	 * them back. ONE2ONE tests leave this message empty and carry their text and id in each
	 * payload.
	 */
	static PushRequest.Builder request(PushType type, int qos, String message, boolean unActivePublish) {
		return PushRequest.newBuilder().setType(type).setQosLevel(PushRequest.QosLevel.valueOf(qos))
				.setAppkey(APP_KEY).setAlias("app-server").setMessage(message).setMsgId(900)
				.setTimeToLive(60).setUnActivePublish(unActivePublish);
	}

	static PushRequest.Payload payload(String id, String token, String message, int msgId) {
		return PushRequest.Payload.newBuilder().setId(id).setToken(token).setMessage(message).setMsgId(msgId).setTimeToLive(60).build();
	}

	/**
	 * Asserts that the request as a whole succeeded, then maps each payload id to its own result;
	 * if two payloads share an id, the later one wins.
	 */
	static Map<String, ResultType> results(PushResponse response) {
		assertEquals(ResultType.SUCCESS, response.getResult());
		Map<String, ResultType> results = new HashMap<String, ResultType>();
		for (PushResponse.Payload payload : response.getPayloadList()) {
			results.put(payload.getId(), payload.getResult());
		}
		return results;
	}

	/**
	 * Connects with protocol version 3 and a 60-second keep-alive, and asserts CONNACK code 0.
	 */
	static MqttConnection connected(String clientId, int port) throws Exception {
		MqttConnection connection = new MqttConnection(false, port);
		assertEquals(0, connection.connect(clientId, APP_KEY, 3, 60));
		return connection;
	}

	/**
	 * Reads a PUBLISH on topic APP_KEY at the given QoS, checks its payload and returns its id.
	 */
	static int readPublish(MqttConnection connection, int qos, String message) throws Exception {
		byte[] publish = connection.read();
		// The header byte must be PUBLISH with only the QoS bits set, dup and retain clear: 0x30,
		// 0x32 or 0x34 for QoS 0, 1 or 2.
		assertEquals(0x30 | qos << 1, publish[0]);
		assertEquals(APP_KEY, new String(publish, 3, APP_KEY.length(), StandardCharsets.UTF_8));
		// Index 0 is the header byte and indexes 1 and 2 hold the topic length, so the topic
		// starts at index 3. With the eight-byte demo-app topic it ends at index 11. At QoS 1 or 2
		// the two-byte message id sits at 11 and 12 and the payload starts at 13; at QoS 0 the
		// payload starts at 11.
		int payloadStart = 3 + APP_KEY.length() + (qos > 0 ? 2 : 0);
		assertEquals(message, new String(Arrays.copyOfRange(publish, payloadStart, publish.length), StandardCharsets.UTF_8));
		return qos > 0 ? idOf(publish, 3 + APP_KEY.length()) : 0;
	}

	static Map<String, FeedbackResponse.Payload> feedbacks() {
		// Asks for up to 1000 feedback entries for this alias and app key. Each entry comes back
		// only once, so a caller that polls must keep what earlier calls returned.
		FeedbackResponse response = feedbackService.request(FeedbackRequest.newBuilder().setAlias("app-server").setAppkey(APP_KEY).setListCount(1000).build());
		assertEquals(FeedbackResponse.ResultType.SUCCESS, response.getResult());
		Map<String, FeedbackResponse.Payload> feedbacks = new HashMap<String, FeedbackResponse.Payload>();
		for (FeedbackResponse.Payload payload : response.getPayloadList()) {
			feedbacks.put(payload.getId(), payload);
		}
		return feedbacks;
	}

	@Test
	public void one2OnePushReachesTheConnectedTokenAtEachQos() throws Exception {
		PushResponse absent = pushClient.request(request(PushType.ONE2ONE, 1, "", false)
				.addPayload(payload("o2o-absent", unique("never-connected"), "nobody", 200)).build());
		assertEquals(ResultType.UNACTIVED_TOKEN, results(absent).get("o2o-absent"));

		for (int qos = 0; qos <= 2; qos++) {
			try (MqttConnection client = connected(unique("one2one-" + qos), 10001)) {
				PushResponse response = pushClient.request(request(PushType.ONE2ONE, qos, "", false)
						.addPayload(payload("o2o-" + qos, unique("one2one-" + qos), "hello " + qos, 100 + qos)).build());

				assertEquals(ResultType.SUCCESS, results(response).get("o2o-" + qos));
				int messageId = readPublish(client, qos, "hello " + qos);
				// At QoS 1 and 2 the test expects the PUBLISH id to be the payload msgId plus one:
				// 102 for QoS 1 and 103 for QoS 2. QoS 0 frames carry no id, so readPublish gives
				// 0.
				assertEquals(qos > 0 ? 100 + qos + 1 : 0, messageId);
			}
		}
	}

	@Test
	public void broadcastPushSendsOneMessageToEveryToken() throws Exception {
		try (MqttConnection first = connected(unique("broadcast-1"), 10001); MqttConnection second = connected(unique("broadcast-2"), 10001)) {
			PushResponse response = pushClient.request(request(PushType.BROADCAST, 1, "to all", true)
					.addPayload(payload("bc-1", unique("broadcast-1"), "", 0))
					.addPayload(payload("bc-2", unique("broadcast-2"), "", 0))
					.addPayload(payload("bc-unknown", unique("never-registered"), "", 0)).build());

			Map<String, ResultType> results = results(response);
			assertEquals(ResultType.SUCCESS, results.get("bc-1"));
			assertEquals(ResultType.SUCCESS, results.get("bc-2"));
			// In a broadcast, a token never seen gets INVALID_TOKEN, while the ONE2ONE test
			// expects UNACTIVED_TOKEN for a token that never connected.
			assertEquals(ResultType.INVALID_TOKEN, results.get("bc-unknown"));
			// Both clients get the request-wide id 900 unchanged, unlike the ONE2ONE id plus one.
			assertEquals(900, readPublish(first, 1, "to all"));
			assertEquals(900, readPublish(second, 1, "to all"));
		}
	}

	@Test
	public void deliveryAcknowledgementsQueueDeliveredFeedback() throws Exception {
		try (MqttConnection client = connected(unique("delivery"), 10001)) {
			pushClient.request(request(PushType.ONE2ONE, 1, "", false).addPayload(payload("dl-qos1", unique("delivery"), "one", 300)).build());
			int messageId = readPublish(client, 1, "one");
			// A PUBACK, type 4 with the two-byte id, completes the QoS 1 delivery.
			client.send(0x40, id(messageId));

			pushClient.request(request(PushType.ONE2ONE, 2, "", false).addPayload(payload("dl-qos2", unique("delivery"), "two", 301)).build());
			messageId = readPublish(client, 2, "two");
			// QoS 2 takes three steps: the client's PUBREC, then the server's PUBREL, then the
			// client's PUBCOMP. The PUBREL header is 0x62 because MQTT 3.1 sends PUBREL at QoS 1.
			client.send(0x50, id(messageId));
			byte[] pubRel = client.read();
			assertEquals(0x62, pubRel[0]);
			assertEquals(messageId, idOf(pubRel, 1));
			client.send(0x70, id(messageId));
		}

		// PUBACK and PUBCOMP go through the ring buffer: read the feedback until both are there
		Map<String, FeedbackResponse.Payload> feedbacks = new HashMap<String, FeedbackResponse.Payload>();
		// Entries are merged across polls because each one is returned only once. A fresh map on
		// every poll would lose dl-qos1 if it arrived in an earlier poll than dl-qos2.
		waitFor(() -> {
			feedbacks.putAll(feedbacks());
			return feedbacks.containsKey("dl-qos1") && feedbacks.containsKey("dl-qos2");
		});
		for (String requestId : new String[] {"dl-qos1", "dl-qos2"}) {
			FeedbackResponse.Payload feedback = feedbacks.get(requestId);
			assertEquals(FeedbackResponse.MessageResultType.DELIVERED, feedback.getResult());
			assertEquals(unique("delivery"), feedback.getToken());
			assertTrue(Long.parseLong(feedback.getRecvtime()) >= Long.parseLong(feedback.getSendtime()));
		}
		assertFalse("feedback is popped once", feedbacks().containsKey("dl-qos1"));
	}

	@Test
	public void unActivePublishIsDeliveredWhenTheTokenConnectsAgain() throws Exception {
		try (MqttConnection away = connected(unique("comes-back"), 10001)) {
			// 0xE0 is a DISCONNECT with zero length; the server is expected to close the socket
			// within three seconds.
			away.send(0xE0);
			assertTrue(away.closedWithin(3000));
		}

		PushResponse response = pushClient.request(request(PushType.ONE2ONE, 1, "", true)
				.addPayload(payload("later", unique("comes-back"), "while away", 400)).build());
		assertEquals(ResultType.SUCCESS, results(response).get("later"));

		try (MqttConnection client = connected(unique("comes-back"), 10001)) {
			// The message stored while the token was away is expected back at QoS 2, though the
			// request asked for QoS 1.
			readPublish(client, 2, "while away");
		}
	}

	/**
	 * Writes one message with the server pipelines' framing, a four-byte big-endian length and
	 * then the body, and reads one framed answer. This lets a test send a RainbootsMsg that the
	 * push client would not build.
	 */
	static RainbootsMsg exchange(int port, RainbootsMsg message) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(5000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			byte[] body = message.toByteArray();
			out.writeInt(body.length);
			out.write(body);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] answer = new byte[in.readInt()];
			in.readFully(answer);
			return RainbootsMsg.parseFrom(answer);
		}
	}

	@Test
	public void pushAndFeedbackRefuseWrongValues() throws Exception {
		PushRequest wrongAppKey = request(PushType.ONE2ONE, 1, "", false).setAppkey("no-such-app")
				.addPayload(payload("x", unique("delivery"), "m", 1)).build();
		assertEquals(ResultType.WRONG_APP_KEY, pushClient.request(wrongAppKey).getResult());

		PushRequest emptyBroadcast = request(PushType.BROADCAST, 1, "", false).addPayload(payload("x", unique("delivery"), "", 0)).build();
		// A BROADCAST whose request-wide message is empty is refused as WRONG_VALUE.
		assertEquals(ResultType.WRONG_VALUE, pushClient.request(emptyBroadcast).getResult());

		PushRequest fine = request(PushType.ONE2ONE, 1, "", false).addPayload(payload("x", unique("delivery"), "m", 1)).build();
		// With chksum set to one more than the serialized PushRequest size, the test expects the
		// server to answer WRONG_VALUE.
		RainbootsMsg badChksum = RainbootsMsg.newBuilder().setVer(1).setAlpha(1).setType(MsgType.REQUEST)
				.setChksum(fine.getSerializedSize() + 1).setPushRequest(fine).build();
		assertEquals(ResultType.WRONG_VALUE, exchange(20202, badChksum).getPushResponse().getResult());

		FeedbackRequest unknownApp = FeedbackRequest.newBuilder().setAlias("app-server").setAppkey("no-such-app").build();
		assertEquals(FeedbackResponse.ResultType.WRONG_APP_KEY, feedbackService.request(unknownApp).getResult());
		FeedbackRequest noAlias = FeedbackRequest.newBuilder().setAlias("").setAppkey(APP_KEY).build();
		assertEquals(FeedbackResponse.ResultType.WRONG_VALUE, feedbackService.request(noAlias).getResult());
	}

	static byte[] readFrame(DataInputStream in) throws Exception {
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		return frame;
	}

	@Test
	public void aLateResponseGoesToTheRequestThatTimedOut() throws Exception {
		try (ServerSocket slowServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The second argument, 1000, is below the 1500 ms the fake server waits before its
			// first answer, and that gap is what makes the first request time out.
			PushSendClientServiceImpl client = new PushSendClientServiceImpl("127.0.0.1:" + slowServer.getLocalPort(), 1000);
			client.init();
			try (Socket server = slowServer.accept()) {
				DataInputStream in = new DataInputStream(server.getInputStream());
				DataOutputStream out = new DataOutputStream(server.getOutputStream());
				Thread answers = new Thread(() -> {
					try {
						for (int i = 0; i < 2; i++) {
							// Each answer echoes the payload id of the request it answers, so each
							// answer names the request it belongs to.
							String id = RainbootsMsg.parseFrom(readFrame(in)).getPushRequest().getPayload(0).getId();
							// the first answer comes after its request has timed out
							Thread.sleep(i == 0 ? 1500 : 0);
							byte[] answer = RainbootsMsg.newBuilder().setType(MsgType.RESPONSE).setPushResponse(PushResponse.newBuilder()
									.setResult(ResultType.SUCCESS).addPayload(PushResponse.Payload.newBuilder().setId(id).setResult(ResultType.SUCCESS))).build().toByteArray();
							out.writeInt(answer.length);
							out.write(answer);
							out.flush();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
				answers.start();

				// The first request fails with SERVER_ERROR after about 1000 ms, and the second
				// request is sent then. At about 1500 ms the late answer for first arrives,
				// followed at once by the answer for second. The second call must return its own
				// answer, keyed second, not the late one.
				assertEquals(ResultType.SERVER_ERROR, client.request(request(PushType.ONE2ONE, 1, "", false).addPayload(payload("first", "t", "m", 1)).build()).getResult());
				assertEquals(ResultType.SUCCESS, results(client.request(request(PushType.ONE2ONE, 1, "", false).addPayload(payload("second", "t", "m", 2)).build())).get("second"));
				answers.join();
			} finally {
				client.disconnect();
			}
		}
	}

	@Test
	public void pushClientDropsClosedChannelsAndFailsWithoutOne() throws Exception {
		PushSendClientServiceImpl twoServers = new PushSendClientServiceImpl("127.0.0.1:1,127.0.0.1:20202");
		twoServers.init();
		try {
			// Keys are two-digit positions in the address list, so "02" is the 20202 channel. Once
			// that channel is closed, the map is expected to become empty, with no listener on
			// port 1 to add an entry.
			twoServers.channels.get("02").close();
			waitFor(() -> twoServers.channels.isEmpty());
		} finally {
			twoServers.disconnect();
		}

		PushSendClientServiceImpl serverMode = new PushSendClientServiceImpl("127.0.0.1:1,127.0.0.1:2", "02");
		serverMode.init();
		try {
			PushRequest toNobody = request(PushType.ONE2ONE, 1, "", false).addPayload(payload("x", "t", "m", 1)).build();
			// With neither address reachable, a request for "01" is answered SERVER_ERROR.
			assertEquals(ResultType.SERVER_ERROR, serverMode.request(toNobody, "01").getResult());
		} finally {
			serverMode.disconnect();
		}
	}

	@Test
	public void everyWaitingFeedbackCallerIsAnsweredWhenTheConnectionCloses() throws Exception {
		try (ServerSocket silentServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			FeedbackService service = new FeedbackService("127.0.0.1", silentServer.getLocalPort());
			service.connect();
			ExecutorService callers = Executors.newFixedThreadPool(3);
			try (Socket server = silentServer.accept()) {
				DataInputStream in = new DataInputStream(server.getInputStream());
				List<Future<FeedbackResponse>> answers = new ArrayList<Future<FeedbackResponse>>();
				for (int i = 0; i < 3; i++) {
					answers.add(callers.submit(() -> service.request(FeedbackRequest.newBuilder().setAlias("a").setAppkey(APP_KEY).setListCount(1).build())));
					// Each request frame is read before the next request is submitted, so all
					// three requests are written and waiting before the connection closes.
					readFrame(in);
				}
				service.disconnect();
				for (Future<FeedbackResponse> answer : answers) {
					// Each waiting caller must be answered SERVER_ERROR within five seconds; a
					// caller left waiting fails here with a timeout.
					assertEquals(FeedbackResponse.ResultType.SERVER_ERROR, answer.get(5, TimeUnit.SECONDS).getResult());
				}
			} finally {
				callers.shutdownNow();
			}
		}
	}

	@Test
	public void storedMessagesAreReadBackByTokenAndGlobalIdsSkipZero() throws Exception {
		DataStore dataStore = RainbootsTestSupport.bean("dataStore");
		long now = System.currentTimeMillis();
		// Stores a ONE2ONE message with id 7 under this run's token; the last two arguments are
		// now and one minute later.
		dataStore.setMessage(PushType.ONE2ONE, APP_KEY, unique("stored"), "stored", 7, "kept text", "PUBLISH", now, now + 60000);
		assertEquals("kept text", dataStore.getMessageContent(APP_KEY, unique("stored"), 7));

		// The global counter lives in the Redis key msgId. With it set to 32766, the test expects
		// the next id to be 1, not 0.
		RainbootsTestSupport.redis().opsForValue().set("msgId", "32766");
		assertEquals(1, dataStore.getNextMessageId());
	}
}
