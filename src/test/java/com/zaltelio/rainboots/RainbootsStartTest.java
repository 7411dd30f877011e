/*
 * Starts the program once through RainbootsTestSupport. It then checks that each of the five ports
 * accepts a TCP connection, and that an MQTT CONNECT is accepted.
 */
package com.zaltelio.rainboots;

import static org.junit.Assert.assertEquals;

import com.zaltelio.rainboots.RainbootsTestSupport.MqttConnection;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class RainbootsStartTest {

	@BeforeClass
	public static void start() throws Exception {
		RainbootsTestSupport.startServer();
	}

	@Test
	public void everyListenerAcceptsAConnection() throws Exception {
		for (int port : new int[] {10001, 20002, 20202, 20000, 8000}) {
			new Socket("127.0.0.1", port).close();
		}
	}

	@Test
	public void appKeyServedByThePmsApiIsAcceptedOnConnect() throws Exception {
		try (MqttConnection connection = new MqttConnection(false)) {
			// The PMS API stub serves unique("app"); 0 is the CONNACK code for an accepted
			// connection.
			assertEquals(0, connection.connect(RainbootsTestSupport.unique("start-client"), RainbootsTestSupport.unique("app"), 3, 60));
		}
	}
}
