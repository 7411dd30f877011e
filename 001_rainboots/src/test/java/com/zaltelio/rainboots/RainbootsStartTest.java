package com.zaltelio.rainboots;

import static com.zaltelio.rainboots.RainbootsTestSupport.APP_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltelio.rainboots.RainbootsTestSupport.MqttConnection;

import org.junit.BeforeClass;
import org.junit.Test;

public class RainbootsStartTest {

	@BeforeClass
	public static void start() throws Exception {
		RainbootsTestSupport.startServer();
	}

	@Test
	public void appKeyServedByThePmsApiIsAcceptedOnConnect() throws Exception {
		assertTrue(RainbootsTestSupport.redis().opsForSet().isMember("topics", APP_KEY));
		try (MqttConnection connection = new MqttConnection(false)) {
			assertEquals(0, connection.connect("start-client", APP_KEY, 3, 60));
		}
	}
}
