/*
 * Robolectric tests that drive MainActivity's live view against a stub server and its camera hub.
 * Before each test, a fresh user is signed up with two bound cameras, "Front door" then "Garden".
 * Each test then calls open() to sign in and build the activity. The helpers find views, click and
 * settle the looper, and synthesize touches and drags to change pages or pull to refresh. play()
 * waits for the current camera to report before starting video. Assertions check both the screen
 * and the server or hub state.
 */
package com.selnevik.ip116s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.NativeAgent;
import com.selnevik.SystemUtility;
import com.selnevik.TestEnv;
import com.selnevik.activity.MainActivity;
import com.selnevik.ip116s.fragment.IP116sFirewareUpdateFragment;
import com.selnevik.ip116s.fragment.IP116sRealtimeViewFragment;
import com.selnevik.ip116s.fragment.IP116sSdCardManageFragment;
import com.selnevik.ip116s.fragment.IP116sSettingFragment;
import com.selnevik.ip116s.fragment.IP116sSettingShareFragment;
import com.selnevik.ip116s.fragment.Ip116sEmailVerifyFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CameraHub;
import stubserver.StubServer;

/** The live view of a signed-in user with two cameras, and the owner's camera settings. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * Used only for string resources, file-size formatting and the time-tick broadcast; the UI
	 * itself is reached through main.
	 */
	private final Context ctx = MainApplication.getInstance();
	private StubServer server;
	private CameraHub hub;
	private ActivityController<MainActivity> main;
	/**
	 * email is reassigned to the viewer by shareAndOpenAsFriend, so later calls to open() and
	 * device() then act on the viewer's account.
	 */
	private String email, front, garden;

	@Before
	public void signUp() {
		server = TestEnv.start();
		hub = server.hub();
		// The nanoTime suffix gives each test its own account, so sign-up never meets an address
		// already registered.
		email = "live" + System.nanoTime() + "@example.com";
		TestEnv.signUp(email, "secret1", "Pat");
		// Front is bound first, and the tests expect its page to be page zero with Garden reached
		// by one swipe.
		front = addCamera(email, "Front door");
		garden = addCamera(email, "Garden");
	}

	@After
	public void close() {
		// The firmware tests overwrite fwVersion, so it is put back to "1.0.0" after every test.
		server.fwVersion = "1.0.0";
		// main stays null when a test never called open(); otherwise the activity is taken down in
		// lifecycle order.
		if (main != null) main.pause().stop().destroy();
	}

	private String addCamera(String owner, String nick) {
		// The hub mints a camera id not yet owned by anyone, and TestEnv then binds it to owner
		// under the nickname.
		String id = hub.newUnboundCamera();
		TestEnv.addCamera(owner, id, nick);
		return id;
	}

	private void open() {
		TestEnv.signIn(email, "secret1");
		// setup() runs create, start and resume; the "from"="login" extra is what a real sign-in
		// would pass, and idling lets the posted loading work finish.
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("from", "login")).setup();
		TestEnv.idle();
	}

	private View find(int id) {
		return main.get().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	private void click(int id) {
		find(id).performClick();
		TestEnv.idle();
	}

	private static void clickIn(Dialog d, int id) {
		d.findViewById(id).performClick();
		TestEnv.idle();
	}

	/**
	 * Unlike a plain idle, this moves the main looper's clock forward by ms, so delayed runnables
	 * such as timers and hold detection fire.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static boolean waitFor(java.util.function.BooleanSupplier cond) {
		// Returns false after five seconds rather than throwing, so every caller wraps it in
		// assertTrue.
		return TestEnv.waitFor(cond, 5000);
	}

	private int icon(int id) {
		// Gives the resource id the ImageView's drawable was inflated from, so icons can be
		// compared with R.drawable constants.
		return shadowOf(((ImageView) find(id)).getDrawable()).getCreatedFromResId();
	}

	private Fragment shown() {
		return main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * xy holds one x,y pair per pointer with ids 0..n-1; for example {100,100,110,110} makes a
	 * two-pointer event.
	 */
	private static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the meta, button, device, edge,
		// source and flag arguments are all zero with precision 1.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		TestEnv.idle();
	}

	/**
	 * The move stops at the midpoint and then at the target so the view sees motion. For example,
	 * 600 to 100 swipes up to the next page, and the reverse swipes back.
	 */
	private void drag(int id, float fromY, float toY) {
		View v = find(id);
		touch(v, MotionEvent.ACTION_DOWN, 50, fromY);
		touch(v, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2);
		touch(v, MotionEvent.ACTION_MOVE, 50, toY);
		touch(v, MotionEvent.ACTION_UP, 50, toY);
	}

	/** Once the camera has reported to the app, taps play and waits until its frames flow (snapshot enabled). */
	private void play() {
		// Waits on whichever camera is current, which changes after a page swipe.
		reported(MainApplication.mApp.getCache().getIP116DeviceId());
		click(R.id.ip116s_video_play_imgb);
		// The buffering bar must show at once, before any frame arrives; one simulated second
		// later the snapshot button is enabled.
		assertEquals(View.VISIBLE, find(R.id.ip116s_video_buffing_pBar).getVisibility());
		idleFor(1000);
		assertTrue(waitFor(() -> find(R.id.ip116s_video_snapshot_imgv).isEnabled()));
	}

	/** Waits until camera id has reported its state (fw_version) to the app. */
	private static void reported(String id) {
		// The app keeps the reported state in its memory cache under the device id followed by the
		// key name.
		assertTrue(waitFor(() -> MainApplication.mApp.getMemoryCache().get(id + "fw_version") != null));
	}

	private static String[] files(String dir, String prefix) {
		// File.list returns null when the folder does not exist, and that case is turned into an
		// empty array.
		String[] names = new File(dir).list((d, n) -> n.startsWith(prefix));
		return names == null ? new String[0] : names;
	}

	private static boolean isPng(File f) {
		byte[] b = new byte[4];
		try (FileInputStream in = new FileInputStream(f)) {
			// Checks the first four bytes of the PNG signature; a file shorter than four bytes
			// counts as not a PNG.
			return in.read(b) == 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
		} catch (IOException e) {
			return false;
		}
	}

	/** The server's entry of camera id on the user's account, or null. */
	private JSONObject device(String id) {
		try {
			// The JSON calls throw checked exceptions, which are rethrown unchecked so the method
			// can be used inside lambdas.
			JSONArray a = server.user(email).getJSONArray("devices");
			for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("deviceID").equals(id)) return a.getJSONObject(i);
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void twoCamerasAreTwoPagesWithTheirNames() {
		open();
		assertEquals("Front door", text(R.id.ip116_live_name_tv));
		// An upward swipe moves to Garden and also switches the cached current device id.
		drag(R.id.ip116_vvpage, 600, 100);
		assertEquals("Garden", text(R.id.ip116_live_name_tv));
		assertEquals(garden, MainApplication.mApp.getCache().getIP116DeviceId());
		drag(R.id.ip116_vvpage, 100, 600);
		assertEquals("Front door", text(R.id.ip116_live_name_tv));
	}

	@Test
	public void pullToRefreshReloadsTheList() {
		open();
		// The rename goes straight to the server using the app's own token.
		TestEnv.http("POST", "/uac/device/alias?token=" + SystemUtility.AMToken, "{\"deviceID\":\"" + front
				+ "\",\"deviceAlias\":\"Porch\"}"); // renamed on another phone: the app is not told
		TestEnv.idle();
		assertEquals("Front door", text(R.id.ip116_live_name_tv));
		// A downward drag on the list pulls to refresh, and the second of idle time lets the
		// delayed reload start.
		drag(R.id.pull_to_refresh, 100, 600);
		idleFor(1000);
		assertTrue(waitFor(() -> "Porch".equals(text(R.id.ip116_live_name_tv))));
	}

	@Test
	public void onlineCameraBuffersThenPlaysAndOfflineOneDoesNot() {
		open();
		play();
		assertTrue(NativeAgent.getInstance().isPlaying());
		assertEquals(View.GONE, find(R.id.ip116s_video_buffing_pBar).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.ip116_live_botoom_rlt).getVisibility());

		drag(R.id.ip116_vvpage, 600, 100);
		// Leaving a page stops playback before the next camera is touched.
		assertFalse(NativeAgent.getInstance().isPlaying());
		// Once the hub drops Garden, the play button turns to the offline picture and tapping it
		// neither plays nor shows the video area.
		hub.removeCamera(garden);
		assertTrue(waitFor(() -> icon(R.id.ip116s_video_play_imgb) == R.drawable.ip116_offline_pic));
		click(R.id.ip116s_video_play_imgb);
		idleFor(1000);
		assertFalse(NativeAgent.getInstance().isPlaying());
		assertEquals(View.GONE, find(R.id.ip116s_video_fullvideo_rlt).getVisibility());
	}

	@Test
	public void soundTogglesAndHoldingTheMicTalks() {
		open();
		play();
		NativeAgent agent = NativeAgent.getInstance();
		// Audio starts muted after play, and each tap on the sound button flips both the mute
		// state and the icon.
		assertTrue(agent.isMuted());
		click(R.id.ip116s_video_audio_imgv);
		assertFalse(agent.isMuted());
		assertEquals(R.drawable.ip116_btn_sound_on, icon(R.id.ip116s_video_audio_imgv));
		click(R.id.ip116s_video_audio_imgv);
		assertTrue(agent.isMuted());
		assertEquals(R.drawable.ip116_btn_sound_off, icon(R.id.ip116s_video_audio_imgv));

		View mic = find(R.id.ip116s_video_mic_imgv);
		// A quick tap with no wait between down and up only shows the hold-to-talk hint; talking
		// starts after the mic is held for 800 ms of simulated time.
		touch(mic, MotionEvent.ACTION_DOWN, 5, 5);
		touch(mic, MotionEvent.ACTION_UP, 5, 5);
		assertTrue(find(R.id.ip116_hold_to_talk_tv).isShown());
		assertFalse(agent.isTalking());
		touch(mic, MotionEvent.ACTION_DOWN, 5, 5);
		idleFor(800);
		assertTrue(agent.isTalking());
		assertTrue(find(R.id.ip116s_talk_loading).isShown());
		touch(mic, MotionEvent.ACTION_UP, 5, 5);
		idleFor(500);
		assertFalse(agent.isTalking());
		// Ending a talk leaves sound on, with the sound-on icon, even though sound was muted
		// before the hold.
		assertFalse(agent.isMuted());
		assertEquals(R.drawable.ip116_btn_sound_on, icon(R.id.ip116s_video_audio_imgv));
	}

	@Test
	public void snapshotWritesAPngUnderTheCamerasSnapshotFolder() {
		open();
		play();
		// Snapshots go in a folder per camera, and file names start with
		// SystemUtility.PIC_FILE_NAME.
		String dir = SystemUtility.getIP116sSnapshotPath(front);
		click(R.id.ip116s_video_snapshot_imgv);
		assertTrue(waitFor(() -> { // the app writes it on a thread of its own
			String[] shots = files(dir, SystemUtility.PIC_FILE_NAME);
			return shots.length == 1 && isPng(new File(dir, shots[0]));
		}));
	}

	@Test
	public void recordingOfFourSecondsIsKeptAndAShorterOneDeleted() {
		open();
		play();
		String dir = SystemUtility.getIP116sRecordPath(front);
		click(R.id.ip116s_video_record_imgv);
		assertTrue(find(R.id.ip116s_video_rec_rlt).isShown());
		// The timer must read 00:04 before recording stops, and six seconds are allowed for the
		// four to pass.
		assertTrue(TestEnv.waitFor(() -> "00:04".equals(text(R.id.ip116s_video_rectiming_tv)), 6000));
		click(R.id.ip116s_video_record_imgv);
		assertFalse(find(R.id.ip116s_video_rec_rlt).isShown());
		// A kept recording leaves exactly two files with the video prefix, one .mp4 and one .png.
		String[] kept = files(dir, SystemUtility.VIDEO_FILE_NAME);
		assertEquals(2, kept.length);
		assertTrue(kept[0].endsWith(".mp4") || kept[1].endsWith(".mp4"));
		assertTrue(kept[0].endsWith(".png") || kept[1].endsWith(".png"));

		click(R.id.ip116s_video_record_imgv);
		// A condition that is always false turns waitFor into a plain 1.2-second wait. The
		// recording stopped after it leaves the file count at two, so it is not kept.
		TestEnv.waitFor(() -> false, 1200);
		click(R.id.ip116s_video_record_imgv);
		assertEquals(2, files(dir, SystemUtility.VIDEO_FILE_NAME).length);
	}

	@Test
	public void privacyCancelKeepsPlayAndOnAfterConfirmReachesTheCameraAndOffRestoresPlay() {
		open();
		// Both the cancel button and cancelling the dialog leave privacy off and the play button
		// usable; only the OK button turns it on.
		find(R.id.ip116_live_priv_sbtn).performClick();
		clickIn(ShadowDialog.getLatestDialog(), R.id.prv_dialog_cancel);
		assertTrue(find(R.id.ip116s_video_play_imgb).isClickable());
		find(R.id.ip116_live_priv_sbtn).performClick();
		ShadowDialog.getLatestDialog().cancel();
		TestEnv.idle();
		assertTrue(find(R.id.ip116s_video_play_imgb).isClickable());
		find(R.id.ip116_live_priv_sbtn).performClick();
		clickIn(ShadowDialog.getLatestDialog(), R.id.prv_dialog_ok);
		assertTrue(waitFor(() -> find(R.id.ip116s_video_hint_tv).isShown()));
		assertEquals("1", hub.state(front, "priv_mode"));
		// The hint ends with the time privacy began, taken from the hub's priv_on_sec in seconds
		// and multiplied to milliseconds. It is formatted in GMT, so 0 would read 1970/01/01
		// 00:00:00.
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		String since = f.format(new Date(Long.parseLong(hub.state(front, "priv_on_sec")) * 1000));
		assertEquals(ctx.getString(R.string.ip116_live_camera_hint) + "\n" + since, text(R.id.ip116s_video_hint_tv));
		assertEquals(View.GONE, find(R.id.ip116s_video_play_imgb).getVisibility());

		// Turning privacy off needs no confirmation: the hint goes at once, and the play button
		// returns after the hub reports "0".
		find(R.id.ip116_live_priv_sbtn).performClick();
		TestEnv.idle();
		assertFalse(find(R.id.ip116s_video_hint_tv).isShown());
		assertTrue(waitFor(() -> "0".equals(hub.state(front, "priv_mode"))));
		assertTrue(waitFor(() -> find(R.id.ip116s_video_play_imgb).isShown()));
	}

	@Test
	public void pinchZoomShowsTheRatioAndDoubleTapResetsIt() {
		open();
		play();
		View video = find(R.id.ip116s_video_fullvideo_rlt);
		touch(video, MotionEvent.ACTION_DOWN, 100, 100);
		// The second pointer goes down as pointer index 1, shifted into the action's index bits.
		touch(video, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 110, 110);
		// Each move spreads the pointers 10 px further apart. The renderer ratio is expected to
		// grow by a factor of 1.02 per move, so 20 moves give about 1.486, which the label shows
		// as 1.4x with the decimal cut off.
		for (int i = 1; i <= 20; i++) touch(video, MotionEvent.ACTION_MOVE, 100, 100, 110 + 10 * i, 110);
		assertEquals("1.4x", text(R.id.ip116s_video_scale_tv));
		assertTrue(find(R.id.ip116s_video_scale_tv).isShown());
		assertEquals(Math.pow(1.02, 20), NativeAgent.getInstance().mGLRenderer.ratio, 0.01);
		// 140 steps of 1.02 would give about 16, yet the label reads 10.something, so the zoom is
		// held near ten.
		for (int i = 21; i <= 140; i++) touch(video, MotionEvent.ACTION_MOVE, 100, 100, 110 + 10 * i, 110);
		assertTrue(text(R.id.ip116s_video_scale_tv).matches("10\\.\\dx"));
		// Pointer 1 lifts first and pointer 0 after, closing the pinch.
		touch(video, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 1510, 110);
		touch(video, MotionEvent.ACTION_UP, 100, 100);
		for (int i = 0; i < 3; i++) { // every up counts: one tap pairs with the pinch's, then a double tap
			touch(video, MotionEvent.ACTION_DOWN, 100, 100);
			touch(video, MotionEvent.ACTION_UP, 100, 100);
		}
		// After the double tap the ratio is exactly 1 and the zoom label is hidden.
		assertEquals(1f, NativeAgent.getInstance().mGLRenderer.ratio, 0f);
		assertFalse(find(R.id.ip116s_video_scale_tv).isShown());
	}

	@Test
	public void olderFirmwarePromptsAndUpdateNowShowsProgressAndTheEnd() {
		open();
		play();
		// The cameras run A-0.9.0t1 and the server offers 1.0.0, so the update prompt appears
		// unasked once video plays.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.selnevik_update_now), ((TextView) prompt.findViewById(R.id.custom_dialog_ok_1)).getText());
		clickIn(prompt, R.id.custom_dialog_ok_1);
		assertTrue(shown() instanceof IP116sFirewareUpdateFragment);
		ProgressBar bar = (ProgressBar) find(R.id.live_fw_pbar);
		// Progress must pass half; when the update ends, the view returns to the live page with a
		// success toast.
		assertTrue(waitFor(() -> bar.getProgress() >= 50));
		assertTrue(waitFor(() -> shown() instanceof IP116sRealtimeViewFragment));
		assertEquals(ctx.getString(R.string.live_fw_update_ok), ShadowToast.getTextOfLatestToast());
		// After the update the camera reports the server's version wrapped in its own prefix and
		// suffix.
		assertEquals("A-1.0.0t1", hub.state(front, "fw_version"));
	}

	@Test
	public void firmwarePromptOnlyWhenTheServersVersionIsNewer() {
		server.fwVersion = "0.9.0"; // the cameras run A-0.9.0t1
		open();
		play();
		// This is a 1.5-second plain wait; with equal versions no dialog should appear.
		TestEnv.waitFor(() -> false, 1500);
		assertNull(ShadowDialog.getLatestDialog());
		drag(R.id.ip116_vvpage, 600, 100);
		// The number 0.10.0 is newer than 0.9.0 even though it sorts lower as text, so Garden's
		// play must raise the prompt.
		server.fwVersion = "0.10.0";
		play();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
	}

	@Test
	public void settingsShowFirmwareAndOpenSdCardAndPushEmail() throws Exception {
		open();
		click(R.id.ip116s_video_set_imgv);
		assertTrue(shown() instanceof IP116sSettingFragment);
		// The firmware line fills in asynchronously with the camera's reported version.
		assertTrue(waitFor(() -> "A-0.9.0t1".equals(text(R.id.live_set_fw_tv))));

		click(R.id.live_set_sdcard_tv);
		assertTrue(shown() instanceof IP116sSdCardManageFragment);
		long cap = Long.parseLong(hub.state(front, "sd_card_cap")), rest = Long.parseLong(hub.state(front, "sd_card_rest"));
		// The used amount is capacity minus the remaining space as reported by the hub, formatted
		// like the app formats sizes.
		assertEquals(Formatter.formatFileSize(ctx, cap - rest), text(R.id.ip116s_setting_usage_info_used_tv));
		click(R.id.ip116s_ac_time_SwitchBtn);
		// The switch turns the camera's loop-recording key off ("0").
		assertTrue(waitFor(() -> "0".equals(hub.state(front, "sd_record_round"))));
		click(R.id.ip116s_setting_format_sdcard_tv);
		clickIn(ShadowDialog.getLatestDialog(), R.id.custom_dialog_ok_1);
		assertTrue(waitFor(() -> ctx.getString(R.string.sd_card_format_success).equals(ShadowToast.getTextOfLatestToast())));
		// After a format the available figure equals the full capacity.
		assertEquals(Formatter.formatFileSize(ctx, cap), text(R.id.ip116s_setting_usage_info_available_tv));
		click(R.id.ip116s_title_left_imgb);

		click(R.id.live_set_email_tv);
		assertTrue(shown() instanceof Ip116sEmailVerifyFragment);
		((TextView) find(R.id.ip116s_email_verify_email)).setText("alerts@example.com");
		click(R.id.ip116_email_verify_send);
		// The stub server keeps the last code sent to each address, which stands in for reading
		// the mail.
		assertTrue(waitFor(() -> server.lastCode("alerts@example.com") != null));
		((TextView) find(R.id.ip116_email_verify_code)).setText(server.lastCode("alerts@example.com"));
		click(R.id.ip116s_email_verify_bt);
		assertTrue(waitFor(() -> shown() instanceof IP116sSettingFragment));
		// A verified address is stored on the camera's server entry as a one-item pushEmails
		// array.
		assertEquals("[\"alerts@example.com\"]", device(front).getJSONArray("pushEmails").toString());
	}

	@Test
	public void pushEmailAnswersAfterBackLeaveTheSettingsOpen() throws Exception {
		open();
		click(R.id.ip116s_video_set_imgv);
		click(R.id.live_set_email_tv);
		((TextView) find(R.id.ip116s_email_verify_email)).setText("late@example.com");
		synchronized (server) { // the server answers once the user has gone back
			find(R.id.ip116_email_verify_send).performClick();
			click(R.id.ip116s_title_left_imgb);
		}
		// The code-sent toast still shows after the verify page is gone, and going back left the
		// settings page in place.
		assertTrue(waitFor(() -> ctx.getString(R.string.selnevik_email_code_title).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(shown() instanceof IP116sSettingFragment);

		// The first code is kept so the wait below can tell when a new one has been issued.
		String first = server.lastCode("late@example.com");
		click(R.id.live_set_email_tv);
		((TextView) find(R.id.ip116s_email_verify_email)).setText("late@example.com");
		click(R.id.ip116_email_verify_send);
		assertTrue(waitFor(() -> !first.equals(server.lastCode("late@example.com"))));
		((TextView) find(R.id.ip116_email_verify_code)).setText(server.lastCode("late@example.com"));
		synchronized (server) {
			find(R.id.ip116s_email_verify_bt).performClick();
			click(R.id.ip116s_title_left_imgb);
		}
		// A verify answered after going back still adds the address, and the settings page stays
		// shown.
		assertTrue(waitFor(() -> device(front).optJSONArray("pushEmails").length() == 1));
		TestEnv.idle();
		assertTrue(shown() instanceof IP116sSettingFragment);
	}

	@Test
	public void settingsRenameOneCameraAndDeleteTheOther() {
		open();
		click(R.id.ip116s_video_set_imgv);
		click(R.id.live_set_share_tv);
		assertTrue(shown() instanceof IP116sSettingShareFragment);
		click(R.id.edit_img);
		((TextView) find(R.id.ip116s_set_share_et)).setText("Porch");
		click(R.id.ip116s_title_left_imgb);
		assertTrue(shown() instanceof IP116sSettingFragment);
		assertTrue(waitFor(() -> "Porch".equals(device(front).optString("deviceAlias"))));
		click(R.id.ip116s_title_left_imgb);
		assertTrue(waitFor(() -> "Porch".equals(text(R.id.ip116_live_name_tv))));

		drag(R.id.ip116_vvpage, 600, 100);
		click(R.id.ip116s_video_set_imgv);
		click(R.id.live_set_share_tv);
		// Garden is deleted from its own settings; afterwards only Porch remains, so another
		// upward swipe stays on it.
		click(R.id.ip116s_delete_device_rlt);
		clickIn(ShadowDialog.getLatestDialog(), R.id.custom_dialog_ok_1);
		assertTrue(waitFor(() -> device(garden) == null));
		click(R.id.ip116s_title_left_imgb);
		assertTrue(shown() instanceof IP116sRealtimeViewFragment);
		assertEquals("Porch", text(R.id.ip116_live_name_tv));
		drag(R.id.ip116_vvpage, 600, 100);
		assertEquals("Porch", text(R.id.ip116_live_name_tv));
	}

	/** The owner shares the cameras ids with a new user, who then opens the live view; returns the owner's token. */
	private String shareAndOpenAsFriend(String... ids) throws Exception {
		String viewer = "viewer" + System.nanoTime() + "@example.com";
		TestEnv.signUp(viewer, "secret1", "Sam");
		// The owner logs in over HTTP to get a token of their own for the share calls, separate
		// from the app session.
		String token = new JSONObject(TestEnv.http("GET", "/uac/login?email=" + URLEncoder.encode(email, "UTF-8")
				+ "&udid=other", null, "dcsn", "secret1")).getString("token");
		// Each id is shared with the viewer with auth=general.
		for (String id : ids)
			TestEnv.http("GET", "/uac/device/add?email=" + URLEncoder.encode(viewer, "UTF-8") + "&deviceID=" + id
					+ "&auth=general&token=" + token, null);
		email = viewer;
		open();
		return token;
	}

	@Test
	public void aShareEndingOnItsPageBringsTheFriendBackToPageZero() throws Exception {
		String token = shareAndOpenAsFriend(front, garden);
		// The friend moves to the last page before the owner revokes that camera.
		drag(R.id.ip116_vvpage, 600, 100);
		String last = MainApplication.mApp.getCache().getIP116DeviceId();
		TestEnv.http("GET", "/uac/device/delete?email=" + URLEncoder.encode(email, "UTF-8") + "&deviceID=" + last
				+ "&token=" + token, null);
		// The account list shrinking to one shows the app noticed the revoke; pull to refresh is
		// enabled again and the page shows the remaining camera.
		assertTrue(TestEnv.waitFor(() -> MainApplication.AccountManager.getAccountList().size() == 1, 10000));
		TestEnv.idle();
		assertTrue(find(R.id.pull_to_refresh).isEnabled());
		assertEquals(MainApplication.AccountManager.getAccountList().get(0).getNickName(), text(R.id.ip116_live_name_tv));
	}

	@Test
	public void timeLimitedShareOutsideItsTimeShowsTheLimitAndStops() throws Exception {
		String token = shareAndOpenAsFriend(front), viewer = email;
		// A shared camera shows the share icon and hides the privacy switch.
		assertTrue(find(R.id.share_iv).isShown());
		assertFalse(find(R.id.ip116_live_priv_sbtn).isShown());
		play();

		// The owner sets a period on the share, and the current time is expected to fall outside
		// it.
		TestEnv.http("POST", "/uac/share/update?token=" + token, "{\"devices\":[{\"userEmail\":\"" + viewer
				+ "\",\"deviceID\":\"" + front + "\",\"period\":\"20200101-20200102\"}]}");
		// Refresh fetches the new period; the wait ends when the account's period is no longer
		// empty.
		drag(R.id.pull_to_refresh, 5, 505);
		idleFor(1000);
		assertTrue(waitFor(() -> !"".equals(MainApplication.AccountManager.getAccount(front).getmPeriod())));
		ctx.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK)); // the minute goes by
		TestEnv.idle();
		Dialog limit = ShadowDialog.getLatestDialog();
		// The limit dialog stops playback when dismissed and brings the play button back.
		assertEquals(ctx.getString(R.string.ip116_share_limit), ((TextView) limit.findViewById(R.id.tips_tv)).getText());
		clickIn(limit, R.id.selnevik_tips_btn);
		assertFalse(NativeAgent.getInstance().isPlaying());
		assertTrue(find(R.id.ip116s_video_play_imgb).isShown());

		click(R.id.ip116s_video_play_imgb);
		// Tapping play again only raises a new limit dialog, and video does not start.
		assertTrue(ShadowDialog.getLatestDialog() != limit && ShadowDialog.getLatestDialog().isShowing());
		idleFor(1000);
		assertFalse(NativeAgent.getInstance().isPlaying());
	}
}
