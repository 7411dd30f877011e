/*
 * Turns raw bytes from a Netty channel into MQTT message objects, one frame per call. decode marks
 * the reader index at the start of the frame, peeks the type from the first byte, rewinds, and
 * hands the buffer to a per-type method. Each of those methods first runs decodeCommonHeader to
 * fill the fixed-header fields, then reads its variable header and payload. Every resetReaderIndex
 * in the class goes back to that one mark, so a frame that is not yet complete leaves the buffer
 * where it was and adds nothing to out, and ByteToMessageDecoder retries when more bytes arrive.
 * Several malformed cases raise CorruptedFrameException instead.
 */
package com.zaltelio.rainboots.proto.codecs;

import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage.QOSLevel;
import com.zaltelio.rainboots.proto.messages.MqttConnectMessage;
import com.zaltelio.rainboots.proto.messages.MqttDisconnectMessage;
import com.zaltelio.rainboots.proto.messages.MqttPingReqMessage;
import com.zaltelio.rainboots.proto.messages.MqttPingRespMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubCompMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRecMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRelMessage;
import com.zaltelio.rainboots.proto.messages.MqttPublishMessage;
import com.zaltelio.rainboots.proto.messages.MqttSubscribeMessage;
import com.zaltelio.rainboots.proto.messages.MqttUnsubscribeMessage;
import com.zaltelio.rainboots.utils.MqttUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttDecoder extends ByteToMessageDecoder {
	
	/**
	 * Smallest CONNECT remaining length: a 2-byte length prefix, the 6-byte protocol name, 1
	 * version byte, 1 flags byte and a 2-byte keep-alive add up to 12.
	 */
	private static final int CONNECT_FIX_SIZE = 12;
	/**
	 * connectDecode accepts only this protocol name; any other six bytes throw.
	 */
	private static final String MQTT_PROTO_NAME ="MQIsdp";
	/**
	 * Length prefix in front of the protocol name, skipped rather than read because the name is
	 * taken as exactly 6 bytes.
	 */
	private static final int PROTO_NM_SKIP_SIZE = 2;
	/**
	 * One type/flags byte plus one remaining-length byte; publishDecode corrects for length fields
	 * longer than one byte.
	 */
	private static final int FIXED_HEADER_SIZE = 2;

	private static final Logger logger = LoggerFactory.getLogger(MqttDecoder.class);

	/**
	 * 공통 헤더부분*/
	protected boolean decodeCommonHeader(AbstractMqttMessage message, ByteBuf in) {
		// Rewinds to the mark set in decode, so the header is read from the frame's first byte
		// whatever the caller has already consumed.
		in.resetReaderIndex();

		if (in.readableBytes() < FIXED_HEADER_SIZE) {
			return false;
		}

		byte h1 = in.readByte();
		// Splits the first byte: the high nibble is the type, then the dup bit, two QoS bits and
		// the retain bit; e.g. 0x32 gives type 3, dup false, QoS 1, retain false.
		byte messageType = (byte) ((h1 & 0xf0) >> 4);
		boolean dupFlag = (byte) ((h1 & 0x08) >> 3) == 1;
		byte qosLevel = (byte) ((h1 & 0x06) >> 1);
		boolean retainFlag = (byte) (h1 & 0x01) == 1;
		int remainingLength = MqttUtil.decodeRemainingLength(in);
		
		if (remainingLength == -1) {
			// bad remaining length encoding -> reset reader
			// index and wait for new data
			in.resetReaderIndex();
			return false;
		}
		
		message.setMessageType(messageType);
		message.setDupFlag(dupFlag);
		// The two QoS bits (0..3) index QOSLevel.values() by declaration order, so that enum must
		// list at least four constants in wire order.
		message.setQosLevel(QOSLevel.values()[qosLevel]);
		message.setRetainFlag(retainFlag);
		// On success the reader index sits just past the remaining-length field, where every
		// caller starts its variable-header reads.
		message.setRemainingLength(remainingLength);
		return true;
	}
	
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		// Every later resetReaderIndex in this class returns to this mark.
		in.markReaderIndex();
		// Too few bytes for a header: leave the buffer unread and emit nothing, so
		// ByteToMessageDecoder waits for more data.
		if(!MqttUtil.checkHeaderAvailability(in)){
			logger.debug("is not header size : {}", in);
			in.resetReaderIndex();
			return;
		}

		in.resetReaderIndex();
		byte messageType = MqttUtil.readMessageType(in);
		// Rewind again so the chosen decoder sees the whole frame from its first byte.
		in.resetReaderIndex();

		switch (messageType) {
			case 1:
				logger.debug("RECV <--------------- CONNECT!!");
				connectDecode(in, out);
				break;
			case 8:
				logger.debug("RECV <--------------- SUBSCRIBE!!");
                subscribeDecode(in, out);
				break;
			case 10:
				logger.debug("RECV <--------------- UNSUBSCRIBE!!");
				unsubscribeDecode(in, out);
				break;
			case 12:
				logger.debug("RECV <--------------- PINGREQ!!");
				pingReqDecode(in, out);
				break;
			case 13:
				logger.debug("RECV <--------------- PINGRESP!!");
				pingRespDecode(in, out);
				break;
			case 14:
				logger.debug("RECV <--------------- DISCONNECT!!");
				disconnectDecode(in, out);
				break;
			case 3:
				logger.debug("RECV ---------------> PUBLISH!!");
				publishDecode(in, out);
				break;
			case 4:
				logger.debug("RECV <--------------- PUBACK!!");
				decodePubAck(in, out);
				break;
			case 5:
				logger.debug("RECV <--------------- PUBREC!!");
				decodePubRec(in, out);
				break;
			case 6:
				logger.debug("RECV <--------------- PUBREL!!");
				decodePubRel(in, out);
				break;
			case 7:
				logger.debug("RECV <--------------- PUBCOMP!!");
				decodePubComp(in, out);
				break;
			// Any type without a case, such as 2, 9 or 11, is not decoded; the peer gets a
			// plain-text line and the channel is closed.
			default:
				logger.debug("messageType :{}", messageType);
				ctx.writeAndFlush("Welcome to rainboots service\n");
				ctx.close();
                break;
		}

	}

	/**
	 * A header-only type: nothing follows the fixed header, so a successful header read is the
	 * whole frame.
	 */
	private void pingReqDecode(ByteBuf in, List<Object> out) {
		MqttPingReqMessage message = new MqttPingReqMessage();
		if(!this.decodeCommonHeader(message, in)){
			return;
		}

		out.add(message);
	}

    private void pingRespDecode(ByteBuf in, List<Object> out) {
        MqttPingRespMessage message = new MqttPingRespMessage();
        if(!this.decodeCommonHeader(message, in)){
            return;
        }
        out.add(message);
    }

    private void disconnectDecode(ByteBuf in, List<Object> out) {
        MqttDisconnectMessage message = new MqttDisconnectMessage();
        if(!this.decodeCommonHeader(message, in)){
            return;
        }
        out.add(message);
    }
	
	private void publishDecode(ByteBuf in, List<Object> out) {
		logger.debug("PUBLISH decode invoked with buffer {}", in);
		// The start position is the frame's first byte, needed to measure how much of the frame
		// the header and topic used.
		in.resetReaderIndex();
		final int startPos = in.readerIndex();

		MqttPublishMessage message = new MqttPublishMessage();
		if(!this.decodeCommonHeader(message, in)){
			logger.debug("PUBLISH header size false");
			in.resetReaderIndex();
			return;
		}
		
		int length = message.getRemainingLength();
		String topic =null;
		try {
			topic = MqttUtil.decodeString(in);
			logger.debug("PUBLISH topic:{}", topic);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			logger.error("error : {}", e);
		}
		
		// A null topic, whether from the caught exception or from decodeString returning null, is
		// treated as an incomplete frame: rewind and wait.
		if(topic == null){
			in.resetReaderIndex();
			return;
		} 
			
		message.setTopicName(topic);
		// The message id is present only at QoS 1 and 2; at QoS 0 the payload starts right after
		// the topic.
		if (message.getQosLevel() == QOSLevel.LEAST_ONCE || message.getQosLevel() == QOSLevel.EXACTLY_ONCE) {
			message.setMessageId(in.readUnsignedShort());
		}

		final int stopPos = in.readerIndex();
		
		// Payload = remaining length minus variable-header bytes. stopPos - startPos counts the
		// whole fixed header, and subtracting FIXED_HEADER_SIZE assumes a one-byte length field;
		// the numBytesToEncode term adds back any extra length bytes. Example: remaining length
		// 20, topic "a/b" (2+3 bytes), QoS 1: stopPos - startPos = 1+1+5+2 = 9, so payload = 20 -
		// 7 + 0 = 13.
		int payloadSize = length - (stopPos - startPos - FIXED_HEADER_SIZE)
				+ (MqttUtil.numBytesToEncode(length) - 1);
		
		logger.debug("payloadSize : {}",payloadSize);
		
		// A negative size means the declared remaining length is shorter than the topic and id
		// already read.
		if (payloadSize < 0) {
			in.resetReaderIndex();
			throw new CorruptedFrameException("Invalid PUBLISH remaining length: " + length);
		}
		
		// The payload has not fully arrived: rewind so the next call parses again from the header.
		if (in.readableBytes() < payloadSize){
			in.resetReaderIndex();
			return;
		}
		
		// readBytes(ByteBuf) fills the destination's writable space, so exactly payloadSize bytes
		// are copied out of the channel buffer.
		ByteBuf payloadBuf = Unpooled.buffer(payloadSize);
		in.readBytes(payloadBuf);
		message.setPayload(payloadBuf.nioBuffer());

		logger.debug("PUBLISH DECODE Complete");
		
		out.add(message);
	}

	private void decodePubRec(ByteBuf in, List<Object> out) {
		MqttPubRecMessage message = new MqttPubRecMessage();
		if(!this.decodeCommonHeader(message, in)){
			return;
		}
		
		int length = message.getRemainingLength();
		// Waits until the declared body (the 2-byte message id) is buffered before reading it.
		if(in.readableBytes() < length){
			return;
		}
		
		message.setMessageId(in.readUnsignedShort());
		logger.debug("decodePubRec msgId : {} ", message.getMessageId());
		
		out.add(message);
	}
	
	private void decodePubRel(ByteBuf in, List<Object> out) {
		MqttPubRelMessage message = new MqttPubRelMessage();
		if(!this.decodeCommonHeader(message, in)){
			return;
		}
		
		message.setMessageId(in.readUnsignedShort());
		logger.debug("PUB REL Message Id : {}", message.getMessageId());
		
		out.add(message);
	}
	
	private void decodePubComp(ByteBuf in, List<Object> out) {
		MqttPubCompMessage message = new MqttPubCompMessage();
		if(!this.decodeCommonHeader(message, in)){
			return;
		}
		
		int length = message.getRemainingLength();
		if(in.readableBytes() < length){
			return;
		}
		
		message.setMessageId(in.readUnsignedShort());
		logger.debug("PUB COMP Message Id : {}", message.getMessageId());
		
		out.add(message);
	}
	
	private void decodePubAck(ByteBuf in, List<Object> out) {
		MqttPubAckMessage message = new MqttPubAckMessage();
		if(!this.decodeCommonHeader(message, in)){
			return;
		}
		
		int length = message.getRemainingLength();
		// Same availability check as in decodePubRec before the 2-byte id is read.
		if(in.readableBytes() < length){
			return;
		}
		
		message.setMessageId(in.readUnsignedShort());
		logger.debug("decodePubAck msg Id : {}", message.getMessageId());
		
		out.add(message);
	}

	private void connectDecode(ByteBuf in, List<Object> out) throws Exception {
		MqttConnectMessage message = new MqttConnectMessage();
		boolean isHeaderTrue = this.decodeCommonHeader(message,in);
		
		if(isHeaderTrue){
			int remainingLength = message.getRemainingLength();
			int start = in.readerIndex();
			
			// A shorter length cannot hold the protocol name, version, flags and keep-alive, so
			// the frame is rewound and nothing is emitted.
			if(remainingLength < CONNECT_FIX_SIZE){
				in.resetReaderIndex();
				logger.debug("remainingLength is not valid :{}",remainingLength);
				return;
			}
			
			// Wait for the whole declared frame before reading any CONNECT field.
			if(in.readableBytes() < remainingLength){
				in.resetReaderIndex();
				return;
			}
			
			// The name is read as exactly six bytes after its two-byte length prefix is skipped,
			// matching the length of MQTT_PROTO_NAME.
			byte[] encProtoName = new byte[6];
			in.skipBytes(PROTO_NM_SKIP_SIZE);
			in.readBytes(encProtoName);
			String protoName = new String(encProtoName, "UTF-8");
			logger.debug("protoName : {}",protoName);
			
			if(!MQTT_PROTO_NAME.equals(protoName)){
				in.resetReaderIndex();
				throw new CorruptedFrameException("Invalid protoName: " + protoName);
			}
			message.setProtocolName(protoName);
			message.setProtocolVersion(in.readByte());
			
			// Flag bits: 0x02 clean session, 0x04 will, 0x18 will QoS, 0x20 will retain, 0x40
			// password, 0x80 user name. E.g. 0xC2 sets user, password and clean session, with will
			// QoS 0.
			byte connFlags = in.readByte();
			boolean cleanSession = ((connFlags & 0x02) >> 1) == 1;
			logger.debug("cleanSession : {}",cleanSession);
			boolean willFlag = ((connFlags & 0x04) >> 2) == 1;
			logger.debug("willFlag : {}",willFlag);
			byte willQos = (byte) ((connFlags & 0x18) >> 3);
			// Two bits can hold 3, which is rejected.
			if (willQos > 2) {
				throw new CorruptedFrameException("Expected will QoS in range 0..2 but found: " + willQos);
			}
			logger.debug("willQos : {}",willQos);
			boolean willRetain = ((connFlags & 0x20) >> 5) == 1;
			logger.debug("willRetain : {}",willRetain);
			
			boolean passwordFlag = ((connFlags & 0x40) >> 6) == 1;
			logger.debug("passwordFlag : {}",passwordFlag);
			
			boolean userFlag = ((connFlags & 0x80) >> 7) == 1;
			logger.debug("userFlag : {}",userFlag);
			
			// A password without a user name is rejected; a user name alone is allowed.
			if (!userFlag && passwordFlag) {
				throw new CorruptedFrameException(
						"Expected password flag to true if the user flag is true but was: " + passwordFlag);
			}
			
			message.setCleanSession(cleanSession);
			message.setWillFlag(willFlag);
			message.setWillQos(willQos);
			message.setWillRetain(willRetain);
			message.setPasswordFlag(passwordFlag);
			message.setUserFlag(userFlag);
			int keepAlive = in.readUnsignedShort();
			logger.debug("keepAlive : {}",keepAlive);
			message.setKeepAlive(keepAlive);

			// A remaining length of exactly 12 means no payload, so the message is emitted without
			// a client id.
			if(remainingLength == CONNECT_FIX_SIZE){
				out.add(message);
				return;
			}

			String clientId = MqttUtil.decodeString(in);
			logger.debug("clientId : {}",clientId);
			// Unlike the optional fields below, a missing client id throws instead of waiting.
			if(clientId==null){
				in.resetReaderIndex();
				throw new CorruptedFrameException("clientId is null");
			}
			message.setClientId(clientId);

			
			// The will topic and will message are read only when the will flag is set, in that
			// order.
			if(willFlag) {
				String willTopic = MqttUtil.decodeString(in);
				if(willTopic == null){
					in.resetReaderIndex();
					return;
				}
				
				message.setWillTopic(willTopic);
				String willMessage = MqttUtil.decodeString(in);
				if(willMessage == null){
					in.resetReaderIndex();
					return;
				}
				message.setWillMessage(willMessage);
			}
			
			// Counts bytes consumed since the variable header began; once this equals
			// remainingLength the frame is finished, even if the user or password flag promised
			// more fields.
			int readed = in.readerIndex() - start;
			if (readed == remainingLength) {
				out.add(message);
				return;
			}

			if (userFlag){
				String userName = MqttUtil.decodeString(in);
				if(userName == null){
					in.resetReaderIndex();
					return;
				}
				logger.debug("userName : {}",userName);
				message.setUserName(userName);
			}

			
			readed = in.readerIndex() - start;
			if (readed == remainingLength) {
				out.add(message);
				return;
			}

			if (passwordFlag) {
				String password = MqttUtil.decodeString(in);
				if(password == null){
					in.resetReaderIndex();
					return;
				}
				logger.debug("password : ****");
				message.setPassword(password);
			}
	
			logger.debug("MqttDecode Complete!!");
			out.add(message);
			
		}else{
			// The header is not readable yet: rewind to the mark and emit nothing.
			in.resetReaderIndex();
		}
		
	}


    private void subscribeDecode(ByteBuf in, List<Object> out) throws Exception {
		MqttSubscribeMessage message = new MqttSubscribeMessage();
		in.resetReaderIndex();
		if (!decodeCommonHeader(message, in)) {
			in.resetReaderIndex();
			return;
		}

        // SUBSCRIBE is accepted only with QoS 1 in its fixed header; any other QoS throws.
        if (message.getQosLevel() != QOSLevel.LEAST_ONCE) {
            throw new CorruptedFrameException("Received Subscribe message with QoS other than LEAST_ONE, was: " + message.getQosLevel());
        }

        final int remainLen = message.getRemainingLength();
        // The declared length must at least fit the 2-byte message id.
        if (remainLen < 2) {
            in.resetReaderIndex();
            throw new CorruptedFrameException("Invalid SUBSCRIBE remaining length: " + remainLen);
        }
        // The loop below expects the whole frame to be buffered, so wait for it first.
        if (in.readableBytes() < remainLen) {
            in.resetReaderIndex();
            return;
        }

        final int start = in.readerIndex();
        message.setMessageId(in.readUnsignedShort());

        // Each entry is a length-prefixed topic followed by one QoS byte, read until the consumed
        // count reaches remainLen. Example: remainLen 8 = 2-byte id + topic "a/b" (5 bytes) + 1
        // QoS byte, giving one entry.
        while (in.readerIndex() - start < remainLen) {

            String topic = MqttUtil.decodeString(in);
            logger.debug("[MQTT Subscriber Decode] topic : {}",topic);
            // A topic that ends exactly at the frame boundary leaves no room for its QoS byte, so
            // the frame is rejected.
            if (topic == null || in.readerIndex() - start >= remainLen) {
                in.resetReaderIndex();
                throw new CorruptedFrameException("Invalid SUBSCRIBE topic entry");
            }

            // Only the low two bits of the requested QoS byte are kept.
            byte qos = (byte) (in.readByte() & 0x3);
            message.addSubscription(new MqttSubscribeMessage.Couple(qos, topic));
        }
        out.add(message);
    }

    private void unsubscribeDecode(ByteBuf in, List<Object> out) throws Exception {
		MqttUnsubscribeMessage message = new MqttUnsubscribeMessage();
		if (!decodeCommonHeader(message, in)) {
			return;
		}

		final int remainLen = message.getRemainingLength();
		final int start = in.readerIndex();
		message.setMessageId(in.readUnsignedShort());

		// Topics follow the 2-byte id back to back with no QoS byte, and are read until remainLen
		// bytes have been consumed.
		while (in.readerIndex() - start < remainLen) {
			String topic = MqttUtil.decodeString(in);
			// Here a null topic throws rather than rewinding to wait for more data.
			if (topic == null) {
				throw new CorruptedFrameException("Invalid UNSUBSCRIBE topic entry");
			}
			message.addTopic(topic);
		}
		out.add(message);
	}

}
