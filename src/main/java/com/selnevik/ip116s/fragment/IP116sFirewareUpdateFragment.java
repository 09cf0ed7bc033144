/*
 * Follows a firmware update of one camera through the event bus. A ResponseMessageIP116Event whose
 * text names a progress or result key makes it read that key's value from the memory cache.
 * Progress moves the bar and the status line; a result sets the final text, toasts it and, when
 * the page is in front, leaves. The device id is fixed at creation, and the bus registration spans
 * onCreate to onDestroy.
 */
package com.selnevik.ip116s.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.event.ResponseMessageIP116Event;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

/**
 * Opened (no arguments) right after sendSetFirmwareUpdate_H for the camera in the cached device
 * id. Shows the progress the camera reports (MemoryCache deviceId+"fw_update_progress", "0".."100");
 * when it reports fw_update_result ("OK" or "FAIL") the result is toasted and the page goes back.
 */
public class IP116sFirewareUpdateFragment extends IP116sSettingBaseFragment {
	private static final Log LOG = Log.getLog();

	private String deviceId;
	private ProgressBar progressBar;
	private TextView stateTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once; a later change to the cached id does not move this page to another camera.
		deviceId = getCache().getIP116DeviceId();
		EventBusFactory.getInstance().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ip116s_live_fw_update, container, false);
		showActionTitle();
		initTitle(getString(R.string.live_fw_title));
		progressBar = (ProgressBar) view.findViewById(R.id.live_fw_pbar);
		stateTv = (TextView) view.findViewById(R.id.live_fw_state_tv);
		showProgress(0);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTouchModeAboveNone();
	}

	@Override
	public void onDestroy() {
		EventBusFactory.getInstance().unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(ResponseMessageIP116Event event) {
		String msg = event.getMsg();
		// Events can arrive between onCreate and onCreateView, before the views exist; those are
		// dropped.
		if (msg == null || stateTv == null) {
			return;
		}
		if (msg.contains("fw_update_result")) {
			// Any value other than "OK", including a missing one, counts as failure.
			boolean ok = "OK".equals(mMemoryCache.get(deviceId + "fw_update_result"));
			LOG.e("firmware update of " + deviceId + ": " + (ok ? "OK" : "FAIL"));
			int result = ok ? R.string.live_fw_update_ok : R.string.live_fw_update_fail;
			stateTv.setText(result);
			ToastUtil.showToast(result);
			// Leaves only when in front; otherwise the result text stays on the page.
			if (isResumed()) {
				onBack();
			}
		} else if (msg.contains("fw_update_progress")) {
			// A missing or non-numeric value makes parseInt throw NumberFormatException, which is
			// logged and leaves the bar where it was; "42" sets the bar to 42.
			try {
				showProgress(Integer.parseInt(mMemoryCache.get(deviceId + "fw_update_progress")));
			} catch (NumberFormatException e) {
				LOG.e("fw_update_progress: " + e);
			}
		}
	}

	private void showProgress(int percent) {
		// percent is also formatted into the status string, so the bar and the text show the same
		// number.
		progressBar.setProgress(percent);
		stateTv.setText(getString(R.string.live_fw_updating, percent));
	}
}
