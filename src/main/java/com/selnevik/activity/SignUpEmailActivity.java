/*
 * A two-step e-mail flow whose mode is read once, from the cache's sign-up flag, in onCreate.
 * sendCode checks the address, keeps it in the email field and asks the server to mail a code;
 * only a successful reply shows the second step. submit then posts the code, the nickname (sign up
 * only) and the Base64 password as JSON to the sign-up or reset URL. Both requests go through
 * Reply, which hides the progress bar and calls the step's done() only on JSON status "200".
 * submit uses the address kept by the last sendCode that passed its checks, not the text now in
 * the box.
 */
package com.selnevik.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selnevik.Cache;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign up (cache sign-up flag true) or reset a forgotten password (false): the e-mail first, then
 * the mailed code with a nickname and password (sign up) or a new password (reset). On success the
 * e-mail is left in the cache and the screen closes, back to LoginActivity.
 */
public class SignUpEmailActivity extends Activity implements View.OnClickListener {
	private static final Log LOG = Log.getLog();
	private Cache cache;
	/**
	 * Fixed for the screen's life; changing the cache flag later does not switch the mode.
	 */
	private boolean signUp;
	private EditText emailEt, codeEt, nickEt, pwdEt;
	private View step2;
	private ProgressBar pBar;
	/**
	 * Set as soon as sendCode's checks pass, before the server replies; editing the box afterwards
	 * does not change the address submit sends.
	 */
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selnevik_sign_up_email_activity);
		cache = MainApplication.mApp.getCache();
		signUp = cache.isSignUpEnabled();
		emailEt = (EditText) findViewById(R.id.signup_email_et);
		codeEt = (EditText) findViewById(R.id.signup_code_et);
		nickEt = (EditText) findViewById(R.id.signup_nick_et);
		pwdEt = (EditText) findViewById(R.id.signup_pwd_et);
		step2 = findViewById(R.id.signup_step2_ll);
		pBar = (ProgressBar) findViewById(R.id.signup_pbar);
		Button done = (Button) findViewById(R.id.signup_done_btn);
		((TextView) findViewById(R.id.signup_title_tv))
				.setText(signUp ? R.string.server_title_sign_up : R.string.server_title_reset);
		done.setText(signUp ? R.string.server_title_sign_up : R.string.server_title_reset);
		// In reset mode the nickname is hidden, and submit neither checks nor sends it.
		nickEt.setVisibility(signUp ? View.VISIBLE : View.GONE);
		pwdEt.setHint(signUp ? R.string.server_pwd_hint : R.string.server_new_pwd_hint);
		findViewById(R.id.signup_back_imgv).setOnClickListener(this);
		findViewById(R.id.signup_send_btn).setOnClickListener(this);
		done.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signup_back_imgv:
			finish();
			break;
		case R.id.signup_send_btn:
			sendCode();
			break;
		case R.id.signup_done_btn:
			submit();
			break;
		default:
			break;
		}
	}

	private void sendCode() {
		// Trimmed, so an address of only spaces gets the empty-address message.
		String address = emailEt.getText().toString().trim();
		if (address.isEmpty()) {
			ToastUtil.showToast(R.string.selnevik_toast_enter_address);
		} else if (!SystemUtility.isCheckEmail(address)) {
			ToastUtil.showToast(R.string.selnevik_toast_wrong_email);
		} else {
			email = address;
			pBar.setVisibility(View.VISIBLE);
			// Each press sends a new request, and the URL follows the mode.
			SystemUtility.client().get(signUp ? SystemUtility.signUpCode2(address) : SystemUtility.resetCode2(address), new Reply() {
				@Override
				void done() {
					ToastUtil.showToast(R.string.server_code_sent);
					// The code fields appear only after the server confirms the mail.
					step2.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void submit() {
		String code = codeEt.getText().toString().trim();
		String nick = nickEt.getText().toString().trim();
		// Trimmed first, so surrounding spaces never count against the no-whitespace rule in
		// getIsPass.
		String pwd = pwdEt.getText().toString().trim();
		if (code.isEmpty()) {
			ToastUtil.showToast(R.string.server_enter_code);
		} else if (signUp && nick.isEmpty()) {
			ToastUtil.showToast(R.string.server_enter_nick);
		} else if (!SystemUtility.getIsPass(pwd)) {
			// An empty password and one that breaks the rule get different messages.
			ToastUtil.showToast(pwd.isEmpty() ? getString(R.string.selnevik_toast_enter_pwd)
					: getString(R.string.server_pwd_rule));
		} else {
			try {
				JSONObject json = new JSONObject();
				json.put("userEmail", email);
				json.put("code", code);
				if (signUp) json.put("nickname", nick);
				// Sent in the Base64 form from getCheckPwd, not as typed.
				json.put("password", SystemUtility.getCheckPwd(pwd));
				pBar.setVisibility(View.VISIBLE);
				SystemUtility.client().post(this, signUp ? SystemUtility.signUp2() : SystemUtility.resetPw2(),
						new ByteArrayEntity(json.toString().getBytes("UTF-8")), "application/json", new Reply() {
							@Override
							void done() {
								ToastUtil.showToast(signUp ? R.string.server_signed_up : R.string.server_pwd_reset);
								// The address is kept as the username, and the cached password is
								// set to "".
								cache.setUsername(email);
								cache.setPassword("");
								finish();
							}
						});
			} catch (JSONException | UnsupportedEncodingException e) {
				LOG.e(e.toString());
			}
		}
	}

	/** Calls done() on status "200"; otherwise shows what the server refused. */
	private abstract class Reply extends AsyncHttpResponseHandler {
		abstract void done();

		@Override
		public void onSuccess(int code, Header[] headers, byte[] body) {
			// Hidden on both paths before anything else, so a failed request does not leave the
			// spinner running.
			pBar.setVisibility(View.GONE);
			String status = SystemUtility.statusOf(body);
			// An HTTP success whose JSON status is not "200" still counts as refused and shows the
			// server's reason.
			if ("200".equals(status)) {
				done();
			} else {
				ToastUtil.showToast(SystemUtility.getFailType(status));
			}
		}

		@Override
		public void onFailure(int code, Header[] headers, byte[] body, Throwable error) {
			pBar.setVisibility(View.GONE);
			// With no body, the HTTP code stands in as the status; for example, a bodiless 500
			// gives the generic message with "500" in it.
			ToastUtil.showToast(SystemUtility.getFailType(body == null ? "" + code : SystemUtility.statusOf(body)));
		}
	}
}
