/*
 * Round-trips MQTT messages through the codec pairs inside Netty's EmbeddedChannel: the client
 * encoder feeds the server decoder for CONNECT, PUBLISH and client acknowledgements, and the
 * server encoder feeds the client decoder for PUBLISH, SUBACK and server acknowledgements.
 * encodeWith and decodeWith each build a fresh channel holding one handler, so every message
 * starts from an empty decoder unless a test keeps one channel on purpose. Further tests feed a
 * frame in two pieces, send several frames into one decoder, corrupt the protocol name, and count
 * the heap buffers the client encoder takes from a recording allocator.
 */
package com.zaltelio.rainboots.proto.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage.QOSLevel;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessageIdMessage;
import com.zaltelio.rainboots.proto.messages.MqttConnectMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubCompMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRecMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRelMessage;
import com.zaltelio.rainboots.proto.messages.MqttPublishMessage;
import com.zaltelio.rainboots.proto.messages.MqttSubAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttUnsubAckMessage;

import io.netty.buffer.AbstractByteBufAllocator;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The client and server codec pairs against each other, in Netty's EmbeddedChannel.
 */
public class MqttCodecTest {

	private static ByteBuf encodeWith(io.netty.channel.ChannelHandler encoder, AbstractMqttMessage message) {
		EmbeddedChannel channel = new EmbeddedChannel(encoder);
		// writeOutbound returns true only if the encoder put something in the outbound queue, so a
		// message the encoder drops fails here; readOutbound then hands back the first encoded
		// buffer.
		assertTrue(channel.writeOutbound(message));
		return channel.readOutbound();
	}

	private static <T> T decodeWith(io.netty.channel.ChannelHandler decoder, ByteBuf bytes) {
		EmbeddedChannel channel = new EmbeddedChannel(decoder);
		// readInbound yields null when the bytes did not make a whole frame, which
		// frameInTwoPiecesIsDecodedOnceWhole relies on.
		channel.writeInbound(bytes);
		return channel.readInbound();
	}

	private static MqttConnectMessage connectMessage(String clientId) {
		MqttConnectMessage connect = new MqttConnectMessage();
		connect.setCleanSession(true);
		connect.setUserFlag(true);
		connect.setPasswordFlag(true);
		connect.setKeepAlive(300);
		connect.setClientId(clientId);
		connect.setUserName("user-1");
		connect.setPassword("demo-app");
		return connect;
	}

	@Test
	public void connectFromClientEncoderIsReadByServerDecoder() {
		MqttConnectMessage read = decodeWith(new MqttDecoder(), encodeWith(new MqttClientEncoder(), connectMessage("client-1")));

		// In MQTT 3.1, type 1 is CONNECT and protocol level 3 goes with the name MQIsdp; the will
		// flag was never set, so it must decode as false.
		assertEquals(1, read.getMessageType());
		assertEquals(3, read.getProtocolVersion());
		assertTrue(read.isCleanSession());
		assertTrue(read.isUserFlag());
		assertTrue(read.isPasswordFlag());
		assertFalse(read.isWillFlag());
		assertEquals(300, read.getKeepAlive());
		assertEquals("client-1", read.getClientId());
		assertEquals("user-1", read.getUserName());
		assertEquals("demo-app", read.getPassword());
	}

	private static MqttPublishMessage publish(QOSLevel qos, Integer messageId, String payload) {
		MqttPublishMessage publish = new MqttPublishMessage();
		publish.setTopicName("demo-app");
		publish.setQosLevel(qos);
		publish.setMessageId(messageId);
		publish.setPayload(ByteBuffer.wrap(payload.getBytes(StandardCharsets.UTF_8)));
		return publish;
	}

	private static String payloadOf(MqttPublishMessage message) {
		ByteBuffer payload = message.getPayload();
		byte[] bytes = new byte[payload.remaining()];
		payload.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void publishFromServerEncoderIsReadByClientDecoder() {
		// A PUBLISH at QoS 0 carries no message id, so the decoded id must stay null rather than
		// take payload bytes as an id.
		MqttPublishMessage atMostOnce = decodeWith(new MqttClientDecoder(), encodeWith(new MqttEncoder(), publish(QOSLevel.MOST_ONCE, null, "hello")));
		assertEquals(QOSLevel.MOST_ONCE, atMostOnce.getQosLevel());
		assertEquals("demo-app", atMostOnce.getTopicName());
		assertNull(atMostOnce.getMessageId());
		assertEquals("hello", payloadOf(atMostOnce));

		// 300 payload bytes plus the 10-byte topic field and the 2-byte id give a remaining length
		// of 312, which is above 127, so the length must be written and read as two bytes of
		// MQTT's variable-length encoding.
		char[] longText = new char[300];
		Arrays.fill(longText, 'x');
		MqttPublishMessage exactlyOnce = decodeWith(new MqttClientDecoder(), encodeWith(new MqttEncoder(), publish(QOSLevel.EXACTLY_ONCE, 4321, new String(longText))));
		assertEquals(QOSLevel.EXACTLY_ONCE, exactlyOnce.getQosLevel());
		assertEquals(Integer.valueOf(4321), exactlyOnce.getMessageId());
		assertEquals(new String(longText), payloadOf(exactlyOnce));
	}

	@Test
	public void subAckCarriesTheMessageIdAndGrantedLevels() {
		MqttSubAckMessage subAck = new MqttSubAckMessage();
		subAck.setMessageId(77);
		// The granted levels must come back in the order they were added.
		subAck.addQosLevel(QOSLevel.MOST_ONCE);
		subAck.addQosLevel(QOSLevel.EXACTLY_ONCE);

		MqttSubAckMessage read = decodeWith(new MqttClientDecoder(), encodeWith(new MqttEncoder(), subAck));

		assertEquals(Integer.valueOf(77), read.getMessageId());
		assertEquals(Arrays.asList(QOSLevel.MOST_ONCE, QOSLevel.EXACTLY_ONCE), read.getQosLevels());
	}

	@Test
	public void acknowledgementsFromClientAreReadByServer() {
		MqttPubRecMessage pubRec = new MqttPubRecMessage();
		pubRec.setMessageId(12);
		AbstractMqttMessage[] sent = {new MqttPubAckMessage(11), pubRec, new MqttPubCompMessage(13)};
		// These are the MQTT type numbers of PUBACK, PUBREC and PUBCOMP, matched by index to sent;
		// the ids are 11, 12 and 13, so the loop checks 11 + i.
		int[] types = {4, 5, 7};

		for (int i = 0; i < sent.length; i++) {
			AbstractMqttMessageIdMessage read = decodeWith(new MqttDecoder(), encodeWith(new MqttClientEncoder(), sent[i]));
			assertEquals(sent[i].getClass(), read.getClass());
			assertEquals(types[i], read.getMessageType());
			assertEquals(Integer.valueOf(11 + i), read.getMessageId());
		}
	}

	@Test
	public void publishFromClientEncoderIsReadByServerDecoder() {
		// This is QoS 1 from the client side, so unlike the QoS 0 case above, the id 21 must be
		// kept.
		MqttPublishMessage read = decodeWith(new MqttDecoder(), encodeWith(new MqttClientEncoder(), publish(QOSLevel.LEAST_ONCE, 21, "from client")));

		assertEquals(QOSLevel.LEAST_ONCE, read.getQosLevel());
		assertEquals("demo-app", read.getTopicName());
		assertEquals(Integer.valueOf(21), read.getMessageId());
		assertEquals("from client", payloadOf(read));
	}

	@Test
	public void acknowledgementsFromServerAreReadByClientOneAfterAnother() {
		MqttUnsubAckMessage unsubAck = new MqttUnsubAckMessage();
		unsubAck.setMessageId(32);
		AbstractMqttMessage[] sent = {new MqttPubAckMessage(31), unsubAck, new MqttPubRelMessage(33)};
		// One decoder receives all three frames before any is read, so it must reset its state
		// after each frame and emit the frames in order with ids 31, 32 and 33.
		EmbeddedChannel client = new EmbeddedChannel(new MqttClientDecoder());
		for (AbstractMqttMessage message : sent) {
			client.writeInbound(encodeWith(new MqttEncoder(), message));
		}

		for (int i = 0; i < sent.length; i++) {
			AbstractMqttMessageIdMessage read = client.readInbound();
			assertEquals(sent[i].getClass(), read.getClass());
			assertEquals(Integer.valueOf(31 + i), read.getMessageId());
		}
	}

	@Test
	public void connectEncodingReleasesTheBuffersItTakes() {
		List<ByteBuf> taken = new ArrayList<ByteBuf>();
		EmbeddedChannel channel = new EmbeddedChannel(new MqttClientEncoder());
		// The allocator records every heap buffer it hands out; because preferDirect is false,
		// plain buffer() calls land in newHeapBuffer, while direct buffers are made but not
		// recorded.
		channel.config().setAllocator(new AbstractByteBufAllocator(false) {
			@Override
			protected ByteBuf newHeapBuffer(int initialCapacity, int maxCapacity) {
				ByteBuf buffer = Unpooled.buffer(initialCapacity, maxCapacity);
				taken.add(buffer);
				return buffer;
			}

			@Override
			protected ByteBuf newDirectBuffer(int initialCapacity, int maxCapacity) {
				return Unpooled.directBuffer(initialCapacity, maxCapacity);
			}

			@Override
			public boolean isDirectBufferPooled() {
				return false;
			}
		});
		channel.writeOutbound(connectMessage("client-1"));

		// At least one buffer must have been taken, otherwise the loop below would pass trivially;
		// each recorded buffer must have a reference count of 0, that is, be released.
		assertFalse(taken.isEmpty());
		for (ByteBuf buffer : taken) {
			assertEquals(0, buffer.refCnt());
		}
	}

	@Test
	public void frameInTwoPiecesIsDecodedOnceWhole() {
		ByteBuf whole = encodeWith(new MqttClientEncoder(), connectMessage("split-client"));
		EmbeddedChannel channel = new EmbeddedChannel(new MqttDecoder());

		// The first 9 bytes end inside the six-byte protocol name, which runs up to offset 10, so
		// the decoder must hold them and emit nothing yet.
		channel.writeInbound(whole.readRetainedSlice(9));
		assertNull(channel.readInbound());

		// The rest of whole follows; retaining the slice kept the shared memory alive for this
		// second write.
		channel.writeInbound(whole);
		MqttConnectMessage read = channel.readInbound();
		assertEquals("split-client", read.getClientId());
		assertEquals("demo-app", read.getPassword());
	}

	@Test
	public void connectWithWrongProtocolNameIsRefused() {
		ByteBuf bytes = encodeWith(new MqttClientEncoder(), connectMessage("client-1"));
		byte[] raw = new byte[bytes.readableBytes()];
		bytes.readBytes(raw);
		byte[] name = "MQIsdp".getBytes(StandardCharsets.US_ASCII);
		// the protocol name follows the fixed header and its own 2-byte length
		assertArrayEquals(name, Arrays.copyOfRange(raw, 4, 10));
		// Changes the first letter of the protocol name to give XQIsdp, while every length stays
		// valid.
		raw[4] = 'X';

		try {
			decodeWith(new MqttDecoder(), Unpooled.wrappedBuffer(raw));
			fail("a CONNECT with protocol name XQIsdp was accepted");
		} catch (DecoderException expected) {
			// Only a DecoderException whose message mentions Invalid protoName counts; any other
			// exception escapes and fails the test.
			assertTrue(expected.getMessage().contains("Invalid protoName"));
		}
	}
}
