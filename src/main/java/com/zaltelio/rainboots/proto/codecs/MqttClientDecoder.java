/*
 * Turns incoming bytes into MQTT message objects for a client-side Netty pipeline. decode peeks at
 * the first byte for the packet type, rewinds, and hands the buffer to a per-type method. Each of
 * those methods rebuilds the fixed header through decodeCommonHeader, reads the fields its type
 * carries, and adds a message to out only when enough bytes were readable. Types with no branch,
 * or an empty one, add nothing. toQosLevel maps QoS values to QOSLevel by ordinal.
 */
package com.zaltelio.rainboots.proto.codecs;

import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.MqttConnAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttPingRespMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubCompMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRecMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRelMessage;
import com.zaltelio.rainboots.proto.messages.MqttPublishMessage;
import com.zaltelio.rainboots.proto.messages.MqttSubAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttUnsubAckMessage;
import com.zaltelio.rainboots.utils.MqttUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttClientDecoder extends ByteToMessageDecoder {
    /**
     * Two bytes: the type-and-flags byte plus the shortest, one-byte remaining-length field. It is
     * the minimum needed to start a header and is also used in the PUBLISH payload arithmetic.
     */
    private static final int FIXED_HEADER_SIZE = 2;
    private static final Logger logger = LoggerFactory.getLogger(MqttClientDecoder.class);

    /**
     * Indexes QOSLevel by ordinal, so the enum's declaration order must match the wire values. A
     * value outside the ordinal range throws CorruptedFrameException, which fails the decode.
     */
    private static AbstractMqttMessage.QOSLevel toQosLevel(int value) {
        AbstractMqttMessage.QOSLevel[] levels = AbstractMqttMessage.QOSLevel.values();
        if (value < 0 || value >= levels.length) {
            throw new CorruptedFrameException("invalid QoS level: " + value);
        }
        return levels[value];
    }

    /**
     * Splits the first byte into its bit fields: 0x32 gives type 3, dup false, QoS 1, retain
     * false. Returns false without setting anything on message when fewer than two bytes are
     * readable or MqttUtil reports -1 for the length. Callers then emit nothing.
     */
    protected boolean decodeCommonHeader(AbstractMqttMessage message, ByteBuf in) {
        if (in.readableBytes() < FIXED_HEADER_SIZE) {
            return false;
        }

        byte firstByte = in.readByte();
        byte messageType = (byte) ((firstByte & 0xf0) >> 4);
        boolean dupFlag = (byte) ((firstByte & 0x08) >> 3) == 1;
        byte qosLevel = (byte) ((firstByte & 0x06) >> 1);
        boolean retainFlag = (byte) (firstByte & 0x01) == 1;
        int remainingLength = MqttUtil.decodeRemainingLength(in);

        if (remainingLength == -1) {
            return false;
        }

        message.setMessageType(messageType);
        message.setDupFlag(dupFlag);
        message.setQosLevel(toQosLevel(qosLevel));
        message.setRetainFlag(retainFlag);
        message.setRemainingLength(remainingLength);

        return true;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // The mark lets the buffer rewind to the packet's first byte after the availability check
        // and after the type peek, so each type method reads the whole header again from the
        // start.
        in.markReaderIndex();
        if (!MqttUtil.checkHeaderAvailability(in)) {
            return;
        }
        in.resetReaderIndex();

        byte messageType = MqttUtil.readMessageType(in);
        in.resetReaderIndex();

        switch (messageType) {
            case 1: {
                break;
            }
            case 2: {
                logger.debug("decode CONNACK!!");
                conAckDecode(in, out);
                break;
            }
            case 3: {
                logger.info("PUBLISH MESSAGE");
                publishDecode(in, out);
                break;
            }
            case 4: {
                logger.info("decode PUBACK!!");
                pubAckDecode(in, out);
                break;
            }
            case 5: {
                logger.info("decode PUBREC!!");
                decodePubRec(in, out);
                break;
            }
            case 6: {
                logger.info("PUBLISH RELEASE MESSAGE");
                pubRelDecode(in, out);
                break;
            }
            case 7: {
                logger.debug("decode PUBCOMP!!");
                decodePubComp(in, out);
                break;
            }
            case 8: {
                logger.debug("decode SUBSCRIBE!!");
                break;
            }
            case 9: {
                subAckDecode(in, out);
                logger.debug("decode SUBACK!!");
                break;
            }
            case 10: {
                logger.debug("decode UNSUBSCRIBE!!");
                break;
            }
            case 11: {
                logger.debug("decode UNSUBACK!!");
                unsubAckDecode(in, out);
                break;
            }
            case 12: {
                break;
            }
            case 13: {
                logger.debug("decode PINGRESP!!");
                pingRespDecode(in, out);
                break;
            }
            case 14: {
                break;
            }
        }
    }

    private void pubAckDecode(ByteBuf in, List<Object> out) {
        MqttPubAckMessage message = new MqttPubAckMessage();
        if (!decodeCommonHeader(message, in)) {
            return;
        }

        message.setMessageId(in.readUnsignedShort());
        out.add(message);
    }

    private void unsubAckDecode(ByteBuf in, List<Object> out) {
        MqttUnsubAckMessage message = new MqttUnsubAckMessage();
        if (!decodeCommonHeader(message, in)) {
            return;
        }

        message.setMessageId(in.readUnsignedShort());
        out.add(message);
    }

    private void conAckDecode(ByteBuf in, List<Object> out) {
        MqttConnAckMessage message = new MqttConnAckMessage();
        if (!decodeCommonHeader(message, in)) {
            return;
        }

        // The byte before the return code is read and discarded.
        in.readByte();
        message.setReturnCode(in.readByte());

        if(logger.isDebugEnabled()) {
            logger.debug("ConAck ReturnCode : {}", message.getReturnCode());
        }
        out.add(message);
    }

    private void pingRespDecode(ByteBuf in, List<Object> out) {
        MqttPingRespMessage message = new MqttPingRespMessage();
        if (!decodeCommonHeader(message, in)) {
            return;
        }

        out.add(message);
    }

    private void subAckDecode(ByteBuf in, List<Object> out) {
        MqttSubAckMessage message = new MqttSubAckMessage();
        if (!decodeCommonHeader(message, in)) {
            return;
        }

        // After the two-byte message id, each remaining byte is one granted QoS: a remaining
        // length of 4 gives the id and two QoS entries. If fewer bytes are readable, nothing is
        // emitted.
        int remainingLength = message.getRemainingLength();
        message.setMessageId(in.readUnsignedShort());
        remainingLength -= 2;
        if (in.readableBytes() < remainingLength) {
            return;
        }
        
        for (int i=0 ; i<remainingLength ; i++) {
            byte qos = in.readByte();
            message.addQosLevel(toQosLevel(qos));
        }
        out.add(message);
    }

    private void pubRelDecode(ByteBuf in, List<Object> out) throws Exception {
        MqttPubRelMessage message = new MqttPubRelMessage();
        if (!decodeCommonHeader(message, in)) {
            return;
        }

        message.setMessageId(in.readUnsignedShort());
        logger.debug("message publise released {}", message.getMessageId());
        out.add(message);
    }

    private void decodePubRec(ByteBuf in, List<Object> out) {
        MqttPubRecMessage message = new MqttPubRecMessage();
        if (!decodeCommonHeader(message, in)) {
            return;
        }

        int length = message.getRemainingLength();
        // The whole remaining length, message id included, must be readable before the id is
        // taken; otherwise nothing is emitted.
        if (in.readableBytes() < length) {
            return;
        }

        message.setMessageId(in.readUnsignedShort());
        logger.debug("decodePubRec msgId : {} ",message.getMessageId());

        out.add(message);
    }

    private void publishDecode(ByteBuf in, List<Object> out) throws Exception {
        // Rewinds to the mark set in decode, so startPos is the packet's first byte, which the
        // payload arithmetic below counts from.
        in.resetReaderIndex();
        int startPos = in.readerIndex();

        MqttPublishMessage message = new MqttPublishMessage();
        if (!decodeCommonHeader(message, in)) {
            return;
        }
        int remainingLength = message.getRemainingLength();

        String topicName = MqttUtil.decodeString(in);
        if (topicName == null) {
            return;
        }
        message.setTopicName(topicName);

        // Only QoS 1 and 2 packets carry a message id; at QoS 0 the payload follows the topic
        // directly.
        if (message.getQosLevel() == AbstractMqttMessage.QOSLevel.LEAST_ONCE
                || message.getQosLevel() == AbstractMqttMessage.QOSLevel.EXACTLY_ONCE) {
            message.setMessageId(in.readUnsignedShort());
        }

        int stopPos = in.readerIndex();
        // Removes from remainingLength the bytes read after the fixed header. FIXED_HEADER_SIZE
        // assumes a one-byte length field, and the last term adds back any further length bytes.
        // Example: remaining length 20 in one byte, topic "a/b" taking 5 bytes with its prefix,
        // and a 2-byte id give stopPos - startPos = 9, so payload = 20 - 7 + 0 = 13.
        int payloadSize = remainingLength - (stopPos - startPos - FIXED_HEADER_SIZE)
                + (MqttUtil.numBytesToEncode(remainingLength) - 1);

        if (in.readableBytes() < payloadSize) {
            return;
        }

        // The payload is copied into a new heap buffer of exactly payloadSize bytes and its NIO
        // view is stored, so the message holds no reference to the channel's input buffer.
        ByteBuf payloadBuf = Unpooled.buffer(payloadSize);
        in.readBytes(payloadBuf);
        message.setPayload(payloadBuf.nioBuffer());
        out.add(message);
    }

    private void decodePubComp(ByteBuf in, List<Object> out) {
        MqttPubCompMessage message = new MqttPubCompMessage();
        if (!decodeCommonHeader(message, in)) {
            return;
        }

        int length = message.getRemainingLength();
        if (in.readableBytes() < length) {
            return;
        }

        message.setMessageId(in.readUnsignedShort());
        logger.debug("PUB COMP Message Id : {}",message.getMessageId());
        out.add(message);
    }
}
