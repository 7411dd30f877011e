/*
 * Carries what an MQTT CONNECT holds after its fixed header: the protocol name and version, the
 * connect flags, the keep-alive and the payload strings. Each field is stored by a setter, and a
 * payload string stays null until it is set.
 */
package com.zaltelio.rainboots.proto.messages;

public class MqttConnectMessage extends AbstractMqttMessage {

	private String protocolName;
	private byte protocolVersion;

	// connect flags
	private boolean cleanSession;
	/**
	 * Under MQTT 3.1 the will topic and will message are in the payload only when this flag is
	 * set, and willQos and willRetain apply to them. willQos is kept as the raw two-bit number,
	 * not as a QOSLevel.
	 */
	private boolean willFlag;
	private byte willQos;
	private boolean willRetain;
	/**
	 * The test client's CONNECT flag byte 0xC2 sets userFlag, passwordFlag and cleanSession, and
	 * leaves every will flag clear.
	 */
	private boolean passwordFlag;
	private boolean userFlag;
	/**
	 * Seconds, from the two-byte keep-alive field, so 0 to 65535; the test client sends 60.
	 */
	private int keepAlive;

	// payload
	private String clientId;
	private String willTopic;
	private String willMessage;
	private String userName;
	/**
	 * The test client sends its client id again as the user name and the app key as this password.
	 */
	private String password;

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public boolean isCleanSession() {
		return cleanSession;
	}

	public void setCleanSession(boolean cleanSession) {
		this.cleanSession = cleanSession;
	}

	public boolean isWillFlag() {
		return willFlag;
	}

	public void setWillFlag(boolean willFlag) {
		this.willFlag = willFlag;
	}

	public byte getWillQos() {
		return willQos;
	}

	public void setWillQos(byte willQos) {
		this.willQos = willQos;
	}

	public boolean isWillRetain() {
		return willRetain;
	}

	public void setWillRetain(boolean willRetain) {
		this.willRetain = willRetain;
	}

	public boolean isPasswordFlag() {
		return passwordFlag;
	}

	public void setPasswordFlag(boolean passwordFlag) {
		this.passwordFlag = passwordFlag;
	}

	public boolean isUserFlag() {
		return userFlag;
	}

	public void setUserFlag(boolean userFlag) {
		this.userFlag = userFlag;
	}

	public int getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getWillTopic() {
		return willTopic;
	}

	public void setWillTopic(String willTopic) {
		this.willTopic = willTopic;
	}

	public String getWillMessage() {
		return willMessage;
	}

	public void setWillMessage(String willMessage) {
		this.willMessage = willMessage;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
