package com.selnevik.event;

/** A command to publish to a device's post topic. */
public class SendMessage {

	private final String deviceId;
	private final String body;

	public SendMessage(String deviceId, String body) {
		this.deviceId = deviceId;
		this.body = body;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getBody() {
		return body;
	}
}
