/*
 * Shows the cached camera's settings menu: three rows each open their own page through open(), and
 * a fourth line shows the firmware version. That text is read from the memory cache again each
 * time the page resumes and on every ResponseMessageIP116Event, whatever the message, so a version
 * reported while the page is open appears at once. The bus registration spans onCreate to
 * onDestroy.
 */
package com.selnevik.ip116s.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.event.ResponseMessageIP116Event;
import com.selnevik.utils.EventBusFactory;

/**
 * The owner's settings for the camera in the cached device id: rows open the name/removal page,
 * the SD card page and the alarm e-mail page; the firmware version is the one the camera last
 * reported (MemoryCache deviceId+"fw_version"). Back pops this page.
 */
public class IP116sSettingFragment extends IP116sSettingBaseFragment {
	private String deviceId;
	private TextView fwTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken once at creation; the cache key for the version is built from it.
		deviceId = getCache().getIP116DeviceId();
		EventBusFactory.getInstance().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ip116s_live_setting, container, false);
		showActionTitle();
		initTitle(getString(R.string.ip116_frag_setting));
		view.findViewById(R.id.live_set_share_tv).setOnClickListener(this);
		view.findViewById(R.id.live_set_sdcard_tv).setOnClickListener(this);
		view.findViewById(R.id.live_set_email_tv).setOnClickListener(this);
		fwTv = (TextView) view.findViewById(R.id.live_set_fw_tv);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTouchModeAboveNone();
		// Picks up a version that arrived while another page was in front.
		showFirmwareVersion();
	}

	@Override
	public void onDestroy() {
		EventBusFactory.getInstance().unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(ResponseMessageIP116Event event) {
		// Every response refreshes the line; the handler does not look at the message itself.
		showFirmwareVersion();
	}

	private void showFirmwareVersion() {
		// Null until onCreateView, while events can arrive from onCreate on.
		if (fwTv == null) {
			return;
		}
		String fw = mMemoryCache.get(deviceId + "fw_version");
		// A missing, empty or "FAIL" value shows the unknown-version text.
		fwTv.setText(TextUtils.isEmpty(fw) || "FAIL".equals(fw) ? getString(R.string.live_fw_unknown) : fw);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.live_set_share_tv:
			open(new IP116sSettingShareFragment());
			break;
		case R.id.live_set_sdcard_tv:
			open(new IP116sSdCardManageFragment());
			break;
		case R.id.live_set_email_tv:
			open(new Ip116sEmailVerifyFragment());
			break;
		default:
			break;
		}
	}
}
