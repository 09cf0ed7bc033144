package com.selnevik.event;

/** The phone's network connection changed. */
public class NetworkChangeEvent {

	public boolean isConnected;

	public NetworkChangeEvent(boolean isConnected) {
		this.isConnected = isConnected;
	}
}
