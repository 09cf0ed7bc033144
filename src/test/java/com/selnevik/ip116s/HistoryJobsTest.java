/*
 * Exercises the album, recorded-video and alarm-history screens of MainActivity under Robolectric
 * for a newly signed-up user with one camera taken from CameraHub. signUp starts TestEnv, creates
 * the account and binds "Front door"; each test raises alarms on the hub or drives the live view,
 * then opens a menu item through openMenu and checks the fragment in content_frame and its list
 * rows. History rows are read through history(), whose adapter also holds a pull header and
 * footer, so the first alarm sits at position 1. Two tests feed history pages straight in by
 * posting a MediaMsgEvent on the event bus. close tears the activity down after each test.
 */
package com.selnevik.ip116s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.TestEnv;
import com.selnevik.activity.MainActivity;
import com.selnevik.custom.slipview.PullToRefreshListView;
import com.selnevik.event.MediaMsgEvent;
import com.selnevik.ip116s.fragment.IP116sAlarmPlaybackFragment;
import com.selnevik.ip116s.fragment.IP116sAlbumFragment;
import com.selnevik.ip116s.fragment.IP116sAlbumListFragment;
import com.selnevik.ip116s.fragment.IP116sNotificationFragment;
import com.selnevik.ip116s.fragment.IP116sPlayBackFragment;
import com.selnevik.utils.EventBusFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.CameraHub;

/** Albums, recorded videos and alarm history, as a signed-in user opens them from the menu. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
	private final Context ctx = MainApplication.getInstance();
	private CameraHub hub;
	private ActivityController<MainActivity> main;
	private String email, cam;

	@Before
	public void signUp() {
		// TestEnv.start runs before every test and gives the hub that supplies camera ids and
		// alarms.
		hub = TestEnv.start().hub();
		email = "hist" + System.nanoTime() + "@example.com";
		TestEnv.signUp(email, "secret1", "Pat");
		cam = addCamera("Front door");
	}

	@After
	public void close() {
		// main stays null when a test fails before open, so teardown is skipped then.
		if (main != null) main.pause().stop().destroy();
	}

	private String addCamera(String nick) {
		String id = hub.newUnboundCamera();
		TestEnv.addCamera(email, id, nick);
		return id;
	}

	private MainActivity open(Intent i) {
		TestEnv.signIn(email, "secret1");
		// The controller is kept so close can drive the activity through pause, stop and destroy.
		main = Robolectric.buildActivity(MainActivity.class, i).setup();
		TestEnv.idle();
		return main.get();
	}

	private MainActivity openMenu(int item) {
		MainActivity a = open(new Intent().putExtra("from", "login"));
		click(item);
		return a;
	}

	private void click(int id) {
		main.get().findViewById(id).performClick();
		TestEnv.idle();
	}

	private Fragment shown() {
		return main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void tap(ListView lv, int position) {
		// The position is passed as both position and id.
		lv.performItemClick(row(lv, position), position, position);
		TestEnv.idle();
	}

	private ListView history() {
		return ((PullToRefreshListView) main.get().findViewById(R.id.ip116_PullToRefresh_lv)).getRefreshableView();
	}

	/** Rows of the history list, less its pull header and footer. */
	private int alarmsShown() {
		ListView lv = history();
		// One alarm gives an adapter count of 3 and a result of 1; -1 while no adapter is set lets
		// waitFor on a count keep polling.
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - 2;
	}

	private void waitText(View v, int id, int text) {
		assertTrue(TestEnv.waitFor(() -> ctx.getString(text).equals(text(v, id)), 5000));
	}

	private void raise(int n) {
		// raise(2) is expected to yield two history alarms and two recorded clips in the tests
		// below.
		for (int i = 0; i < n; i++) hub.raiseAlarm(cam);
	}

	/** Scrolls the history list by dy ten times, as far as it goes. */
	private void scroll(int dy) {
		for (int i = 0; i < 10; i++) history().scrollListBy(dy);
		TestEnv.idle();
	}

	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// Down at fromY, a move at the midpoint after 50 ms, then up at toY after 100 ms, with x
		// fixed at 50; drag(pull, 400, 50) moves through 225 on its way up.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
		TestEnv.idle();
	}

	@Test
	public void albumWithOneCameraShowsTheLiveSnapshotAndRecordingAndOpensTheViewer() {
		MainActivity a = open(new Intent().putExtra("from", "login"));
		click(R.id.ip116s_video_play_imgb);
		View snap = a.findViewById(R.id.ip116s_video_snapshot_imgv);
		// The snapshot button is waited on as the sign that live video is running.
		assertTrue(TestEnv.waitFor(snap::isEnabled, 5000));
		click(R.id.ip116s_video_record_imgv);
		// The condition never holds, so this just waits the full 4.5 s to give the recording a
		// length; the result is ignored.
		TestEnv.waitFor(() -> false, 4500);
		click(R.id.ip116s_video_record_imgv);
		click(R.id.ip116s_video_snapshot_imgv);
		File snaps = new File(SystemUtility.getIP116sSnapshotPath(cam));
		assertTrue(TestEnv.waitFor(() -> { // the app writes it on a thread of its own: wait until it is whole
			String[] n = snaps.list((d, name) -> name.startsWith(SystemUtility.PIC_FILE_NAME));
			try {
				return n.length == 1 && javax.imageio.ImageIO.read(new File(snaps, n[0])) != null;
			} catch (java.io.IOException e) {
				return false;
			}
		}, 2000));

		click(R.id.ip116_myalbums_Rbtn);
		assertTrue(shown() instanceof IP116sAlbumFragment);
		ListView lv = a.findViewById(R.id.hist_album_lv);
		// Exactly two entries are expected: the photo at 0 and the video at 1.
		assertEquals(2, lv.getAdapter().getCount());
		View photo = row(lv, 0), video = row(lv, 1);
		assertEquals(ctx.getString(R.string.hist_video), text(video, R.id.hist_album_type_tv));
		assertEquals(ctx.getString(R.string.hist_photo), text(photo, R.id.hist_album_type_tv));
		assertTrue(((ImageView) video.findViewById(R.id.hist_album_pic_iv)).getDrawable() instanceof BitmapDrawable);
		assertTrue(((ImageView) photo.findViewById(R.id.hist_album_pic_iv)).getDrawable() instanceof BitmapDrawable);

		tap(lv, 1);
		// Tapping the video must hand it to an outside viewer through a FileProvider URI with read
		// permission granted.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());
		assertEquals("com.era.ip116plus.fileprovider", view.getData().getAuthority());
		assertTrue(view.getData().getPath().endsWith(".mp4"));
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void albumWithTwoCamerasListsTheCamerasFirst() {
		String garden = addCamera("Garden");
		MainActivity a = openMenu(R.id.ip116_myalbums_Rbtn);
		assertTrue(shown() instanceof IP116sAlbumListFragment);
		ListView lv = a.findViewById(R.id.ip116_notificationlist_lv);
		// The order of cameras is not fixed, so Garden's position is found first.
		int g = text(row(lv, 0), R.id.notifi_name_tv).equals("Garden") ? 0 : 1;
		assertEquals("Garden", text(row(lv, g), R.id.notifi_name_tv));
		tap(lv, g);
		assertTrue(shown() instanceof IP116sAlbumFragment);
		// Picking a camera must make it the current device in the cache.
		assertEquals(garden, MainApplication.mApp.getCache().getIP116DeviceId());
		// The new camera has no media, so the album shows its empty text.
		assertTrue(a.findViewById(R.id.hist_album_empty_tv).isShown());
	}

	@Test
	public void recordedVideosListsTheDaysClipsAndPlaysOne() {
		raise(2);
		MainActivity a = openMenu(R.id.ip116_record_Rbtn);
		assertTrue(shown() instanceof IP116sPlayBackFragment);
		ListView lv = a.findViewById(R.id.hist_record_lv);
		assertTrue(TestEnv.waitFor(() -> lv.getAdapter().getCount() == 2, 5000));
		// Each clip the hub records is expected to be ten seconds long.
		assertEquals("00:10", text(row(lv, 0), R.id.hist_rec_len_tv));
		tap(lv, 0);
		View player = a.findViewById(R.id.hist_player_rl);
		waitText(player, R.id.hist_player_state_tv, R.string.hist_playing);
		click(R.id.hist_stop_btn);
		assertEquals(View.GONE, player.getVisibility());

		// The previous day has no clips, so the list must empty and the no-record text appear.
		click(R.id.hist_prev_day_btn);
		assertTrue(TestEnv.waitFor(() -> a.findViewById(R.id.hist_no_record_tv).isShown(), 5000));
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void historyListsAlarmsWithNameTimeAndUnreadMarkUntilOneIsPlayed() {
		raise(2);
		MainActivity a = openMenu(R.id.ip116_history_Rbtn);
		assertTrue(shown() instanceof IP116sNotificationFragment);
		assertTrue(TestEnv.waitFor(() -> alarmsShown() == 2, 5000));
		View first = row(history(), 1);
		assertEquals("Front door", text(first, R.id.date_title));
		assertTrue(text(first, R.id.time_text).matches("\\d\\d:\\d\\d:\\d\\d"));
		// An alarm not yet played carries the unread mark.
		assertEquals(View.VISIBLE, first.findViewById(R.id.ip116_have_read_iv).getVisibility());

		tap(history(), 1);
		// The playback fragment is looked up by its tag "alarm_back".
		Fragment play = a.getSupportFragmentManager().findFragmentByTag("alarm_back");
		assertTrue(play instanceof IP116sAlarmPlaybackFragment);
		waitText(play.getView(), R.id.hist_player_state_tv, R.string.hist_playing);
		click(R.id.ip116s_title_left_imgb);
		assertTrue(shown() instanceof IP116sNotificationFragment);
		// Only the alarm that was played loses its mark; the second keeps it.
		assertEquals(View.GONE, row(history(), 1).findViewById(R.id.ip116_have_read_iv).getVisibility());
		assertEquals(View.VISIBLE, row(history(), 2).findViewById(R.id.ip116_have_read_iv).getVisibility());
	}

	@Test
	public void alarmWithoutClipShowsTheNoVideoToast() {
		// Puts the camera into priv_mode 1 through a hub message and waits for the hub to hold it,
		// so the alarm raised next has no clip.
		hub.publish("00s/01/x/300/" + cam + "/post/111", "{\"cmd\":\"set\",\"priv_mode\":\"1\"}");
		assertTrue(TestEnv.waitFor(() -> "1".equals(hub.state(cam, "priv_mode")), 5000));
		raise(1);
		openMenu(R.id.ip116_history_Rbtn);
		assertTrue(TestEnv.waitFor(() -> alarmsShown() == 1, 5000));
		// An alarm without a clip shows no unread mark even before it is opened.
		assertEquals(View.GONE, row(history(), 1).findViewById(R.id.ip116_have_read_iv).getVisibility());
		tap(history(), 1);
		assertEquals(ctx.getString(R.string.ip116_no_alarm_video), ShadowToast.getTextOfLatestToast());
		assertTrue(shown() instanceof IP116sNotificationFragment);
	}

	@Test
	public void dateRangeNarrowsTheHistory() {
		raise(1);
		MainActivity a = openMenu(R.id.ip116_history_Rbtn);
		assertTrue(TestEnv.waitFor(() -> alarmsShown() == 1, 5000));
		// Both days and the formatter use UTC so the expected title is built the same way for
		// either date.
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		ymd.setTimeZone(TimeZone.getTimeZone("UTC"));
		TextView title = a.findViewById(R.id.ip116s_title_center_tv);

		// Yesterday alone excludes today's alarm, so the title shows one date and no records are
		// listed.
		pickDays(yesterday, null);
		assertEquals(ymd.format(yesterday.getTime()), title.getText().toString());
		assertTrue(TestEnv.waitFor(() -> a.findViewById(R.id.noRecords).isShown(), 5000));

		// A range is titled "begin-end" and brings today's alarm back.
		pickDays(yesterday, today);
		assertEquals(ymd.format(yesterday.getTime()) + "-" + ymd.format(today.getTime()), title.getText().toString());
		assertTrue(TestEnv.waitFor(() -> history().isShown() && alarmsShown() == 1, 5000));
	}

	private void pickDays(Calendar begin, Calendar end) {
		click(R.id.ip116s_title_right_imgb);
		View pop = shadowOf(MainApplication.getInstance()).getLatestPopupWindow().getContentView();
		set(pop, R.id.hist_cal_begin_dp, begin);
		((CheckBox) pop.findViewById(R.id.hist_cal_range_cb)).setChecked(end != null);
		// The end picker is set only for a range; otherwise the range box is cleared.
		if (end != null) set(pop, R.id.hist_cal_end_dp, end);
		pop.findViewById(R.id.hist_cal_ok_btn).performClick();
		TestEnv.idle();
	}

	/**
	 * Calendar.MONTH is zero-based like DatePicker.updateDate's month, so it is passed without
	 * conversion.
	 */
	private static void set(View pop, int id, Calendar day) {
		((DatePicker) pop.findViewById(id)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void pullingUpLoadsTheNextPageAndPullingDownStartsAgain() {
		raise(12);
		openMenu(R.id.ip116_history_Rbtn);
		// Twelve alarms, but the first page shows ten.
		assertTrue(TestEnv.waitFor(() -> alarmsShown() == 10, 5000));
		PullToRefreshListView pull = main.get().findViewById(R.id.ip116_PullToRefresh_lv);
		scroll(400);
		// After scrolling to the bottom, position 11 is the footer: header at 0, alarms at 1 to
		// 10.
		assertEquals(11, history().getLastVisiblePosition());
		// Dragging up on the pull view loads the second page, bringing the list to twelve.
		drag(pull, 400, 50);
		assertTrue(TestEnv.waitFor(() -> alarmsShown() == 12, 5000));

		// A thirteenth alarm is raised before pulling down.
		raise(1);
		scroll(-400);
		assertEquals(0, history().getFirstVisiblePosition());
		drag(pull, 50, 400);
		// Pulling down reloads from the first page, so ten rows show again rather than thirteen.
		assertTrue(TestEnv.waitFor(() -> alarmsShown() == 10, 5000));
	}

	@Test
	public void alarmTimesAreShownInTheRecordsZone() {
		raise(1);
		openMenu(R.id.ip116_history_Rbtn);
		assertTrue(TestEnv.waitFor(() -> alarmsShown() == 1, 5000));
		// 1700000000 is 2023/11/14 22:13:20 UTC: GMT+8 with daylight saving, then GMT-3:30
		EventBusFactory.postEvent(new MediaMsgEvent("{\"message\":{\"response\":\"{\\\"action\\\":\\\"history_record_resp\\\","
				+ "\\\"page_index\\\":0,\\\"content_num\\\":2,\\\"total_num\\\":2,\\\"final_page\\\":1,\\\"his_array\\\":["
				+ "{\\\"zone_dst\\\":1,\\\"zone_hour\\\":8,\\\"zone_minute\\\":0,\\\"rec_time\\\":1700000000},"
				+ "{\\\"zone_dst\\\":0,\\\"zone_hour\\\":-3,\\\"zone_minute\\\":30,\\\"rec_time\\\":1700000000}]}\"}}"));
		TestEnv.idle();
		// 22:13:20 UTC plus 8 h and one more hour for zone_dst gives 07:13:20 on the next day;
		// minus 3 h 30 min gives 18:43:20 the same day, so zone_minute is subtracted along with
		// the negative hour.
		assertEquals("07:13:20", text(row(history(), 1), R.id.time_text));
		assertEquals("2023/11/15", text(row(history(), 1), R.id.ip116_date_tv));
		assertEquals("18:43:20", text(row(history(), 2), R.id.time_text));
		assertEquals("2023/11/14", text(row(history(), 2), R.id.ip116_date_tv));
	}

	@Test
	public void pageWhoseAlarmsAreAllDroppedShowsNoRecords() {
		raise(1);
		openMenu(R.id.ip116_history_Rbtn);
		assertTrue(TestEnv.waitFor(() -> alarmsShown() == 1, 5000));
		EventBusFactory.postEvent(new MediaMsgEvent("{\"message\":{\"response\":\"{\\\"action\\\":\\\"history_record_resp\\\","
				+ "\\\"page_index\\\":0,\\\"content_num\\\":1,\\\"total_num\\\":1,\\\"final_page\\\":1,"
				+ "\\\"his_array\\\":[{\\\"rec_time\\\":0,\\\"rec_state\\\":1,\\\"rec_offset\\\":1}]}\"}}"));
		TestEnv.idle();
		// The page_index 0 page replaces the shown alarm, and its only record is dropped, so the
		// no-records view must show instead of an empty list.
		assertTrue(main.get().findViewById(R.id.noRecords).isShown());
	}
}
