package com.selnevik.event;

/** A message on the user's topic for the screen in front (e.g. "acc_login"). */
public class OnUserMsgEvent {

	private final String msg;

	public OnUserMsgEvent(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
