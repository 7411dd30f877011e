package com.zaltelio.rainboots.proto.messages;

import io.netty.channel.ChannelHandlerContext;

/**
 * Fixed header of every MQTT message, and the channel it came in on.
 */
public abstract class AbstractMqttMessage {

	/**
	 * In wire order: the decoders index values() by the QoS bits.
	 */
	public enum QOSLevel {MOST_ONCE, LEAST_ONCE, EXACTLY_ONCE, RESERVED};

	/**
	 * Delivery state of a stored message.
	 */
	public enum MessageStatus {PUBLISH, PUB_REC, PUB_REL, PUB_COMP};

	protected byte messageType;
	protected boolean dupFlag;
	protected QOSLevel qosLevel = QOSLevel.MOST_ONCE;
	protected boolean retainFlag;
	protected int remainingLength;

	private ChannelHandlerContext channelHandlerContext;

	public byte getMessageType() {
		return messageType;
	}

	public void setMessageType(byte messageType) {
		this.messageType = messageType;
	}

	public boolean isDupFlag() {
		return dupFlag;
	}

	public void setDupFlag(boolean dupFlag) {
		this.dupFlag = dupFlag;
	}

	public QOSLevel getQosLevel() {
		return qosLevel;
	}

	public void setQosLevel(QOSLevel qosLevel) {
		this.qosLevel = qosLevel;
	}

	public boolean isRetainFlag() {
		return retainFlag;
	}

	public void setRetainFlag(boolean retainFlag) {
		this.retainFlag = retainFlag;
	}

	public int getRemainingLength() {
		return remainingLength;
	}

	public void setRemainingLength(int remainingLength) {
		this.remainingLength = remainingLength;
	}

	public ChannelHandlerContext getChannelHandlerContext() {
		return channelHandlerContext;
	}

	public void setChannelHandlerContext(ChannelHandlerContext channelHandlerContext) {
		this.channelHandlerContext = channelHandlerContext;
	}
}
