/*
 * An Android support fragment that edits how one device is shared with one user: full access, or
 * general access limited by a weekly time window with weekdays or by a start and end date period.
 * onCreateView finds the device for mApp.SHARE_USER and mApp.SHARE_GID in that user's share list,
 * then in mApp.getForSareUserList(), else creates a new AMShareDevice. initView and onResume load
 * its auth, time, day and period into the controls; picker popups call back to keep each start
 * before its end. The title's right button runs setShareDevice, which posts an update, calls the
 * add URL or only adds locally, and the stop-share row calls delDevice.
 */
package com.selnevik.fragment;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.selnevik.AMShareDevice;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.custom.view.Calender;
import com.selnevik.custom.view.IWheelCalendarCallback;
import com.selnevik.custom.view.PlaybackWheelPopupWindow;
import com.selnevik.custom.view.ShareAcSetWeekWheelPopupWindow;
import com.selnevik.database.Account;
import com.selnevik.event.ViewUpdateShareDevice;
import com.selnevik.utils.DateUtils;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own rows and the activity's title buttons, and as the
 * IWheelCalendarCallback that the week and date picker popups call when the user confirms a value.
 */
public class AcessSettingFragment extends SelnevikBaseFragment implements OnClickListener,IWheelCalendarCallback{

	private View view;
	private TextView tv;
	private RelativeLayout stop_share_rl;
	private RelativeLayout full_access_rl;
	private RelativeLayout read_only_rl;
	private ImageView full_iv;
	private ImageView read_iv;

	private RelativeLayout week_time_star;
	private RelativeLayout week_time_end;
	private RelativeLayout date_time_star;
	private RelativeLayout date_time_end;
	
	private ShareAcSetWeekWheelPopupWindow weekMenuWindow; //周时间选择弹出框
	private PlaybackWheelPopupWindow menuWindow; //日期选择弹出窗

	private TextView week_time_star_tv;
	private TextView week_time_end_tv;
	private TextView date_time_end_tv; //结束日期
	private TextView date_time_star_tv;//开始日期
	
	private CheckBox mSun_checkBox;
	private CheckBox mMon_checkBox;
	private CheckBox mTue_checkBox;
	private CheckBox mWed_checkBox;
	private CheckBox mThu_checkBox;
	private CheckBox mFri_checkBox;
	private CheckBox mSta_checkBox;
	
	private TextView mSun_tv;
	private TextView mMon_tv;
	private TextView mTue_tv;
	private TextView mWed_tv;
	private TextView mThu_tv;
	private TextView mFri_tv;
	private TextView mSta_tv;
	
	private View week_v,date_v;
	private TextView share_week_tv,share_date_tv,share_mode_tv;
	private LinearLayout share_date_ly,share_week_time_ly,share_mode_ll;
	private FrameLayout share_fl;
	/**
	 * Values for SelectIndex. onClick only ever sets the two week values before opening the week
	 * picker.
	 */
	private static final int WEEK_TIME_STAR = 1 ,WEEK_TIME_END =2,DATE_TIME_STAR = 3,DATE_TIME_END = 4;
	/**
	 * Tags put on menuWindow so onCalendarCallBack can tell whether the start or the end date was
	 * picked.
	 */
	private static final int TIME_START = 1, TIME_END = 2; 
	/**
	 * Set to WEEK_TIME_STAR or WEEK_TIME_END before the week-time picker opens, so
	 * onBirthCallBackWeek knows which bound it receives.
	 */
	private int SelectIndex;

	/**
	 * Holds the most recent progress or reminder dialog. Network callbacks dismiss whatever is
	 * stored here when they finish, so a newer dialog replaces the reference to an older one.
	 */
	private Dialog dialog;
	/**
	 * Used only in onCreateView to seed the begin and end dates with today.
	 */
	private Calendar calendar;
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	private Calender menuW120Calender;
	
	private Log LOG = Log.getLog();

	/**
	 * Map from a share user's email to the devices shared with that user, as returned by
	 * mApp.getSareList().
	 */
	private Map<String, List<AMShareDevice>> myShareList;
	private Account ac;
	
	/**
	 * Copied from mApp.SHARE_USER; an empty value means no share user, which hides stop-share and
	 * makes setShareDevice only update the local list.
	 */
	private String user;
	private String mGid;
	/**
	 * The device being edited. After onCreateView it is never null, since a new AMShareDevice is
	 * created when no lookup matches.
	 */
	private AMShareDevice shareDevice = null;
	/**
	 * Four-digit HHmm strings for the weekly window; the defaults 0000 and 2359 cover the whole
	 * day. Labels split them after two characters, so 0830 shows as 08:30.
	 */
	private String week_star = "0000";
	/**
	 * Dates kept as yyyyMMdd strings; initView sets both to DateUtils.getDate() and cuts them at
	 * offsets 4 and 6 for display.
	 */
	private String date_star = "";
	private String date_end = "";
	private String week_end = "2359";
	
	/**
	 * When the user has an entry in myShareList, this is that same list object, so add and remove
	 * here also change the map's entry for the user.
	 */
	private List<AMShareDevice> lShareDevices = new ArrayList<AMShareDevice>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Locks the activity to portrait while this screen is created.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		view = inflater.inflate(R.layout.selnevik_frag_access_setting, null);
		setTouchModeAboveNone();
		
		user = mApp.SHARE_USER;
		mGid = mApp.SHARE_GID;
		
		myShareList = mApp.getSareList();
		
		// With a share user, look for the device by ID in that user's list; the first match wins.
		if (user != null && user.length() != 0) {
			lShareDevices = myShareList.get(user);
			// A missing entry becomes an empty list so the loops and add calls later never see
			// null.
			if (lShareDevices == null) {
				lShareDevices = new ArrayList<AMShareDevice>();
			}
			
			int lSize = lShareDevices.size();
			for (int i = 0; i < lSize; i++) {
				if (lShareDevices.get(i).getDeviceId().equals(mGid)) {
					shareDevice = lShareDevices.get(i);
					break;
				}
			}
		}
		
		// Not found for this user (or no user): fall back to the app's list of devices set up
		// without a share user.
		if (shareDevice == null) {
			List<AMShareDevice> deviceList = mApp.getForSareUserList();
			int lLen = deviceList.size();
			for (int i = 0; i < lLen; i++) {
				if (deviceList.get(i).getDeviceId().equals(mGid)) {
					shareDevice = deviceList.get(i);
					break;
				}	
			}
		}
		
		if (shareDevice == null) {
			shareDevice = new AMShareDevice();
		}
		
		LOG.e("oncreate alisName ====== " + shareDevice.getShareAlias());
		
		// Begin and end both start as today. Calendar months are zero-based, so January gives 0
		// and becomes 1 here, matching the 1 to 12 months the pickers use.
		calendar = Calendar.getInstance();
		mBeginYear = calendar.get(Calendar.YEAR);
		mBeginMonth = calendar.get(Calendar.MONTH) + 1;
		mBeginDay = calendar.get(Calendar.DATE);

		mEndYear = mBeginYear;
		mEndMonth = mBeginMonth;
		mEndDay = mBeginDay;
		
		// Both run after shareDevice is resolved, because initView writes mGid, user and the
		// account model into it and reads its auth.
		initActionTitle();
		initView();
		return view;
	}
	
	/**
	 * -1 marks a date not chosen, which onCalendarCallBack checks; onCreateView replaces it with
	 * today before any picker can open.
	 */
	private int mEndYear = -1;
	private int mEndMonth = -1;
	private int mEndDay = -1;
	
	private int mBeginYear = -1;
	private int mBeginMonth = -1;
	private int mBeginDay = -1;

	@Override
	public void onClick(View v) {
		
		// Dispatches on the clicked view's ID; the title buttons, access rows, mode tabs and the
		// four time rows all register this fragment as their listener.
		switch (v.getId()) {
		case R.id.ip116s_title_left_imgb:
			onBack();
			break;
		// Full access hides the mode title, selector and time panel; setShareDevice reads
		// isFullAccess to decide whether any restriction is sent.
		case R.id.share_full_access_rl:
			isFullAccess = true;
			full_iv.setImageResource(R.drawable.share_access_select);
			read_iv.setImageResource(R.drawable.share_access_nor);
			share_mode_tv.setVisibility(View.GONE);
			share_mode_ll.setVisibility(View.GONE);
			share_fl.setVisibility(View.GONE);
			
			break;
			
		// Read-only shows the week/date mode controls so a time restriction can be chosen.
		case R.id.share_read_only_rl:
			isFullAccess = false;
			
			full_iv.setImageResource(R.drawable.share_access_nor);
			read_iv.setImageResource(R.drawable.share_access_select);
			
			share_mode_tv.setVisibility(View.VISIBLE);
			share_mode_ll.setVisibility(View.VISIBLE);
			share_fl.setVisibility(View.VISIBLE);
			
			break;
			
		case R.id.share_stop_share_rl:
			
			// Stopping the share only runs when the device is in the user's list. The local entry
			// is removed at once, without waiting for the server, and put back if that fails. flag
			// true makes delDevice leave the screen instead of re-adding.
			int lSize = lShareDevices.size();
			for (int i = 0; i < lSize; i++) {
				if (lShareDevices.get(i).getDeviceId().equals(mGid)) {
					showProgressDialog();
					delDevice(mGid, user, shareDevice, true);
					lShareDevices.remove(i);
					break;
				}
			}
			break;
			
		// The right title button saves: setShareDevice builds the restriction from the controls
		// and sends it.
		case R.id.ip116s_title_right_imgb:
			setShareDevice();
			break;
			
		case R.id.share_mode_week_tv:
			clickWeekTv();
			break;
			
		case R.id.share_mode_date_tv:
			clickDayTv();
			break;
			
		// SelectIndex tells onBirthCallBackWeek which bound it receives; the popup opens showing
		// the current start value.
		case R.id.week_time_star:
			SelectIndex = WEEK_TIME_STAR;
			new ShareAcSetWeekWheelPopupWindow(
					getActivity(),AcessSettingFragment.this,week_star).showAtLocation(
					getActivity().findViewById(R.id.mainView),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);		
			break;
			
		// Same as the start row, but the result goes to week_end.
		case R.id.week_time_end:
			SelectIndex = WEEK_TIME_END;
			new ShareAcSetWeekWheelPopupWindow(
					getActivity(),AcessSettingFragment.this,week_end).showAtLocation(
					getActivity().findViewById(R.id.mainView),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.date_time_star:
			//时间选择,设置开始时间
			menuWindow = new PlaybackWheelPopupWindow(getActivity(),
					AcessSettingFragment.this,mBeginYear, mBeginMonth, mBeginDay);
			menuWindow.showAtLocation(getActivity().findViewById(R.id.mainView),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			// onCalendarCallBack reads this tag to tell start from end, so it must be set on the
			// same popup that was opened.
			menuWindow.setTag(TIME_START);
			break;
		case R.id.date_time_end:
			//时间选择，设置结束时间
			menuWindow = new PlaybackWheelPopupWindow(getActivity(),
					AcessSettingFragment.this,mEndYear, mEndMonth, mEndDay);
			menuWindow.showAtLocation(getActivity().findViewById(R.id.mainView),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			// Tag for the end date; onCalendarCallBack treats any tag other than TIME_START as the
			// end.
			menuWindow.setTag(TIME_END);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Writes the current controls into shareDevice, then sends it. Full access clears period, time
	 * and day. General access fills either time and day (weekly mode) or period (date mode) and
	 * clears the other. A blank bound returns early, before any dialog or request. With a user, an
	 * existing entry is updated through shareUserNikeName, otherwise addDevice adds it; without a
	 * user it is only added to the app's list.
	 */
	private void setShareDevice() {
		if (isFullAccess) {
			shareDevice.setPeriod("");
			shareDevice.setTime("");
			shareDevice.setDay("");
			shareDevice.setAuth(SystemUtility.AM_AUTH_ADVANCE);
		} else {

			shareDevice.setAuth(SystemUtility.AM_AUTH_GENERAL);

			// Weekdays become digits 1 (Monday) to 7 (Sunday) in checkbox order; with Monday,
			// Wednesday and Sunday checked the string is "137". onResume decodes the same digits.
			String weekString = "";
			if (isWeekOrDay) {
				if (week_star.length() == 0) {
					return;
				}
				if (week_end.length() == 0) {
					return;
				}
				// Stored as HHmm-HHmm, for example 0000-2359 for the default window.
				shareDevice.setTime(week_star + "-" + week_end);
				
				if (mMon_checkBox.isChecked()) {
					weekString += "1";
				}
				
				if (mTue_checkBox.isChecked()) {
					weekString += "2";
				}
				
				if (mWed_checkBox.isChecked()) {
					weekString += "3";
				}
				if (mThu_checkBox.isChecked()) {
					weekString += "4";
				}
				if (mFri_checkBox.isChecked()) {
					weekString += "5";
				}
				if (mSta_checkBox.isChecked()) {
					weekString += "6";
				}
				if (mSun_checkBox.isChecked()) {
					weekString += "7";
				}
				
				shareDevice.setDay(weekString);
				Log.e("setShareDevice", "setShareDevice week == "+weekString);
			} else {
				shareDevice.setTime("");
				shareDevice.setDay("");
			}

			//点击天按钮
			if (!isWeekOrDay) {
				if (date_end.length() == 0) {
					return;
				}
				if (date_star.length() == 0) {
					return;
				}
				
				Log.e("setShareDevice", "setShareDevice date_start == "+date_star+",,date_end = "+date_end);
				
				// Stored as yyyyMMdd-yyyyMMdd; onResume splits it at the dash.
				shareDevice.setPeriod(date_star + "-" + date_end);
			} else {
				shareDevice.setPeriod("");
			}
		}

		// The device counts as existing only if lShareDevices has an entry with the same ID;
		// sIndex stays 0 otherwise.
		if (!TextUtils.isEmpty(user)) {
			boolean hasDevice = false;
			int sIndex = 0;
			int lSize = lShareDevices.size();
			for (int i = 0; i < lSize; i++) {
				if (lShareDevices.get(i).getDeviceId().equals(mGid)) {
					sIndex = i;
					hasDevice = true;
					break;
				}
			}

			// When onCreateView found the device in this list, the entry is the same object as
			// shareDevice, so the values just set are what gets posted.
			if (hasDevice) {
				showProgressDialog();
				try {
					AMShareDevice sDevice = lShareDevices.get(sIndex);
					shareUserNikeName(mGid, user, sDevice);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			} else {
				// For a new device the alias comes from the user's first listed device, or the
				// user's email when the list is empty.
				showProgressDialog();
				
				if (lSize != 0) {
					AMShareDevice sDevice = lShareDevices.get(sIndex);
					LOG.e("aliasname ========== " +sDevice.getShareAlias());
					shareDevice.setShareAlias(sDevice.getShareAlias());
				} else {
					shareDevice.setShareAlias(user);
				}
				
				// The model ID from the account fills addDevice's deviceAlias parameter.
				addDevice(mGid, shareDevice.getModeID(), user, shareDevice.getShareAlias(), shareDevice.getPeriod(), shareDevice.getTime(), shareDevice.getDay(), shareDevice.getAuth());
			}
		} else {
			// With no share user, the device is only added to mApp's list, once. No request is made.
			List<AMShareDevice> sList = mApp.getForSareUserList();
			if (!sList.contains(shareDevice)) {
				sList.add(shareDevice);
			}
			// Leaves the screen at once, since nothing has to wait for a server reply.
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * 提交修改后的分享设备信息
	 */
	public void shareUserNikeName(String mGid, String user,
			AMShareDevice device) throws JSONException {
	
		// Builds a body of the form {"devices":[{userEmail, deviceID, auth, shareAlias, period,
		// time, day, timezone, deviceAlias}]} with one entry for this device and posts it as JSON.
		JSONObject body = new JSONObject();
		JSONArray sArray = new JSONArray();
		JSONObject sDevice = new JSONObject();
		sDevice.put("userEmail", user);
		sDevice.put("deviceID", mGid);
		sDevice.put("auth", device.getAuth());
		sDevice.put("shareAlias", device.getShareAlias());
		sDevice.put("period", device.getPeriod());
		sDevice.put("time", device.getTime());
		sDevice.put("day", device.getDay());
		sDevice.put("timezone", device.getTimeZone());
		sDevice.put("deviceAlias", device.getDeviceAlias());
		sArray.put(sDevice);
		body.put("devices", sArray);

		ByteArrayEntity entity = null;
		try {
			// The body is sent as UTF-8 bytes; if that encoding were refused the entity would stay
			// null.
			entity = new ByteArrayEntity(body.toString().getBytes("UTF-8"));
			entity.setContentType(new BasicHeader("Content-Type",
					"application/json"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String messageUrl = SystemUtility.AccountListInfo2();
		
		final AsyncHttpClient client = new AsyncHttpClient();
		
		// The client uses the socket factory supplied by SystemUtility for its HTTPS connection.
		client.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
		
		client.post(MainApplication.mApp, messageUrl, entity,
				"application/json", new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						if (response == null) {
							return;
						}
						// The event lets other views reload their share lists before this screen
						// is popped; getFragmentManager() is null once the fragment is detached,
						// so it is checked.
						EventBusFactory.getInstance().post(new ViewUpdateShareDevice());
						if (getFragmentManager() != null) {
							getFragmentManager().popBackStack();
						}

						if (dialog != null) {
							dialog.dismiss();
						}

					}

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * 过网络添加设备
	 */
	@Override
	public void addDevice(final String gid, final String deviceAlias,
			final String userEmail, final String shareName, String period,
			String time, String day, String auth) {
		
		// Every field goes into the URL built by SystemUtility.addDevice2 and is sent as a GET;
		// the empty string fills its third argument.
		String messageUrl = SystemUtility.addDevice2(userEmail, gid, "",
				deviceAlias, auth, period, time, day);
		
		final AsyncHttpClient client = new AsyncHttpClient();
		client.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
		client.get(messageUrl, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							byte[] responseBody) {
						
									String str = new String(responseBody);
									// On success the alias is set, listeners are told to refresh,
									// and shareDevice joins the local list so a later stop-share
									// or save finds it.
									setShareAlias(gid, shareName, userEmail);
									EventBusFactory.getInstance().post(new ViewUpdateShareDevice());
									lShareDevices.add(shareDevice);
									if (getFragmentManager() != null) {
										getFragmentManager().popBackStack();
									}

									if (dialog != null) {
										dialog.dismiss();
									}
					}

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							byte[] responseBody, Throwable error) {
						
						// The failure body may be null. Only a JSON "status" of "600" produces the
						// reminder dialog; any other failure is shown as a toast.
						if (dialog != null) {
							dialog.dismiss();
						}
						if (!"600".equals(SystemUtility.statusOf(responseBody))) {
							ToastUtil.showToast(SystemUtility.getFailType(responseBody));
						}
						String str = responseBody == null ? "" : new String(responseBody);
						if (!TextUtils.isEmpty(str)) {
							JSONObject obj;
							try {
								obj = new JSONObject(str);
								String result = obj.optString("status", "");
								if ("600".equals(result)) {
									showMostSharedDialog(gid);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
				});
	}

	/**
	 * Shows a reminder naming the device and a fixed message, reusing the connecting layout with
	 * both progress bars hidden. Its OK button leaves the screen.
	 */
	private void showMostSharedDialog(String gid) {
		// Replaces the progress dialog still held in the dialog field, so that one does not stay on screen
		// behind the reminder.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.show();

		// Uses the account's nickname, or the default device name string when it is null or empty.
		Account ac = MainApplication.AccountManager.getAccount(gid);
		String name = ac.getNickName();
		if (name == null || name.length() == 0) {
			name = getString(R.string.ip116_name);
		}

		Window window = dialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_wifi_dialog_connecting);
		dialog.setCanceledOnTouchOutside(false);
		TextView otherTv = (TextView) (dialog
				.findViewById(R.id.login_wifi_others));
		TextView centerTv = (TextView) (dialog.findViewById(R.id.login_center));

		ProgressBar mProgressBar = (ProgressBar) (dialog
				.findViewById(R.id.step3_progressBar));
		ProgressBar mConnectProgressBar = (ProgressBar) (dialog
				.findViewById(R.id.progressBar_conn));
		mProgressBar.setVisibility(View.GONE);
		mConnectProgressBar.setVisibility(View.GONE);
		centerTv.setVisibility(View.VISIBLE);

		otherTv.setText(R.string.selnevik_reminder);

		centerTv.setText(name + ":"
				+ getString(R.string.selnevik_left_share_people));

		Button ok_button = (Button) (dialog
				.findViewById(R.id.wifi_slow_dialog_cancel_1));
		ok_button.setText(R.string.selnevik_ok);
		ok_button.setBackgroundResource(R.drawable.ip116_btn_blue_selector);
		ok_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Pops the screen first, then closes this reminder dialog.
				getFragmentManager().popBackStack();
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Pops this fragment off the back stack when attached, then lets the base class finish its own
	 * back handling.
	 */
	@Override
	public boolean onBack() {
		FragmentManager sFragmentManager = getFragmentManager();
		if (sFragmentManager != null) {
			sFragmentManager.popBackStack();
		}

		return super.onBack();	
	}
	
	/**
	 * isFullAccess starts true and is corrected by setAccessFullOrNot. isWeekOrDay true means
	 * weekly mode and false date mode; only clickWeekTv and clickDayTv change it.
	 */
	private boolean isFullAccess = true;
	private boolean isWeekOrDay = true;
	/**
	 * Finds the views, wires listeners, fills shareDevice's ID, email and model from the account,
	 * and shows the default window and today's date. It needs a non-null account for mGid.
	 */
	private void initView() {

		stop_share_rl = (RelativeLayout) view
				.findViewById(R.id.share_stop_share_rl);
		full_access_rl = (RelativeLayout) view
				.findViewById(R.id.share_full_access_rl);
		read_only_rl = (RelativeLayout) view
				.findViewById(R.id.share_read_only_rl);

		full_iv = (ImageView) view.findViewById(R.id.share_full_access_iv);
		read_iv = (ImageView) view.findViewById(R.id.share_read_only_iv);

		share_mode_tv = (TextView) view.findViewById(R.id.share_mode_title);
		week_v = view.findViewById(R.id.share_mode_week_v);
		date_v = view.findViewById(R.id.share_mode_date_v);

		share_week_tv = (TextView) view.findViewById(R.id.share_mode_week_tv);
		share_date_tv = (TextView) view.findViewById(R.id.share_mode_date_tv);
		share_mode_ll = (LinearLayout) view.findViewById(R.id.share_mode_select_ll);
		share_fl = (FrameLayout) view.findViewById(R.id.share_mode_fl);
		
		full_access_rl.setOnClickListener(this);
		read_only_rl.setOnClickListener(this);
		stop_share_rl.setOnClickListener(this);
		
		// Must run after full_iv, read_iv, share_mode_tv, share_mode_ll and share_fl are found,
		// since it changes them.
		setAccessFullOrNot();
		
		share_week_tv.setOnClickListener(this);
		share_date_tv.setOnClickListener(this);
		// Stopping a share needs a user to stop sharing with, so the row is hidden without one.
		if (TextUtils.isEmpty(user)) {
			stop_share_rl.setVisibility(View.GONE);
		}

		ac = MainApplication.AccountManager.getAccount(mGid);
		mSun_checkBox = (CheckBox) view.findViewById(R.id.checkbox_sun);
		mMon_checkBox = (CheckBox) view.findViewById(R.id.checkbox_mon);
		mTue_checkBox = (CheckBox) view.findViewById(R.id.checkbox_tue);
		mWed_checkBox = (CheckBox) view.findViewById(R.id.checkbox_wed);
		mThu_checkBox = (CheckBox) view.findViewById(R.id.checkbox_thu);
		mFri_checkBox = (CheckBox) view.findViewById(R.id.checkbox_fri);
		mSta_checkBox = (CheckBox) view.findViewById(R.id.checkbox_sta);
		
		mSun_tv = (TextView) view.findViewById(R.id.checkbox_sun_tv);
		mMon_tv = (TextView) view.findViewById(R.id.checkbox_mon_tv);
		mTue_tv = (TextView) view.findViewById(R.id.checkbox_tue_tv);
		mWed_tv = (TextView) view.findViewById(R.id.checkbox_wed_tv);
		mThu_tv = (TextView) view.findViewById(R.id.checkbox_thu_tv);
		mFri_tv = (TextView) view.findViewById(R.id.checkbox_fri_tv);
		mSta_tv = (TextView) view.findViewById(R.id.checkbox_sta_tv);
		
		// Spanish weekday labels are set to 10sp.
		if ("es".equals(SystemUtility.getLanguage())) {
			mSun_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			mMon_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			mTue_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			mWed_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			mThu_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			mFri_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			mSta_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		
		week_time_star = (RelativeLayout) view
				.findViewById(R.id.week_time_star);
		week_time_end = (RelativeLayout) view
				.findViewById(R.id.week_time_end);
		date_time_star = (RelativeLayout) view
				.findViewById(R.id.date_time_star);
		date_time_end = (RelativeLayout) view
				.findViewById(R.id.date_time_end);
		
		week_time_star_tv = (TextView) view.findViewById(R.id.time_star_tv);
		week_time_end_tv = (TextView) view.findViewById(R.id.time_end_tv);
		date_time_end_tv =  (TextView) view.findViewById(R.id.date_end_tv);
		date_time_star_tv =  (TextView) view.findViewById(R.id.date_star_tv);
		share_week_time_ly = (LinearLayout) view.findViewById(R.id.share_time_week_ly);
		share_date_ly = (LinearLayout) view.findViewById(R.id.share_date_ly);
		
		week_time_star.setOnClickListener(this);
		week_time_end.setOnClickListener(this);
		date_time_end.setOnClickListener(this);
		date_time_star.setOnClickListener(this);
		
		String name = ac.getNickName();
		String mId = ac.getModel();
		
		// Runs on each view creation, so the device always carries the current gid, user and
		// account model.
		shareDevice.setDeviceId(mGid);
		shareDevice.setUsetEmail(user);
		
		shareDevice.setModeID(mId);
	
		// Both dates start as today. For display they are cut at 4 and 6, so yyyyMMdd becomes
		// yyyy/MM/dd.
		date_star = DateUtils.getDate();
		date_end = DateUtils.getDate();
		week_time_star_tv.setText(week_star.substring(0, 2)+":"+week_star.substring(2, week_star.length()));
		week_time_end_tv.setText(week_end.substring(0, 2)+":"+week_end.substring(2, week_end.length()));
		
		
		String start = date_star.substring(0,4)+"/"+date_star.substring(4,6)+"/"+date_star.substring(6,date_star.length());
		String end = date_end.substring(0,4)+"/"+date_end.substring(4,6)+"/"+date_end.substring(6,date_end.length());
		
		date_time_star_tv.setText(start);
		date_time_end_tv.setText(end);
		
		// Each listener sets its box to the state it just reported, so it keeps the user's choice;
		// the states are only read by setShareDevice.
		mSun_checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean check) {
				if (check) {
					mSun_checkBox.setChecked(true);
				} else {
					mSun_checkBox.setChecked(false);
				}
			}
		});
		mMon_checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean check) {
				if (check) {
					mMon_checkBox.setChecked(true);
				} else {
					mMon_checkBox.setChecked(false);
				}
			}
		});
		
		mTue_checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean check) {
				if (check) {
					mTue_checkBox.setChecked(true);
				} else {
					mTue_checkBox.setChecked(false);
				}
			}
		});
		
		mWed_checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean check) {
				if (check) {
					mWed_checkBox.setChecked(true);
				} else {
					mWed_checkBox.setChecked(false);
				}
			}
		});
		
		mThu_checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean check) {
				if (check) {
					mThu_checkBox.setChecked(true);
				} else {
					mThu_checkBox.setChecked(false);
				}
			}
		});
		mFri_checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean check) {
				if (check) {
					mFri_checkBox.setChecked(true);
				} else {
					mFri_checkBox.setChecked(false);
				}
			}
		});
		
		mSta_checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean check) {
				if (check) {
					mSta_checkBox.setChecked(true);
				} else {
					mSta_checkBox.setChecked(false);
				}
			}
		});
	}
	
	/**
	 * A non-empty auth equal to AM_AUTH_GENERAL selects read-only and shows the mode controls. Any
	 * other value, including null or empty, selects full access.
	 */
	private void setAccessFullOrNot() {
		String auth = shareDevice.getAuth();
		if (!TextUtils.isEmpty(auth) && SystemUtility.AM_AUTH_GENERAL.equals(auth)) {
			isFullAccess = false;
			full_iv.setImageResource(R.drawable.share_access_nor);
			read_iv.setImageResource(R.drawable.share_access_select);
			share_mode_tv.setVisibility(View.VISIBLE);
			share_mode_ll.setVisibility(View.VISIBLE);
			share_fl.setVisibility(View.VISIBLE);
		} else {	
			isFullAccess = true;
			full_iv.setImageResource(R.drawable.share_access_select);
			read_iv.setImageResource(R.drawable.share_access_nor);
			share_mode_tv.setVisibility(View.GONE);
			share_mode_ll.setVisibility(View.GONE);
			share_fl.setVisibility(View.GONE);
		}
	}

	/**
	 * Gets the picked time from the week popup. The digits are joined and compared as integers, so
	 * 08 and 30 give 0830, that is 830. The new bound is kept only if start stays strictly earlier
	 * than end; otherwise a tip is shown and the old value stays. The label is redrawn either way.
	 */
	public void onBirthCallBackWeek(String hour, String minute) {
		String time_text = hour + minute;
		int star, end;
		if (SelectIndex == WEEK_TIME_STAR) {
			star = Integer.valueOf(time_text);
			end = Integer.valueOf(week_end);
			if (star > end) {
				showTipsDialog(R.string.ip116_share_date_set_notify);
			} else if (star == end) {
				showTipsDialog(R.string.ip116_share_time_set_notify);
			} else {
				week_star = time_text;
			}
			week_time_star_tv.setText(week_star.substring(0, 2)+":"+week_star.substring(2, week_star.length()));
			
		} else if (SelectIndex == WEEK_TIME_END) {
			star = Integer.valueOf(week_star);
			end = Integer.valueOf(time_text);
			if (star > end) {
				showTipsDialog(R.string.ip116_share_date_set_notify);
			}else if (star == end) {
				showTipsDialog(R.string.ip116_share_time_set_notify);
			} else {
				week_end = time_text;
			}
			week_time_end_tv.setText(week_end.substring(0, 2)+":"+week_end.substring(2, week_end.length()));
		}
	}

	/**
	 * Joins the parts into yyyyMMdd and compares start and end as integers. When start is after
	 * end, the end becomes the picked day plus two. Past 31 it becomes day 01 of the next month,
	 * and past month 12 month 01 of the next year; for day 30 that gives 32 and then 01. Only runs
	 * for SelectIndex values DATE_TIME_STAR or DATE_TIME_END.
	 */
	public void onBirthCallBackDate(String year, String month, String day) {
		String date = year + "/" + month + "/" + day;
		if (SelectIndex == DATE_TIME_STAR) {
			
			date_star = year + "" + month + "" + day;	
			
			int mDay = Integer.valueOf(day);
			int mMonth = Integer.valueOf(month);
			int mYear = Integer.valueOf(year);
			if (Integer.valueOf(date_star) > Integer.valueOf(date_end)) {
				mDay = mDay+2;
				day = (mDay)+"";
				if (mDay > 31) {
					mMonth += 1;
					month = mMonth+"";
					if (mMonth > 12) {
						mYear += 1;
						year = mYear+"";
						month = "01";
					}
					day = "01";
					
				}
				
				date_end = year + "" + month + "" + day;
				String date1 = year + "/" + month + "/" + day;
				date_time_end_tv.setText(date1);
			}
			
			date_time_star_tv.setText(date);
			
		} else if (SelectIndex == DATE_TIME_END) {
			date_end = year + "" + month + "" + day;
			date_time_end_tv.setText(date);
			
			int mDay = Integer.valueOf(day);
			int mMonth = Integer.valueOf(month);
			int mYear = Integer.valueOf(year);
			if (Integer.valueOf(date_star) > Integer.valueOf(date_end)) {
				mDay = mDay+2;
				day = (mDay)+"";
				if (mDay > 31) {
					mMonth += 1;
					month = mMonth+"";
					if (mMonth > 12) {
						mYear += 1;
						year = mYear+"";
						month = "01";
					}
					day = "01";
					
				}
				
				date_end = year + "" + month + "" + day;
				String date1 = year + "/" + month + "/" + day;
				date_time_end_tv.setText(date1);
			}
		}
	}
	
	/**
	 * Sets up the activity's shared title bar: the left button goes back, the right button saves,
	 * and both route to onClick.
	 */
	private void initActionTitle(){
		setActionTitle();
		ImageButton mLeftBtn = (ImageButton)getActivity().findViewById(R.id.ip116s_title_left_imgb);
		mLeftBtn.setImageResource(R.drawable.ip116s_ic_back);
		mLeftBtn.setVisibility(View.VISIBLE);
		mLeftBtn.setOnClickListener(this);
		mLeftBtn.setColorFilter(getResources().getColor(R.color.white));

		ImageButton mRightBtn = (ImageButton)getActivity().findViewById(R.id.ip116s_title_right_imgb);
		mRightBtn.setVisibility(View.VISIBLE);
		
		TextView mCenterTXV = (TextView)getActivity().findViewById(R.id.ip116s_title_center_tv);
		mCenterTXV.setVisibility(View.VISIBLE);

		mRightBtn.setImageResource(R.drawable.selnevik_ic_ok);
		mCenterTXV.setText(getString(R.string.selnevik_left_share_access_set));
		mRightBtn.setOnClickListener(this);
	}

	// 过网络删除设备(ShareDevice)
	public void delDevice(final String mGid, final String user,
			final AMShareDevice device, final boolean flag) {
		
		String messageUrl  = SystemUtility.delteDevice2(user, mGid);
		
		final AsyncHttpClient client = new AsyncHttpClient();
		client.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
		client.get(messageUrl, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							byte[] responseBody) {
								// A null body returns without dismissing the dialog or leaving the
								// screen.
								if (responseBody == null) {
									return;
								}
								if (!flag) {
									// Uses the outer field mGid, not the parameter of the same
									// name.
									addDevice(AcessSettingFragment.this.mGid, device.getModeID(), user,
											device.getShareAlias(),
											device.getPeriod(), device.getTime(),
											device.getDay(), device.getAuth());
								} else {

									if (getFragmentManager() != null) {
										getFragmentManager().popBackStack();
									}

								}

								if (dialog != null) {
									dialog.dismiss();
								}
	          }
					
					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							byte[] responseBody, Throwable error) {
						// The stop-share click removed the entry already; it is shared still.
						if (flag) {
							lShareDevices.add(device);
						}
						if (dialog != null) {
							dialog.dismiss();
						}
						ToastUtil.showToast(SystemUtility.getFailType(responseBody));
					}
				});
	}
	
	/**
	 * Stored in the dialog field so network callbacks can dismiss it. Touching outside does not
	 * close it, so it stays up while a request runs.
	 */
	private void showProgressDialog() {
		dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_wifi_dialog_connecting);
		dialog.setCanceledOnTouchOutside(false);
		TextView otherTv = (TextView) (dialog
				.findViewById(R.id.login_wifi_others));

		ProgressBar mProgressBar = (ProgressBar) (dialog
				.findViewById(R.id.step3_progressBar));
		ProgressBar mConnectProgressBar = (ProgressBar) (dialog
				.findViewById(R.id.progressBar_conn));
		mProgressBar.setVisibility(View.VISIBLE);
		mConnectProgressBar.setVisibility(View.GONE);
		

		Button ok_button = (Button) (dialog
				.findViewById(R.id.wifi_slow_dialog_cancel_1));
		ok_button.setBackgroundResource(R.drawable.ip116_btn_blue_selector);
		ok_button.setTextColor(getResources().getColor(R.color.white));
		ok_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Starts in weekly mode each time, then restores the device's saved restriction. With time,
	 * day and period all empty the defaults stay. A saved time HHmm-HHmm splits at the dash, and
	 * each digit of day checks one box. A period with a dash switches to date mode and splits into
	 * begin and end; a period without a dash returns before that.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (shareDevice != null) {
			clickWeekTv();
			String time = shareDevice.getTime();
			String day = shareDevice.getDay();
			String date = shareDevice.getPeriod();
			Log.e("tag", "onResume === day = "+day+",date = "+date+",time = "+time);
			if ((time == null || time.length() == 0) 
					&& (day == null || day.length() == 0)
					&& (date == null || date.length() == 0)) {
				return;
			}
			
			if ((time == null || time.length() == 0) 
					&& (day == null || day.length() == 0)) {
				
			} else {
				if (time.contains("-")) {
					week_star = time.substring(0, time.indexOf("-"));
					week_end = time.substring(time.indexOf("-")+1, time.length());
				}
				week_time_star_tv.setText(week_star.substring(0, 2)+":"+week_star.substring(2, week_star.length()));
				week_time_end_tv.setText(week_end.substring(0, 2)+":"+week_end.substring(2, week_end.length()));
				// All boxes are cleared first so only the saved digits stay checked; digits
				// outside 1 to 7 are ignored.
				setAllCheckedFalse();
				for(int i=0 ; i<day.length() ; i++){
					char c = day.charAt(i);
					if ("7".equals(""+c)) {
						mSun_checkBox.setChecked(true);
					} else if ("1".equals(""+c)) {
						mMon_checkBox.setChecked(true);
					} else if ("2".equals(""+c)) {
						mTue_checkBox.setChecked(true);
					} else if ("3".equals(""+c)) {
						mWed_checkBox.setChecked(true);
					} else if ("4".equals(""+c)) {
						mThu_checkBox.setChecked(true);
					} else if ("5".equals(""+c)) {
						mFri_checkBox.setChecked(true);
					} else if ("6".equals(""+c)) {
						mSta_checkBox.setChecked(true);
					}
				}
			
			}
			if ((date == null || date.length() == 0)) {
				
			} else if (!date.contains("-")) {
				return;
			} else {
				
				clickDayTv();
				
				// The period's two halves are read as yyyyMMdd, and the begin/end fields are
				// refreshed so the pickers open on them.
				date_star = date.substring(0, date.indexOf("-"));
				date_end = date.substring(date.indexOf("-")+1, date.length());
				mBeginYear = Integer.valueOf(date_star.substring(0, 4));
				mBeginMonth = Integer.valueOf(date_star.substring(4, 6));
				mBeginDay = Integer.valueOf(date_star.substring(6, date_star.length()));
				mEndYear = Integer.valueOf(date_end.substring(0, 4));
				mEndMonth = Integer.valueOf(date_end.substring(4, 6));
				mEndDay = Integer.valueOf(date_end.substring(6, date_end.length()));
				
				// Built from ints, so months and days below 10 show unpadded here: month 3 shows
				// as 3, while timeToString would give 03.
				String start = mBeginYear+"/"+mBeginMonth+"/"+mBeginDay;
				String end = mEndYear+"/"+mEndMonth+"/"+mEndDay;
				
				date_time_star_tv.setText(start);
				date_time_end_tv.setText(end);
				
				date_time_star.setClickable(true);
				date_time_end.setClickable(true);
				
				date_time_end.setBackground(getResources().getDrawable(R.drawable.selnevik_accset_time_btn));
				date_time_star.setBackground(getResources().getDrawable(R.drawable.selnevik_accset_time_btn));
			}
		}
	}

	/**
	 * Selects date mode: isWeekOrDay becomes false, the date tab is highlighted and the date panel
	 * replaces the week panel.
	 */
	private void clickDayTv() {
		isWeekOrDay = false;
		share_date_tv.setBackgroundColor(getResources().getColor(R.color.ip116_textview_background));
		date_v.setBackgroundColor(getResources().getColor(R.color.ip116_normal_color));
		
		week_v.setBackgroundColor(getResources().getColor(R.color.ip116_gray_bg));
		share_week_tv.setBackgroundColor(getResources().getColor(R.color.ip116_gray_bg));
		
		share_date_ly.setVisibility(View.VISIBLE);
		share_week_time_ly.setVisibility(View.GONE);
	}
	
	/**
	 * Selects weekly mode, the mirror of clickDayTv.
	 */
	private void clickWeekTv() {
		isWeekOrDay = true;
		share_week_tv.setBackgroundColor(getResources().getColor(R.color.ip116_textview_background));
		week_v.setBackgroundColor(getResources().getColor(R.color.ip116_normal_color));
		
		date_v.setBackgroundColor(getResources().getColor(R.color.ip116_gray_bg));
		share_date_tv.setBackgroundColor(getResources().getColor(R.color.ip116_gray_bg));
		
		share_week_time_ly.setVisibility(View.VISIBLE);
		share_date_ly.setVisibility(View.GONE);
	}
	
	private void  setAllCheckedFalse(){
		mSun_checkBox.setChecked(false);
		mMon_checkBox.setChecked(false);
		mTue_checkBox.setChecked(false);
		mWed_checkBox.setChecked(false);
		mThu_checkBox.setChecked(false);
		mFri_checkBox.setChecked(false);
		mSta_checkBox.setChecked(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Part of the callback interface; this screen does nothing with it.
	 */
	public void onBirthCallBack(int year, int month, int day, int hour,
			int minute, int second) {
	}
	
	@Override
	public void onCalendarCallBack(String year, String month, String day) {

		// TIME_START means the start date was picked. Any other tag is treated as the end date.
		if (menuWindow.getTag() == TIME_START) {
			// The parts are parsed as ints and date_star is rebuilt zero-padded, so string
			// comparison matches date order.
			mBeginDay = Integer.parseInt(day);
			mBeginMonth = Integer.parseInt(month);
			mBeginYear = Integer.parseInt(year);
			
			date_star = time2String(mBeginDay, mBeginMonth, mBeginYear);
			date_time_star_tv.setText(timeToString(mBeginDay, mBeginMonth, mBeginYear));

			// No end date set yet: the end follows the start.
			if (mEndDay == -1) {
				mEndDay = mBeginDay;
				mEndMonth = mBeginMonth;
				mEndYear = mBeginYear;
				
				date_end = time2String(mEndDay, mEndMonth, mEndYear);
				date_time_end_tv.setText(timeToString(mEndDay, mEndMonth, mEndYear));
			} else {
				// Compares yyyyMMdd strings; fixed width makes string order equal date order. A
				// start after the end is moved back to the end date and a tip is shown.
				if (date_star.compareTo(date_end) > 0) {
					mBeginDay = mEndDay;
					mBeginMonth = mEndMonth;
					mBeginYear = mEndYear;
					date_star = date_end;
					
					date_time_star_tv.setText(timeToString(mBeginDay, mBeginMonth, mBeginYear));
					showTipsDialog(R.string.ip116_share_date_set_notify);
				}
			}
		} else {
			mEndDay = Integer.parseInt(day);
			mEndMonth = Integer.parseInt(month);
			mEndYear = Integer.parseInt(year);
			
			date_end = time2String(mEndDay, mEndMonth, mEndYear);
			date_time_end_tv.setText(timeToString(mEndDay, mEndMonth, mEndYear));
			
			// No start date set yet: the start follows the end.
			if (mBeginDay == -1) {
				mBeginDay = mEndDay;
				mBeginMonth = mEndMonth;
				mBeginYear = mEndYear;
				
				date_star = date_end;
				date_time_star_tv.setText(timeToString(mBeginDay, mBeginMonth, mBeginYear));
			} else {
				// An end before the start is moved up to the start date and a tip is shown.
				if (date_end.compareTo(date_star) < 0) {
					mEndDay = mBeginDay;
					mEndMonth = mBeginMonth;
					mEndYear = mBeginYear;
					
					date_end = time2String(mEndDay, mEndMonth, mEndYear);
					date_time_end_tv.setText(timeToString(mEndDay, mEndMonth, mEndYear));
					
					showTipsDialog(R.string.ip116_share_date_set_notify);
				}
			}
		}
		
		// Cleared after each pick; the next click on a date row creates a new popup and tag.
		menuWindow = null;
	}
	
	private void showTipsDialog(int textId) {
		// A local dialog, so the progress dialog held in the dialog field is not replaced. This tip
		// closes on an outside touch.
		Dialog tipsDialog = new Dialog(mContext, R.style.dialog);
		tipsDialog.show();
		Window window = tipsDialog.getWindow();// 得到对话框
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_tips);
		tipsDialog.setCanceledOnTouchOutside(true);

		TextView mTipTv = (TextView) tipsDialog.findViewById(R.id.tips_tv);
		mTipTv.setText(textId);
		
		Button tipsButton = (Button) tipsDialog.findViewById(R.id.selnevik_tips_btn);

		tipsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tipsDialog.dismiss();
			}
		});
	}
	
	/**
	 * Display format yyyy/MM/dd: day 5 and month 3 give year/03/05. time2String gives the same
	 * digits with no separators for storing and comparing.
	 */
	private String timeToString(int day, int month, int year) {
		return year + "/" + number2String(month) + "/" + number2String(day);
	}
	private String time2String(int day, int month, int year) {
		return year + number2String(month) + number2String(day);
	}

	/**
	 * Pads values below 10 with one leading zero, so 7 gives 07 and 12 stays 12.
	 */
	private String number2String(int number) {
		String sTime = number + "";
		if (number < 10) {
			sTime = "0" + number;
		}
			
		return sTime;
	}

}
