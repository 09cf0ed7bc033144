/*
 * Builds MyFirebaseMessagingService with Robolectric and passes it a RemoteMessage made from
 * key/value pairs. It then reads back the notification posted under the id R.string.app_name from
 * the shadow NotificationManager. Two kinds of data are used: a cmsg text message, and an alarm
 * carrying device id, alias, event, time stamp, zone, DST flag, tone and item definition.
 */
package com.selnevik.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.era.ip116plus.R;
import com.google.firebase.messaging.RemoteMessage;
import com.selnevik.MainApplication;
import com.selnevik.TestEnv;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Data messages delivered as Firebase would: the service is built and handed a RemoteMessage. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
	private final Context ctx = MainApplication.getInstance();

	private Notification deliver(String... kv) {
		Map<String, String> data = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// null when the service posted nothing under that id, which the last test relies on.
		return shadowOf(nm).getNotification(R.string.app_name);
	}

	private static Uri raw(int id) {
		// Resource URI from the package name and the numeric raw id, the form the notification's
		// sound is compared against.
		return Uri.parse("android.resource://com.era.ip116plus/" + id);
	}

	@Test
	public void topicMessageNotifiesItsTextAndOpensLogin() {
		Notification n = deliver("cmsg", "New firmware for your camera");
		assertEquals("New firmware for your camera", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("com.selnevik.activity.LoginActivity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alarmNotifiesNameTimeInItsZoneWithDstAndItsTone() {
		Notification n = deliver("deviceID", "c130000000f1", "deviceAlias", "Porch", "itemEvent", "A0", "timeStamp",
				"1700000000", "timeZone", "+08:00", "dst", "1", "tone", "Flow", "itemDef", "{\"itemNameCode\":\"IP116\"}");
		// Title is detected_by, the alias, then detected_at, joined by single spaces.
		assertEquals(ctx.getString(R.string.detected_by) + " Porch " + ctx.getString(R.string.detected_at),
				n.extras.getString(Notification.EXTRA_TITLE));
		// 1700000000 = 22:13:20 UTC; +8 h, +1 h DST
		assertEquals("07:13:20 GMT+08:00 DST", n.extras.getString(Notification.EXTRA_TEXT));
		// Tone Flow selects R.raw.flow.
		assertEquals(raw(R.raw.flow), n.sound);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// Tapping the alarm hands the camera id to the opened screen as notificationGid.
		assertEquals("c130000000f1", tap.getStringExtra("notificationGid"));
	}

	@Test
	public void defaultToneIsTheDefaultSoundAndNoToneTheCamerasSetting() {
		Notification n = deliver("deviceID", "c130000000f1", "itemEvent", "A0", "timeStamp", "1700000000",
				"timeZone", "+08:00", "tone", "Default");
		// Tone Default sets no sound URI but sets the DEFAULT_SOUND flag.
		assertNull(n.sound);
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		// With no tone in the message, the camera's stored setting decides: "5" for this camera
		// gives R.raw.woof.
		TestEnv.ringtone("c130000000f1", "5");
		assertEquals(raw(R.raw.woof), deliver("deviceID", "c130000000f1", "itemEvent", "A1", "timeStamp", "1700000000",
				"timeZone", "+08:00").sound);
	}

	@Test
	public void nothingWhileTheAppShowsItsOwnAlarmsOrWithoutTimeStamp() {
		// Without timeStamp no notification is posted.
		assertNull(deliver("deviceID", "c130000000f1", "itemEvent", "A0", "timeZone", "+08:00"));
		// With this flag set to "1", even a text message posts nothing.
		MainApplication.mApp.isSendGCMNotifiaction = "1";
		assertNull(deliver("cmsg", "hello"));
	}
}
