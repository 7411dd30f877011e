package com.zaltelio.rainboots;

import static org.junit.Assert.assertTrue;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.server.ssl.ServerSslContextFactory;
import pms.PmsApiStub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Starts the program once per test run as its main does, with the PMS API stub serving APP_KEY and
 * the app key unique("app") of this run, and gives the tests a raw MQTT client over TCP or TLS.
 */
public final class RainbootsTestSupport {

	public static final String APP_KEY = "demo-app";
	public static final String DENIED_CLIENT = "denied-client";
	public static final String KEYSTORE = "config/rainboots.jks";
	public static final int TCP_PORT = 10001;
	public static final int TLS_PORT = 20002;

	private static final String RUN = Long.toString(System.currentTimeMillis() % 1679616, 36);

	private static boolean started;

	public static synchronized void startServer() throws Exception {
		if (started) {
			return;
		}
		System.setProperty("deny.client.ids", DENIED_CLIENT);
		System.setProperty("pms.api.url", "http://127.0.0.1:18001/apps");
		System.setProperty("push.server.reconnect.delay.second", "1");
		PmsApiStub.start(18001, APP_KEY + "=Demo", unique("app") + "=Run");
		ServerSslContextFactory.initializeClient(null, null, KEYSTORE, "rainboots");
		RainbootsMain.main(new String[0]);
		started = true;
	}

	/**
	 * Waits up to 10 seconds for the condition, then asserts it.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * A client id of this test run, so that messages left in Redis by an earlier run stay apart.
	 */
	public static String unique(String name) {
		return name + "-" + RUN;
	}

	@SuppressWarnings("unchecked")
	public static <T> T bean(String name) {
		return (T) RainbootsContext.getBean(name);
	}

	public static StringRedisTemplate redis() {
		return bean("redisTemplate");
	}

	public static byte[] str(String value) {
		byte[] raw = value.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[raw.length + 2];
		out[0] = (byte) (raw.length >> 8);
		out[1] = (byte) raw.length;
		System.arraycopy(raw, 0, out, 2, raw.length);
		return out;
	}

	public static byte[] id(int messageId) {
		return new byte[] {(byte) (messageId >> 8), (byte) messageId};
	}

	public static int idOf(byte[] frame, int offset) {
		return ((frame[offset] & 0xff) << 8) | (frame[offset + 1] & 0xff);
	}

	/**
	 * One MQTT 3.1 connection that writes and reads whole frames as bytes. A frame read back is
	 * its first header byte followed by its variable header and payload.
	 */
	public static class MqttConnection implements Closeable {
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;

		public MqttConnection(boolean tls) throws Exception {
			this(tls, tls ? TLS_PORT : TCP_PORT);
		}

		public MqttConnection(boolean tls, int port) throws Exception {
			socket = tls ? ServerSslContextFactory.getClientContext().getSocketFactory().createSocket("127.0.0.1", port)
					: new Socket("127.0.0.1", port);
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		public void send(int header, byte[]... parts) throws IOException {
			int length = 0;
			for (byte[] part : parts) {
				length += part.length;
			}
			out.write(header);
			do {
				int digit = length % 128;
				length /= 128;
				out.write(length > 0 ? digit | 0x80 : digit);
			} while (length > 0);
			for (byte[] part : parts) {
				out.write(part);
			}
			out.flush();
		}

		public byte[] read() throws IOException {
			int header = in.readUnsignedByte();
			int length = 0;
			int multiplier = 1;
			int digit;
			do {
				digit = in.readUnsignedByte();
				length += (digit & 0x7f) * multiplier;
				multiplier *= 128;
			} while ((digit & 0x80) != 0);
			byte[] frame = new byte[length + 1];
			frame[0] = (byte) header;
			in.readFully(frame, 1, length);
			return frame;
		}

		/**
		 * Sends CONNECT with the user and password flags and returns the CONNACK return code.
		 */
		public int connect(String clientId, String appKey, int version, int keepAlive) throws IOException {
			byte[] fixed = {0, 6, 'M', 'Q', 'I', 's', 'd', 'p', (byte) version, (byte) 0xC2, (byte) (keepAlive >> 8), (byte) keepAlive};
			send(0x10, fixed, str(clientId), str(clientId), str(appKey));
			byte[] connAck = read();
			if (connAck[0] != 0x20) {
				throw new IOException("expected CONNACK, read " + Arrays.toString(connAck));
			}
			return connAck[2];
		}

		/**
		 * True when the server closes the connection within the given milliseconds, reading and
		 * dropping whatever comes before.
		 */
		public boolean closedWithin(int millis) throws IOException {
			socket.setSoTimeout(millis);
			try {
				while (in.read() != -1) {
				}
				return true;
			} catch (SocketTimeoutException e) {
				return false;
			} catch (EOFException | java.net.SocketException e) {
				return true;
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
