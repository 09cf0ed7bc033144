/*
 * Walks the user through a three-page wizard to join the phone to the device's own Wi‑Fi access
 * point, then hands off to the Wi‑Fi list fragment. The static pageCount (1–3) selects which
 * layout, step image and texts are visible. Next and back taps move it forward and back, and the
 * activity back button goes through back(). To join the access point, the user is sent to system
 * settings with the static isSetAp set. On return, onResume starts polling through handler
 * messages until CheckCurrentSSID succeeds or the retries run out, and the outcome is recorded in
 * apState. Both statics are shared with other fragments in this package, which reset them.
 */
package com.selnevik.ip116s.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.NativeAgent;
import com.selnevik.SystemUtility;
import com.selnevik.activity.MainActivity;
import com.selnevik.ip116s.activity.P70ApWifiActivity;
import com.selnevik.utils.Log;

import java.util.TimeZone;

@SuppressLint("NewApi")
public class IP116sAPGuideFragment extends Fragment implements View.OnClickListener {

	private static final int START_ANIM = 0;
	private static final int SET_AP_WIFI = 1;
	/**
	 * Only the activity back button's listener writes this, resetting it to false.
	 */
	public boolean isAp = false;
	private WifiManager wifiManager;
	private FragmentManager ftm;
	private ImageView ip116s_process_imgv;
	private TextView ip116s_process_tv;
	private Button ip116s_next_btn;
	private Button ip116s_back_btn;
	private Button ip116s_next_btn2;
	private RelativeLayout ip116_process_ly1;
	private RelativeLayout ip116_process_ly2;
	private TextView ip116_s_process_tv_3;
	private ProgressBar ip116_ap_connecting_pbar;

	private ImageView ip116s_process_page_imgv;
	private LinearLayout page_ll;
	/**
	 * Static, so the current page survives view recreation, and onResume can restore page 3 from
	 * it.
	 */
	public static int pageCount = 1;
	private View view;
	private P70ApWifiActivity apActivity;
	/**
	 * Set when the user is sent to system settings to join the access point. While it is true,
	 * onResume polls the SSID and the delayed START_ANIM does nothing.
	 */
	public static boolean isSetAp = false;
	/**
	 * Retry counter for the SSID poll. onResume starts it at 1, so a failing poll checks twice,
	 * about one second apart, before giving up.
	 */
	private int count = 0;
	/**
	 * 0 = not checked yet, 1 = the poll saw the device's access point, 2 = polling gave up.
	 */
	private int apState = 0;
	private static final Log LOG = Log.getLog();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSetAp = false;
		apState = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ftm = getActivity().getSupportFragmentManager();
		view = inflater.inflate(R.layout.ip116s_frag_process_guide, null);
		apActivity = (P70ApWifiActivity) getActivity();
		initTitle();
		initFindById();
		return view;
	}

	private void initTitle() {
		apActivity.setOnBackClickListener(new P70ApWifiActivity.OnBackClickListener() {
			@Override
			public boolean onBack() {
				back();
				return true;
			}
		});
		apActivity.setBackImage(R.drawable.ip116s_ic_back);
		apActivity.back_button
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Resets pageCount, apState and isAp, but not isSetAp, before leaving.
						pageCount = 1;
						apState = 0;
						isAp = false;
						apActivity.finish();
					}
				});
		apActivity.showBack();
	}

	private void initFindById() {
		page_ll = (LinearLayout) view
				.findViewById(R.id.ip116s_process_page_guide_ll);
		ip116s_process_page_imgv = (ImageView) view
				.findViewById(R.id.ip116s_process_page_imgv);
		ip116s_process_imgv = (ImageView) view
				.findViewById(R.id.ip116s_process_imgv);
		ip116s_process_tv = (TextView) view
				.findViewById(R.id.ip116s_process_tv);

		ip116_process_ly1 = (RelativeLayout) view
				.findViewById(R.id.ip116_process_ly1);

		ip116_process_ly2 = (RelativeLayout) view
				.findViewById(R.id.ip116_process_ly2);

		ip116s_next_btn = (Button) view.findViewById(R.id.ip116s_next_btn);
		ip116s_back_btn = (Button) view.findViewById(R.id.ip116s_back_btn);
		ip116s_next_btn2 = (Button) view.findViewById(R.id.ip116s_next_btn2);

		ip116_process_ly1.setVisibility(View.VISIBLE);
		ip116_ap_connecting_pbar = (ProgressBar) view
				.findViewById(R.id.ip116_ap_connecting_pbar);
		ip116_process_ly2.setVisibility(View.GONE);

		ip116s_next_btn.setOnClickListener(this);
		ip116s_back_btn.setOnClickListener(this);
		ip116s_next_btn2.setOnClickListener(this);

		ip116_s_process_tv_3 = (TextView) view
				.findViewById(R.id.ip116s_process_tv_3);
		ip116_s_process_tv_3.setVisibility(View.GONE);
		// Delayed 200 ms. If isSetAp is already true by then, the handler skips the page‑1 image.
		handler.sendEmptyMessageDelayed(START_ANIM, 200);
		
		setPageTopLayout(SystemUtility.dip2px(getActivity(), 20));
	}

	/**
	 * Created on the main thread, so every message, and with it every view change below, runs on
	 * the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_ANIM:
				if (!isSetAp) {
					startAnim();
				}
				break;
			case SET_AP_WIFI:
				// poll a few times for the phone to join the device's access point
				if (CheckCurrentSSID()) {
					// Success stops any queued retry, hides the progress bar and restores the next
					// button. On page 3 the user can then continue with it.
					apState = 1;
					handler.removeMessages(SET_AP_WIFI);
					ip116_ap_connecting_pbar.setVisibility(View.GONE);
					ip116s_next_btn.setVisibility(View.VISIBLE);
				} else {
					// Trace from onResume: count=1 fails, goes to 2 and reposts. Then count=2
					// fails, so apState becomes 2, the dialog shows, and isSetAp is cleared so the
					// page stops polling.
					if (count < 2) {
						count++;
						handler.sendEmptyMessageDelayed(SET_AP_WIFI, 1000);
					} else {
						apState = 2;
						ip116_ap_connecting_pbar.setVisibility(View.GONE);
						ip116s_next_btn.setVisibility(View.VISIBLE);
						showApFailDialog();
						isSetAp = false;
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Runs on return from system settings. The count of 0 set before launching settings is
		// overwritten here with 1.
		if (isSetAp) {
			count = 1;
			ip116_ap_connecting_pbar.setVisibility(View.VISIBLE);
			ip116s_next_btn.setVisibility(View.GONE);
			handler.sendEmptyMessageDelayed(SET_AP_WIFI, 1000);
		}
		// A recreated view comes up on page 1 from initFindById, so page 3 is reapplied here from
		// the static pageCount.
		if (pageCount == 3) {
			ip116_process_ly1.setVisibility(View.VISIBLE);
			ip116_process_ly2.setVisibility(View.GONE);
			ip116s_process_page_imgv.setBackgroundResource(R.drawable.ip116s_step3);
			
			ip116s_process_imgv.setImageResource(R.drawable.ip116s_phone);
			ip116s_process_imgv.setVisibility(View.VISIBLE);
			ip116s_process_tv.setVisibility(View.GONE);
			ip116_s_process_tv_3.setVisibility(View.VISIBLE);
			ip116s_next_btn.setText(R.string.ap_wifi_list);
		}
	}

	private void setAlphaAni() {
		// Replaces the image with the animation resource before reading it back, so the cast to
		// AnimationDrawable matches.
		ip116s_process_imgv.setImageResource(R.drawable.ip116_ap_wifi_anim);
		AnimationDrawable animation = (AnimationDrawable) ip116s_process_imgv
				.getDrawable();
		animation.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ip116s_back_btn:
			pageCount = 1;
			ip116_process_ly1.setVisibility(View.VISIBLE);
			ip116_process_ly2.setVisibility(View.GONE);
			ip116s_process_page_imgv.setBackgroundResource(R.drawable.ip116s_step1);
			
			startAnim();
			ip116s_process_tv.setText(R.string.ip116_process_step1);
			ip116s_next_btn.setText(R.string.selnevik_next);
			
			ip116s_process_tv.setVisibility(View.VISIBLE);
			ip116_s_process_tv_3.setVisibility(View.GONE);
			break;
		case R.id.ip116s_next_btn:
			if (pageCount == 1) {
				ip116_process_ly1.setVisibility(View.GONE);
				ip116_process_ly2.setVisibility(View.VISIBLE);
				ip116s_process_page_imgv.setBackgroundResource(R.drawable.ip116s_step2);
				
				setAlphaAni();
				ip116s_process_tv.setText(R.string.ip116_process_step2);
				pageCount = 2;
				// Disconnects the native connection as the user moves to the access-point step.
				NativeAgent.getInstance().onDisConnect();
				
				setPageTopLayout(SystemUtility.dip2px(getActivity(), 30));
			} else if (pageCount == 3) {
				// Rechecks the SSID because the phone may have left the access point since polling
				// set apState to 1.
				if (apState == 1 && CheckCurrentSSID()) {
					String timeZoneId = TimeZone.getDefault()
							.getID();
					// Sends the literal "device_ap_all" with the phone's default time zone id,
					// then shows the Wi‑Fi list fragment on the back stack.
					NativeAgent.getInstance().getWifiAndSetTimeZone("device_ap_all",
							timeZoneId);
					FragmentTransaction tran = ftm.beginTransaction();
					IP116sAPGetWiFiFragment getWiFiFrag = new IP116sAPGetWiFiFragment();
					tran.replace(R.id.ip116s_ap_wifi_content, getWiFiFrag);
					tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					tran.addToBackStack(null);
					tran.commit();
				} else {
					// If the check fails here, the user goes back to settings, and onResume will
					// poll again because isSetAp is set.
					count = 0;
					isSetAp = true;
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				}
			}
			break;
		case R.id.ip116s_next_btn2:
			pageCount = 3;
			ip116_process_ly1.setVisibility(View.VISIBLE);
			ip116_process_ly2.setVisibility(View.GONE);
			ip116s_process_page_imgv.setBackgroundResource(R.drawable.ip116s_step3);
			
			ip116s_process_imgv.setImageResource(R.drawable.ip116s_phone);
			ip116s_process_tv.setText(R.string.ip116_process_step3);
			ip116s_next_btn.setText(R.string.ap_wifi_list);
			
			ip116s_process_tv.setVisibility(View.GONE);
			ip116_s_process_tv_3.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	private void showApFailDialog() {

		// Shown when polling gives up. OK sends the user to system settings with polling re‑armed,
		// and Cancel only closes the dialog.
		final Dialog dialog = new Dialog(getActivity(),
				R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The content view is set after show(), and the buttons are looked up only after that,
		// from the dialog.
		window.setContentView(R.layout.ap_wifi_fail_connection);
		Button prv_dialog_ok = (Button) dialog.findViewById(R.id.prv_dialog_ok);
		prv_dialog_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				count = 0;
				isSetAp = true;
				startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
		});

		Button prv_dialog_cancel = (Button) dialog
				.findViewById(R.id.prv_dialog_cancel);
		prv_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Connected only if a network is active, Wi‑Fi is on, and the SSID starts with "WiFi Cam". Any
	 * exception also yields false.
	 */
	private boolean CheckCurrentSSID() {
		boolean isConn = false;
		try {
			// Uses the static MainActivity.context, not this fragment's activity, to get the Wi‑Fi
			// service.
			wifiManager = (WifiManager) MainActivity.context
					.getSystemService(Context.WIFI_SERVICE);
			if (isNetworkAvailable() && wifiManager.isWifiEnabled()) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String connectSSID = wifiInfo.getSSID();
				if (connectSSID != null) {
					// Android reports SSIDs wrapped in double quotes. Replacing each quote with a
					// space and trimming turns "\"WiFi Cam…\"" into "WiFi Cam…" so the prefix test
					// at index 0 can match.
					connectSSID = connectSSID.replace('"', ' ').trim();
					if (connectSSID.indexOf("WiFi Cam") == 0) {
						isConn = true;
					} else {
						isConn = false;
					}
				} else {
					isConn = false;
				}
			} else {
				isConn = false;
			}
		} catch (Exception e) {

		}
		return isConn;
	}
	
	private boolean isNetworkAvailable() {
		boolean isConnected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// A missing active network counts as not connected, and so does any exception.
			isConnected = ni != null && ni.isConnected();
		} catch (Exception e) {
		}
		return isConnected;
	}

	private void startAnim() {
		// Page 1 uses a 20 dp top margin, and page 2 sets 30 dp.
		setPageTopLayout(SystemUtility.dip2px(getActivity(), 20));
		ip116s_process_imgv.setImageResource(R.drawable.ip116_step_1);
	}

	/**
	 * 控制图片顶部距离
	 * @param topMargin
	 */
	private void setPageTopLayout(int topMargin) {
		LinearLayout.LayoutParams pageLayoutParams = (LinearLayout.LayoutParams)page_ll.getLayoutParams();
		pageLayoutParams.topMargin=topMargin; 
		page_ll.setLayoutParams(pageLayoutParams);
	}
	
	/**
	 * Steps one page back: 3→2, 2→1, and on page 1 it finishes the activity after clearing the
	 * shared state. Always returns true, so the activity treats the press as handled.
	 */
	public boolean back() {
		if (3 == pageCount) {
			ip116_process_ly1.setVisibility(View.GONE);
			ip116_process_ly2.setVisibility(View.VISIBLE);
			ip116s_process_page_imgv.setBackgroundResource(R.drawable.ip116s_step2);
			setAlphaAni();
			ip116s_process_tv.setText(R.string.ip116_process_step2);
			pageCount = 2;

			ip116s_process_tv.setVisibility(View.VISIBLE);
			ip116_s_process_tv_3.setVisibility(View.GONE);
		} else if (2 == pageCount) {
			pageCount = 1;
			ip116_process_ly1.setVisibility(View.VISIBLE);
			ip116_process_ly2.setVisibility(View.GONE);
			ip116s_process_page_imgv.setBackgroundResource(R.drawable.ip116s_step1);
			
			startAnim();
			ip116s_process_tv.setText(R.string.ip116_process_step1);

			ip116s_next_btn.setText(R.string.selnevik_next);
		} else if (1 == pageCount) {
			apActivity.finish();
			isSetAp = false;
			count = 0;
			pageCount = 1;
			apState = 0;
		}
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops queued START_ANIM and SET_AP_WIFI messages so none touches the destroyed views.
		handler.removeCallbacksAndMessages(null);
		// Clearing the drawable releases the image, and with it any animation frames, held by the
		// view.
		ip116s_process_imgv.setImageDrawable(null);
		ip116s_process_imgv = null;
		System.gc();
	}
}
