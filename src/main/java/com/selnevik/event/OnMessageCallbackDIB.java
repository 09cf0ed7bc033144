package com.selnevik.event;

/** An MQTT message that arrived on a subscribed topic. */
public class OnMessageCallbackDIB {

	private final String topic;
	private final String msg;

	public OnMessageCallbackDIB(String topic, String msg) {
		this.topic = topic;
		this.msg = msg;
	}

	public String getTopic() {
		return topic;
	}

	public String getMsg() {
		return msg;
	}
}
