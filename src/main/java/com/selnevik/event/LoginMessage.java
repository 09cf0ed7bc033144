package com.selnevik.event;

/** A device from the device list, with the MQTT host to subscribe to its topics on. */
public class LoginMessage {

	private final String deviceId;
	private final String ip;

	public LoginMessage(String deviceId, String ip) {
		this.deviceId = deviceId;
		this.ip = ip;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getIP() {
		return ip;
	}
}
