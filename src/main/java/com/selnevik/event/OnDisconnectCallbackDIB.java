package com.selnevik.event;

/** The MQTT connection for this key (device id) was lost. */
public class OnDisconnectCallbackDIB {

	private final String gid;

	public OnDisconnectCallbackDIB(String gid) {
		this.gid = gid;
	}

	public String getGid() {
		return gid;
	}
}
