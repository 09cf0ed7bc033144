/*
 * Takes the alarm and title through its constructor and starts playing that alarm's recording on
 * the cached camera when the view is built. It redraws the player's state from PlayerEvents and
 * stops the native player when destroyed.
 */
package com.selnevik.ip116s.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.era.ip116plus.R;
import com.selnevik.NativeAgent;
import com.selnevik.database.IP116sAlarm;
import com.selnevik.event.PlayerEvent;
import com.selnevik.utils.EventBusFactory;

/**
 * Plays the clip the camera recorded for one alarm. Opened over IP116sNotificationFragment;
 * back (or stop) stops the player and pops.
 */
public class IP116sAlarmPlaybackFragment extends IP116sSettingBaseFragment {
	private IP116sAlarm info;
	private String title;
	private View player;
	private FragmentManager ftm;

	public IP116sAlarmPlaybackFragment(IP116sAlarm info, String title) {
		this.info = info;
		this.title = title;
	}

	public void setAlarmInfo(IP116sAlarm info) {
		this.info = info;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered from onCreate until onDestroy, so the player's state changes reach this
		// screen.
		EventBusFactory.getInstance().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		player = inflater.inflate(R.layout.ip116s_frag_alarm_playback, null);
		ftm = getActivity().getSupportFragmentManager();
		initTitle(title + " " + info.getAlarmTime());
		player.findViewById(R.id.hist_stop_btn).setOnClickListener(this);
		// The clip is located by the alarm's recorded time and offset, both handed to the shared
		// playback helper.
		IP116sPlayBackFragment.startPlayback(player, getCache().getIP116DeviceId(), info.getRecTime(), info.getRecOffset());
		return player;
	}

	/**
	 * onEventMainThread makes EventBus deliver on the UI thread, so the player's views can be
	 * changed here.
	 */
	public void onEventMainThread(PlayerEvent event) {
		IP116sPlayBackFragment.showPlayerState(player, event.getBuffering());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.hist_stop_btn) {
			onBack();
		}
	}

	@Override
	public boolean onBack() {
		// Returning true tells the host the back key was handled; the player stops in onDestroy
		// once the pop removes this fragment.
		ftm.popBackStack();
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NativeAgent.getInstance().stopPlayer();
		EventBusFactory.getInstance().unregister(this);
	}
}
