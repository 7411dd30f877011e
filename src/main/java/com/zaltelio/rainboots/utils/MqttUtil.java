package com.zaltelio.rainboots.utils;

import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * MQTT 3.1 wire helpers: fixed header, remaining length and length-prefixed UTF-8 strings.
 */
public class MqttUtil {

	private static final int MAX_LENGTH_BYTES = 4;

	/**
	 * True when the type byte, the whole remaining length and the bytes it counts are readable.
	 * Moves the reader index; callers reset it.
	 */
	public static boolean checkHeaderAvailability(ByteBuf in) {
		if (in.readableBytes() < 1) {
			return false;
		}
		in.skipBytes(1);
		int remainingLength = decodeRemainingLength(in);
		return remainingLength != -1 && in.readableBytes() >= remainingLength;
	}

	public static byte readMessageType(ByteBuf in) {
		return (byte) ((in.readByte() & 0xf0) >> 4);
	}

	/**
	 * Returns -1 while the length is not wholly readable, or is longer than four bytes.
	 */
	public static int decodeRemainingLength(ByteBuf in) {
		int value = 0;
		int multiplier = 1;
		for (int i = 0; i < MAX_LENGTH_BYTES; i++) {
			if (in.readableBytes() < 1) {
				return -1;
			}
			byte digit = in.readByte();
			value += (digit & 0x7f) * multiplier;
			if ((digit & 0x80) == 0) {
				return value;
			}
			multiplier *= 128;
		}
		return -1;
	}

	public static int numBytesToEncode(int length) {
		if (length < 128) return 1;
		if (length < 16384) return 2;
		if (length < 2097152) return 3;
		return 4;
	}

	public static ByteBuf encodeRemainingLength(int value) {
		ByteBuf encoded = Unpooled.buffer(MAX_LENGTH_BYTES);
		do {
			byte digit = (byte) (value % 128);
			value = value / 128;
			if (value > 0) {
				digit |= 0x80;
			}
			encoded.writeByte(digit);
		} while (value > 0);
		return encoded;
	}

	public static ByteBuf encodeString(String str) {
		byte[] raw = str.getBytes(StandardCharsets.UTF_8);
		ByteBuf out = Unpooled.buffer(2 + raw.length);
		out.writeShort(raw.length);
		out.writeBytes(raw);
		return out;
	}

	/**
	 * Returns null while the length prefix or the string is not wholly readable.
	 */
	public static String decodeString(ByteBuf in) throws UnsupportedEncodingException {
		if (in.readableBytes() < 2) {
			return null;
		}
		int strLen = in.readUnsignedShort();
		if (in.readableBytes() < strLen) {
			return null;
		}
		byte[] strRaw = new byte[strLen];
		in.readBytes(strRaw);
		return new String(strRaw, "UTF-8");
	}

	/**
	 * The low nibble of the fixed header: dup, QoS and retain.
	 */
	public static byte encodeFlags(AbstractMqttMessage message) {
		byte flags = 0;
		if (message.isDupFlag()) {
			flags |= 0x08;
		}
		if (message.isRetainFlag()) {
			flags |= 0x01;
		}
		flags |= ((message.getQosLevel().ordinal() & 0x03) << 1);
		return flags;
	}
}
