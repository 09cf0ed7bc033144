/*
 * Runs the step that gives a device the phone's chosen Wi-Fi network while the phone is on the
 * device's own access point. Scan results from the device arrive as MediaMsgEvent JSON and fill a
 * sorted list that ends with an "others" entry for typing an SSID and auth mode by hand. The next
 * button sends the network through NativeAgent and starts timers on one Handler that acts as a
 * state machine. Leaving the device's access point leads to adding the device or refreshing the
 * device list. A matching online ViewUpdatePageEvent shows the success fragment, and a timeout
 * shows the failure fragment.
 */
package com.selnevik.ip116s.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selnevik.MainApplication;
import com.selnevik.NativeAgent;
import com.selnevik.SystemUtility;
import com.selnevik.activity.MainActivity;
import com.selnevik.database.Account;
import com.selnevik.event.EventMessage;
import com.selnevik.event.GetDeviceList;
import com.selnevik.event.MediaMsgEvent;
import com.selnevik.event.NetworkChangeEvent;
import com.selnevik.event.ViewUpdatePageEvent;
import com.selnevik.ip116s.IP116sNetConfActivity;
import com.selnevik.ip116s.IP116sSSIDInfoSeri;
import com.selnevik.ip116s.activity.P70ApWifiActivity;
import com.selnevik.ip116s.activity.P70ApWifiActivity.OnBackClickListener;
import com.selnevik.ip116s.adapter.IP116sWifiAdapter;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives bus events through the public onEvent methods once onCreate registers it, and handles
 * its own view clicks through onClick.
 */
@SuppressLint("NewApi")
public class IP116sAPGetWiFiFragment extends Fragment implements OnClickListener {

	private static final Log LOG = Log.getLog();
	private ProgressBar ip116s_wifilist_pbar, ip116_connecting_pbar;
	private ImageView ip116s_process_page_imgv;
	private EditText ip116s_process_set_pwd_et, ip116s_ssid_et2, ip116s_pwd_et2;
	private TextView ip116s_process_set_wifi_tv, ip116s_key_tv2;
	private RelativeLayout ip116_ap_other, ip116s_ap_rlt, ip116s_wifilist_rlt,ip116_pwd_rlt2;

	protected PopupWindow popupWindow;
	private ListView ip116s_wifilist_lv;
	/**
	 * Shared by reference with the adapter and read by position in the item click, so it must not
	 * be reordered or cleared between a redraw and a tap; after each parse its last entry is the
	 * "others" sentinel.
	 */
	private List<IP116sSSIDInfoSeri> mWifiLists = new ArrayList<IP116sSSIDInfoSeri>();
	private Button ip116s_next_btn, btn_get_wifilist;
	private ImageButton ip116_ap_pwd_eye_imgbtn,ip116_ap_pwd_eye_imgbtn2;
	private View view;
	private FragmentManager ftm;
	private boolean isstatus = false;
	/**
	 * True while the network list panel is open in place of the password field; flipped by tapping
	 * the SSID label or by picking a real network.
	 */
	private boolean showListView = false;
	private IP116sWifiAdapter wifiAdapter;
	/**
	 * Message codes for the handler; DEVICE_ONLINE and TIMEOUT each end a setup attempt, and
	 * haveSetWifiEnd lets only the first of them act.
	 */
	private final static int DEVICE_ONLINE = 0;
	private final static int WIFI_SUCCESS = 1;
	private final static int TIMEOUT = 2;
	private final static int WIFILIST_SUCCESS = 3;
	private final static int TIMEOUT_GETWIFI = 10;
	private final static int TIMEOUT_CHECK = 11;
	/**
	 * Keeps addDevice to one HTTP request at a time; it is cleared on request failure and in
	 * onStop, but not on success.
	 */
	private boolean isAdd = false;
	private String deviceId,email,pwd;
	private MainApplication mApp;
	/**
	 * True means the next eye tap reveals the matching password field; each tap that acts flips
	 * it.
	 */
	private boolean isChecked = true,isChecked2 = true;
	protected String otherAuthMode;
	protected String authMode;
	private P70ApWifiActivity apActivity;
	/**
	 * Set when the "others" row is chosen; the next button then reads the manual SSID and password
	 * fields and uses otherAuthMode.
	 */
	private boolean isOtherFlags = false;
	/**
	 * True from a valid next press until DEVICE_ONLINE; it gates NetworkChangeEvent handling and
	 * the extra timeout in onResume.
	 */
	private boolean startApSetWifi = false;
	/**
	 * Key taken from the device's password response with "/" turned into "_"; addDevice appends it
	 * to the admin key when it is non-empty.
	 */
	private String passwd_key;
	/**
	 * Localized label of the sentinel row; any list entry whose SSID equals this text is treated
	 * as the manual entry.
	 */
	private String other_word;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The cases feed each other. TIMEOUT_GETWIFI repeats until scan results arrive and
			// WIFILIST_SUCCESS fills the list. After the next press, TIMEOUT_CHECK or a network
			// event leads to WIFI_SUCCESS, which adds the device. DEVICE_ONLINE or TIMEOUT then
			// decides the result.
			switch (msg.what) {
			case DEVICE_ONLINE:
				if (haveSetWifiEnd)
					return;
				else
					haveSetWifiEnd = true;
				
				startApSetWifi = false;
				// Drops every pending message, including the 60 s TIMEOUT and any TIMEOUT_CHECK
				// poll, so the failure page cannot follow the success page.
				handler.removeCallbacksAndMessages(null);
				ip116_connecting_pbar.setVisibility(View.GONE);
				ip116s_next_btn.setVisibility(View.VISIBLE);			
				FragmentTransaction transaction = ftm.beginTransaction();
				transaction.replace(R.id.ip116s_ap_wifi_content, new IP116sAPSuccessfullyFragment());
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.addToBackStack(null);
			 	// Messages can run after the activity has saved its state, where a plain commit
			 	// would throw IllegalStateException.
			 	transaction.commitAllowingStateLoss();
				break;

			case TIMEOUT:
				if (haveSetWifiEnd)
					return;
				else
					haveSetWifiEnd = true;
				
				// TIMEOUT_GETWIFI and WIFILIST_SUCCESS are left pending here; only the messages of
				// the setup attempt are cancelled.
				handler.removeMessages(TIMEOUT);
				handler.removeMessages(WIFI_SUCCESS);
				handler.removeMessages(DEVICE_ONLINE);
				handler.removeMessages(TIMEOUT_CHECK);
				ip116_connecting_pbar.setVisibility(View.GONE);
				ip116s_next_btn.setVisibility(View.VISIBLE);
				FragmentTransaction transaction1 = ftm.beginTransaction();
				transaction1.replace(R.id.ip116s_ap_wifi_content, new IP116sAPFailedFragment());
				transaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction1.addToBackStack(null);
				transaction1.commitAllowingStateLoss();
				break;
			case WIFI_SUCCESS:
				handler.removeMessages(TIMEOUT_CHECK);
				// No local account leads to an add with type "300". An account with auth 0 only
				// triggers a device list refresh. Any other auth value also adds with "300".
				if (MainApplication.AccountManager.getAccount(deviceId) == null) {
					addDevice(deviceId, "300");
				} else {
					int auth = MainApplication.AccountManager.getAccount(deviceId).getAuth();
					if (auth == 0) {
						EventBusFactory.postEvent(new GetDeviceList(getActivity(), email, pwd));
					} else {
						addDevice(deviceId, "300");
					}
				}
				break;
			case TIMEOUT_CHECK:
				// once the phone has left the camera's access point, treat the Wi-Fi setup as done
				if (!CheckCurrentSSID()) {
					isstatus = true;
					handler.removeMessages(TIMEOUT_CHECK);
					handler.sendEmptyMessage(WIFI_SUCCESS);
				} else {
					isstatus = false;
					// The first check runs 20 s after the next press, then every 5 s (20, 25, 30 s
					// and so on) until the phone leaves the access point or the 60 s TIMEOUT ends
					// the attempt.
					handler.sendEmptyMessageDelayed(TIMEOUT_CHECK, 5 * 1000);
				}

				break;
			case WIFILIST_SUCCESS:
				// An empty list leaves the progress bar up. The parse always appends the sentinel,
				// so after a successful parse the size is at least 1.
				if (mWifiLists.size() > 0) {
					// The sentinel has signal 0, so with negative readings such as -40 and -70 the
					// order becomes others, -40, -70.
					sortWifiList(mWifiLists);
					wifiAdapter.setData(mWifiLists);
					wifiAdapter.notifyDataSetChanged();
					ip116s_wifilist_lv.setVisibility(View.VISIBLE);
					ip116s_wifilist_pbar.setVisibility(View.GONE);
				}
				// Asks the device for its password key each time the list arrives, until a
				// response has set passwd_key.
				if (passwd_key == null) {			
					NativeAgent.getInstance().onGetPasswdFetch(email, System.currentTimeMillis() / 1000);
				}
				break;
			case TIMEOUT_GETWIFI:
				if (mWifiLists.size() == 0) {
					// Schedules the next retry before sending, so requests repeat every 6 s while
					// the list stays empty; a scan result stops the loop by clearing every pending
					// message.
					handler.sendEmptyMessageDelayed(TIMEOUT_GETWIFI, 6000);
					
					String tz = TimeZone.getDefault().getID();
					NativeAgent.getInstance().getWifiAndSetTimeZone("device_ap_all", tz);
				}
				break;
			}
		}

	};
	/**
	 * Reset by each next press; read by DEVICE_ONLINE and TIMEOUT so that one outcome wins.
	 */
	private boolean haveSetWifiEnd = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration makes the onEvent methods live until onDestroy, which can be longer than
		// the view exists.
		EventBusFactory.getInstance().register(this);
		passwd_key = null;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		other_word = getString(R.string.selnevik_others);
		ftm = getActivity().getSupportFragmentManager();

		// Inflated without a parent, so the root's layout params are not taken from the container.
		view = inflater.inflate(R.layout.ip116s_frag_process_set_wifi, null);
		initTitle();
		initFindById();

		isChecked = true;
		isChecked2 = true;
		if (mApp == null) {
			mApp = (MainApplication) getActivity().getApplication();
		}
		email = mApp.getCache().getUsername();
		pwd = mApp.getCache().getPassword();
		startApSetWifi = false;
		// mWifiLists is a field that survives view recreation, so a view rebuilt with a list
		// already loaded does not start the 6 s polling again.
		if (mWifiLists.size() == 0) {
			handler.sendEmptyMessageDelayed(TIMEOUT_GETWIFI, 6000);
		}
		return view;
	}
	
	/**
	 * Points the host activity's back button and back key at this fragment manager's back stack,
	 * so back pops a fragment rather than finishing the activity.
	 */
	private void initTitle() {
		apActivity = (P70ApWifiActivity) getActivity();	
		apActivity.back_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ftm.popBackStack();				
			}
		});
		apActivity.setOnBackClickListener(new OnBackClickListener() {		
			@Override
			public boolean onBack() {
				ftm.popBackStack();				
				return true;
			}
		});		
	}

	private void initFindById() {

		ip116s_wifilist_rlt = (RelativeLayout) view.findViewById(R.id.ip116s_wifilist_rlt);
		ip116s_wifilist_pbar = (ProgressBar) view.findViewById(R.id.ip116s_wifilist_pbar);
		ip116_connecting_pbar = (ProgressBar) view.findViewById(R.id.ip116_connecting_pbar);
		ip116s_process_page_imgv = (ImageView) view.findViewById(R.id.ip116s_process_page_imgv);

		ip116s_process_set_wifi_tv = (TextView) view.findViewById(R.id.ip116s_process_set_wifi_tv);
		ip116s_process_set_pwd_et = (EditText) view.findViewById(R.id.ip116s_process_set_pwd_et);
		ip116_ap_pwd_eye_imgbtn = (ImageButton) view.findViewById(R.id.ip116_ap_pwd_eye_imgbtn);
		ip116_ap_other = (RelativeLayout) view.findViewById(R.id.ip116_ap_other);
		ip116s_ap_rlt = (RelativeLayout) view.findViewById(R.id.ip116s_ap_rlt);
		ip116_pwd_rlt2 = (RelativeLayout) view.findViewById(R.id.ip116_pwd_rlt2);
		ip116s_wifilist_lv = (ListView) view.findViewById(R.id.ip116s_wifilist_lv);
		ip116s_next_btn = (Button) view.findViewById(R.id.ip116s_next_btn);
		btn_get_wifilist = (Button) view.findViewById(R.id.btn_get_wifilist);

		ip116s_process_set_wifi_tv.setOnClickListener(this);
		ip116_ap_pwd_eye_imgbtn.setOnClickListener(this);
		btn_get_wifilist.setOnClickListener(this);
		ip116s_next_btn.setOnClickListener(this);
		// The adapter gets the same list object that parseAPWiFi fills and sortWifiList reorders.
		wifiAdapter = new IP116sWifiAdapter(getActivity(), mWifiLists);
		ip116s_wifilist_lv.setAdapter(wifiAdapter);

		// Starts in list mode; the manual "others" panel and its password row appear only after
		// the sentinel row is picked.
		ip116_ap_other.setVisibility(View.GONE);
		ip116s_ap_rlt.setVisibility(View.VISIBLE);
		ip116s_ssid_et2 = (EditText) view.findViewById(R.id.ip116s_process_set_ssid_et2);
		ip116s_pwd_et2 = (EditText) view.findViewById(R.id.ip116s_process_set_pwd_et2);
		ip116s_key_tv2 = (TextView) view.findViewById(R.id.ip116s_process_set_key_tv2);
		ip116_ap_pwd_eye_imgbtn2 = (ImageButton) view.findViewById(R.id.ip116_ap_pwd_eye_imgbtn2);
		ip116_ap_pwd_eye_imgbtn2.setOnClickListener(this);
		ip116s_key_tv2.setOnClickListener(this);
			
		// Inflated once and reused by every PopupWindow that the auth-mode label creates.
		final View contxtView = LayoutInflater.from(getActivity()).inflate(R.layout.selnevik_wifi_others_list, null);
		TextView openTextView = (TextView) contxtView.findViewById(R.id.opne_tv);
		TextView wepTextView = (TextView) contxtView.findViewById(R.id.wep_tv);
		TextView wpaTextView = (TextView) contxtView.findViewById(R.id.wpa_tv);
		TextView wpa2TextView = (TextView) contxtView.findViewById(R.id.wpa2_tv);

		// Each auth option stores its mode string, shows its label and dismisses the popup; OPEN
		// also hides the password row, while the others show it.
		openTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				otherAuthMode = "OPEN";
				ip116s_key_tv2.setText(getString(R.string.selnevik_nothing));
				ip116_pwd_rlt2.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		});

		wepTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				otherAuthMode = "WEP";
				ip116s_key_tv2.setText(getString(R.string.selnevik_wep));
				ip116_pwd_rlt2.setVisibility(View.VISIBLE);
				popupWindow.dismiss();
			}
		});

		wpaTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				otherAuthMode = "WPA";
				ip116s_key_tv2.setText(getString(R.string.selnevik_wpa));
				ip116_pwd_rlt2.setVisibility(View.VISIBLE);
				popupWindow.dismiss();
			}
		});

		wpa2TextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				otherAuthMode = "WPA2";
				ip116s_key_tv2.setText(getString(R.string.selnevik_wpa2));
				ip116_pwd_rlt2.setVisibility(View.VISIBLE);
				popupWindow.dismiss();
			}
		});		
		
		// Replaces the listener set on this label a few lines above, so taps open the auth popup
		// instead of reaching the fragment's onClick.
		ip116s_key_tv2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new window is built on each tap, as wide as the label, and dropped down right
				// under it.
				popupWindow = new PopupWindow(contxtView, ip116s_key_tv2.getWidth(), LayoutParams.WRAP_CONTENT, true);
				popupWindow.setTouchable(true);
				popupWindow.showAsDropDown(ip116s_key_tv2, 0, 0);
			}
		});

		ip116s_wifilist_lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IP116sSSIDInfoSeri wifiInfo = mWifiLists.get(position);
				
				// The sentinel row has an empty auth mode; that value is replaced by otherAuthMode
				// when the next button runs in manual mode.
				authMode = mWifiLists.get(position).getWifiAuthMode();
				String ssid = wifiInfo.getWifiSsid();
				if(ssid.equals(other_word)){
					ip116_ap_other.setVisibility(View.VISIBLE);
					ip116s_ap_rlt.setVisibility(View.GONE);	
					ip116_pwd_rlt2.setVisibility(View.VISIBLE);
					isOtherFlags = true;
				}else{
					ip116s_process_set_wifi_tv.setText(ssid);
					ip116s_wifilist_rlt.setVisibility(View.GONE);
					ip116s_process_set_pwd_et.setVisibility(View.VISIBLE);
					showListView = false;
					isOtherFlags = false;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Leaves manual mode and goes back to the list layout without asking the device for a new
		// scan.
		case R.id.btn_get_wifilist:
			ip116_ap_other.setVisibility(View.GONE);
			ip116s_ap_rlt.setVisibility(View.VISIBLE);
			ip116_pwd_rlt2.setVisibility(View.GONE);
			isOtherFlags = false;
			break;
		case R.id.ip116s_process_set_wifi_tv:
			// While the list is still empty, a spinner is shown in place of the list.
			if (!showListView) {
				ip116s_wifilist_rlt.setVisibility(View.VISIBLE);
				ip116s_process_set_pwd_et.setVisibility(View.GONE);
				if (mWifiLists.size() > 0) {
					ip116s_wifilist_lv.setVisibility(View.VISIBLE);
					ip116s_wifilist_pbar.setVisibility(View.GONE);
				} else {
					ip116s_wifilist_lv.setVisibility(View.GONE);
					ip116s_wifilist_pbar.setVisibility(View.VISIBLE);
				}
				showListView = true;
			} else {
				ip116s_wifilist_rlt.setVisibility(View.GONE);
				ip116s_process_set_pwd_et.setVisibility(View.VISIBLE);
				showListView = false;
			}
			break;

		case R.id.ip116_ap_pwd_eye_imgbtn:
			String pwd1 = ip116s_process_set_pwd_et.getText().toString();
			// Nothing to reveal in an empty field, so the icon and isChecked stay as they are.
			if(pwd1==null || pwd1.length()==0)
				return;
			
			if (isChecked) {
				// setSelection keeps the cursor at the end after the input type changes.
				ip116s_process_set_pwd_et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				ip116_ap_pwd_eye_imgbtn.setImageResource(R.drawable.selnevik_eye_show);
				ip116s_process_set_pwd_et.setSelection(ip116s_process_set_pwd_et.getText().toString().length());
			} else {
				// Restores masking; setSelection puts the cursor back at the end after the input
				// type change.
				ip116s_process_set_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ip116_ap_pwd_eye_imgbtn.setImageResource(R.drawable.selnevik_eye_hide);
				ip116s_process_set_pwd_et.setSelection(ip116s_process_set_pwd_et.getText().toString().length());
			}
			isChecked = !isChecked;
			break;
			
		case R.id.ip116_ap_pwd_eye_imgbtn2:
			String pwd2 = ip116s_pwd_et2.getText().toString();
			if(pwd2==null || pwd2.length()==0)
				return;
			
			if (isChecked2) {
				ip116s_pwd_et2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				ip116_ap_pwd_eye_imgbtn2.setImageResource(R.drawable.selnevik_eye_show);
				ip116s_pwd_et2.setSelection(ip116s_pwd_et2.getText().toString().length());
			} else {
				ip116s_pwd_et2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ip116_ap_pwd_eye_imgbtn2.setImageResource(R.drawable.selnevik_eye_hide);
				ip116s_pwd_et2.setSelection(ip116s_pwd_et2.getText().toString().length());
			}
			isChecked2 = !isChecked2;
			break;

		case R.id.ip116s_next_btn:
			// Moves focus from the first password field to the second one before the values are
			// read.
			ip116s_process_set_pwd_et.clearFocus();
			ip116s_pwd_et2.setFocusable(true);
			ip116s_pwd_et2.setFocusableInTouchMode(true);
			ip116s_pwd_et2.requestFocus();
			ip116s_pwd_et2.findFocus();

			String SSID, passwd;

			if (isOtherFlags) {
				SSID = ip116s_ssid_et2.getText().toString();
				passwd = ip116s_pwd_et2.getText().toString();
				authMode = otherAuthMode;
			} else {
				SSID = ip116s_process_set_wifi_tv.getText().toString();
				passwd = ip116s_process_set_pwd_et.getText().toString();
			}
			// An empty SSID returns with no message sent and no timer started.
			if (SSID == null || SSID.equals("")) {
				return;
			}

			// An empty password forces OPEN whatever mode was picked; for example, WPA2 with no
			// password is sent as OPEN with "".
			if (passwd == null || passwd.equals("")) {
				authMode = "OPEN";
				passwd = "";
			} 

			startApSetWifi = true;
			// A new attempt: its own success or timeout ends it, whatever ended the last one.
			haveSetWifiEnd = false;
			String userName = mApp.getCache().getUsername();
			NativeAgent.getInstance().sendWiFiSet(0, SSID, passwd, authMode, userName);
			// The attempt fails at 60 s unless DEVICE_ONLINE comes first; the first access point
			// check runs at 20 s.
			handler.sendEmptyMessageDelayed(TIMEOUT, 60 * 1000);
			handler.sendEmptyMessageDelayed(TIMEOUT_CHECK, 20 * 1000);
			ip116_connecting_pbar.setVisibility(View.VISIBLE);
			ip116s_next_btn.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * onStop has cleared every pending message, so coming back mid-attempt gives a fresh 40 s
	 * TIMEOUT. No TIMEOUT_CHECK is posted again, so success then depends on NetworkChangeEvent.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(startApSetWifi)
			handler.sendEmptyMessageDelayed(TIMEOUT, 40 * 1000);
	}

	/**
	 * Takes two kinds of device reply, both wrapped as a "message" string holding a "response"
	 * string: a scan result, found by its "scan_result_array" text, or a password response with a
	 * "passwd" field.
	 */
	public void onEvent(MediaMsgEvent event) {
		String eventmsgs = event.getMsg();
		
		if (eventmsgs.contains("scan_result_array")){
			// Stops the TIMEOUT_GETWIFI retry loop before the list is rebuilt; any other pending
			// message is dropped as well.
			handler.removeCallbacksAndMessages(null);
			parseAPWiFi(eventmsgs);
		}else{
			try {
				JSONObject messageJson1 = new JSONObject(eventmsgs);
				String content = messageJson1.getString("message");
				JSONObject messageJson2 = new JSONObject(content);
				String content1 = messageJson2.getString("response");
				// A reply that lacks any of these fields ends in the catch and leaves passwd_key
				// unchanged.
				passwd_key = new JSONObject(content1).getString("passwd");
				if (passwd_key != null) {
					passwd_key = passwd_key.replaceAll("/", "_");				
				}			
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Parses the nested JSON in three steps, keeps the device id for later adding, and rebuilds
	 * mWifiLists from the scan entries. It then appends the sentinel and posts WIFILIST_SUCCESS so
	 * that the adapter is updated from the handler.
	 */
	public void parseAPWiFi(String msg) {
		try {
			JSONObject messageJson1 = new JSONObject(msg);
			String content = messageJson1.getString("message");

			JSONObject messageJson2 = new JSONObject(content);
			String content1 = messageJson2.getString("response");

			deviceId = new JSONObject(content1).getString("device_id");
			// Stores the device id in the application cache as well as in deviceId, which
			// WIFI_SUCCESS and ViewUpdatePageEvent use.
			MainApplication.mApp.getCache().setIP116DeviceId(deviceId);
			String scanResultArray = new JSONObject(content1).getString("scan_result_array");

			JSONArray jsonArray = new JSONArray(scanResultArray);
			// Any earlier scan is discarded, so repeated scan replies replace the list rather than
			// add to it.
			mWifiLists.clear();
			for (int i = 0, size = jsonArray.length(); i < size; i++) {
				String wifiInfoString = jsonArray.getString(i);
				JSONObject scanResult = new JSONObject(wifiInfoString);
				Iterator<?> it = scanResult.keys();
				IP116sSSIDInfoSeri wifiInfo = new IP116sSSIDInfoSeri();
				// Only "ssid", "rssi" and "auth_mode" are read, and empty values are skipped;
				// other keys are ignored.
				while (it.hasNext()) {
					String key = it.next().toString();
					String value = scanResult.getString(key);

					if (key.equals("ssid")) {
						if (value != null && value.length() != 0)
							wifiInfo.setWifiSsid(value);
					} else if (key.equals("rssi")) {
						if (value != null && value.length() != 0)
							wifiInfo.setWifiSingnal(Integer.valueOf(value));
					} else if (key.equals("auth_mode")) {
						if (value != null && value.length() != 0) {
							wifiInfo.setWifiAuthMode(value);
						}
					}
				}

				// Entries without an SSID are dropped, so hidden networks do not appear in the
				// list.
				if (wifiInfo.getWifiSsid() != null)
					mWifiLists.add(wifiInfo);
			}
			// The manual-entry sentinel goes after the real entries, with signal 0 and an empty
			// auth mode.
			IP116sSSIDInfoSeri wifiInfo = new IP116sSSIDInfoSeri();
			
			wifiInfo.setWifiSsid(other_word);
			wifiInfo.setWifiSingnal(0);
			wifiInfo.setWifiAuthMode("");
			mWifiLists.add(wifiInfo);
			handler.sendEmptyMessageDelayed(WIFILIST_SUCCESS, 200);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only during an attempt. A connected network that is not the device's access point
	 * schedules WIFI_SUCCESS after 1 s, and removing any earlier one first folds a burst of events
	 * into one.
	 */
	public void onEvent(NetworkChangeEvent event) {
		if (!startApSetWifi)
			return;

		if (event.isConnected == true) {
			if (!CheckCurrentSSID()) {
				isstatus = true;
				handler.removeMessages(WIFI_SUCCESS);
				handler.sendEmptyMessageDelayed(WIFI_SUCCESS, 1000);
			} else {
				isstatus = false;
			}
		} else {
			isstatus = false;
		}
	}

	/**
	 * Sorts in place in descending signal order; Collections.sort is stable, so networks with
	 * equal signal keep their scan order.
	 */
	public synchronized void sortWifiList(List<IP116sSSIDInfoSeri> wifiList) {
		if (null == wifiList || wifiList.size() <= 0) {
			return;
		}
		Collections.sort(wifiList, new Comparator<IP116sSSIDInfoSeri>() {
			@Override
			public int compare(IP116sSSIDInfoSeri lhs, IP116sSSIDInfoSeri rhs) {
				// strongest signal first
				if (lhs.getWifiSingnal() < (rhs.getWifiSingnal())) {
					return 1;
				} else if (lhs.getWifiSingnal() > rhs.getWifiSingnal()) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}

	/**
	 * An online report for the device being set up schedules DEVICE_ONLINE after 2 s; reports for
	 * other devices, or before deviceId is known, are ignored.
	 */
	public void onEvent(ViewUpdatePageEvent event) {
		Account account = event.getAccount();
		String devId = account.getGid();
		int online = account.getOnline();

		if (devId != null && deviceId != null){
			if (deviceId.equals(devId) && (online == 1)) {
				handler.sendEmptyMessageDelayed(DEVICE_ONLINE, 2 * 1000);
			}
		}

	}

	// true while the phone is still connected to the camera's own access point
	private boolean CheckCurrentSSID() {
		try {
			// Goes through MainActivity's static context rather than this fragment's activity.
			WifiManager wifiManager = (WifiManager) MainActivity.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (isNetworkAvailable() && wifiManager.isWifiEnabled()) {
				String SSID = wifiManager.getConnectionInfo().getSSID();
				if (SSID != null) {
					// getSSID returns the name inside double quotes; turning them into spaces and
					// trimming gives the bare name, and indexOf == 0 is a prefix test.
					SSID = SSID.replace('"', ' ').trim();
					if (SSID.indexOf("WiFi Cam") == 0) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}

		} catch (Exception e) {

		}
		// Reached after any exception, so an error counts as being off the device's access point.
		return false;
	}

	/**
	 * True only when an active network exists and reports connected; a detached fragment or any
	 * exception gives false.
	 */
	private boolean isNetworkAvailable() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Builds the add URL from cached credentials and sends it with an async GET. On success it
	 * marks the AP add as done and asks for the device list; on failure it allows another try.
	 */
	private void addDevice(final String deviceId, String devType) {
		if (isAdd)
			return;
		
		isAdd = true;
        String key = SystemUtility.AM_AUTH_ADMIN;
		final String email = MainApplication.mApp.getCache().getUsername();
        final String pwd = MainApplication.mApp.getCache().getPassword();
        String userTimeZone = TimeZone.getDefault().getID();
		// The time zone ID loses its slashes, for example "Europe/Oslo" becomes "Europe-Oslo".
		userTimeZone = userTimeZone.replace("/", "-");
		if (passwd_key != null && !passwd_key.isEmpty()) {
			// With a fetched key the value becomes the admin constant, a colon, then passwd_key;
			// without one the admin constant is sent alone.
			key += ":"+passwd_key;
		}
        String url = SystemUtility.addDevice2(email, deviceId, userTimeZone, devType, key,"","","");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                // isAdd stays true after success, so later WIFI_SUCCESS messages do not add again
                // until onStop resets it.
                IP116sNetConfActivity.is_AP_ADD_OK = true;
                String pwd = MainApplication.mApp.getCache().getPassword();
                EventBusFactory.postEvent(new GetDeviceList(getActivity(), email, pwd));
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                IP116sAPGetWiFiFragment.this.isAdd = false;
            }
        });
	}
	
	public void onEvent(EventMessage event) {
	}
	
	/**
	 * Resets the add guard and clears every pending message, so an attempt in progress loses its
	 * timers until onResume posts a new timeout.
	 */
	@Override
	public void onStop() {
		super.onStop();
		this.isAdd = false;
		handler.removeCallbacksAndMessages(null);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		handler.removeCallbacksAndMessages(null);
	}
	/**
	 * Matches the registration in onCreate; after this no onEvent method is called.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBusFactory.getInstance().unregister(this);
	}
	
}
