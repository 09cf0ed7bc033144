package com.selnevik.fragment;


import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.Cache;
import com.selnevik.MainApplication;
import com.selnevik.OnFragmentBackListener;
import com.selnevik.SystemUtility;
import com.selnevik.activity.MainActivity;
import com.selnevik.database.AccountManager;
import com.selnevik.event.EventMessage;
import com.selnevik.event.SendMessage;
import com.selnevik.event.ViewUpdateShareDevice;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.MemoryCache;

/**
 * Base of the app's screens: the shared fields, the MainActivity forwards, the title bar reset,
 * back handling, the share requests and the commands sent to the cached camera.
 * It does not register on EventBus (subclasses do; EventBus 2 throws on a double register).
 */
public class SelnevikBaseFragment extends Fragment implements View.OnClickListener, OnFragmentBackListener {
	private static final Log LOG = Log.getLog();

	protected MainApplication mApp;
	protected Context mContext;
	protected AccountManager acMger;
	protected MemoryCache mMemoryCache;
	/** The host when it is MainActivity, else null. */
	protected MainActivity main;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
		mApp = MainApplication.mApp;
		acMger = MainApplication.AccountManager;
		mMemoryCache = mApp.getMemoryCache();
		main = context instanceof MainActivity ? (MainActivity) context : null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (main != null) {
			main.setOnFragmentBackListener(this);
		}
	}

	/** A screen shown again after one added over it was popped takes back the back key. */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && main != null) {
			main.setOnFragmentBackListener(this);
		}
	}

	@Override
	public void onClick(View v) {
	}

	public void onEvent(EventMessage event) {
	}

	/**
	 * Pops this screen off the back stack. A subclass that already popped it and then calls
	 * super gets true without a second pop. False when there is nothing to pop (or it is detached).
	 */
	@Override
	public boolean onBack() {
		FragmentManager fm = getFragmentManager();
		if (fm == null) {
			return false;
		}
		fm.executePendingTransactions();
		if (!isAdded() || isRemoving()) {
			return true;
		}
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			return true;
		}
		return false;
	}

	public Cache getCache() {
		return mApp.getCache();
	}

	public MemoryCache getMemoryCache() {
		return mMemoryCache;
	}

	public void setTouchModeAboveFull() {
		if (main != null) main.setTouchModeAboveFull();
	}

	public void setTouchModeAboveNone() {
		if (main != null) main.setTouchModeAboveNone();
	}

	public void hideActionTitle() {
		if (main != null) main.hideActionTitle();
	}

	public void showActionTitle() {
		if (main != null) main.showActionTitle();
	}

	public void showToggle() {
		if (main != null) main.showToggle();
	}

	/** Resets the activity's title bar; the caller then sets what it shows. */
	public void setActionTitle() {
		Activity a = getActivity();
		if (a == null) {
			return;
		}
		ImageView left = (ImageView) a.findViewById(R.id.ip116s_title_left_imgb);
		if (left != null) {
			left.setVisibility(View.VISIBLE);
			left.clearColorFilter();
			left.setOnClickListener(null);
		}
		View right = a.findViewById(R.id.ip116s_title_right_imgb);
		if (right != null) {
			right.setVisibility(View.GONE);
			right.setOnClickListener(null);
		}
		TextView center = (TextView) a.findViewById(R.id.ip116s_title_center_tv);
		if (center != null) {
			center.setText("");
			center.setVisibility(View.GONE);
			center.setOnClickListener(null);
		}
		View logo = a.findViewById(R.id.ip116s_title_center_imgv);
		if (logo != null) {
			logo.setVisibility(View.GONE);
		}
	}

	/** setActionTitle, then the back arrow (calling onBack) and text in the centre. */
	protected void initTitle(CharSequence text) {
		setActionTitle();
		ImageView back = (ImageView) getActivity().findViewById(R.id.ip116s_title_left_imgb);
		back.setImageResource(R.drawable.ip116s_ic_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		TextView title = (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
		title.setText(text);
		title.setVisibility(View.VISIBLE);
	}

	/** Shows fragment in content_frame over this screen, which back brings again. */
	protected void open(Fragment fragment) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void hideSoftKeyboard() {
		Activity a = getActivity();
		if (a == null) {
			return;
		}
		View focus = a.getCurrentFocus() != null ? a.getCurrentFocus() : getView();
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (focus != null && imm != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** Shares gid with email (modeId is the device type); subclasses say what follows. */
	public void addDevice(String gid, String modeId, String email, String shareName, String period,
			String time, String day, String auth) {
		SystemUtility.client().get(SystemUtility.addDevice2(email, gid, "", modeId, auth, period, time, day), new SystemUtility.Logged("addDevice"));
	}

	/** Removes gid from the account userEmail (ends a share, or deletes the user's own camera). */
	public void delDevice(String gid, String userEmail) {
		SystemUtility.client().get(SystemUtility.delteDevice2(userEmail, gid), new SystemUtility.Logged("delDevice") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The share list reloads once the server holds the change.
				EventBusFactory.postEvent(new ViewUpdateShareDevice());
			}
		});
	}

	/** Stores the name gid is shown under to the user userEmail it is shared with. */
	public void setShareAlias(String gid, String alias, String userEmail) {
		try {
			JSONObject device = new JSONObject();
			device.put("userEmail", userEmail);
			device.put("deviceID", gid);
			device.put("shareAlias", alias);
			SystemUtility.postJson(SystemUtility.AccountListInfo2(), new JSONObject().put("devices", new JSONArray().put(device)));
		} catch (JSONException e) {
			LOG.e("setShareAlias: " + e);
		}
	}

	/** 1 = privacy mode on (no video), 0 = off. */
	public void sendSetPrivMode_H(int mode) {
		sendSet("priv_mode", String.valueOf(mode));
	}

	/** The camera downloads and flashes the firmware at url, reporting fw_update_progress / fw_update_result. */
	public void sendSetFirmwareUpdate_H(String url) {
		sendSet("fw_update", url);
	}

	/** 1 = loop recording on the SD card (overwrite the oldest), 0 = off. */
	public void sendSDRecordRound_H(int round) {
		sendSet("sd_record_round", String.valueOf(round));
	}

	public void sendSetSDFormat_H() {
		sendSet("sd_format", "1");
	}

	/** Posts {"cmd":"set","key":"value"} for the camera in the cached device id. */
	private void sendSet(String key, String value) {
		String deviceId = getCache().getIP116DeviceId();
		try {
			String json = new JSONObject().put("cmd", "set").put(key, value).toString();
			EventBusFactory.postEvent(new SendMessage(deviceId, json));
		} catch (JSONException e) {
			LOG.e("sendSet: " + e);
		}
	}
}
