/*
 * Stand-in for Firebase's FirebaseInstanceId (not available here): the instance id task completes at once
 * with a token generated once per process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private final String token = "fcm-" + UUID.randomUUID();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return new Task<InstanceIdResult>(new InstanceIdResult(token));
	}
}
