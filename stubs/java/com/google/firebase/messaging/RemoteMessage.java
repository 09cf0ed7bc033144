/*
 * Stand-in for Firebase's RemoteMessage (not available here): a data message carrying its key/value map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}

	/** Data messages carry no notification part. */
	public Notification getNotification() {
		return null;
	}

	public static class Notification {
	}
}
