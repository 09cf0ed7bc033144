package com.selnevik.event;

/** A message from a device on the local network (topic = device id). */
public class OnLANMsg {

	private String topic;
	private String msg;

	public String getTopic() {
		return topic;
	}

	public String getMsg() {
		return msg;
	}
}
