package com.selnevik.event;

/** An alarm while the app is in front: MainActivity shows a dialog (name = the alarm text). */
public class OnAlarmPushMsgEvent {

	private final String deviceId;
	private final String time;
	private final String name;

	public OnAlarmPushMsgEvent(String deviceId, String time, String name) {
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
