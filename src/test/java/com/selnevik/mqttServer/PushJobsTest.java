/*
 * Drives the app end to end against a running camera hub. Each test signs up a fresh user, binds
 * one camera named Front door and signs in. The hub or server then pushes an alarm, a sign-in from
 * another install or a new camera, and the test checks what the user sees. A test opens
 * MainActivity to check dialogs and pages, or clears the running-process list to check the posted
 * notification instead. One test does both: it opens the activity from the notification's tap
 * intent.
 */
package com.selnevik.mqttServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.TestEnv;
import com.selnevik.activity.MainActivity;
import com.selnevik.custom.view.VerticalViewPager;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CameraHub;

/** Device state, alarms and user messages over MQTT, the SD card screen. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private final Context ctx = MainApplication.getInstance();
	private CameraHub hub;
	private ActivityController<MainActivity> main;
	/**
	 * The email gets a nanoTime suffix, so each sign-up uses a new address; cam is the id the hub
	 * gave the camera bound in setup.
	 */
	private String email, cam;

	@Before
	public void signIn() {
		hub = TestEnv.start().hub();
		email = "push" + System.nanoTime() + "@example.com";
		TestEnv.signUp(email, "secret1", "Pat");
		cam = hub.newUnboundCamera();
		TestEnv.addCamera(email, cam, "Front door");
		TestEnv.signIn(email, "secret1");
		// Setup finishes only once the camera's pushed online state is in the memory cache, so the
		// tests start with pushes already arriving.
		assertTrue(TestEnv.waitFor(() -> mem(cam + "online") != null, 5000));
	}

	@After
	public void close() {
		// Only tests that opened MainActivity have a controller; pause, stop, destroy walks the
		// lifecycle back from resumed in order.
		if (main != null) main.pause().stop().destroy();
	}

	private static String mem(String key) {
		// Memory-cache entries are keyed by device id followed by a field name, e.g. cam +
		// "online".
		return MainApplication.mApp.getMemoryCache().get(key);
	}

	private void openMain(Intent i) {
		// setup() takes the activity through create, start and resume; idle then runs the work
		// those steps queued.
		main = Robolectric.buildActivity(MainActivity.class, i).setup();
		TestEnv.idle();
	}

	private void background() {
		// An empty running-process list makes the app look not in front, so incoming pushes should
		// become notifications rather than dialogs.
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
	}

	private Notification waitNotification() {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the id R.string.app_name; polls up to 5 s for it to
		// appear.
		assertTrue(TestEnv.waitFor(() -> shadowOf(nm).getNotification(R.string.app_name) != null, 5000));
		return shadowOf(nm).getNotification(R.string.app_name);
	}

	private TextView dialogText(int id) {
		assertTrue(TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void alarmWhileMainIsInFrontShowsTheDialogWithNameAndTime() {
		openMain(new Intent().putExtra("from", "login"));
		hub.raiseAlarm(cam);
		// The title is the detected_by text, the camera name given in setup and the detected_at
		// text, joined by single spaces.
		assertEquals(ctx.getString(R.string.detected_by) + " Front door " + ctx.getString(R.string.detected_at),
				dialogText(R.id.pushmsg_name).getText().toString());
		assertTrue(dialogText(R.id.pushmsg_time).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d GMT\\+00:00"));
	}

	@Test
	public void alarmInBackgroundNotifiesAndTheTapOpensThatCamerasHistory() {
		background();
		hub.raiseAlarm(cam);
		Notification n = waitNotification();
		assertEquals(ctx.getString(R.string.detected_by) + " Front door " + ctx.getString(R.string.detected_at),
				n.extras.getString(Notification.EXTRA_TITLE));
		// The PendingIntent's saved intent is what a tap would start, and it must carry the
		// alarmed camera's id.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(cam, tap.getStringExtra("notificationGid"));
		openMain(tap);
		// Opening MainActivity with the tap intent must show the history fragment and make the
		// alarmed camera the current device.
		assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("IP116sNotificationFragment"));
		assertEquals(cam, MainApplication.mApp.getCache().getIP116DeviceId());
	}

	@Test
	public void signInFromAnotherInstallShowsSignedInElsewhere() {
		openMain(new Intent().putExtra("from", "login"));
		// A second login for the same email from a different udid, which should reach this
		// signed-in app as a push.
		TestEnv.http("GET", "/uac/login?email=" + email + "&udid=other-phone", null, "dcsn", "secret1");
		TextView t = dialogText(R.id.user_login_name);
		assertEquals(View.VISIBLE, t.getVisibility());
		assertEquals(ctx.getString(R.string.selnevik_user_login), t.getText().toString());
	}

	@Test
	public void signInFromAnotherInstallInBackgroundNotifies() {
		background();
		TestEnv.http("GET", "/uac/login?email=" + email + "&udid=other-phone", null, "dcsn", "secret1");
		assertEquals(ctx.getString(R.string.selnevik_user_login), waitNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void cameraAddedElsewhereRefreshesThePages() {
		openMain(new Intent().putExtra("from", "login"));
		String garden = hub.newUnboundCamera();
		TestEnv.addCamera(email, garden, "Garden");
		// The camera added elsewhere reaches the app as a push; this waits until the account list
		// holds both cameras.
		assertTrue(TestEnv.waitFor(() -> MainApplication.AccountManager.getAccountList().size() == 2, 5000));
		VerticalViewPager pager = main.get().findViewById(R.id.ip116_vvpage);
		// Pages follow account-list order, so the garden camera's index in that list is its page.
		pager.setCurrentItem(MainApplication.AccountManager.getAccountList().indexOf(MainApplication.AccountManager.getAccount(garden)));
		TestEnv.idle();
		assertEquals("Garden", ((TextView) pager.findViewById(R.id.ip116_live_name_tv)).getText().toString());
	}
}
