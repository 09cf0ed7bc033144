/*
 * Main screen of the app: a drawer of radio buttons picks what fills the content_frame container.
 * Each checked button becomes an index from 0 to 6 in mCheckedId, and switchConentFragment turns
 * that index into a fragment transaction or an activity launch, depending on how many accounts
 * AccountManager holds. A "notificationGid" intent extra, seen in onCreate or onNewIntent, goes
 * through startDevice, which clears the back stack and opens the notification fragment for that
 * device. The activity is registered with EventBusFactory from onCreate until onDestroy; push
 * dialogs are shown only while appStart is set, between onResume and onStop.
 */
package com.selnevik.activity;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selnevik.AppManager;
import com.selnevik.Cache;
import com.selnevik.MainApplication;
import com.selnevik.NativeAgent;
import com.selnevik.OnFragmentBackListener;
import com.selnevik.SystemUtility;
import com.selnevik.database.Account;
import com.selnevik.event.EventMessage;
import com.selnevik.event.OnAlarmPushMsgEvent;
import com.selnevik.event.OnUserMsgEvent;
import com.selnevik.event.PlayerEvent;
import com.selnevik.event.ViewUpdateHeadIconEvent;
import com.selnevik.fragment.AboutFragment;
import com.selnevik.fragment.EditeAccountFragment;
import com.selnevik.fragment.MySharesFragment;
import com.selnevik.ip116s.activity.P70ApWifiActivity;
import com.selnevik.ip116s.fragment.IP116sAlbumFragment;
import com.selnevik.ip116s.fragment.IP116sAlbumListFragment;
import com.selnevik.ip116s.fragment.IP116sNotificationFragment;
import com.selnevik.ip116s.fragment.IP116sNotificationListFragment;
import com.selnevik.ip116s.fragment.IP116sPlayBackFragment;
import com.selnevik.ip116s.fragment.IP116sPlayBackListFragment;
import com.selnevik.ip116s.fragment.IP116sRealtimeViewFragment;
import com.selnevik.mqttServer.PushMsgService;
import com.selnevik.utils.DateUtils;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.MemoryCache;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * Implements View.OnClickListener for the drawer header; onClick opens the account editor only for
 * the round head image.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private static final Log LOG = Log.getLog();

	/**
	 * ID_RealtimeView and ID_Album equal the mCheckedId indices 0 and 1; ID_LEFT_FRAGMENT (100) is
	 * outside 0–6 and is only read by startFragment.
	 */
	public static final int ID_RealtimeView = 0;
	public static final int ID_Album = 1;
	public static final int ID_LEFT_FRAGMENT = 100;
	/**
	 * Set in onCreate, so it holds the most recently created instance of this activity.
	 */
	public static Context context;

	protected MainApplication mApp;

	private DrawerLayout mDrawerLayout;
	private RelativeLayout ip116HeadandNameRet, actionbar;
	private ImageView ip116HeadImage;
	private RadioGroup ip116LeftRgroup;

	private RadioButton ip116RealtimeViewbtn;
	private RadioButton ip116MyalbumsRbtn;
	private RadioButton ip11RecordRbtn;
	private RadioButton ip116AddcmeraRbtn;
	private RadioButton ip116SharecameraRbtn;
	private RadioButton ip116OthersRbtn;
	private RadioButton ip116SignoutRbtn;
	private RadioButton ip116HistoryRbtn;
	private TextView ip116Name;
	private String ip116Email;
	private MemoryCache mMemoryCache;
	private IP116sRealtimeViewFragment mRealtimeViewFragment;
	private FragmentManager ftm;

	/**
	 * Each ...From field records the screen's entry point, and the fields after it are the values
	 * it can take. For example, switchConentFragment sets isAPsetFrom to isAPLeft (2) before
	 * opening add-camera, and sets isAlbumFrom to isAlbumList (1) or isAlbum (0). They are public
	 * static, so any class can read or overwrite them.
	 */
	public static int isAPsetFrom = 0;
	public static int isAPLive = 0;
	public static int isAPSet = 1;
	public static int isAPLeft = 2;
	public static int isASu = 0;
	public static int isAPokSu = 0;
	public static int isAPfalseSu = 1;
	public static int isAlbumFrom = 0;
	public static int isAlbum = 0;
	public static int isAlbumList = 1;
	public static int isRecordFrom = 0;
	public static int isRecord = 0;
	public static int isRecordList = 1;
	public static int isHistoryFrom = 0;
	public static int isHistory = 0;
	public static int isHistoryList = 1;
	private OnFragmentBackListener mOnFragmentBackListener;
	/**
	 * True between onResume and onStop; the push-message handlers show nothing while it is false.
	 */
	private boolean appStart = false;
	protected Dialog dialog;

	public static String deviceIDNotif;
	/**
	 * Drawer selection index: 0 realtime, 1 album, 2 recordings, 3 history, 4 add camera, 5
	 * shares, 6 about. Sign-out has no index, so this keeps the previous page while the log-out
	 * dialog is open.
	 */
	public int mCheckedId = 0;
	private boolean isRestart = false;
	private View v;

	/**
	 * Raised by onRadioButtonAddCamera before the add-camera activity starts; onResume consumes it
	 * to reselect the realtime view, and onDestroy clears it.
	 */
	public static boolean isApSetting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		setContentView(R.layout.ip116_main_activity);
		// mApp must be set before findViews, because findViews reads the account cache through it.
		if (mApp == null) {
			mApp = (MainApplication) getApplication();
		}
		context = this;
		SystemUtility.context = this;
		ftm = getSupportFragmentManager();
		// Registered before any fragment is added, so events posted during start-up can reach the
		// onEvent handlers below.
		EventBusFactory.getInstance().register(this);
		mApp.isSendGCMNotifiaction = "1";
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mMemoryCache = mApp.getMemoryCache();
		findViews();
		Intent intent = getIntent();
		deviceIDNotif = intent.getStringExtra("notificationGid");
		// Only on a fresh start; after recreation the fragment manager restores its own fragments,
		// and adding here would stack a second realtime fragment.
		if (savedInstanceState == null) {
			mRealtimeViewFragment = new IP116sRealtimeViewFragment();
			ftm.beginTransaction()
					.replace(R.id.content_frame, mRealtimeViewFragment, "IP116sRealtimeViewFragment").commitAllowingStateLoss();
		}
		if (deviceIDNotif != null && deviceIDNotif.length() != 0) {
			startDevice();
		}
		final String from = intent.getStringExtra("from");
		LOG.e("intent................" + intent + "....from ===== " + from + "....isRestart === " + isRestart);

		// With no "from" extra, the launcher intent is started with FLAG_ACTIVITY_CLEAR_TOP unless
		// a LoginActivity instance exists, and this instance finishes either way.
		if (TextUtils.isEmpty(from) && !isRestart) {
			if (!LoginActivity.isLoginActivityExist) {
				PackageManager pkManager = getPackageManager();
				Intent appIntent = pkManager.getLaunchIntentForPackage(this.getPackageName());
				appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(appIntent);
			}
			finish();
			isRestart = true;
		}
		NativeAgent.getInstance();
		NativeAgent.avScanLocalDevice();
		checkCreateNotificationChannel();
	}

	private void checkCreateNotificationChannel() {
		// Notification channels exist only from API 26 (O), so older devices skip this step
		// entirely.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String channelOneID = "channel_1";
			String channelOneName = "channel_name_1";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			createNotificationChannel(channelOneID, channelOneName, importance);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotificationChannel(String channelId, String channelName, int importance) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			String uri = "android.resource://" + this.getPackageName() + "/";
			channel.setSound(Uri.parse(uri + R.raw.flow), new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.setFlags(AudioAttributes.FLAG_LOW_LATENCY)
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reached when the already-running activity receives a new intent. Unlike onCreate there
		// is no empty-string check here, but startDevice ignores empty ids itself.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			deviceIDNotif = bundle.getString("notificationGid");
			if (deviceIDNotif != null) {
				startDevice();
			}
		}
	}

	/**
	 * Must run after setContentView and after mApp is set. The avatar is read from a file path
	 * cached per user name, and it is left unchanged when that path is null or empty.
	 */
	public void findViews() {
		actionbar = (RelativeLayout) findViewById(R.id.include_main_title);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.mainView);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		ip116HeadandNameRet = (RelativeLayout) findViewById(R.id.left_menu_title);
		ip116HeadImage = (ImageView) findViewById(R.id.ip116roundImageView);
		ip116LeftRgroup = (RadioGroup) findViewById(R.id.ip116_left_rgroup);
		ip116RealtimeViewbtn = (RadioButton) findViewById(R.id.ip116_realtimeview_Rbtn);// 实施监控
		ip116MyalbumsRbtn = (RadioButton) findViewById(R.id.ip116_myalbums_Rbtn);// 我的相册
		ip11RecordRbtn = (RadioButton) findViewById(R.id.ip116_record_Rbtn);// 录制的视频
		ip116AddcmeraRbtn = (RadioButton) findViewById(R.id.ip116_addcmera_Rbtn);// 添加摄像机
		ip116SharecameraRbtn = (RadioButton) findViewById(R.id.ip116_sharecamera_Rbtn);
		ip116OthersRbtn = (RadioButton) findViewById(R.id.ip116_others_Rbtn);// 关于
		ip116SignoutRbtn = (RadioButton) findViewById(R.id.ip116_signout_Rbtn);// 退出登录
		ip116HistoryRbtn = (RadioButton) findViewById(R.id.ip116_history_Rbtn);// 移动侦测情况
		ip116Name = (TextView) findViewById(R.id.ip116_userName);
		ip116LeftRgroup.setOnCheckedChangeListener(group_onCheckedChangeListener);
		ip116HeadandNameRet.setOnClickListener(this);
		ip116HeadImage.setOnClickListener(this);
		ip116Email = mApp.getCache().getUsername();
		String imageUri = mApp.getCache().getAccountImageURI(ip116Email);
		if (imageUri != null && !imageUri.isEmpty()) {
			Uri iconUri = Uri.fromFile(new File(imageUri));
			ip116HeadImage.setImageURI(iconUri);
		}
		String nickName = mApp.getCache().getUserNickname();
		// Here an empty nickname still replaces the text; onResume requires a non-empty one.
		if (nickName != null) {
			ip116Name.setText(nickName);
		}

	}

	/**
	 * Re-clicks the button for the current mCheckedId so the radio group and the shown page match
	 * again, mainly after the log-out dialog is dismissed while sign-out is checked. The click
	 * fires the change listener, which calls switchConentFragment; values outside 0–6 do nothing.
	 */
	public void checkRadioButton() {
		switch (mCheckedId) {
			case 0:
				ip116RealtimeViewbtn.performClick();
				break;
			case 1:
				ip116MyalbumsRbtn.performClick();
				break;
			case 2:
				ip11RecordRbtn.performClick();
				break;
			case 3:
				ip116HistoryRbtn.performClick();
				break;
			case 4:
				ip116AddcmeraRbtn.performClick();
				break;
			case 5:
				ip116SharecameraRbtn.performClick();
				break;
			case 6:
				ip116OthersRbtn.performClick();
				break;
		}
	}

	RadioGroup.OnCheckedChangeListener group_onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (ip116RealtimeViewbtn.getId() == checkedId) {
				mCheckedId = 0;
			} else if (ip116MyalbumsRbtn.getId() == checkedId) {
				mCheckedId = 1;
			} else if (ip11RecordRbtn.getId() == checkedId) {
				mCheckedId = 2;
			} else if (ip116HistoryRbtn.getId() == checkedId) {
				mCheckedId = 3;
			} else if (ip116AddcmeraRbtn.getId() == checkedId) {
				mCheckedId = 4;
			} else if (ip116SharecameraRbtn.getId() == checkedId) {
				mCheckedId = 5;
			} else if (ip116OthersRbtn.getId() == checkedId) {
				mCheckedId = 6;
			} else if (ip116SignoutRbtn.getId() == checkedId) {
				logOut();
				return;
			}
			switchConentFragment(mCheckedId);
		}
	};

	private Dialog pushMsgDialog;

	/**
	 * Confirmation dialog for signing out; because it can't be cancelled by touching outside, only
	 * the back key triggers the cancel listener. Both the No button and cancelling restore the
	 * previous selection through checkRadioButton.
	 */
	private void logOut() {
		final Dialog logOutDialog = new Dialog(this, R.style.dialog);
		logOutDialog.show();
		Window window = logOutDialog.getWindow();
		logOutDialog.setCanceledOnTouchOutside(false);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_formatsd_dialog);
		((LinearLayout) logOutDialog.findViewById(R.id.prv_background)).setVisibility(View.GONE);
		((LinearLayout) logOutDialog.findViewById(R.id.dialog_back)).setVisibility(View.VISIBLE);

		final Button negativeButton = (Button) logOutDialog.findViewById(R.id.dialog_cancel);
		final Button disconnectButton = (Button) logOutDialog.findViewById(R.id.dialog_ok);
		final TextView title = (TextView) logOutDialog.findViewById(R.id.dialog_title);
		final TextView tv = (TextView) logOutDialog.findViewById(R.id.dialog_content);
		disconnectButton.setText(R.string.selnevik_yes);
		negativeButton.setText(R.string.selnevik_no);
		negativeButton.setTextColor(getResources().getColor(R.color.white));
		title.setText(R.string.selnevik_main_left_log_out_notice);
		tv.setText(R.string.selnevik_main_left_log_out_content);
		tv.setTextSize(19);

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logOutDialog.dismiss();
				checkRadioButton();
			}
		});
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The JSONException is only printed, so log-out continues when this call
					// fails.
					SystemUtility.psbUserListSub(new ArrayList<>(), MainActivity.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// sendLogout reads the cached password, so it has to run before setPassword(null)
				// below.
				sendLogout();
				// destroyAllMqtt and AccountManager.clear run on a separate thread, so the dialog
				// dismissal and finish() below don't wait for them.
				new Thread(new Runnable() {
					@Override
					public void run() {
						NativeAgent.destroyAllMqtt();
						MainApplication.AccountManager.clear();
					}
				}).start();
				mApp.getCache().setIP116DeviceId(null);
				mApp.getCache().setUserNickname(null);
				mApp.getCache().setPassword(null);
				mApp.isSendGCMNotifiaction = null;
				logOutDialog.dismiss();
				finish();
			}
		});
		logOutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				logOutDialog.dismiss();
				checkRadioButton();
			}
		});
	}

	/**
	 * Fire-and-forget: both response callbacks are empty, so neither a failure nor a success
	 * changes local state. Credentials come from the cache at call time, and requests use the SSL
	 * socket factory from SystemUtility.
	 */
	private void sendLogout() {
		String username = mApp.getCache().getUsername();
		final String mpassword = mApp.getCache().getPassword();
		String requestUrl = SystemUtility.userLogout2(username, mpassword);
		AsyncHttpClient client = new AsyncHttpClient();
		client.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
		client.get(requestUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}

		});
	}

	public void showToggle() {
		mDrawerLayout.openDrawer(Gravity.START);
	}

	public void hideToggle() {
		mDrawerLayout.closeDrawer(Gravity.START);
	}

	/**
	 * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks opening it by swipe until
	 * setTouchModeAboveFull unlocks it.
	 */
	public void setTouchModeAboveNone() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void setTouchModeAboveFull() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

	}

	public void hideActionTitle() {
		actionbar.setVisibility(View.GONE);
	}

	public void showActionTitle() {
		actionbar.setVisibility(View.VISIBLE);
	}

	public final Cache getCache() {
		return mApp.getCache();
	}

	public void setOnFragmentBackListener(OnFragmentBackListener l) {
		mOnFragmentBackListener = l;
	}

	/**
	 * A fragment listener that returns true has consumed the back press. Otherwise the task moves
	 * to the background instead of this activity finishing, so its state survives.
	 */
	@Override
	public void onBackPressed() {
		if (mOnFragmentBackListener == null || !mOnFragmentBackListener.onBack()) {
			moveTaskToBack(false);
		}
	}

	@Override
	protected void onResume() {
		// Set before super.onResume, so events delivered while resuming can already show dialogs.
		appStart = true;
		super.onResume();
		SystemUtility.activity = this;
		String imageUri = mApp.getCache().getAccountImageURI(ip116Email);
		if (imageUri != null && !imageUri.isEmpty()) {
			Uri iconUri = Uri.fromFile(new File(imageUri));
			ip116HeadImage.setImageURI(iconUri);
		}
		String nickName = mApp.getCache().getUserNickname();
		if (nickName != null && nickName.length() != 0) {
			ip116Name.setText(nickName);
		}
		// True only when returning from the add-camera activity; the realtime view is reselected
		// and the flag is cleared so later resumes leave the page alone.
		if (isApSetting) {
			mCheckedId = 0;
			checkRadioButton();
			isApSetting = false;
		}
	}

	public void setmCheckedId(int id) {
		mCheckedId = id;
	}

	/**
	 * Runs on the main thread when the profile changes. Unlike onResume, an empty or null nickname
	 * clears the label.
	 */
	public void onEventMainThread(ViewUpdateHeadIconEvent event) {
		String nickName = mApp.getCache().getUserNickname();
		if (nickName != null && nickName.length() != 0) {
			ip116Name.setText(nickName);
		} else {
			ip116Name.setText("");
		}
		String imageUri = mApp.getCache().getAccountImageURI(ip116Email);
		if (imageUri != null && !imageUri.isEmpty()) {
			Uri iconUri = Uri.fromFile(new File(imageUri));
			ip116HeadImage.setImageURI(iconUri);
		}
	}

	private void showNoCameraDialog() {
		final Dialog dialog = new Dialog(MainActivity.this, R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_tips);
		dialog.setCanceledOnTouchOutside(true);
		TextView tv = (TextView) dialog.findViewById(R.id.tips_tv);
		tv.setText(R.string.ip116_device_list_empty);
		Button bt = (Button) dialog.findViewById(R.id.selnevik_tips_btn);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * How the result depends on the account count: with none, a tip dialog shows and the method
	 * returns before hideToggle, so the drawer stays open. With more than one, a list fragment
	 * opens. With exactly one, a single-device fragment opens. For example, index 1 with 3
	 * accounts sets isAlbumFrom = 1 and opens the album list. In the single-device case, an
	 * account with auth 2 whose DateUtils.myChecAuthDate check returns false gets the share-limit
	 * dialog instead of recordings or history.
	 */
	public void switchConentFragment(int mCheckedId) {
		this.mCheckedId = mCheckedId;

		int listCounter = MainApplication.AccountManager.getAccountList().size();
		// The account is looked up from the cached device id, and it stays null when no id is
		// cached.
		String mdeviceID = getCache().getIP116DeviceId();
		Account account = null;
		if (mdeviceID != null) {
			account = MainApplication.AccountManager.getAccount(mdeviceID);
		}
		if (mCheckedId == ID_RealtimeView) {
				onRadioButtonRealtimeView();
		} else if (mCheckedId == ID_Album) {
			if (listCounter == 0) {
				showNoCameraDialog();
				return;
			} else if (listCounter > 1) {
				isAlbumFrom = isAlbumList;
				onRadioButtonAlbumList();
			} else {
				isAlbumFrom = isAlbum;
				onRadioButtonAlbum();
			}
		} else if (mCheckedId == 2) {
			if (listCounter == 0) {
				showNoCameraDialog();
				return;
			} else if (listCounter > 1) {
				isRecordFrom = isRecordList;
				onRadioButtonPlayBackList();
			} else {
				if (account != null && account.getAuth() == 2 && !DateUtils.myChecAuthDate(account)) {
					showShareLimitDialog();
					return;
				} else {
					isRecordFrom = isRecord;
					onRadioButtonPlayBack();
				}
			}
		} else if (mCheckedId == 3) {
			if (listCounter == 0) {
				showNoCameraDialog();
				return;
			} else if (listCounter > 1) {
				isHistoryFrom = isHistoryList;
				onRadioButtonNotificationList();
			} else {
				if (account != null && account.getAuth() == 2 && !DateUtils.myChecAuthDate(account)) {
					showShareLimitDialog();
					return;
				} else {
					isHistoryFrom = isHistory;
					onRadioButtonNotification();
					// Cleared once the single-device history page opens, so that later code
					// reading deviceIDNotif doesn't see the old notification.
					deviceIDNotif = null;
				}
			}

		} else if (mCheckedId == 4) {
			isAPsetFrom = isAPLeft;
			onRadioButtonAddCamera();
		} else if (mCheckedId == 5) {
			onRadioButtonMyShares();
		} else if (mCheckedId == 6) {
			onRadioButtonAbout();
		}
		hideToggle();
	}

	private void showShareLimitDialog() {
		final Dialog dialog = new Dialog(MainActivity.this, R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_tips);
		dialog.setCanceledOnTouchOutside(true);
		TextView tv = (TextView) dialog.findViewById(R.id.tips_tv);
		tv.setText(R.string.ip116_share_limit);
		Button bt = (Button) dialog.findViewById(R.id.selnevik_tips_btn);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Pops every back-stack entry immediately, one per loop pass, so the notification page lands
	 * directly on the root realtime fragment. The notified device then becomes the current account
	 * and cached device id before the history page opens with isHistoryFrom set to the list value.
	 */
	private void startDevice() {// 推送通知跳转
		if (deviceIDNotif != null && deviceIDNotif.length() != 0) {
			int num = ftm.getBackStackEntryCount();
			LOG.e("startDevice..................num...==== " + num);
			for (int i = 0; i < num; i++) {
				ftm.popBackStackImmediate();
			}
			Account mAccount = MainApplication.AccountManager.getAccount(deviceIDNotif);
			mApp.setAccount(mAccount);
			getCache().setIP116DeviceId(deviceIDNotif);
			isHistoryFrom = isHistoryList;
			onRadioButtonNotification();
		}
	}

	/**
	 * Only the first argument is read. ID_LEFT_FRAGMENT replays the current drawer selection and
	 * ID_Album opens the single album; any other value, including ID_RealtimeView, does nothing.
	 */
	public void startFragment(int... id) {
		if (id == null || id.length == 0)
			return;
		switch (id[0]) {
			case ID_LEFT_FRAGMENT:
				switchConentFragment(mCheckedId);
				break;
			case ID_Album:
				onRadioButtonAlbum();
				break;
		}
	}

	/**
	 * Goes through performClick so the radio state and the listener stay in step, rather than
	 * replacing the fragment directly.
	 */
	public void startRealtimeView() {
		ip116RealtimeViewbtn.performClick();
	}

	/**
	 * 历史、推送消息单个
	 */
	public void onRadioButtonNotification() {
		// Reuses the tagged fragment when one exists; if it is already visible no transaction
		// runs, so repeated calls add no duplicate back-stack entry.
		IP116sNotificationFragment fragment = (IP116sNotificationFragment) ftm
				.findFragmentByTag("IP116sNotificationFragment");
		if (fragment == null) {
			fragment = new IP116sNotificationFragment();
			ftm.beginTransaction()
					.replace(R.id.content_frame, fragment, "IP116sNotificationFragment")
					.addToBackStack(null)
					.commit();
		} else if (!fragment.isVisible()) {
			ftm.beginTransaction()
					.replace(R.id.content_frame, fragment, "IP116sNotificationFragment")
					.addToBackStack(null)
					.commit();
		}
	}

	/**
	 * 历史、推送消息列表
	 */
	public void onRadioButtonNotificationList() {
		// A new list fragment is created on every call, so each call pushes another back-stack
		// entry.
		IP116sNotificationListFragment fragment = (IP116sNotificationListFragment) ftm
				.findFragmentByTag("IP116sNotificationListFragment");
		fragment = new IP116sNotificationListFragment();
		ftm.beginTransaction()
				.replace(R.id.content_frame, fragment, "IP116sNotificationListFragment")
				.addToBackStack(null)
				.commit();
	}

	/**
	 * 播放窗口
	 */
	public void onRadioButtonPlayBack() {
		// Same reuse rule as the notification page: a transaction runs only when the fragment is
		// missing or not visible.
		IP116sPlayBackFragment fragment = (IP116sPlayBackFragment) ftm
				.findFragmentByTag("IP116sPlayBackFragment");
		if (fragment == null) {
			fragment = new IP116sPlayBackFragment();
			ftm.beginTransaction()
					.replace(R.id.content_frame, fragment, "IP116sPlayBackFragment")
					.addToBackStack(null)
					.commit();
		} else if (!fragment.isVisible()) {
			ftm.beginTransaction()
					.replace(R.id.content_frame, fragment, "IP116sPlayBackFragment")
					.addToBackStack(null)
					.commit();
		}
	}

	/**
	 * 播放列表
	 */
	public void onRadioButtonPlayBackList() {
		IP116sPlayBackListFragment fragment = (IP116sPlayBackListFragment) ftm
				.findFragmentByTag("IP116sPlayBackListFragment");
		// A new instance on each call, so every call adds a back-stack entry.
		fragment = new IP116sPlayBackListFragment();
		ftm.beginTransaction()
				.replace(R.id.content_frame, fragment, "IP116sPlayBackListFragment")
				.addToBackStack(null)
				.commit();
	}

	/**
	 * 实时观看
	 */
	public void onRadioButtonRealtimeView() {
		// Unlike the other pages this is not added to the back stack, and it commits allowing
		// state loss; it acts as the root that popping the stack returns to.
		mRealtimeViewFragment = (IP116sRealtimeViewFragment) ftm
				.findFragmentByTag("IP116sRealtimeViewFragment");
		if (mRealtimeViewFragment == null) {
			mRealtimeViewFragment = new IP116sRealtimeViewFragment();
			ftm.beginTransaction()
					.replace(R.id.content_frame, mRealtimeViewFragment, "IP116sRealtimeViewFragment")
					.commitAllowingStateLoss();
		} else if (!mRealtimeViewFragment.isVisible()) {
			ftm.beginTransaction()
					.replace(R.id.content_frame, mRealtimeViewFragment, "IP116sRealtimeViewFragment")
					.commitAllowingStateLoss();
		}
	}

	/**
	 * 关于
	 */
	public void onRadioButtonAbout() {
		// A transaction runs only when the fragment is missing or not visible, so selecting About
		// twice adds one entry.
		AboutFragment fragment = (AboutFragment) ftm.findFragmentByTag("AboutFragment");
		if (fragment == null) {
			fragment = new AboutFragment();
			ftm.beginTransaction()
					.replace(R.id.content_frame, fragment, "AboutFragment")
					.addToBackStack(null)
					.commit();
		} else if (!fragment.isVisible()) {
			ftm.beginTransaction()
					.replace(R.id.content_frame, fragment, "AboutFragment")
					.addToBackStack(null)
					.commit();
		}
	}

	/**
	 * 相册列表
	 */
	public void onRadioButtonAlbumList() {
		IP116sAlbumListFragment fragment = (IP116sAlbumListFragment) ftm
				.findFragmentByTag("IP116sAlbumListFragment");
		// A new list fragment is created each time and pushed onto the back stack.
		fragment = new IP116sAlbumListFragment();
		ftm.beginTransaction()
				.replace(R.id.content_frame, fragment, "IP116sAlbumListFragment")
				.addToBackStack(null)
				.commit();
	}

	/**
	 * 相册
	 */
	public void onRadioButtonAlbum() {
		IP116sAlbumFragment fragment = (IP116sAlbumFragment) ftm.findFragmentByTag("IP116sAlbumFragment");
		// Also used by startFragment(ID_Album); a new instance is pushed each time.
		fragment = new IP116sAlbumFragment();
		ftm.beginTransaction()
				.replace(R.id.content_frame, fragment, "IP116sAlbumFragment")
				.addToBackStack(null)
				.commit();
	}

	/**
	 * 添加camera
	 */
	public void onRadioButtonAddCamera() {
		// The flag is raised before the activity starts, so the onResume that follows the return
		// switches back to the realtime view.
		isApSetting = true;
		hideToggle();
		Intent intent = new Intent(this, P70ApWifiActivity.class);
		startActivity(intent);
	}

	/**
	 * 分享
	 */
	public void onRadioButtonMyShares() {
		// A transaction runs only when the fragment is missing or not visible.
		MySharesFragment fragment = (MySharesFragment) ftm.findFragmentByTag("MySharesFragment");
		if (fragment == null) {
			fragment = new MySharesFragment();
			ftm.beginTransaction()
					.replace(R.id.content_frame, fragment, "MySharesFragment")
					.addToBackStack(null)
					.commit();
		} else if (!fragment.isVisible()) {
			ftm.beginTransaction()
					.replace(R.id.content_frame, fragment, "MySharesFragment")
					.addToBackStack(null)
					.commit();
		}
	}

	@Override
	public void onClick(View v) {
		// The transaction is begun for any view, but it is committed only for the head image; for
		// other views nothing changes.
		FragmentTransaction ft = ftm.beginTransaction();
		switch (v.getId()) {
			case R.id.ip116roundImageView:
				ft.replace(R.id.content_frame, new EditeAccountFragment());
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack(null);
				ft.commit();
				break;
		}
	}

	/**
	 * Takes a View so it can serve as a click handler. It stores "1" as the motion-guide setting
	 * and posts a PlayerEvent with code 10.
	 */
	public void skipMotion(View v) {
		mApp.getCache().setMotionGuide("1");
		EventBusFactory.postEvent(new PlayerEvent(10));
	}

	public void onEvent(EventMessage msg) {
	}

	/**
	 * Dialogs appear only while the activity is started (appStart) and only for device ids that
	 * SystemUtility.isIP116Device accepts; other alarms are dropped here.
	 */
	public void onEventMainThread(OnAlarmPushMsgEvent event) {
		if (appStart) {
			String time = event.getTime();
			String name = event.getName();
			String deviceId = event.getDeviceId();
			if (SystemUtility.isIP116Device(deviceId)) {
				PushMsgService.showAlarmDialog(deviceId, time, name, MainActivity.this);
			}
		}
	}

	/**
	 * Same gate as the alarm handler: user messages that arrive while the activity is stopped show
	 * no dialog.
	 */
	public void onEventMainThread(OnUserMsgEvent event) {
		if (appStart) {
			PushMsgService.showUserDialog(MainActivity.this);
		}
	}

	@Override
	protected void onStop() {
		// Clearing appStart here stops the push handlers from opening dialogs over a hidden
		// screen.
		super.onStop();
		appStart = false;
		if (pushMsgDialog != null) {
			pushMsgDialog.cancel();
			pushMsgDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		// isApSetting is static, so it is reset to keep a later instance from reselecting the
		// realtime view on a stale flag.
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
		EventBusFactory.getInstance().unregister(this);
		isApSetting = false;
	}

}
