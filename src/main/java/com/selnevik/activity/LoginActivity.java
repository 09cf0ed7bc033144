/*
 * Drives the sign-in screen: it checks and stores the entered email and password, sends them to
 * the login endpoint and turns the JSON status into a toast, a token refresh or a jump to
 * MainActivity. Taps and the keyboard's done action go through LoginCheck, which saves the cache
 * and posts LOGIN_AGAIN; the Handler then checks the network, posts LOGIN_SIN and sendUserLogin
 * runs, whose reply is read by responseMsg. On status 200 a GetDeviceList event is posted, and a
 * DeviceListEvent received on the main thread opens MainActivity. The fields email and pwd are
 * shared by the handler, the event callbacks and the HTTP reply, so LoginCheck or the cache must
 * set them before a request is sent. onCreate also starts PushMsgService, stores the Firebase
 * token and, when remember is on with saved credentials, logs in without user input.
 */
package com.selnevik.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.database.SelnevikManager;
import com.selnevik.event.DeviceListEvent;
import com.selnevik.event.GetDeviceList;
import com.selnevik.event.LoginUserEvent;
import com.selnevik.fragment.LostMobileFragment;
import com.selnevik.mqttServer.PushMsgService;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.PermissionUtils;
import com.selnevik.utils.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	private MainApplication mApp;
	private static final Log LOG = Log.getLog();
	private Button loginBtnLogin;
	private EditText loginEditEmail, loginEditPass;
	private CheckBox loginSaveCheckbox;
	private String mLoginEmail;
	private String mLoginPwd;
	private TextView loginForgetpwd;
	private TextView loginLost_moblie;
	private TextView loginSaveCheckbox_tv;
	/**
	 * Set to true in onCreate; this class never resets it to false.
	 */
	public  static boolean isLoginActivityExist = false;

	/**
	 * Double-back exit state: the time of the first press in the current 3-second window and the
	 * count of presses in it.
	 */
	private long firstBackTime = 0L;
	private int clicks = 0;

	private String email,pwd;
	private ImageView btn_eye;
	private RelativeLayout Login_sigin;
	private ProgressBar login_loading_pBar;
	private ImageView mNameClear;

	/**
	 * True while the password field masks its text; onResume sets it back to true.
	 */
	private boolean isPwdHidden = false;
	/**
	 * Set in onStop so a DeviceListEvent arriving while the screen is hidden does not launch
	 * MainActivity.
	 */
	private boolean isStop = false;


	private AlphaAnimation disappearAnimation;
	/**
	 * Device id passed in by a notification, read from the "notificationGid" extra in onCreate and
	 * onNewIntent.
	 */
	private String deviceIDNotif;
	/**
	 * Records that MainActivity has already been opened from this screen, so the notification
	 * device id is only forwarded the first time.
	 */
	private boolean isNotification=false;

	/**
	 * Message codes for the handler; LOGIN_START is also what the delayed runnable sends.
	 */
	private static final int LOGIN_SIN = 0;
	private static final int LOGIN_AGAIN = 1;
	private static final int LOGIN_START = 2;
	private static final int LOGIN_TIMEOUT = 3;
	/**
	 * Runs the login steps on the main thread, so the HTTP callbacks and the delayed timers can
	 * touch views without extra thread handling.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN_START:
				startLogin();
				break;
			// Sends the request and arms two 10-second timers: the runnable refills the fields via
			// startLogin, and LOGIN_TIMEOUT hides the spinner. The response handlers cancel only
			// the runnable, so the LOGIN_TIMEOUT message still arrives ten seconds after sending.
			case LOGIN_SIN:
				isStop = false;
				handler.postDelayed(runnable, 10000);//10s无应答
				handler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 10000);
				login_loading_pBar.setVisibility(View.VISIBLE);
				Login_sigin.setClickable(false);
				sendUserLogin(email, pwd);
				break;
			case LOGIN_AGAIN:
				// No request is scheduled when the network check fails; the user gets no spinner,
				// because LOGIN_SIN is never posted.
				boolean isNetConnect = SystemUtility.checkLoginNetwork();
				if (isNetConnect) {
					startRequest();
				}
				break;
			// Restores the sign-in row so the user can retry after a slow or failed reply.
			case LOGIN_TIMEOUT:
				login_loading_pBar.setVisibility(View.GONE);
				Login_sigin.setClickable(true);
				break;
			default: break;
			}
		}
	};

	/**
	 * Posted with a 10-second delay in LOGIN_SIN and removed by the HTTP callbacks and onStop.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(LOGIN_START);
		}

	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selnevik_login_activity);
		EventBusFactory.getInstance().register(this);

		SystemUtility.activity = this;
		isStop = false;
		if(mApp == null) mApp = (MainApplication) getApplication();
		Intent sIntent = new Intent(LoginActivity.this, PushMsgService.class);
		// From API 26 a background start must go through startForegroundService.
		if(Build.VERSION.SDK_INT>=26){
			startForegroundService(sIntent);

		}else{
			startService(sIntent);

		}


		findViews();
		mApp.getCache().setSignUpEnabled(true);


		disappearAnimation = new AlphaAnimation(1.0f, 0.0f);
		disappearAnimation.setDuration(3000);   //设置动画的间隔时间
		disappearAnimation.startNow();         //开始动画


		// Remembered so DeviceListEvent can pass the device id to MainActivity after login.
		deviceIDNotif = getIntent().getStringExtra("notificationGid");
		// Auto-login: with remember on and both cached values non-empty, the fields are filled and
		// LOGIN_SIN is scheduled directly, skipping the network check that LOGIN_AGAIN does.
		// Otherwise permissions are requested instead.
		if (mApp.getCache().isRemember()) {
			email = mApp.getCache().getUsername();
			pwd = mApp.getCache().getPassword();
			if (pwd != null && !pwd.isEmpty() && email != null && !email.isEmpty()) {
				startLogin();
				login_loading_pBar.setVisibility(View.VISIBLE);
				startRequest();
			}else {
				PermissionUtils.onRequestPermissions(LoginActivity.this);
			}

		}else {
			PermissionUtils.onRequestPermissions(LoginActivity.this);
		}
		isLoginActivityExist = true;


		// Asks Firebase for the instance id token and stores it in the cache when the task
		// succeeds; on failure nothing is stored.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							return;
						}

						// Get new Instance ID token
						String token = task.getResult().getToken();
						mApp.getCache().setFCMToken(token);
						LOG.e("fcm" , "fcm ======>>>> " + token);
					}
				});
	}

	@Override
	public void onResume() {

		super.onResume();
		// Every return to the screen masks the password again and re-enables the sign-in row,
		// whatever state it was left in.
		isPwdHidden = true;
		loginEditPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		btn_eye.setImageResource(R.drawable.selnevik_eye_hide);
		loginEditPass.setSelection(loginEditPass.getText().toString().length());
		login_loading_pBar.setVisibility(View.GONE);
		Login_sigin.setClickable(true);
		// The email is set before the password because the email TextWatcher clears the password
		// on every change; reversing the two calls would leave the password empty.
		email = mApp.getCache().getUsername();
		pwd = mApp.getCache().getPassword();
		loginEditEmail.setText(email);
		if (mApp.getCache().isRemember()) {
			loginEditPass.setText(pwd);
		}else {
			loginEditPass.setText("");
		}
	}
	private void findViews() {
		Login_sigin = (RelativeLayout) findViewById(R.id.login_in_rl);
		login_loading_pBar =(ProgressBar) findViewById(R.id.login_loading_pBar);
		btn_eye = (ImageView)findViewById(R.id.btn_eye);
		loginBtnLogin = (Button) findViewById(R.id.loginBtnLogin);
		loginEditEmail = (EditText) findViewById(R.id.loginEditEmail);
		loginEditPass = (EditText) findViewById(R.id.loginEditPass);
		loginSaveCheckbox = (CheckBox) findViewById(R.id.loginSaveCheckbox);
		loginForgetpwd = (TextView) findViewById(R.id.loginForgetpwd);
		ImageView backImage = (ImageView) findViewById(R.id.login_back_imgv);
		loginLost_moblie = (TextView) findViewById(R.id.loginLost_Mobile);
		loginSaveCheckbox_tv = (TextView) findViewById(R.id.loginSaveCheckbox_tv);
		TextView loginSignup = (TextView) findViewById(R.id.loginSignup);

		backImage.setColorFilter(getResources().getColor(R.color.white));

		loginLost_moblie.setOnClickListener(this);
		backImage.setOnClickListener(this);
		loginSaveCheckbox.setOnClickListener(this);

		loginBtnLogin.setOnClickListener(this);
		loginForgetpwd.setOnClickListener(this);
		loginSignup.setOnClickListener(this);
		btn_eye.setOnClickListener(this);
		mNameClear = (ImageView) findViewById(R.id.imageView_name_clear);
		mNameClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginEditEmail.setText("");
				mNameClear.setVisibility(View.INVISIBLE);
			}
		});

		// Editing the email clears the password, so a stored password is not sent for another
		// account; the clear button shows only while the email is non-empty.
		loginEditEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				loginEditPass.setText("");
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					mNameClear.setVisibility(View.VISIBLE);
				} else {
					mNameClear.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Returning false lets the keyboard run its default handling after LoginCheck.
		loginEditPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					LoginCheck();
				}
				return false;
			}
		});

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		// An empty password is ignored. The flag means "currently hidden", so true switches to
		// visible text; the caret is put back at the end after the input type changes.
		case R.id.btn_eye:
			String s = loginEditPass.getText().toString();
			if (s==null || s.length()==0) {
				break;
			}
			if(isPwdHidden){
				loginEditPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				btn_eye.setImageResource(R.drawable.selnevik_eye_show);
				loginEditPass.setSelection(loginEditPass.getText().toString().length());
			}else {
				loginEditPass.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				btn_eye.setImageResource(R.drawable.selnevik_eye_hide);
				loginEditPass.setSelection(loginEditPass.getText().toString().length());
			}
			isPwdHidden = !isPwdHidden;
			break;
		case R.id.loginBtnLogin:
			LoginCheck();
			break;
		// Sign-up and forgot-password open the same activity; the cached SignUpEnabled flag (true
		// or false) tells it which flow to show.
		case R.id.loginSignup:
			mApp.getCache().setSignUpEnabled(true);
			intent = new Intent(LoginActivity.this, SignUpEmailActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.loginForgetpwd:
			mApp.getCache().setSignUpEnabled(false);
			intent = new Intent(LoginActivity.this, SignUpEmailActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		// Toggling saves the remember choice right away and dims the checkbox and its label to 0.5
		// alpha when off.
		case R.id.loginSaveCheckbox:

			if (loginSaveCheckbox.isChecked()) {
				mApp.getCache().setRemember(true);
				loginSaveCheckbox_tv.setAlpha((float) 1.0);
				loginSaveCheckbox.setAlpha((float) 1.0);
			}else {

				mApp.getCache().setRemember(false);

				loginSaveCheckbox_tv.setAlpha((float) 0.5);
				loginSaveCheckbox.setAlpha((float) 0.5);
			}
			break;
		// Puts the lost-mobile screen into content_frame and adds it to the back stack, so back
		// returns to the login form.
		case R.id.loginLost_Mobile:
			LostMobileFragment lostMobileFragment = new LostMobileFragment();
			getFragmentManager()
              .beginTransaction().replace(R.id.content_frame, lostMobileFragment, "DevicesListFragmentTag").addToBackStack(null).commit();
			break;
		default:break;
		}
	}
	/**
	 * Refills the form from the cache; the password is restored only when a username exists, and
	 * is cleared again when remember is off, which also unchecks the box.
	 */
	private void startLogin() {
		mApp.getCache().setSignUpEnabled(true);
		email = mApp.getCache().getUsername();
		if (email != null && !email.equals("")) {
			loginEditEmail.setText(email);
			loginEditEmail.setSelection(email.length());

			pwd = mApp.getCache().getPassword();
			if (pwd != null && !pwd.equals("")) {
				loginEditPass.setText(pwd);
				loginEditPass.setSelection(pwd.length());
			}
		} else {
			loginEditEmail.setText("");
		}
		if (mApp.getCache().isRemember()) {
			loginSaveCheckbox.setChecked(true);
			loginSaveCheckbox_tv.setAlpha((float) 1.0);
			loginSaveCheckbox.setAlpha((float) 1.0);
		}else {
			loginEditPass.setText("");
			loginSaveCheckbox_tv.setAlpha((float) 0.5);
			loginSaveCheckbox.setAlpha((float) 0.5);
			loginSaveCheckbox.setChecked(false);
		}
	}

	/**
	 * Schedules LOGIN_SIN after 100 ms only when both email and pwd are non-empty; otherwise
	 * nothing happens.
	 */
	private void startRequest() {
		if (pwd != null && !pwd.isEmpty() && email != null && !email.isEmpty()) {
			handler.sendEmptyMessageDelayed(LOGIN_SIN, 100);
		}
	}

	/**
	 * Validates in order: email present, email format, non-empty trimmed password, each failure
	 * showing its own toast and stopping. Then it saves the remember choice, copies the inputs
	 * into email and pwd and schedules LOGIN_AGAIN.
	 */
	private void LoginCheck() {

		mLoginEmail = loginEditEmail.getText().toString();
		if (mLoginEmail == null || mLoginEmail.equals("")) {
			ToastUtil.showToast(R.string.selnevik_toast_enter_address);
			return;
		}
		if(!SystemUtility.isCheckEmail(mLoginEmail)) {
			ToastUtil.showToast(R.string.selnevik_toast_wrong_email);
			return;
		}

		// The password is trimmed, so "  abc " is sent and stored as "abc".
		mLoginPwd = loginEditPass.getText().toString();
		if(mLoginPwd != null) {
			mLoginPwd = mLoginPwd.trim();
		}
		if (mLoginPwd == null || mLoginPwd.equals("")) {
			ToastUtil.showToast(R.string.selnevik_toast_enter_pwd);
			return;
		}

		if(loginSaveCheckbox.isChecked()) {
			mApp.getCache().setRemember(true);
			mApp.getCache().setPassword(mLoginPwd);
			loginSaveCheckbox_tv.setAlpha((float) 1.0);
			loginSaveCheckbox.setAlpha((float) 1.0);
		}else {
			mApp.getCache().setRemember(false);
			mApp.getCache().setPassword("");
			loginSaveCheckbox_tv.setAlpha((float) 0.5);
			loginSaveCheckbox.setAlpha((float) 0.5);
		}



		// Read before setUsername overwrites it, so a change of account can be detected below.
		String oldUser = mApp.getCache().getUsername();
		SystemUtility.activity = this;
		email = mLoginEmail = loginEditEmail.getText().toString();
		pwd = mLoginPwd;
		// The 100 ms delay means the cache writes below finish before the network check and the
		// request run.
		handler.sendEmptyMessageDelayed(LOGIN_AGAIN, 100);

		if (mLoginEmail != null && !mLoginEmail.isEmpty()) {
			mApp.getCache().setUsername(mLoginEmail);
			// Switching to a different email clears the stored account list; the same email keeps
			// it.
			if (oldUser != null && !oldUser.equals(email)) {
				SelnevikManager.getAccountManager(LoginActivity.this).clearAccountList();
			}
		} else {
			mApp.getCache().setUsername("");
		}

		// An empty password returned earlier, so mLoginPwd is non-empty here and the first branch
		// stores it.
		if (mLoginPwd != null && (!mLoginPwd.isEmpty() || mApp.getCache().isRemember())) {
			mApp.getCache().setPassword(mLoginPwd);
		}else {
			mApp.getCache().setPassword("");
		}
	}

	/**
	 * The URL carries only the username; the password goes URL-encoded in the "dcsn" header over
	 * the SSL factory from SystemUtility.
	 */
	private void sendUserLogin(String userUsername, String userPwd) {
		String url = SystemUtility.userLogin2(userUsername, "");
		LOG.e("dddd sendUserLogin url:" + url);
		AsyncHttpClient client = new AsyncHttpClient();
		// UTF-8 is a required charset in Java, so the catch is not reached in practice and the
		// encoded value is used.
		try {
			userPwd = URLEncoder.encode(userPwd, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		client.addHeader("dcsn", userPwd);
        client.setURLEncodingEnabled(true);
		client.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
		// The body is decoded with the platform default charset; the sign-in row is re-enabled
		// here, while the spinner waits for LOGIN_TIMEOUT.
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				handler.removeCallbacks(runnable);
				responseMsg(result);
				Login_sigin.setClickable(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failure with a body (for example an HTTP error carrying JSON) is parsed like a
				// success; with no body, only the LOGIN_TIMEOUT message restores the view.
				if (responseBody != null) {
					String result = new String(responseBody);
					responseMsg(result);
					handler.removeCallbacks(runnable);
					login_loading_pBar.setVisibility(View.GONE);
					Login_sigin.setClickable(true);
				}

			}
		});
	}

	/**
	 * Walks the keys to pick out "status" and "token"; a missing status stays "" and falls to the
	 * last branch.
	 */
	private void responseMsg(String param) {
		try {
			JSONObject json = new JSONObject(param);
			Iterator<?> ite = json.keys();
			String status = "", token = "";
			// org.json getString turns numbers into text, so {"status":200} gives "200" and
			// matches below.
			while (ite.hasNext()) {
				String key = ite.next().toString();
				if (key.equals("status")) {
					status = json.getString(key);
				} else if (key.equals("token")) {
					token = json.getString(key);
				}
			}

			if(status == null) {
				status = new JSONObject(param).getString("status");
			}
			// Success keeps a non-empty token, escapes and caches it, connects MQTT, fetches photo
			// and user info, then posts GetDeviceList 200 ms later.
			if(status.equals("200")) {
				//save the token
				if(!TextUtils.isEmpty(token)) {
					SystemUtility.AMToken = token;
				}

				setToken();

				PushMsgService.onConnectUserMqtt();
				SystemUtility.sendGetUserPhoto(email);
				SystemUtility.sendGetUserInfo();
				EventBusFactory.getInstance().postDelayed(new GetDeviceList(LoginActivity.this,email,pwd), 200);

			} else if("462".equals(status)) {
				ToastUtil.showToast(R.string.selnevik_toast_wrong_email_pwd);
			} else if("466".equals(status)) {//email おかしい
				ToastUtil.showToast(R.string.selnevik_toast_invalid_email);
			} else if("465".equals(status) || "404".equals(status)) {
				SystemUtility.doDownloadUacToken(LoginActivity.this,true);
			} else {
				startLogin();
				ToastUtil.showToast(SystemUtility.getFailType(status));
			}

		} catch (JSONException e) {
			ToastUtil.showToast(SystemUtility.getFailType(""));
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * URL-encode the token and store it in the cache.
	 */
	private void setToken() {
		// Skips when no token is held. "%" is escaped first so the "%" added by later escapes is
		// not encoded again; "a+b/c" becomes "a%2Bb%2Fc".
		if (SystemUtility.AMToken != null) {
			SystemUtility.AMToken = SystemUtility.AMToken.replaceAll("\\%", "%25").replaceAll(" ", "%20").replaceAll("\\+", "%2B");
			SystemUtility.AMToken = SystemUtility.AMToken.replaceAll("\\/", "%2F").replaceAll("\\?", "%3F").replaceAll("\\#", "%23");
			SystemUtility.AMToken = SystemUtility.AMToken.replaceAll("\\&", "%26") ;
			MainApplication.mApp.getCache().setAMToken(SystemUtility.AMToken);
		}
	}

	/**
	 * Resends the login with the current email and pwd whenever a LoginUserEvent is posted.
	 */
	public void onEventMainThread(final LoginUserEvent event){
		sendUserLogin(email,pwd);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			deviceIDNotif = bundle.getString("notificationGid");
		}
	}
	/**
	 * Ignored after onStop. The password field is cleared before leaving so it is not shown on
	 * return.
	 */
	public void onEventMainThread(final DeviceListEvent event){
		if(isStop) return;

		loginEditPass.setText(null); 
		
		// Without a notification id MainActivity opens plainly; with one, the first time stores it
		// in the cache and forwards it as "notificationGid".
		if (deviceIDNotif == null || deviceIDNotif.length()==0) {
			isNotification = true;
			Intent intent =  new Intent(LoginActivity.this, MainActivity.class);
			intent.putExtra("from", "login");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			if (!isNotification) {
				isNotification = true;
				mApp.getCache().setIP116DeviceId(deviceIDNotif);
				Intent intent =  new Intent(LoginActivity.this, MainActivity.class);
				intent.putExtra("notificationGid", deviceIDNotif);
				intent.putExtra("from", "login");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else {
				Intent intent =  new Intent(LoginActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("from", "login");
				startActivity(intent);
			}
		}

	}
	@Override
	public void onStop() {
		handler.removeCallbacks(runnable);
		super.onStop();
		isStop = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isStop = false;
		EventBusFactory.getInstance().unregister(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long now = System.currentTimeMillis();
			long elapsed = now - firstBackTime;
			clicks++;
			if (elapsed > 3000L) {
				firstBackTime = now;
				clicks = 1;
			}

			switch (clicks) {
			case 1:
				break;
			// The exit stops the push service, records "0" through setExit, then ends the process.
			case 2: {
				this.stopService(new Intent(LoginActivity.this,
						PushMsgService.class));
				mApp.getCache().setExit("0");

				System.exit(0);
				break;
			}
			default:
				break;
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PermissionUtils.REQUEST_CODE: {
				boolean hasAllGranted = true;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults.length <= 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						// only these permissions are required
						if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)
								|| permissions[i].equals(Manifest.permission.READ_PHONE_STATE)
								|| permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							hasAllGranted=false;
						}
						LOG.e("permissions == " + permissions[i]);
					}
				}
				if (!hasAllGranted) {
					permissionDialog();
				}
				break;
			}
            default:
                break;
		}
	}
	/**
	 * Reuses a shared dialog layout, hiding prv_background and showing dialog_back; touches
	 * outside do not cancel it.
	 */
	private void permissionDialog(){

		final Dialog dialog = new Dialog(LoginActivity.this, R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_formatsd_dialog);

		LinearLayout prvBackground = (LinearLayout) dialog.findViewById(R.id.prv_background);
		prvBackground.setVisibility(View.GONE);
		LinearLayout dialogBack = (LinearLayout) dialog.findViewById(R.id.dialog_back);
		dialogBack.setVisibility(View.VISIBLE);
		Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);
		Button okButton = (Button) dialog.findViewById(R.id.dialog_ok);
		TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView content = (TextView) dialog.findViewById(R.id.dialog_content);
		okButton.setText(R.string.selnevik_yes);
		cancelButton.setText(R.string.selnevik_no);
		cancelButton.setTextColor(getResources().getColor(R.color.white));
		title.setText(R.string.selnevik_main_left_log_out_notice);
		content.setText(R.string.selnevik_open_permission);
		content.setTextSize(19);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//需要调用系统的授权页面
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
				dialog.dismiss();
			}
		});
	}

}
