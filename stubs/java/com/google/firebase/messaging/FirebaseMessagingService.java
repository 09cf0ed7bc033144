/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not available here): a plain Android
 * Service. Firebase would call onMessageReceived for each data message and onNewToken for a new token;
 * here a test builds the service (Robolectric) and calls onMessageReceived(new RemoteMessage(data)).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
