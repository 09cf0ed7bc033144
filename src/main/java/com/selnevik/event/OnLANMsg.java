package com.selnevik.event;

/** A message from a device on the local network (topic = device id). */
public class OnLANMsg {

	private final String topic;
	private final String msg;

	public OnLANMsg(String topic, String msg) {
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
