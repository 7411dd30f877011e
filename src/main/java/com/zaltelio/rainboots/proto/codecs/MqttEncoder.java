/*
 * Serialises outgoing MQTT message objects into a Netty buffer. The encoder checks the message's
 * class, then writes the fixed header byte (type in the high nibble, flags in the low), the
 * encoded remaining length, then the body. Acknowledgement and ping types have fixed sizes and are
 * written straight into out. SUBACK and PUBLISH first build their variable part in a scratch
 * buffer, so its size is known before the length is written. A message whose class matches no
 * branch writes no bytes.
 */
package com.zaltelio.rainboots.proto.codecs;

import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage.QOSLevel;
import com.zaltelio.rainboots.proto.messages.MqttConnAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttDisconnectMessage;
import com.zaltelio.rainboots.proto.messages.MqttPingReqMessage;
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
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and marked sharable: it holds only static fields and no
 * per-channel state, so one instance can sit in many pipelines.
 */
@Component
@ChannelHandler.Sharable
public class MqttEncoder extends MessageToByteEncoder<AbstractMqttMessage> {

	/**
	 * The type byte plus a one-byte remaining length; used only as an initial capacity, since the
	 * buffer grows if the length needs more bytes.
	 */
	private static final int FIXED_HEADER_SIZE = 2;

	static final Logger logger = LoggerFactory.getLogger(MqttEncoder.class);
	
	@Override
	protected void encode(ChannelHandlerContext ctx, AbstractMqttMessage msg, ByteBuf out) throws Exception {

		if (msg instanceof MqttConnAckMessage) {
			logger.debug("SEND ---------------> CONNACK!!");
			// 0x20 is type 2 with no flags; the body is a zero byte followed by the return code,
			// hence a remaining length of 2.
			out.writeByte(0x20);
			out.writeBytes(MqttUtil.encodeRemainingLength(2));
			out.writeByte(0);
			out.writeByte( ((MqttConnAckMessage)msg).getReturnCode() );
		}else if(msg instanceof  MqttPingReqMessage) {
			logger.debug("SEND ---------------> PINGREQ!!");
			// Type 12 with a remaining length of 0: the whole packet is these two bytes.
			out.writeByte(0xc0);
			out.writeByte(0);
		}else if(msg instanceof MqttPingRespMessage){
		    logger.debug("SEND ---------------> PINGRESP!!");
            // The same two-byte form for type 13.
            out.writeByte(0xd0);
            out.writeByte(0);
        }else if(msg instanceof MqttDisconnectMessage){
            logger.error("SEND ---------------> DISCONNECT!!");
            // And for type 14.
            out.writeByte(0xe0);
            out.writeByte(0);
        } else if (msg instanceof MqttSubAckMessage) {
			logger.debug("SEND ---------------> SUB ACK!!");
			MqttSubAckMessage message = (MqttSubAckMessage) msg;

			// Scratch buffer for the message id and one granted-QoS byte per subscription; the
			// finally block releases it even when encoding throws.
			ByteBuf variableHeaderBuff = ctx.channel().alloc().buffer(4);
			try {
				variableHeaderBuff.writeShort(message.getMessageId());
				for (QOSLevel qos : message.getQosLevels()) {
					// The QoS ordinal is written as the granted value, so QOSLevel's declaration
					// order is the wire encoding.
					variableHeaderBuff.writeByte((byte) qos.ordinal());
				}

				// E.g. id 5 with two granted levels gives 4 bytes, so the remaining length is 4
				// and the packet is 6 bytes.
				int variableHeaderSize = variableHeaderBuff.readableBytes();
				ByteBuf buff = ctx.alloc().buffer(FIXED_HEADER_SIZE + variableHeaderSize);
				// MOST SIGNIFICANT HALF is the byte type, the LEAST SIGNIFICANT
				// is the flags.Since they're 0 we don't need a bitwise OR
				buff.writeByte(0x90);

				buff.writeBytes(MqttUtil.encodeRemainingLength(variableHeaderSize));

				buff.writeBytes(variableHeaderBuff);

				out.writeBytes(buff);
				buff.release();
			} finally {
				variableHeaderBuff.release();
			}
		}else if(msg instanceof MqttPublishMessage){
			logger.debug("SEND ---------------> PUBLISH!!");
			MqttPublishMessage message = (MqttPublishMessage) msg;

			// RESERVED QoS and empty or null topics are rejected before anything is allocated or
			// written, so out stays unchanged for such messages.
			if(message.getQosLevel() == QOSLevel.RESERVED){
				throw new IllegalArgumentException("Found a message with RESERVED Qos");
			}
			
			if(message.getTopicName() == null || message.getTopicName().isEmpty()){
				throw new IllegalArgumentException("Found a message with empty or null topic name");
			}
			
			ByteBuf variableHeaderBuff = ctx.channel().alloc().buffer(2);
			
			try{
				
				  //TOPIC
	            variableHeaderBuff.writeBytes(MqttUtil.encodeString(message.getTopicName()));
	            // As in publishDecode, the message id is written only at QoS 1 or 2, and it must
	            // be set in those cases.
	            if(message.getQosLevel() == QOSLevel.LEAST_ONCE || message.getQosLevel() == QOSLevel.EXACTLY_ONCE ){
	            	if(message.getMessageId() == null){
	            		throw new IllegalArgumentException("Found a message with QOS 1 or 2 and not MessageID setted");
	            	}
	            	
	            	variableHeaderBuff.writeShort(message.getMessageId());
	            }
	            
	            // The payload goes into the same scratch buffer, so variableHeaderSize counts
	            // topic, id and payload together, which is the remaining length.
	            variableHeaderBuff.writeBytes(message.getPayload());	            
	            
	            int variableHeaderSize = variableHeaderBuff.readableBytes();
	            
	            //Encode the flags
	            byte flags = MqttUtil.encodeFlags(message);
	            
	            //Encode the message type and direction: the byte is composed by MESSAGE TYPE << 4 | FLAGS
	            ByteBuf buff = ctx.alloc().buffer(FIXED_HEADER_SIZE + variableHeaderSize);
	            // Type 3 in the high nibble, ORed with the flag bits from MqttUtil.encodeFlags.
	            buff.writeByte((byte) (0x30 | flags));
	            buff.writeBytes(MqttUtil.encodeRemainingLength(variableHeaderSize));
	            
	            
	            buff.writeBytes(variableHeaderBuff);
	            
	            out.writeBytes(buff);
	            buff.release();
	            
			}finally{
				variableHeaderBuff.release();
			}
		}else if(msg instanceof MqttPubRecMessage){
			MqttPubRecMessage message = (MqttPubRecMessage) msg;
			logger.debug("SEND ---------------> PUB REC!! id {}",message.getMessageId());
			// PUBREC, PUBCOMP, PUBACK and UNSUBACK share this layout: a type byte with no flags,
			// length 2, then the 2-byte message id; only the type nibble differs (5, 7, 4, 11).
			out.writeByte(0x50);
			out.writeBytes(MqttUtil.encodeRemainingLength(2));
			// writeShort keeps the low 16 bits of the id, matching the unsigned short the decoder
			// reads.
			out.writeShort(message.getMessageId());
		}else if (msg instanceof MqttPubRelMessage){
			MqttPubRelMessage message = (MqttPubRelMessage) msg;
			logger.debug("SEND ---------------> PUB REL!! id {}",message.getMessageId());
			// PUBREL carries QoS 1 in its fixed header: 0x62
			out.writeByte(0x62);
			out.writeBytes(MqttUtil.encodeRemainingLength(2));
			out.writeShort(message.getMessageId());
		}else if(msg instanceof MqttPubCompMessage){
		    MqttPubCompMessage message = (MqttPubCompMessage) msg;
		    logger.debug("SEND ---------------> PUB COMP!! id {}",message.getMessageId());
            out.writeByte(0x70);
            out.writeBytes(MqttUtil.encodeRemainingLength(2));
            out.writeShort(message.getMessageId());
        }else if(msg instanceof MqttPubAckMessage){
			MqttPubAckMessage message = (MqttPubAckMessage) msg;
			logger.debug("SEND ---------------> PUB ACK!! id {}",message.getMessageId());
			out.writeByte(0x40);
			out.writeBytes(MqttUtil.encodeRemainingLength(2));
			out.writeShort(message.getMessageId());
		}else if(msg instanceof MqttUnsubAckMessage){
			MqttUnsubAckMessage message = (MqttUnsubAckMessage) msg;
			logger.debug("SEND ---------------> UNSUB ACK!! id {}",message.getMessageId());
			out.writeByte(0xb0);
			out.writeBytes(MqttUtil.encodeRemainingLength(2));
			out.writeShort(message.getMessageId());
		}
	}

}
