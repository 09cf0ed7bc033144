/*
 * Shows one day's recordings for the cached camera and plays them. loadDay clears the list, shows
 * a spinner and asks NativeAgent for the day's list; the answer arrives later as a MediaMsgEvent,
 * which fills records only if it is a record list for the day still on show. Tapping a row stops
 * any running clip and starts the chosen one, and PlayerEvents then update the player's state text
 * while it plays. The bus registration runs from onCreate to onDestroy, and onDestroy also stops a
 * running player.
 */
package com.selnevik.ip116s.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.NativeAgent;
import com.selnevik.event.MediaMsgEvent;
import com.selnevik.event.PlayerEvent;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recordings on the cached camera's card for one day. The day moves with the previous/next
 * buttons; a row plays its clip above the list until stopped.
 */
public class IP116sPlayBackFragment extends IP116sSettingBaseFragment {
	private static final Log LOG = Log.getLog();
	private FragmentManager ftm;
	private String gid;
	/**
	 * Starts on the current day; the previous and next buttons move it one day at a time.
	 */
	private Calendar mDay = Calendar.getInstance();
	// {rec_time, rec_offset, duration} as the camera lists them
	private ArrayList<int[]> records = new ArrayList<int[]>();
	private RecordAdapter adapter;
	private TextView dayView;
	private View noRecords;
	private View listProgress;
	private View player;
	/**
	 * True between play and stop; it decides whether stopPlayer is called, so the player is
	 * stopped only after it was started.
	 */
	private boolean isPlaying = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gid = getCache().getIP116DeviceId();
		EventBusFactory.getInstance().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		View view = inflater.inflate(R.layout.ip116s_frag_playback, null);
		ftm = getActivity().getSupportFragmentManager();
		showActionTitle();
		initTitle(getString(R.string.ip116_left_record));
		dayView = (TextView) view.findViewById(R.id.hist_day_tv);
		noRecords = view.findViewById(R.id.hist_no_record_tv);
		listProgress = view.findViewById(R.id.hist_list_pb);
		player = view.findViewById(R.id.hist_player_rl);
		view.findViewById(R.id.hist_prev_day_btn).setOnClickListener(this);
		view.findViewById(R.id.hist_next_day_btn).setOnClickListener(this);
		view.findViewById(R.id.hist_stop_btn).setOnClickListener(this);
		ListView listView = (ListView) view.findViewById(R.id.hist_record_lv);
		adapter = new RecordAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				play(records.get(position));
			}
		});
		setTouchModeAboveNone();
		// Requests the first day's list once the views it updates exist.
		loadDay();
		return view;
	}

	/** Starts gid's recording of recTime (seconds) from offset on the player, buffering first. */
	static void startPlayback(View player, String gid, int recTime, int offset) {
		// The player's image view is handed to NativeAgent, with the recording time as text,
		// before playback starts.
		NativeAgent.getInstance().DisplayImage((ImageView) player.findViewById(R.id.hist_player_iv), "" + recTime);
		// Shows buffering straight away, so the player does not show an old state until the first
		// PlayerEvent.
		showPlayerState(player, 1);
		NativeAgent.getInstance().avStartPlayback(gid, recTime, offset);
	}

	/** Shows a PlayerEvent state on the player: 1 buffering, 0 playing, 2 failed. */
	static void showPlayerState(View player, int state) {
		// Any state outside 0..2 leaves the player as it is.
		if (state < 0 || state > 2) {
			return;
		}
		// The spinner is visible only while buffering; playing and failed hide it.
		player.findViewById(R.id.hist_player_pb).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
		((TextView) player.findViewById(R.id.hist_player_state_tv)).setText(state == 0 ? R.string.hist_playing
				: state == 1 ? R.string.hist_buffering : R.string.hist_play_failed);
	}

	private int dayValue() {
		// Packs the date as a yyyyMMdd integer, the form sent to avRecordList and compared with a
		// response's "date": month 3, day 7 of year Y gives Y*10000 + 307. Calendar months are
		// 0-based, hence the +1.
		return mDay.get(Calendar.YEAR) * 10000 + (mDay.get(Calendar.MONTH) + 1) * 100 + mDay.get(Calendar.DAY_OF_MONTH);
	}

	private void loadDay() {
		dayView.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(mDay.getTime()));
		// Clearing before the request keeps the previous day's rows off the screen while the new
		// list loads.
		records.clear();
		adapter.notifyDataSetChanged();
		// Stays hidden until an answer says whether the day is empty.
		noRecords.setVisibility(View.GONE);
		listProgress.setVisibility(View.VISIBLE);
		NativeAgent.getInstance().avRecordList(gid, dayValue());
	}

	private void play(int[] record) {
		if (isPlaying) {
			// Only one clip plays at a time: the running one is stopped before the next starts.
			NativeAgent.getInstance().stopPlayer();
		}
		isPlaying = true;
		player.setVisibility(View.VISIBLE);
		// record[0] is rec_time and record[1] rec_offset, in the order the list response filled
		// them.
		startPlayback(player, gid, record[0], record[1]);
	}

	private void stop() {
		if (isPlaying) {
			NativeAgent.getInstance().stopPlayer();
		}
		isPlaying = false;
		// With isPlaying false, later PlayerEvents no longer touch the hidden player.
		player.setVisibility(View.GONE);
	}

	/** Lists a record_list_resp for the day on show; other messages and other days are ignored. */
	public void onEventMainThread(MediaMsgEvent event) {
		// adapter is null until onCreateView, but the bus is registered in onCreate, so early
		// events are dropped.
		if (TextUtils.isEmpty(event.getMsg()) || adapter == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(event.getMsg());
			// The response is JSON text held in message.response and is parsed a second time.
			JSONObject resp = new JSONObject(json.getJSONObject("message").getString("response"));
			// The date check drops a late answer for a day the user has already moved away from.
			if (!"record_list_resp".equals(resp.optString("action")) || resp.getInt("date") != dayValue()) {
				return;
			}
			JSONArray array = resp.getJSONArray("rec_array");
			records.clear();
			for (int i = 0; i < array.length(); i++) {
				// Each array element is read as text and parsed on its own; duration is optional
				// and becomes 0 when absent.
				JSONObject rec = new JSONObject(array.getString(i));
				records.add(new int[] { rec.getInt("rec_time"), rec.getInt("rec_offset"), rec.optInt("duration") });
			}
		} catch (JSONException e) {
			// A malformed message returns before the spinner, the empty text and the list are
			// updated.
			LOG.e("record list: " + e);
			return;
		}
		listProgress.setVisibility(View.GONE);
		// The empty text appears only once a matching answer with no records has arrived.
		noRecords.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	public void onEventMainThread(PlayerEvent event) {
		if (isPlaying) {
			// Ignored while stopped, so events after stop leave the hidden player alone.
			showPlayerState(player, event.getBuffering());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.hist_prev_day_btn:
				// Calendar.add rolls over months and years: stepping back from the first of a
				// month lands on the last day of the month before.
				mDay.add(Calendar.DAY_OF_MONTH, -1);
				loadDay();
				break;
			case R.id.hist_next_day_btn:
				mDay.add(Calendar.DAY_OF_MONTH, 1);
				loadDay();
				break;
			case R.id.hist_stop_btn:
				stop();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onBack() {
		// Restores the touch mode changed in onCreateView before popping this page.
		setTouchModeAboveFull();
		ftm.popBackStack();
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops playback that is still running when the page is destroyed without the stop button.
		if (isPlaying) {
			NativeAgent.getInstance().stopPlayer();
		}
		EventBusFactory.getInstance().unregister(this);
	}

	private class RecordAdapter extends BaseAdapter {
		/**
		 * One formatter per adapter, used only from getView.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ip116s_item_playback, null);
			}
			// rec_time is in seconds, and times 1000L it becomes milliseconds without int
			// overflow, shown in the phone's time zone. Duration becomes mm:ss: 125 gives "02:05",
			// and an hour or more gives minutes past 59, so 3725 gives "62:05".
			int[] rec = records.get(position);
			((TextView) convertView.findViewById(R.id.hist_rec_time_tv)).setText(sdf.format(new Date(rec[0] * 1000L)));
			((TextView) convertView.findViewById(R.id.hist_rec_len_tv)).setText(
					String.format(Locale.US, "%02d:%02d", rec[2] / 60, rec[2] % 60));
			return convertView;
		}
	}
}
