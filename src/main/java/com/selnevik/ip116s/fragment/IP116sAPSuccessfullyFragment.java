/*
 * Shows the success page after access-point setup and reconnects to the cached device. Creating
 * the view sets the title, resets the guide fragment's static pageCount and isSetAp, and starts a
 * native connection if a device id is cached. Back presses are consumed, so the start button is
 * the way off this page, and it finishes the hosting activity.
 */
package com.selnevik.ip116s.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.NativeAgent;
import com.selnevik.activity.MainActivity;
import com.selnevik.ip116s.activity.P70ApWifiActivity;
import com.selnevik.utils.Log;

public class IP116sAPSuccessfullyFragment extends Fragment implements
		View.OnClickListener {
	private static final Log LOG = Log.getLog();
	private View view;
	private MainActivity main;
	private FragmentManager ftm;
	private MainApplication mApp;
	private String mGid;
	private P70ApWifiActivity apActivity;
	private Button start;
	private Button retry;
	private Button cancel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.ip116s_frag_ap_successfully,
				null);
		ftm = getActivity().getSupportFragmentManager();

		// The check keeps an existing reference when the same fragment instance creates its view
		// again.
		if (mApp == null) {
			mApp = (MainApplication) getActivity().getApplication();
		}
		initTitle();
		start = (Button) view.findViewById(R.id.star_tbtn);
		start.setOnClickListener(this);
		String deviceId = mApp.getCache().getIP116DeviceId();
		// An empty or null cached id skips the connect call.
		if (!TextUtils.isEmpty(deviceId)) {
			NativeAgent.getInstance().onConnect(deviceId, 1);
		}

		return view;
	}

	private void initTitle() {
		apActivity = ((P70ApWifiActivity) getActivity());
		apActivity.hideBack();
		apActivity.setTitle(getString(R.string.ip116_ap_wifi_success_title));
		IP116sAPGuideFragment.pageCount = 1;
		IP116sAPGuideFragment.isSetAp = false;

		// swallow back presses on this page
		apActivity.setOnBackClickListener(new P70ApWifiActivity.OnBackClickListener() {
			@Override
			public boolean onBack() {
				return true;
			}
		});
	}

	/**
	 * Called by the start button. Finishing the activity ends the whole setup flow.
	 */
	public boolean onBack() {
		apActivity.finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.star_tbtn:
			onBack();
			break;
		default:
			break;
		}

	}

}
