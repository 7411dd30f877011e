/*
 * Connection acknowledgement carrying a single return-code byte. The constants name codes 0 to 5,
 * and the field is 0 (ACCEPTED) when the no-argument constructor is used. toString reports only
 * that code.
 */
package com.zaltelio.rainboots.proto.messages;

public class MqttConnAckMessage extends AbstractMqttMessage{
	
	public static final byte ACCEPTED = 0;
	public static final byte UNNACPT_VER = 1;
	public static final byte REJECTED = 2;
	public static final byte SERVER_UNAVAILABLE = 3;
	public static final byte BAD_USER = 4;
	public static final byte NOT_AUTHORIZED = 5;

	private byte returnCode;

	public MqttConnAckMessage() {}
	
	public MqttConnAckMessage(byte returnCode) {
		this.returnCode = returnCode;
	}
	
	public byte getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(byte returnCode) {
		this.returnCode = returnCode;
	}
	
	@Override
	public String toString() {
		return "returnCode :" + this.returnCode;
	}
	
}
