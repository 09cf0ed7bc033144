/*
 * Robolectric tests for the add-camera wizard, P70ApWifiActivity, started from MainActivity by a
 * signed-in user with no camera. Each test fakes the phone's Wi-Fi as HomeNet and opens the wizard
 * from the intent MainActivity fires. It then walks the guide pages and mimics joining the
 * camera's access point by changing the fake SSID and pausing and resuming. From there it picks a
 * network, sends credentials, and checks what the hub's camera received. The failure and timeout
 * paths are driven by moving the main looper's clock forward.
 */
package com.selnevik.ip116s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.TestEnv;
import com.selnevik.activity.MainActivity;
import com.selnevik.ip116s.activity.P70ApWifiActivity;
import com.selnevik.ip116s.fragment.IP116sAPFailedFragment;
import com.selnevik.ip116s.fragment.IP116sAPGetWiFiFragment;
import com.selnevik.ip116s.fragment.IP116sAPGuideFragment;
import com.selnevik.ip116s.fragment.IP116sAPSuccessfullyFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.CameraHub;

/** The add-camera wizard, as a signed-in user with no camera goes through it. */
@RunWith(RobolectricTestRunner.class)
public class P70ApWifiActivityTest {

	private String email;
	private CameraHub hub;
	private ActivityController<MainActivity> mainCtl;
	/**
	 * main and ap are the running activities behind mainCtl and ctl, kept to avoid repeated get()
	 * calls.
	 */
	private MainActivity main;
	private ActivityController<P70ApWifiActivity> ctl;
	private P70ApWifiActivity ap;

	@Before
	public void signIn() {
		email = "wizard" + System.nanoTime() + "@example.com";
		TestEnv.signUp(email, "secret12", "Wiz");
		TestEnv.signIn(email, "secret12");
		hub = TestEnv.server.hub();
		// pageCount is static, so it is set again in each test before any guide fragment is built.
		IP116sAPGuideFragment.pageCount = 1;
		mainCtl = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("from", "login")).setup();
		main = mainCtl.get();
		TestEnv.idle();
		phoneOn("HomeNet");
	}

	private void open(Intent started) {
		// The wizard is built from the intent MainActivity actually fired, so any extras it
		// carries reach the activity.
		assertEquals(P70ApWifiActivity.class.getName(), started.getComponent().getClassName());
		ctl = Robolectric.buildActivity(P70ApWifiActivity.class, started).setup();
		ap = ctl.get();
		TestEnv.idle();
	}

	private void openFromDrawer() {
		main.findViewById(R.id.ip116_addcmera_Rbtn).performClick();
		TestEnv.idle();
		// getNextStartedActivity removes the intent from the queue, so each call sees only newer
		// starts.
		open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private void phoneOn(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID is wrapped in double quotes, the form WifiInfo uses for named networks.
		shadowOf(info).setSSID("\"" + ssid + "\"");
		// The same connection is set on the WifiManager of the activity and of the application, so
		// the code sees one network whichever context it asks.
		for (Context c : new Context[] {main, main.getApplicationContext()}) {
			shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		}
	}

	private void click(int id) {
		ap.findViewById(id).performClick();
		TestEnv.idle();
	}

	private boolean shown(int id) {
		return ap.findViewById(id).isShown();
	}

	private String text(int id) {
		return ((TextView) ap.findViewById(id)).getText().toString();
	}

	private Fragment page() {
		return ap.getSupportFragmentManager().findFragmentById(R.id.ip116s_ap_wifi_content);
	}

	private void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Guide pages 1-3; Next sends the user to the settings, who joins the camera's access point and comes back. */
	private ListView cameraNetworks() {
		click(R.id.ip116s_next_btn);
		click(R.id.ip116s_next_btn2);
		click(R.id.ip116s_next_btn);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(ap).getNextStartedActivity().getAction());
		// The fake access point name is built from the new camera's id past its first eight
		// characters, so the wizard can bind that camera.
		phoneOn("WiFi Cam " + hub.newUnboundCamera().substring(8));
		// Pausing and resuming stands in for returning from the system settings; a second later
		// the resume check has run.
		ctl.pause().resume();
		later(1);
		click(R.id.ip116s_next_btn);
		assertTrue(page() instanceof IP116sAPGetWiFiFragment);
		final ListView lv = (ListView) ap.findViewById(R.id.ip116s_wifilist_lv);
		// The hub's camera offers five entries, and the wait allows five seconds for them to load.
		assertTrue(TestEnv.waitFor(() -> lv.getAdapter().getCount() == 5, 5000));
		later(1); // the list is sorted (strongest first, "Others" on top) 200 ms after it fills
		click(R.id.ip116s_process_set_wifi_tv);
		return lv;
	}

	private String camera() {
		return MainApplication.mApp.getCache().getIP116DeviceId();
	}

	private void pick(ListView lv, int position) {
		// A fresh row view is built for the click, and the position is also passed as the item id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		TestEnv.idle();
	}

	@Test
	public void drawerAndLiveViewBothOpenTheGuide() {
		openFromDrawer();
		assertTrue(page() instanceof IP116sAPGuideFragment);
		assertTrue(shown(R.id.ip116_process_ly1));
		// Back on the first guide page finishes the wizard.
		ap.back_button.performClick();
		assertTrue(ap.isFinishing());

		// MainActivity is resumed as it would be once the wizard closes, before its live view add
		// button is tapped.
		mainCtl.pause().resume();
		TestEnv.idle();
		main.findViewById(R.id.ip116_camera_add_imgv).performClick();
		open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(page() instanceof IP116sAPGuideFragment);
	}

	@Test
	public void guidePagesOneToThreeAndBack() {
		openFromDrawer();
		assertEquals(ap.getString(R.string.ip116_process_step1), text(R.id.ip116s_process_tv));
		click(R.id.ip116s_next_btn);
		assertTrue(shown(R.id.ip116_process_ly2));
		assertEquals(ap.getString(R.string.ip116_process_step2), text(R.id.ip116s_process_tv));
		click(R.id.ip116s_next_btn2);
		assertTrue(shown(R.id.ip116s_process_tv_3));
		assertEquals(ap.getString(R.string.ap_wifi_list), text(R.id.ip116s_next_btn));
		// Back walks the guide from page 3 to 2 to 1, and the activity finishes only when back is
		// pressed on page 1.
		ap.onBackPressed();
		assertTrue(shown(R.id.ip116_process_ly2));
		ap.onBackPressed();
		assertTrue(shown(R.id.ip116_process_ly1));
		assertEquals(ap.getString(R.string.ip116_process_step1), text(R.id.ip116s_process_tv));
		assertFalse(ap.isFinishing());
		ap.onBackPressed();
		assertTrue(ap.isFinishing());
	}

	@Test
	public void cameraJoinsHomeWifiIsAddedComesOnlineAndShowsInLiveView() {
		openFromDrawer();
		ListView lv = cameraNetworks();
		final String cam = camera();
		// After sorting, row 0 is "Others", so HomeNet is row 1, and its lock icon marks a secured
		// network.
		View home = lv.getAdapter().getView(1, null, lv);
		assertEquals("HomeNet", ((TextView) home.findViewById(R.id.ip116s_wifi_name_tv)).getText().toString());
		assertTrue(home.findViewById(R.id.ip116s_wifi_lock_imgv).getVisibility() == View.VISIBLE);
		pick(lv, 1);
		assertEquals("HomeNet", text(R.id.ip116s_process_set_wifi_tv));
		((EditText) ap.findViewById(R.id.ip116s_process_set_pwd_et)).setText("home-pass");
		click(R.id.ip116s_next_btn);
		assertTrue(TestEnv.waitFor(() -> hub.wifiSet(cam) != null, 5000));
		// The hub records the SSID, the password and the security type in that order.
		assertArrayEquals(new String[] {"HomeNet", "home-pass", "WPA2"}, hub.wifiSet(cam));

		phoneOn("HomeNet");
		// The phone rejoining HomeNet, followed by a connectivity broadcast, lets the wizard
		// finish. The admin lookup confirms the camera is now on the user's account.
		ap.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(TestEnv.waitFor(() -> page() instanceof IP116sAPSuccessfullyFragment, 15000));
		assertTrue(TestEnv.http("GET", "/admin/user?email=" + email, null).contains(cam));
		assertEquals(ap.getString(R.string.ip116_ap_wifi_success_title), text(R.id.ip116s_title_center_tv));
		click(R.id.star_tbtn);
		assertTrue(ap.isFinishing());

		mainCtl.pause().resume();
		// Back in MainActivity, the no-camera placeholder disappears and the new camera's account
		// is online.
		assertTrue(TestEnv.waitFor(() -> !main.findViewById(R.id.ip116_no_camera_add_llt).isShown(), 5000));
		assertEquals(1, MainApplication.AccountManager.getAccount(cam).getOnline());
	}

	@Test
	public void manualFormSendsTheSecurityCodeNotItsLabel() {
		openFromDrawer();
		// Row 0 opens the manual form in place of the list-based one.
		pick(cameraNetworks(), 0);
		assertTrue(shown(R.id.ip116_ap_other));
		assertFalse(shown(R.id.ip116s_ap_rlt));
		((EditText) ap.findViewById(R.id.ip116s_process_set_ssid_et2)).setText("Hidden");
		((EditText) ap.findViewById(R.id.ip116s_process_set_pwd_et2)).setText("pass");
		click(R.id.ip116s_process_set_key_tv2);
		// Choosing the open option shows the "nothing" label and hides the password row. The hub
		// still receives "OPEN" and the typed password.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.opne_tv).performClick();
		assertEquals(ap.getString(R.string.selnevik_nothing), text(R.id.ip116s_process_set_key_tv2));
		assertFalse(shown(R.id.ip116_pwd_rlt2));
		click(R.id.ip116s_next_btn);
		final String cam = camera();
		assertTrue(TestEnv.waitFor(() -> hub.wifiSet(cam) != null, 5000));
		assertArrayEquals(new String[] {"Hidden", "pass", "OPEN"}, hub.wifiSet(cam));
	}

	@Test
	public void phoneNotOnTheCameraNetworkIsSentToSettingsThenToldItFailed() {
		openFromDrawer();
		click(R.id.ip116s_next_btn);
		click(R.id.ip116s_next_btn2);
		click(R.id.ip116s_next_btn);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(ap).getNextStartedActivity().getAction());
		// The phone is still on HomeNet, so after the return from settings a spinner shows, and
		// three seconds later a failure dialog appears. Its OK button sends the user back to
		// settings and keeps the guide shown.
		ctl.pause().resume();
		assertTrue(shown(R.id.ip116_ap_connecting_pbar));
		later(3);
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		failed.findViewById(R.id.prv_dialog_ok).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(ap).getNextStartedActivity().getAction());
		assertTrue(page() instanceof IP116sAPGuideFragment);
	}

	@Test
	public void setupThatTimesOutShowsFailedAndRetryReturnsToGuide() {
		openFromDrawer();
		ListView lv = cameraNetworks();
		pick(lv, 1);
		((EditText) ap.findViewById(R.id.ip116s_process_set_pwd_et)).setText("wrong-pass");
		click(R.id.ip116s_next_btn);
		assertTrue(shown(R.id.ip116_connecting_pbar));
		// Moving the clock 61 seconds forward passes the setup timeout and shows the failure page.
		// Retry returns to guide page 1 with the back button visible.
		later(61);
		assertTrue(page() instanceof IP116sAPFailedFragment);
		assertEquals(ap.getString(R.string.ip116_process_connect_trouble_shooting), text(R.id.ip116s_title_center_tv));
		click(R.id.ip116s_fail_retry_btn);
		assertTrue(page() instanceof IP116sAPGuideFragment);
		assertTrue(shown(R.id.ip116_process_ly1));
		assertTrue(ap.back_button.isShown());
	}
}
