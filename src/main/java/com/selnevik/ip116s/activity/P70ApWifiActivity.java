package com.selnevik.ip116s.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.SystemUtility;
import com.selnevik.event.NetworkChangeEvent;
import com.selnevik.ip116s.fragment.IP116sAPGuideFragment;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;

/**
 * Add-camera wizard: a title bar and the content frame the AP fragments replace each other in.
 * The current page registers its back handling through setOnBackClickListener.
 */
public class P70ApWifiActivity extends FragmentActivity {

	private static final Log LOG = Log.getLog();

	public interface OnBackClickListener {
		boolean onBack();
	}

	public View back_button;
	private TextView title_tv;
	private OnBackClickListener mOnBackClickListener;

	/**
	 * The Wi-Fi page waits for the phone to leave the camera's access point; every connectivity
	 * change while the wizard is open is posted to it as a NetworkChangeEvent.
	 */
	private BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			EventBusFactory.postEvent(new NetworkChangeEvent(SystemUtility.isConnected(context)));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ip116s_ap_wifi_activity);
		back_button = findViewById(R.id.ip116s_title_left_imgb);
		title_tv = (TextView) findViewById(R.id.ip116s_title_center_tv);
		// The guide goes on the back stack too: the failed page's retry pops two entries
		// (failed, Wi-Fi list) and expects the guide below them.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.ip116s_ap_wifi_content, new IP116sAPGuideFragment())
					.addToBackStack(null).commit();
		}
		registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void setOnBackClickListener(OnBackClickListener listener) {
		mOnBackClickListener = listener;
	}

	public void setBackImage(int resId) {
		((ImageButton) back_button).setImageResource(resId);
	}

	public void showBack() {
		back_button.setVisibility(View.VISIBLE);
	}

	public void hideBack() {
		back_button.setVisibility(View.INVISIBLE);
	}

	public void setTitle(String title) {
		title_tv.setText(title);
	}

	@Override
	public void onBackPressed() {
		if (mOnBackClickListener != null && mOnBackClickListener.onBack()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(netReceiver);
	}
}
