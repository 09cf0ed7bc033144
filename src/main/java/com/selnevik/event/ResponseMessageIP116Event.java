package com.selnevik.event;

/** A status message from the device the screens work on (raw JSON text). */
public class ResponseMessageIP116Event {

	private final String deviceId;
	private final String msg;

	public ResponseMessageIP116Event(String deviceId, String msg) {
		this.deviceId = deviceId;
		this.msg = msg;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getMsg() {
		return msg;
	}
}
