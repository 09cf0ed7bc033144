package com.selnevik.event;

/** The MQTT connection for this key (device id) is up. */
public class OnConnectCallbackDIB {

	private final String gid;

	public OnConnectCallbackDIB(String gid) {
		this.gid = gid;
	}

	public String getGid() {
		return gid;
	}
}
