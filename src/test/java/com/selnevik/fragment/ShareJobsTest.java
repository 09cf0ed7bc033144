/*
 * Drives the camera-sharing screens of MainActivity under Robolectric and checks both the views
 * and what TestEnv.server stored. Each test starts from setUp, which creates a fresh owner, a
 * friend and one camera "Hall". A test then either goes through the UI with addShare, pickCamera
 * and title-button clicks, or seeds a share through the server's requests with serverShare and
 * opens the friend's page with openFriend. Results are read back through share, which searches the
 * owner's "shares" array for the friend's email and a device id. UI actions are followed by
 * TestEnv.idle before views are read, and waits on server state go through TestEnv.waitFor with a
 * five-second limit.
 */
package com.selnevik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.TestEnv;
import com.selnevik.activity.MainActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing cameras with a second account, from the drawer's "Share" screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	private static final String PWD = "Secret12";
	/**
	 * Seeded from System.nanoTime modulo 1,000,000 so repeated runs get new accounts and camera
	 * ids; setUp bumps it once per test.
	 */
	private static int count = (int) (System.nanoTime() % 1000000);
	private String owner, friend, cam, cam2;
	private MainActivity main;

	@Before
	public void setUp() {
		int n = ++count;
		owner = "owner" + n + "@mail.example";
		friend = "friend" + n + "@mail.example";
		cam = String.format("c130%08d", n);
		cam2 = String.format("c131%08d", n);
		TestEnv.signUp(owner, PWD, "Ann");
		TestEnv.signUp(friend, PWD, "Bob");
		// Only cam is bound to the owner here; tests that need a second camera add cam2
		// themselves.
		TestEnv.addCamera(owner, cam, "Hall");
	}

	@Test
	public void shareOneCameraWithFullAccess() {
		addShare(friend, "Bobby");
		pickCamera("Hall");
		click(R.id.share_full_access_rl);
		// The title's right button is clicked twice: the first click leaves the access settings
		// and returns to the camera list, the second sends the share.
		click(R.id.ip116s_title_right_imgb);
		click(R.id.ip116s_title_right_imgb);
		assertTrue(TestEnv.waitFor(() -> "Bobby".equals(share(cam).optString("shareAlias")), 5000));
		assertEquals(SystemUtility.AM_AUTH_ADVANCE, share(cam).optString("auth"));
		assertEquals(main.getString(R.string.selnevik_left_share_success), dialogText(R.id.login_wifi_others));
	}

	@Test
	public void shareReadOnlyOnWeekdaysAndHours() {
		addShare(friend, "Bob");
		pickCamera("Hall");
		click(R.id.share_read_only_rl);
		click(R.id.share_mode_week_tv);
		// Wheel values for the daily-hours rows are hour, then minute.
		wheel(R.id.week_time_star, 8, 30);
		wheel(R.id.week_time_end, 17, 0);
		// The server's day field is expected to join the checked days' numbers, Monday as 1 and
		// Friday as 5, giving "15", while the row shows "Mon/Fri".
		weekdays(R.id.checkbox_mon, R.id.checkbox_fri);
		click(R.id.ip116s_title_right_imgb);
		View row = row("Hall");
		assertEquals("08:30-17:00", text(row, R.id.add_friend_device_time));
		assertEquals("Mon/Fri", text(row, R.id.add_friend_device_day));
		click(R.id.ip116s_title_right_imgb);
		assertTrue(TestEnv.waitFor(() -> "15".equals(share(cam).optString("day")), 5000));
		assertEquals(SystemUtility.AM_AUTH_GENERAL, share(cam).optString("auth"));
		// Hours are stored as HHmm-HHmm without colons, unlike the "08:30-17:00" shown in the row.
		assertEquals("0830-1700", share(cam).optString("time"));
	}

	@Test
	public void shareReadOnlyForADateRange() {
		addShare(friend, "Bob");
		pickCamera("Hall");
		click(R.id.share_read_only_rl);
		click(R.id.share_mode_date_tv);
		int y = Calendar.getInstance().get(Calendar.YEAR) + 1;
		// Values are year, month, day; next year keeps the range in the future. The end is set
		// before the start because the picker keeps the start no later than the end (see
		// dateRangeEndIsNeverBeforeItsStart), so a start set first could be clamped.
		wheel(R.id.date_time_end, y, 4, 10);
		wheel(R.id.date_time_star, y, 3, 5);
		click(R.id.ip116s_title_right_imgb);
		click(R.id.ip116s_title_right_imgb);
		// The period is stored as yyyyMMdd-yyyyMMdd, and a date-range share leaves day empty.
		assertTrue(TestEnv.waitFor(() -> (y + "0305-" + y + "0410").equals(share(cam).optString("period")), 5000));
		assertEquals("", share(cam).optString("day"));
	}

	@Test
	public void friendSeesTheCameraAndItsLimit() throws Exception {
		// Maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) onto Monday 1 to Sunday 7: Monday 2
		// gives 7 % 7 + 1 = 1, Sunday 1 gives 6 + 1 = 7.
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		// today % 7 + 1 is tomorrow, with Sunday 7 wrapping to 1, so the share excludes today and
		// playing live must bring up the share-limit tip.
		serverShare(cam, SystemUtility.AM_AUTH_GENERAL, "", "" + (today % 7 + 1));
		TestEnv.signIn(friend, PWD);
		launch();
		assertTrue(TestEnv.waitFor(() -> main.findViewById(R.id.ip116_live_name_tv) != null, 5000));
		assertEquals("Hall", ((TextView) main.findViewById(R.id.ip116_live_name_tv)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.share_iv).getVisibility());
		click(R.id.ip116s_video_play_imgb);
		assertEquals(main.getString(R.string.ip116_share_limit), dialogText(R.id.tips_tv));
	}

	@Test
	public void emailWithNoAccountGetsAnInvite() {
		// count was already bumped by setUp, so the stranger carries this test's number, but no
		// account is signed up for it.
		String stranger = "nobody" + count + "@mail.example";
		addShare(stranger, "Carl");
		pickCamera("Hall");
		click(R.id.ip116s_title_right_imgb);
		click(R.id.ip116s_title_right_imgb);
		// The test expects this dialog only once the server has found no account; its ok_1 button
		// sends the invite.
		assertTrue(TestEnv.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.wifi_slow_dialog_ok_1) != null, 5000));
		ShadowDialog.getLatestDialog().findViewById(R.id.wifi_slow_dialog_ok_1).performClick();
		assertTrue(TestEnv.waitFor(() -> main.getString(R.string.selnevik_left_share_friend_shareemail2)
				.equals(dialogText(R.id.login_wifi_others)), 5000));
		assertTrue(TestEnv.server.user(owner).optJSONArray("invites").toString().contains(stranger));
	}

	@Test
	public void wrongEmailsAndNoCameraGiveTheirToasts() {
		addShare("bob@", "Bob");
		// With "bob@" and no camera picked the email toast appears, so the address is checked
		// before the camera selection.
		click(R.id.ip116s_title_right_imgb);
		assertEquals(main.getString(R.string.selnevik_toast_wrong_email), ShadowToast.getTextOfLatestToast());
		type(R.id.add_account_et, friend);
		click(R.id.ip116s_title_right_imgb);
		assertEquals(main.getString(R.string.selnevik_toast_select_device), ShadowToast.getTextOfLatestToast());
		pickCamera("Hall");
		// Leaves the access settings so the add form's fields are on screen again.
		click(R.id.ip116s_title_right_imgb);
		type(R.id.add_account_et, owner);
		click(R.id.ip116s_title_right_imgb);
		assertEquals(main.getString(R.string.selnevik_toast_no_yourself), ShadowToast.getTextOfLatestToast());
		// None of the rejected attempts may reach the server.
		assertEquals(0, TestEnv.server.user(owner).optJSONArray("shares").length());
	}

	@Test
	public void changeAShareToReadOnly() throws Exception {
		serverShare(cam, SystemUtility.AM_AUTH_ADVANCE, "", "");
		openFriend();
		assertEquals(main.getString(R.string.share_full_access), text(row("Hall"), R.id.add_friend_device_access));
		pickCamera("Hall");
		click(R.id.share_read_only_rl);
		// Only Tuesday is checked and no hours are picked, so the saved time must be the whole-day
		// default "0000-2359"; for an existing friend one right-button click saves.
		weekdays(R.id.checkbox_tue);
		click(R.id.ip116s_title_right_imgb);
		assertTrue(TestEnv.waitFor(() -> SystemUtility.AM_AUTH_GENERAL.equals(share(cam).optString("auth")), 5000));
		assertEquals("2", share(cam).optString("day"));
		assertEquals("0000-2359", share(cam).optString("time"));
	}

	@Test
	public void stopSharingOneCamera() throws Exception {
		TestEnv.addCamera(owner, cam2, "Yard");
		serverShare(cam, SystemUtility.AM_AUTH_ADVANCE, "", "");
		serverShare(cam2, SystemUtility.AM_AUTH_ADVANCE, "", "");
		openFriend();
		pickCamera("Hall");
		click(R.id.share_stop_share_rl);
		// share returns an empty object when nothing matches, so length 0 means the server no
		// longer holds the share.
		assertTrue(TestEnv.waitFor(() -> share(cam).length() == 0, 5000));
		assertEquals(SystemUtility.AM_AUTH_ADVANCE, share(cam2).optString("auth"));
	}

	@Test
	public void stopSharingThatFailsSaysSoAndKeepsTheCamera() throws Exception {
		serverShare(cam, SystemUtility.AM_AUTH_ADVANCE, "", "");
		openFriend();
		pickCamera("Hall");
		// The friend deletes the camera from his own account first, so the owner's stop request
		// finds no share and fails.
		friendRemoves(cam);
		click(R.id.share_stop_share_rl);
		// The expected toast is whatever SystemUtility.getFailType returns for "468".
		assertTrue(TestEnv.waitFor(() -> SystemUtility.getFailType("468").equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// After the failure the app's cached list must still hold the camera for the friend.
		assertEquals(1, MainApplication.mApp.getSareList().get(friend).size());
	}

	@Test
	public void aCameraPickedTwiceForANewShareIsListedOnce() {
		addShare(friend, "Bob");
		pickCamera("Hall");
		click(R.id.share_full_access_rl);
		click(R.id.ip116s_title_right_imgb);
		pickCamera("Hall");
		click(R.id.share_full_access_rl);
		click(R.id.ip116s_title_right_imgb);
		// Picking and confirming the same camera twice must leave one entry in the list pending
		// for the new share.
		assertEquals(1, MainApplication.mApp.getForSareUserList().size());
	}

	@Test
	public void removeTheFriend() throws Exception {
		TestEnv.addCamera(owner, cam2, "Yard");
		serverShare(cam, SystemUtility.AM_AUTH_ADVANCE, "", "");
		serverShare(cam2, SystemUtility.AM_AUTH_GENERAL, "", "135");
		openFriend();
		click(R.id.remove_user);
		// Removal asks for confirmation in a dialog before anything is sent.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok).performClick();
		assertTrue(TestEnv.waitFor(() -> share(cam).length() == 0 && share(cam2).length() == 0, 5000));
		assertTrue(TestEnv.waitFor(() -> shares().getAdapter().getCount() == 0, 5000));
	}

	@Test
	public void dailyHoursMustStartBeforeTheyEnd() {
		addShare(friend, "Bob");
		pickCamera("Hall");
		click(R.id.share_read_only_rl);
		// The end is set to 08:00 first, so a 09:00 start lands after it and is refused with the
		// date-set tip.
		wheel(R.id.week_time_end, 8, 0);
		wheel(R.id.week_time_star, 9, 0);
		assertEquals(main.getString(R.string.ip116_share_date_set_notify), dialogText(R.id.tips_tv));
		// A start equal to the end is refused too, with the time-set tip, and the start keeps its
		// 00:00 default.
		wheel(R.id.week_time_star, 8, 0);
		assertEquals(main.getString(R.string.ip116_share_time_set_notify), dialogText(R.id.tips_tv));
		assertEquals("00:00", text(main.getWindow().getDecorView(), R.id.time_star_tv));
		assertEquals("08:00", text(main.getWindow().getDecorView(), R.id.time_end_tv));
	}

	@Test
	public void dateRangeEndIsNeverBeforeItsStart() {
		addShare(friend, "Bob");
		pickCamera("Hall");
		click(R.id.share_read_only_rl);
		click(R.id.share_mode_date_tv);
		int y = Calendar.getInstance().get(Calendar.YEAR) + 1;
		wheel(R.id.date_time_end, y, 2, 28);
		// A start of y/03/01 after the y/02/28 end is pulled back to the end date.
		wheel(R.id.date_time_star, y, 3, 1);
		assertEquals(y + "/02/28", text(main.getWindow().getDecorView(), R.id.date_star_tv));
		// Moving the end before the start is refused: the end keeps 02/28 and the tip dialog
		// appears.
		wheel(R.id.date_time_end, y, 1, 9);
		assertEquals(y + "/02/28", text(main.getWindow().getDecorView(), R.id.date_end_tv));
		assertEquals(main.getString(R.string.ip116_share_date_set_notify), dialogText(R.id.tips_tv));
	}

	// ---- acting as the user ----

	private void launch() {
		// Starts MainActivity as after a sign-in; main must be set by this before any helper that
		// looks up views.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("from", "login");
		main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		TestEnv.idle();
	}

	private ListView shares() {
		return (ListView) main.findViewById(R.id.myshares_lv);
	}

	private void openShares() {
		// The owner signs in before launch so the activity starts with the owner's session.
		TestEnv.signIn(owner, PWD);
		launch();
		click(R.id.ip116_sharecamera_Rbtn);
	}

	private void addShare(String email, String name) {
		openShares();
		// Leaves the form filled but unsent; callers pick a camera and then click the title
		// button.
		click(R.id.myshares_add_btn);
		type(R.id.add_account_et, email);
		type(R.id.add_account_name_et, name);
	}

	private void openFriend() {
		openShares();
		// Tests using openFriend seed shares only with the friend, so exactly one row is expected,
		// carrying the alias "Bob" that serverShare sets.
		assertTrue(TestEnv.waitFor(() -> shares().getAdapter().getCount() == 1, 5000));
		View v = shares().getAdapter().getView(0, null, shares());
		assertEquals("Bob", text(v, R.id.myshares_item_name));
		// The row built from the adapter is passed to performItemClick so the click handler
		// receives a row view.
		shares().performItemClick(v, 0, 0);
		TestEnv.idle();
		assertEquals(friend, text(main.getWindow().getDecorView(), R.id.share_user_tv));
	}

	/** Opens the access settings of my camera named name. */
	private void pickCamera(String name) {
		row(name).findViewById(R.id.access_itme_set).performClick();
		TestEnv.idle();
	}

	private View row(String name) {
		ListView lv = (ListView) main.findViewById(R.id.selnevik_shares_listView);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// getView with a null convertView inflates a fresh row per position, so matching does
			// not depend on which rows the ListView has laid out; the first row with the name
			// wins.
			View v = lv.getAdapter().getView(i, null, lv);
			if (name.equals(text(v, R.id.add_friend_device_name))) return v;
		}
		throw new AssertionError("no row " + name);
	}

	private void weekdays(int... ids) {
		int[] all = { R.id.checkbox_mon, R.id.checkbox_tue, R.id.checkbox_wed, R.id.checkbox_thu,
				R.id.checkbox_fri, R.id.checkbox_sta, R.id.checkbox_sun };
		// Each of the seven boxes ends checked exactly when its id is listed, and only boxes whose
		// state differs are clicked so the app's listeners fire for real changes; no ids clears
		// every box.
		for (int id : all) {
			boolean want = false;
			for (int w : ids) want |= w == id;
			CheckBox box = (CheckBox) main.findViewById(id);
			if (box.isChecked() != want) box.performClick();
		}
	}

	/** Opens the wheel popup behind the row and turns its wheels to the values, then OK. */
	private void wheel(int rowId, int... values) {
		click(rowId);
		// Takes the most recent popup window from the application shadow, so it must be the one
		// the click just opened.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		int[] wheels = { R.id.wheel_first, R.id.wheel_second, R.id.wheel_third };
		// Values go in order to the first, second and third wheels; fewer values leave the later
		// wheels as they were, and more than three would overrun the wheels array.
		for (int i = 0; i < values.length; i++) ((NumberPicker) p.getContentView().findViewById(wheels[i])).setValue(values[i]);
		p.getContentView().findViewById(R.id.wheel_ok_btn).performClick();
		TestEnv.idle();
		// The popup is expected to close on OK even when the app refuses the value, as in the
		// validation tests.
		assertFalse(p.isShowing());
	}

	private void click(int id) {
		// Looks only in the activity's own view tree, not in dialogs or popups.
		main.findViewById(id).performClick();
		TestEnv.idle();
	}

	private void type(int id, String s) {
		((TextView) main.findViewById(id)).setText(s);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String dialogText(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Yields null when no dialog has been shown or the latest one lacks the view, so waitFor
		// lambdas keep polling instead of throwing.
		return d == null || d.findViewById(id) == null ? null : text(d.getWindow().getDecorView(), id);
	}

	// ---- the server side ----

	/** The share of camera id with the friend as the server holds it ({} when none). */
	private JSONObject share(String id) {
		// Reads the owner's record; both the friend's email and the device id must match.
		JSONArray a = TestEnv.server.user(owner).optJSONArray("shares");
		for (int i = 0; i < a.length(); i++) {
			JSONObject s = a.optJSONObject(i);
			if (friend.equals(s.optString("userEmail")) && id.equals(s.optString("deviceID"))) return s;
		}
		return new JSONObject();
	}

	/** The friend takes camera id off his own account, on his phone. */
	private void friendRemoves(String id) throws Exception {
		// Logs in as the friend with a udid of his own and uses that token for the delete.
		String tok = new JSONObject(TestEnv.http("GET", "/uac/login?email=" + friend + "&udid=friendsphone", null, "dcsn", PWD))
				.getString("token");
		TestEnv.http("GET", "/uac/device/delete?email=" + friend + "&deviceID=" + id + "&token=" + tok, null);
		// Once the friend deletes the camera, the owner's share record must be gone too.
		assertEquals(0, share(id).length());
	}

	/** What the owner did earlier: shares id with the friend (named "Bob") through the server's requests. */
	private void serverShare(String id, String auth, String period, String day) throws Exception {
		// The owner logs in with the app's own UUID as the udid.
		String tok = new JSONObject(TestEnv.http("GET", "/uac/login?email=" + owner + "&udid=" + SystemUtility.getMyUUID(),
				null, "dcsn", PWD)).getString("token");
		// auth, period and day are the same fields that share later reads back.
		TestEnv.http("GET", "/uac/device/add?email=" + friend + "&deviceID=" + id + "&auth=" + auth + "&period=" + period
				+ "&day=" + day + "&token=" + tok, null);
		// Sets the alias "Bob", which openFriend expects to see on the list row.
		TestEnv.http("POST", "/uac/share/update?token=" + tok, "{\"devices\":[{\"userEmail\":\"" + friend
				+ "\",\"deviceID\":\"" + id + "\",\"shareAlias\":\"Bob\"}]}");
	}
}
