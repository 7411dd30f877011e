/*
 * Runs a second server, id 02, as a child JVM beside the in-process server 01, and checks that
 * pushes cross between the two. Push clients go to ports 20202 and 20203 and MQTT clients to 10001
 * and 10002, so a push sent to one server must travel over the link between servers to reach a
 * subscriber on the other. The child's merged output goes to a temp log, which is read after the
 * child is stopped to check that it shut down in order. After 02 is restarted, the test waits
 * until server 01's own push client marks 02 active again before it pushes through 01.
 */
package com.zaltelio.rainboots.client;

import static com.zaltelio.rainboots.RainbootsTestSupport.unique;
import static com.zaltelio.rainboots.RainbootsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltelio.rainboots.RainbootsMain;
import com.zaltelio.rainboots.RainbootsTestSupport;
import com.zaltelio.rainboots.RainbootsTestSupport.MqttConnection;
import com.zaltelio.rainboots.proto.messages.PushProtos.MsgType;
import com.zaltelio.rainboots.proto.messages.PushProtos.Ping;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.PushType;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse.ResultType;
import com.zaltelio.rainboots.proto.messages.PushProtos.RainbootsMsg;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A second instance, id 02, started as a user starts it next to the first: a push sent to either
 * one reaches a client connected to the other, also after the second one was stopped and started
 * again and the first one has reconnected to it.
 */
public class TwoServersTest {

	@Test
	public void pushSentToEitherServerReachesAClientOnTheOther() throws Exception {
		RainbootsTestSupport.startServer();
		File log = File.createTempFile("rainboots-02", ".log");
		// Returns only once the child's port 8001 accepts a connection, so everything below may
		// assume server 02 is up.
		Process second = startSecond(log);
		try {

			PushSendClientServiceImpl toFirst = new PushSendClientServiceImpl("127.0.0.1:20202");
			toFirst.init();
			PushSendClientServiceImpl toSecond = new PushSendClientServiceImpl("127.0.0.1:20203");
			toSecond.init();

			// Each push goes to the server its target client is not connected to, so delivery only
			// succeeds by crossing between the servers.
			try (MqttConnection onSecond = PushFeedbackTest.connected(unique("on-second"), 10002);
					MqttConnection onFirst = PushFeedbackTest.connected(unique("on-first"), 10001)) {
				// SUCCESS is expected for request "via-01" even though its target client sits on
				// server 02.
				assertEquals(ResultType.SUCCESS, PushFeedbackTest.results(toFirst.request(PushFeedbackTest.request(PushType.ONE2ONE, 1, "", false)
						.addPayload(PushFeedbackTest.payload("via-01", unique("on-second"), "from 01", 10)).build())).get("via-01"));
				PushFeedbackTest.readPublish(onSecond, 1, "from 01");

				assertEquals(ResultType.SUCCESS, PushFeedbackTest.results(toSecond.request(PushFeedbackTest.request(PushType.ONE2ONE, 1, "", false)
						.addPayload(PushFeedbackTest.payload("via-02", unique("on-first"), "from 02", 20)).build())).get("via-02"));
				PushFeedbackTest.readPublish(onFirst, 1, "from 02");
			}

			// A PING claiming id "01" is sent straight to 02's port 20203 and must come back as a
			// PING carrying 02's own id; the checksum field holds the serialized size of the
			// embedded Ping.
			Ping ping = Ping.newBuilder().setServerId("01").build();
			RainbootsMsg pong = PushFeedbackTest.exchange(20203, RainbootsMsg.newBuilder().setVer(1).setAlpha(1)
					.setType(MsgType.PING).setChksum(ping.getSerializedSize()).setPing(ping).build());
			assertEquals(MsgType.PING, pong.getType());
			assertEquals("02", pong.getPing().getServerId());
		} finally {
			// This runs even when an assertion above fails; the log lines checked below show that
			// 02 shut down its TCP server on 10002 and its MQTT processor.
			second.destroy();
		}
		assertTrue(second.waitFor(30, TimeUnit.SECONDS));
		String output = new String(Files.readAllBytes(log.toPath()));
		assertTrue(output, output.contains("[TCP-Server]:10002 shutdown complete!"));
		assertTrue(output, output.contains("MQTTProcessor Down"));

		PushSendClientService firstToOthers = RainbootsTestSupport.bean("pushSendClientService");
		// Server 01 must first see 02 as gone, otherwise the wait after the restart could pass on
		// the old link.
		waitFor(() -> !firstToOthers.isActive("02"));
		second = startSecond(log);
		try {
			waitFor(() -> firstToOthers.isActive("02"));
			try (MqttConnection onSecond = PushFeedbackTest.connected(unique("after-restart"), 10002)) {
				// Runs twice the number of available processors, e.g. 16 rounds on 8 cores, each
				// with a new push client that is disconnected after its answer; these pushes use
				// level 0, which readPublish then expects.
				for (int i = 0; i < 2 * Runtime.getRuntime().availableProcessors(); i++) {
					PushSendClientServiceImpl appServer = new PushSendClientServiceImpl("127.0.0.1:20202");
					appServer.init();
					assertEquals(ResultType.SUCCESS, PushFeedbackTest.results(appServer.request(PushFeedbackTest.request(PushType.ONE2ONE, 0, "", false)
							.addPayload(PushFeedbackTest.payload("restart-" + i, unique("after-restart"), "push " + i, 0)).build())).get("restart-" + i));
					appServer.disconnect();
					PushFeedbackTest.readPublish(onSecond, 0, "push " + i);
				}
			}
		} finally {
			second.destroy();
			second.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * Starts server 02 as the README does and waits until its admin port is open.
	 */
	private static Process startSecond(File log) throws Exception {
		Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Drainboots.server.id=02", "-Dfeedback.server.port=20001",
				"-Dpms.api.url=" + System.getProperty("pms.api.url"), RainbootsMain.class.getName())
				.redirectErrorStream(true).redirectOutput(log).start();
		waitForPort(8001, second);
		return second;
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, and stops early if the process has
	 * exited; only a successful connect returns, every other path ends in the AssertionError.
	 */
	private static void waitForPort(int port, Process process) throws Exception {
		for (int i = 0; i < 300 && process.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the second server did not open port " + port);
	}
}
