package com.selnevik.event;

/** A reply from the camera over P2P (history, Wi-Fi scan, password), as JSON text. */
public class MediaMsgEvent {

	private final String msg;

	public MediaMsgEvent(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
