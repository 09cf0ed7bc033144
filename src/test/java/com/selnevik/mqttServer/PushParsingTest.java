/*
 * Posts raw topic and payload pairs straight onto the event bus as OnMessageCallbackDIB events,
 * with no broker, and checks the memory cache, the account's online flag and the notification.
 * Setup registers one account with a known id, named Hall, and empties the process list. Helpers
 * build the message.response payload and read the cache, while alarm() sets a ringtone, posts an
 * alarm and returns the notification it produced.
 */
package com.selnevik.mqttServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.TestEnv;
import com.selnevik.database.Account;
import com.selnevik.event.OnMessageCallbackDIB;
import com.selnevik.utils.EventBusFactory;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PushMsgService's rules: topic segments, payload shapes, user messages, the alarm's time and ringtone. */
@RunWith(RobolectricTestRunner.class)
public class PushParsingTest {
	private static final String ID = "c130000000a1";
	private final Context ctx = MainApplication.getInstance();
	private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	private Account account;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		account = new Account();
		account.setGid(ID);
		account.setNickName("Hall");
		account.setOnline(1);
		MainApplication.AccountManager.setAccount(ID, account);
		MainApplication.mApp.getCache().setPassword("secret1");
		// With no running processes the app counts as in the background, so an alarm posts a
		// notification that shadowOf(nm) can read.
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
	}

	private static void post(String topic, String payload) {
		EventBusFactory.postEvent(new OnMessageCallbackDIB(topic, payload));
	}

	private static String message(String key, Object value) throws Exception {
		// Builds {"message":{"response":...}}, where response is a JSON string rather than a
		// nested object; ("online","0") gives the response text {"online":"0"}.
		return new JSONObject().put("message", new JSONObject().put("response", new JSONObject().put(key, value).toString())).toString();
	}

	private static String mem(String key) {
		return MainApplication.mApp.getMemoryCache().get(key);
	}

	@Test
	public void deviceIdIsSegmentFourAndBothPayloadShapesFillTheCache() throws Exception {
		// The device id is the fifth slash-separated topic segment (index 4): 00s, 01, x, 300,
		// then the id.
		post("00s/01/x/300/" + ID + "/set/100", message("online", "0"));
		assertEquals("0", mem(ID + "online"));
		assertEquals(0, MainApplication.AccountManager.getAccount(ID).getOnline());
		// Second payload shape: msg holds a JSON string of several fields, each cached under id
		// plus field name, and online also updates the account.
		post("00s/01/x/300/" + ID + "/set/111", new JSONObject().put("msg", "{\"sd_record_round\":\"0\",\"online\":\"1\"}").toString());
		assertEquals("0", mem(ID + "sd_record_round"));
		assertEquals(1, MainApplication.AccountManager.getAccount(ID).getOnline());
		// A topic that is only the id still names the device.
		post(ID, message("date_format", "2"));
		assertEquals("2", mem(ID + "date_format"));
		// An id with no registered account must leave the cache untouched.
		post("00s/01/x/300/c130000000ff/set/100", message("priv_mode", "1"));
		assertNull(mem("c130000000ffpriv_mode"));
	}

	@Test
	public void userTopicOnlineAndOwnSignInRules() throws Exception {
		// On the user topic the device comes from the deviceID field, not the topic, and param
		// carries the new online value.
		post("/t0/s2c/pat@example.com", new JSONObject().put("msg", "online").put("param", "0").put("deviceID", ID).toString());
		assertEquals(0, MainApplication.AccountManager.getAccount(ID).getOnline());
		JSONObject me = new JSONObject().put("udid", SystemUtility.getMyUUID()).put("deviceID", "");
		// An acc_login carrying this install's own udid is this phone's own sign-in and must not
		// notify.
		post("/t0/s2c/pat@example.com", new JSONObject().put("msg", "acc_login").put("param", me).toString());
		assertNull(shadowOf(nm).getNotification(R.string.app_name));
	}

	private Notification alarm(String ringtone) throws Exception {
		// Sets the camera's ringtone choice before the alarm so the notification's sound reflects
		// it.
		TestEnv.ringtone(ID, ringtone);
		// timeStamp is in seconds and is shown in timeZone with the dst flag applied; itemDef is
		// itself a JSON string.
		JSONObject a = new JSONObject().put("deviceID", ID).put("itemEvent", "A0").put("timeStamp", 1700000000L)
				.put("timeZone", "+08:00").put("dst", "1").put("itemDef", "{\"itemNameCode\":\"IP116\"}");
		// The set/101 topic marks the message as an alarm.
		post("00s/01/x/300/" + ID + "/set/101", new JSONObject().put("message", new JSONObject().put("response", a.toString())).toString());
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		// Cancelled so the next alarm() call reads its own notification rather than this one.
		nm.cancel(R.string.app_name);
		return n;
	}

	@Test
	public void alarmKind101NotifiesTimeInItsZoneAndTheCamerasRingtone() throws Exception {
		Notification n = alarm("3");
		assertEquals(ctx.getString(R.string.detected_by) + " Hall " + ctx.getString(R.string.detected_at),
				n.extras.getString(Notification.EXTRA_TITLE));
		// 1700000000 s is 22:13:20 UTC; the +08:00 zone gives 06:13:20 and dst "1" adds one hour,
		// giving 07:13:20 with a DST suffix.
		assertEquals("07:13:20 GMT+08:00 DST", n.extras.getString(Notification.EXTRA_TEXT));
		// Ringtone "3" must select the bundled flow sound, addressed by resource id inside the
		// app's package.
		assertEquals(Uri.parse("android.resource://com.era.ip116plus/" + R.raw.flow), n.sound);
		assertEquals(ID, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notificationGid"));
		n = alarm("6");
		// Ringtone "6" must leave sound unset and fall back to the default notification sound.
		assertNull(n.sound);
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
	}
}
