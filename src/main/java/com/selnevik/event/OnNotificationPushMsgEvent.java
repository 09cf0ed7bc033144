package com.selnevik.event;

/** An alarm while the app is in the background: PushMsgService posts a notification. */
public class OnNotificationPushMsgEvent {

	private final String deviceId;
	private final String time;
	private final String name;

	public OnNotificationPushMsgEvent(String deviceId, String time, String name) {
		this.deviceId = deviceId;
		this.time = time;
		this.name = name;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getTime() {
		return time;
	}

	public String getName() {
		return name;
	}
}
