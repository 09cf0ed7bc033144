/*
 * Runs as a foreground service that links an event bus to native MQTT clients. Login events open a
 * per-device MQTT subscription through NativeAgent, and SendMessage events publish commands.
 * Messages from MQTT or the LAN are routed by topic to alarm parsing, user-channel parsing or
 * device status updates. Device state lives in the static AccountManager and the application
 * caches, and changes are announced back on the bus as DeviceListEvent, ViewUpdatePageEvent or
 * ResponseMessageIP116Event. User-channel device changes trigger an HTTPS device-list fetch, and a
 * minute-tick receiver posts UpdateTimeEvent.
 */
package com.selnevik.mqttServer;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selnevik.AppManager;
import com.selnevik.MainApplication;
import com.selnevik.NativeAgent;
import com.selnevik.SystemUtility;
import com.selnevik.database.Account;
import com.selnevik.database.AccountManager;
import com.selnevik.event.DeviceListEvent;
import com.selnevik.event.GetDeviceList;
import com.selnevik.event.LoginMessage;
import com.selnevik.event.OnConnectCallbackDIB;
import com.selnevik.event.OnLANMsg;
import com.selnevik.event.OnMessageCallbackDIB;
import com.selnevik.event.OnNotificationPushMsgEvent;
import com.selnevik.event.OnUserMsgEvent;
import com.selnevik.event.ResponseMessageIP116Event;
import com.selnevik.event.SendMessage;
import com.selnevik.event.UpdateTimeEvent;
import com.selnevik.event.ViewUpdatePageEvent;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;

import java.security.SecureRandom;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgService extends Service {
	private final static Log LOG = Log.getLog();
	
	/**
	 * Static so the static helpers can reach them. They are assigned in onCreate, so
	 * onConnectUserMqtt and message routing depend on the service having been created first.
	 */
	private static MainApplication mApp;
	private static AccountManager acMger;

	/**
	 * Prefix for device topics: subscriptions use TOPIC + deviceId + "/set/#" and publishes use
	 * TOPIC + deviceId + "/post/111".
	 */
	public static String TOPIC = "00s/01/x/300/";
	/**
	 * Any incoming topic containing this string is treated as the user channel, which is
	 * subscribed as USER_TOPIC + username.
	 */
	public static String USER_TOPIC = "/t0/s2c/";
	
	/**
	 * Kept in a static field so that showing a new alarm can dismiss the previous dialog first.
	 */
	private static Dialog pushMsgDialog;

	private static Dialog userDialog;
	private alarmAnalyzeMsg mAlarmAnalyzeMsg;
	private devicesAnalyzeMsg mDevicesAnalyzeMsg;

	/**
	 * Returned from onBind so a client in the same process can cast it and call this service
	 * instance directly.
	 */
	public class MyBinder extends Binder {
		public PushMsgService getServiceInstance() {
			return PushMsgService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MyBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		super.onStartCommand(intent, flag, startId);
		// If the process is killed, the system restarts the service and redelivers the last start
		// intent.
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * Channel id passed to the builder in showNotification on Android O and later.
	 */
	public final static String channelId = "channel_1";
	public final static String channelName = "channel_name_1";

	@Override
	public void onCreate() {
		super.onCreate();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this, "");
		builder.setContentTitle("");
		builder.setContentText("");
		// From Android O a foreground notification needs a channel, which startMyOwnForeground
		// creates. Older versions accept a bare Notification. Both paths use notification id 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startMyOwnForeground();
		} else {
			startForeground(1, new Notification());
		}
		// Makes the onEvent and onEventMainThread handlers below live; onDestroy undoes this.
		EventBusFactory.getInstance().register(this);
		
		mApp = MainApplication.getInstance();
		acMger = MainApplication.AccountManager;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		// ACTION_TIME_TICK is delivered only to receivers registered at runtime, once a minute,
		// and the receiver turns each tick into an UpdateTimeEvent.
		registerReceiver(receiver, filter);
		
		// Both analyzers keep this service as their context for strings, resources and foreground
		// checks.
		mAlarmAnalyzeMsg = new alarmAnalyzeMsg(this);
		mDevicesAnalyzeMsg = new devicesAnalyzeMsg(this, acMger);
		
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startMyOwnForeground() {

		String NOTIFICATION_CHANNEL_ID = "id";
		String channelName = "name";

		// IMPORTANCE_LOW keeps the persistent service notification silent.
		NotificationChannel chan = new NotificationChannel(
				NOTIFICATION_CHANNEL_ID, channelName,
				NotificationManager.IMPORTANCE_LOW);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this, NOTIFICATION_CHANNEL_ID);

		Notification notification = builder.setOngoing(false)
				.setContentTitle("App is running in background")
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setCategory(Notification.CATEGORY_SERVICE).build();
		startForeground(1, notification);
	}

	/**
	 * Subscribes to every subtopic under the device's "set" branch ("#" is the MQTT multi-level
	 * wildcard). For example, device "c1301234" gives "00s/01/x/300/c1301234/set/#". Nothing
	 * happens when the event has no device id.
	 */
	public void onEventMainThread(LoginMessage event) {
		String deviceId = event.getDeviceId();
		String serverHostUrl = event.getIP();
		if (deviceId != null) {
			onConnectMqttDIB(deviceId, PushMsgService.TOPIC + deviceId
					+ "/set/#", serverHostUrl);
		}
	}

	/**
	 * Collects connection values and hands them to the native layer: port 8883 (MQTT over TLS),
	 * client id "and_" + deviceId, the app token as password, and a random salt in 0..99,999,999
	 * passed as a decimal string. It returns early if the host or topic is null.
	 */
	public static void onConnectMqttDIB(String deviceId, String subTopic,
			String dibhost) {
		if (dibhost == null || subTopic == null || dibhost == null) {
			return;
		}
		int salt = new SecureRandom().nextInt(100000000);
		int port = 8883;
		String password = SystemUtility.AMToken;
		String salt_str = "" + salt;
		String clientId = "and_" + deviceId;
		NativeAgent nativeAgent = NativeAgent.getInstance();
		nativeAgent.NativeAddMqttClientDIB(deviceId, dibhost, port, clientId,
				password, salt_str, subTopic);
	}

	/**
	 * Same native call as onConnectMqttDIB, but for the user's own channel. The cached username is
	 * both the key and the client id, the cached password is sent, and the topic is, for example,
	 * "/t0/s2c/user1" for user "user1".
	 */
	public static void onConnectUserMqtt() {
		int salt = new SecureRandom().nextInt(100000000);
		String password = mApp.getCache().getPassword();
		String salt_str = "" + salt;
		String userName = mApp.getCache().getUsername();
		String userTopic = PushMsgService.USER_TOPIC + userName;

		String dibHost = "mqtt.service.example";
		int port = 8883;
		NativeAgent nativeAgent = NativeAgent.getInstance();
		nativeAgent.NativeAddMqttClientDIB(userName, dibHost, port, userName,
				password, salt_str, userTopic);

	}

	// 发布控制命令
	public void onEventMainThread(SendMessage event) {
		// The deviceId must have at least four characters, because substring(0, 4) throws on
		// shorter ids. Only ids starting with "c130" or "0001" get the "/post/111" topic; for
		// others, topic is still null when passed to NativePublishMessage.
		String msg = event.getBody();
		String deviceId = event.getDeviceId();
		if (deviceId != null) {
			String topic = null;
			if (deviceId.substring(0, 4).equals("c130")
					|| deviceId.substring(0, 4).equals("0001")) {
				topic = PushMsgService.TOPIC + deviceId + "/post/111";
			}
			NativeAgent nativeAgent = NativeAgent.getInstance();
			nativeAgent.NativePublishMessage(deviceId, topic, msg);
		}
	}

	// 接收MQTT服务器推送消息
	public void onEvent(OnMessageCallbackDIB event) throws JSONException {

		// MQTT and LAN messages share the same routing in OnMessageCallback.
		OnMessageCallback(event.getTopic(), event.getMsg());
	}
	
	public void onEvent(OnLANMsg event) throws JSONException {

		OnMessageCallback(event.getTopic(), event.getMsg());
	}
	
	/**
	 * Chooses a handler by topic. A user-channel topic is parsed by parseResponseUserMsg and
	 * routing continues with an empty device id. A topic containing "/" gives the device id and
	 * topic code through getTopicUID at positions 4 and 6. Code "101" is an alarm; anything else
	 * goes to parseResponseMsg.
	 */
	private void OnMessageCallback(String fullTopic, String payload)
			throws JSONException {
		// a topic without path segments is used as the device id itself
		String deviceId = fullTopic;

		// Defaults to "" so topic.equals never sees null, and a bare-id topic goes to
		// parseResponseMsg.
		String topic = "";

		if (fullTopic.contains(USER_TOPIC)) {
			parseResponseUserMsg(payload);
			deviceId = "";
		} else if (fullTopic.contains("/")) {
			deviceId = SystemUtility.getTopicUID(fullTopic, 4);/* 设备id */
			topic = SystemUtility.getTopicUID(fullTopic, 6);/* topic */
		}

		Account account = acMger.getAccount(deviceId);

		// Messages for devices that are not in the local account list are dropped.
		if (account == null)
			return;

		/* device alarm data */
		if (topic.equals("101")) {
			String password = mApp.getCache().getPassword();
			// Alarms are ignored while no password is cached.
			if (password == null || password.length() == 0)
				return;
			mAlarmAnalyzeMsg.AnalyzeMsg(account, deviceId, payload);
		} else {
			/* 解析内部信息 */
			parseResponseMsg(account, deviceId, payload);
		}

	}

	/**
	 * "param" must be present, since getString throws JSONException otherwise. A param longer than
	 * one character is parsed as an object holding udid and deviceID; a shorter one leaves
	 * deviceID to the top-level field. For example, {"msg":"online","deviceID":"D1","param":"1"}
	 * marks D1 online.
	 */
	private void parseResponseUserMsg(String message) throws JSONException {

		JSONObject jsonobj = new JSONObject(message);
		String loginUdid = null;
		String deviceID = null;
		String param = jsonobj.getString("param");
		if (param != null && param.length() > 1) {
			JSONObject paramJson = new JSONObject(param);
			Iterator<String> keys = paramJson.keys();

			while (keys.hasNext()) {
				String keyName = keys.next();
				if (keyName.equals("udid")) {
					loginUdid = paramJson.getString(keyName);

				} else if (keyName.equals("userEmail")) {
					paramJson.getString(keyName);

				} else if (keyName.equals("deviceID")) {
					deviceID = paramJson.getString(keyName);
				}
			}

		} else {
			deviceID = jsonobj.getString("deviceID");
		}

		String msg = jsonobj.optString("msg", "");

		if (msg.equals("acc_login")) {

			// A login reported with no udid, or with this phone's own UUID, is ignored. A login
			// from another phone raises OnUserMsgEvent when the app is in front, or a notification
			// otherwise.
			if (loginUdid == null
					|| loginUdid.equals(SystemUtility.getMyUUID())) {

			} else {

				if (SystemUtility.isAppOnForeground(PushMsgService.this)) {
					EventBusFactory.postEvent(new OnUserMsgEvent(msg));
				} else
					showNotification(getString(R.string.selnevik_user_login));

			}

		}

		else if (msg.equals("logout_acc")) {
		}

		else if (msg.equals("online")) {
			// For "online", the one-character param is the status of deviceID. A device that is
			// not in the local list is skipped.
			Account account = acMger.getAccount(deviceID);
			if (account == null)
				return;
			// Any param other than "0" or "1" leaves the status unchanged, but the account is
			// still saved and the list event is still posted.
			if (param.equals("0"))
				account.setOnline(0);
			else if (param.equals("1"))
				account.setOnline(1);
			acMger.setAccount(deviceID, account);
			EventBusFactory.postEvent(new DeviceListEvent());
		} else if (msg.equals("devad") || msg.equals("devmv")
				|| "devsvr".equals(msg)) {
			String userName = mApp.getCache().getUsername();
			String password = mApp.getCache().getPassword();
			// After 200 ms this event is handled by onEventMainThread(GetDeviceList) in this
			// service, which refetches the device list.
			EventBusFactory.getInstance().postDelayed(new GetDeviceList(this,userName,password), 200);
		}
	}

	/**
	 * Handles two payload shapes: {"message":{"response":"<json>"}} and {"msg":"<json>"}. The
	 * shape is chosen by a substring test on the raw text, so "message" wins when both words
	 * appear. Each inner key and value is cached in memory under deviceID + key; for example,
	 * device "D1" with key "online" is stored as "D1online".
	 */
	public void parseResponseMsg(Account account, String deviceID,
			String message) {

		JSONObject jsonobj;
		try {
			if (message.contains("message") || message.contains("msg")) {
				jsonobj = new JSONObject(message);
				String response = "";
				if (message.contains("message")) {
					JSONObject messageJson = jsonobj.getJSONObject("message");
					response = messageJson.getString("response");
				} else if (message.contains("msg")) {
					response = jsonobj.getString("msg");
				}

				JSONObject responseJson = new JSONObject(response);
				Iterator<String> iterator = responseJson.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = responseJson.getString(key);

					mApp.getMemoryCache().set(deviceID + key, value);
					if (key.equals("offline")) {
						// "offline":"1" marks the device offline and saves it with setAccount; any
						// other value still saves the account and posts the page update.
						if (value.equals("1")) {
							account.setOnline(0);
						}
						acMger.setAccount(deviceID, account);
						EventBusFactory.postEvent(new ViewUpdatePageEvent(
								account));

					} else if (key.equals("online")) {
						if (value.equals("0"))
							account.setOnline(0);
						else if (value.equals("1"))
							account.setOnline(1);
						// Unlike the offline branch, this one saves through updateAccount.
						acMger.updateAccount(deviceID, account);
						EventBusFactory.postEvent(new ViewUpdatePageEvent(
								account));
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The raw message is forwarded whole to IP116 screens whenever the sender matches the
		// cached IP116 device id, whatever the parsing above produced.
		String i116DeviceId = mApp.getCache().getIP116DeviceId();
		
		if (i116DeviceId != null && i116DeviceId.equals(deviceID)) {
			
			ResponseMessageIP116Event event = new ResponseMessageIP116Event(deviceID, message);
			EventBusFactory.postEvent(event);
		}
	}

	/**
	 * Fetches the device list for the cached username over HTTPS, using the app's SSL socket
	 * factory. On success the "list" string goes to devicesAnalyzeMsg. On failure, a body whose
	 * status is "467" clears the local account list.
	 */
	public void onEventMainThread(GetDeviceList event) {
		String url = SystemUtility
				.getDevicelist2(mApp.getCache().getUsername());
		SSLSocketFactory mSSLSocketFactory = SystemUtility
				.getMySSLSocketFactory();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setSSLSocketFactory(mSSLSocketFactory);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (responseBody == null)
					return;
				// new String(byte[]) decodes with the platform default charset, which is UTF-8 on
				// Android.
				String response = new String(responseBody);
				String deviceResponse;

				try {
					JSONObject responseJson = new JSONObject(response);
					deviceResponse = responseJson.getString("list");
					if (deviceResponse == null || deviceResponse.length() == 0) {
						return;
					}
					mDevicesAnalyzeMsg.AnalyzeMsg(deviceResponse);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

				if (responseBody == null)
					return;
				String response = new String(responseBody);
				LOG.i("AM DeviceList" + response);
				String deviceResponse;

				try {
					JSONObject responseJson = new JSONObject(response);
					deviceResponse = responseJson.getString("status");
					LOG.i("Push getDeviceList" + deviceResponse);
					if (deviceResponse != null
							&& deviceResponse.length() != 0
							&& deviceResponse.equals("467")) {
						LOG.i("Push getDeviceList" + deviceResponse);
						// Emptying the list and posting DeviceListEvent lets list screens redraw
						// with no devices.
						MainApplication.AccountManager.clearAccountList();
						EventBusFactory.getInstance().post(new DeviceListEvent());
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	public void onEventMainThread(OnNotificationPushMsgEvent event) {
		String tiemStr = event.getTime();
		String name = event.getName();
		String deviceId = event.getDeviceId();
		// Passes the event time as the notification text and the alert text as its title. A tap
		// opens MainActivity with the device id as an extra.
		mAlarmAnalyzeMsg.showNotification(this, tiemStr, name,
				"com.selnevik.activity.MainActivity", deviceId);
	}

	/**
	 * Dismisses any earlier alarm dialog so only one is shown at a time. ctx must be a context
	 * that can host a window, such as an activity.
	 */
	public static void showAlarmDialog(String deviceId, String tiemStr, String name,
			Context ctx) {

		if (pushMsgDialog != null) {
			pushMsgDialog.dismiss();
		}
		pushMsgDialog = new Dialog(ctx, R.style.dialog);
		pushMsgDialog.show();

		Window window = PushMsgService.pushMsgDialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// The content view is set after show(), so the findViewById lookups below only work after
		// this line.
		window.setContentView(R.layout.selnevik_pushmsg_dialog);
		pushMsgDialog.setCanceledOnTouchOutside(true);

		TextView u_name = (TextView) pushMsgDialog
				.findViewById(R.id.pushmsg_name);
		TextView u_time = (TextView) pushMsgDialog
				.findViewById(R.id.pushmsg_time);

		u_name.setText(name);
		u_time.setText(tiemStr);

		Button enter = (Button) pushMsgDialog
				.findViewById(R.id.wifi_other_dialog_CANCEL_1);
		enter.setText(R.string.selnevik_ok);
		enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pushMsgDialog != null) {
					pushMsgDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Reuses the alarm dialog layout: the time row is hidden and reminder and login texts are
	 * shown. Touches outside do not cancel it, so OK must be pressed.
	 */
	public static void showUserDialog(Context ctx) {

		if (userDialog != null) {
			userDialog.dismiss();
		}
		userDialog = new Dialog(ctx, R.style.dialog);
		userDialog.show();

		Window window = PushMsgService.userDialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		window.setContentView(R.layout.selnevik_pushmsg_dialog);
		userDialog.setCanceledOnTouchOutside(false);

		TextView U_name = (TextView) userDialog.findViewById(R.id.user_login_name);

		TextView name = (TextView) userDialog.findViewById(R.id.pushmsg_name);
		TextView time = (TextView) userDialog.findViewById(R.id.pushmsg_time);
		name.setVisibility(View.VISIBLE);
		name.setText(R.string.selnevik_reminder);
		time.setVisibility(View.GONE);
		U_name.setText(R.string.selnevik_user_login);
		U_name.setVisibility(View.VISIBLE);

		Button enter = (Button) userDialog.findViewById(R.id.wifi_other_dialog_CANCEL_1);
		enter.setText(R.string.selnevik_ok);
		enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDialog.dismiss();
			}
		});
	}

	/**
	 * Turns each minute tick into an UpdateTimeEvent for screens that show the time.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_TIME_TICK)) {
				EventBusFactory.postEvent(new UpdateTimeEvent());
			}

		}
	};

	protected void showNotification(String title) {

		// Opens LoginActivity when no activity is tracked as current, and MainActivity otherwise.
		String clasname = "com.selnevik.activity.LoginActivity";
		Activity currentActivity = AppManager.getAppManager()
				.currentActivity();
		if (currentActivity != null) {
			clasname = "com.selnevik.activity.MainActivity";
		}
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent();
		intent.setClassName(this.getPackageName(), clasname);

		// Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
		// updates its intent each time.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 100,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = null;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, channelId); // 与channelId对应
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.icon_gcm);
		builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.icon));
		builder.setWhen(java.lang.System.currentTimeMillis());
		builder.setAutoCancel(true);
		// Ongoing keeps the notification from being swiped away, and auto-cancel removes it when
		// tapped.
		builder.setOngoing(true);
		builder.setContentTitle(title);
		Notification n = builder.build();

		n.defaults |= Notification.DEFAULT_SOUND;

		// Uses the same id, R.string.app_name, as alarm notifications, so the newest one replaces
		// the earlier one.
		notificationManager
				.notify(R.string.app_name, n);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes both registrations made in onCreate.
		EventBusFactory.getInstance().unregister(this);
		unregisterReceiver(receiver);
	}

	public void onEventMainThread(OnConnectCallbackDIB event) {

	}

}
