/*
 * Serializes outgoing MQTT client messages into bytes. CONNECT is built from three heap buffers: a
 * 12-byte protocol block, the length-prefixed strings that follow it, and a packet buffer that
 * prepends the type byte and remaining length before everything is copied to out, and all three
 * are released. PUBLISH is written as the server's MqttEncoder writes it. Each other supported
 * type is written straight to out as a type byte, a remaining length and at most a message id. A
 * message of any other class writes nothing.
 */
package com.zaltelio.rainboots.proto.codecs;

import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.MqttConnectMessage;
import com.zaltelio.rainboots.proto.messages.MqttDisconnectMessage;
import com.zaltelio.rainboots.proto.messages.MqttPingReqMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubCompMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRecMessage;
import com.zaltelio.rainboots.proto.messages.MqttPublishMessage;
import com.zaltelio.rainboots.utils.MqttUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The encoder keeps no per-instance state, only static constants, so one instance can serve many
 * pipelines as the annotation allows.
 */
@ChannelHandler.Sharable
public class MqttClientEncoder extends MessageToByteEncoder<AbstractMqttMessage> {

    private final static String MQTT_VERSION_NAME = "MQIsdp";
    /**
     * The protocol block is 12 bytes: 8 for "MQIsdp" with its 2-byte length prefix, one each for
     * version and connect flags, and two for keep-alive. The same value sizes the initial buffers.
     */
    private final static int FIXED_DEFAULT_HEADER_SIZE = 12;
    private static final Logger logger = LoggerFactory.getLogger(MqttClientEncoder.class);
    private static final MqttEncoder PUBLISH_ENCODER = new MqttEncoder();

    @Override
    protected void encode(ChannelHandlerContext ctx, AbstractMqttMessage msg, ByteBuf out) throws Exception {
        if (msg instanceof MqttConnectMessage) {
            final MqttConnectMessage message = (MqttConnectMessage) msg;
            ByteBuf fixedHeaderBuf = ctx.alloc().heapBuffer(FIXED_DEFAULT_HEADER_SIZE);
            fixedHeaderBuf.writeBytes(MqttUtil.encodeString(MQTT_VERSION_NAME));
            // version number
            fixedHeaderBuf.writeByte(3);
            // connect flags
            byte connectionFlags = 0;
            if (message.isCleanSession()) {
                connectionFlags |= 0x02;
            }
            if (message.isWillFlag()) {
                connectionFlags |= 0x04;
            }
            // Will QoS fills bits 3 and 4. For example, the will flag with will QoS 2 gives 0x04 |
            // 0x10 = 0x14, and clean session with user name and password gives 0xC2.
            connectionFlags |= (message.getWillQos() & 0x03) << 3;
            if (message.isWillRetain()) {
                connectionFlags |= 0x20;
            }
            if (message.isPasswordFlag()) {
                connectionFlags |= 0x40;
            }
            if (message.isUserFlag()) {
                connectionFlags |= 0x80;
            }
            fixedHeaderBuf.writeByte(connectionFlags);
            // keep alive timer
            fixedHeaderBuf.writeShort(message.getKeepAlive());

            // Variable Header
            final ByteBuf variableHeaderBuff = ctx.alloc().heapBuffer(FIXED_DEFAULT_HEADER_SIZE);
            // Strings follow in the order the flags announce: client id, will topic and message,
            // user name, password. With a null client id none of them is written, and a user name
            // or password is skipped when its flag is off or its value is null.
            if (message.getClientId() != null) {
                variableHeaderBuff.writeBytes(MqttUtil.encodeString(message.getClientId()));
                if (message.isWillFlag()) {
                    variableHeaderBuff.writeBytes(MqttUtil.encodeString(message.getWillTopic()));
                    variableHeaderBuff.writeBytes(MqttUtil.encodeString(message.getWillMessage()));
                }
                if (message.isUserFlag() && message.getUserName() != null) {
                    variableHeaderBuff.writeBytes(MqttUtil.encodeString(message.getUserName()));
                    if (message.isPasswordFlag() && message.getPassword() != null) {
                        variableHeaderBuff.writeBytes(MqttUtil.encodeString(message.getPassword()));
                    }
                }
            }
            int variableHeaderSize = variableHeaderBuff.readableBytes();
            // Fixed Header
            final ByteBuf packetBuf = ctx.alloc().heapBuffer();
            packetBuf.writeByte(0x10);      //1byte messageType  0x01
            // Remaining length covers the 12-byte protocol block plus the strings; a 10-byte
            // client id string gives 22.
            packetBuf.writeBytes(MqttUtil.encodeRemainingLength(FIXED_DEFAULT_HEADER_SIZE + variableHeaderSize));
            packetBuf.writeBytes(fixedHeaderBuf).writeBytes(variableHeaderBuff);
            out.writeBytes(packetBuf);
            fixedHeaderBuf.release();
            variableHeaderBuff.release();
            packetBuf.release();
        } else if (msg instanceof MqttPingReqMessage) {
            // Type 12 in the high nibble plus a zero remaining length makes a two-byte packet.
            out.writeByte(0xc0);
            out.writeByte(0x0);
        } else if (msg instanceof MqttPubRecMessage) {
            // The high nibble holds the packet type: 5 here, then 7 and 4 below. Each of these
            // packets is the type byte, a remaining length of 2 and the 2-byte message id.
            out.writeByte(0x50);
            out.writeBytes(MqttUtil.encodeRemainingLength(2));
            out.writeShort(((MqttPubRecMessage) msg).getMessageId());
            logger.debug("PUBREC complete msg id :{}",((MqttPubRecMessage) msg).getMessageId());
        } else if (msg instanceof MqttPubCompMessage) {
            out.writeByte(0x70);
            out.writeBytes(MqttUtil.encodeRemainingLength(2));
            out.writeShort(((MqttPubCompMessage) msg).getMessageId());
            logger.debug("PUBCOMP complete msg id :{}",((MqttPubCompMessage) msg).getMessageId());
        } else if (msg instanceof MqttPublishMessage) {
            // flags, topic, the message id at QoS 1 and 2, and the payload
            PUBLISH_ENCODER.encode(ctx, msg, out);
            logger.debug("PUBLISH msg id :{}",((MqttPublishMessage) msg).getMessageId());
        } else if (msg instanceof MqttPubAckMessage) {
            out.writeByte(0x40);
            out.writeBytes(MqttUtil.encodeRemainingLength(2)); //msg id size 2
            out.writeShort(((MqttPubAckMessage) msg).getMessageId());
            logger.debug("PUBACK msg id :{}",((MqttPubAckMessage) msg).getMessageId());
        } else if (msg instanceof MqttDisconnectMessage) {
            out.writeByte(0xe0);
            out.writeByte(0x0);
        }
    }
}
