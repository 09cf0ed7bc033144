package com.selnevik;

import android.content.Context;
import android.content.SharedPreferences;

/** Values kept across runs, in the app's SharedPreferences. Unset strings read as null. */
public class Cache {

	private static final String PREFS = "selnevik_cache";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String REMEMBER = "remember";
	private static final String AM_TOKEN = "am_token";
	private static final String FCM_TOKEN = "fcm_token";
	private static final String IP116_DEVICE_ID = "ip116_device_id";
	private static final String IP116_DEVICE_TIME = "ip116_device_time";
	private static final String NICKNAME = "user_nickname";
	private static final String ACCOUNT_IMAGE = "account_image_";
	private static final String SIGN_UP = "sign_up_enabled";
	private static final String MOTION_GUIDE = "motion_guide";
	private static final String EXIT = "exit";
	private static final String HISTORY_RECORD = "history_record_";
	private static final String RINGTONE = "push_ringtone_";

	private final SharedPreferences sp;

	public Cache(Context context) {
		sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private String get(String key) {
		return sp.getString(key, null);
	}

	private void put(String key, String value) {
		sp.edit().putString(key, value).apply();
	}

	public String getUsername() {
		return get(USERNAME);
	}

	public void setUsername(String username) {
		put(USERNAME, username);
	}

	public String getPassword() {
		return get(PASSWORD);
	}

	public void setPassword(String password) {
		put(PASSWORD, password);
	}

	public boolean isRemember() {
		return sp.getBoolean(REMEMBER, false);
	}

	public void setRemember(boolean remember) {
		sp.edit().putBoolean(REMEMBER, remember).apply();
	}

	/** The account server's login token, stored URL-escaped (see LoginActivity.setToken). */
	public void setAMToken(String token) {
		put(AM_TOKEN, token);
	}

	public void setFCMToken(String token) {
		put(FCM_TOKEN, token);
	}

	/** The device the current screen works on (set when a page, list row or push selects it). */
	public String getIP116DeviceId() {
		return get(IP116_DEVICE_ID);
	}

	public void setIP116DeviceId(String deviceId) {
		put(IP116_DEVICE_ID, deviceId);
	}

	/** The date format index ("0", "1", "2") of the device whose history is open. */
	public void setIP116DeviceTime(String dateFormat) {
		put(IP116_DEVICE_TIME, dateFormat);
	}

	public String getUserNickname() {
		return get(NICKNAME);
	}

	public void setUserNickname(String nickname) {
		put(NICKNAME, nickname);
	}

	/** Path of the head image file of the account with this e-mail ("" = none). */
	public String getAccountImageURI(String email) {
		return get(ACCOUNT_IMAGE + email);
	}

	public void setAccountImageURI(String email, String path) {
		put(ACCOUNT_IMAGE + email, path);
	}

	/** true: SignUpEmailActivity signs a new user up; false: it resets a forgotten password. */
	public boolean isSignUpEnabled() {
		return sp.getBoolean(SIGN_UP, true);
	}

	public void setSignUpEnabled(boolean signUp) {
		sp.edit().putBoolean(SIGN_UP, signUp).apply();
	}

	/** "1" once the user has skipped the live view's motion guide. */
	public void setMotionGuide(String value) {
		put(MOTION_GUIDE, value);
	}

	/** "0" = the app was left with back, "1" = the account was removed. */
	public void setExit(String value) {
		put(EXIT, value);
	}

	/** Read mark of one alarm history row (key gid + rec_time); empty or null = unread. */
	public String getHistoryRecord(String key) {
		return get(HISTORY_RECORD + key);
	}

	public void setHistoryRecord(String key, String value) {
		put(HISTORY_RECORD + key, value);
	}

	/** Push sound of a device: "1".."5" a raw sound, "0"/empty the default. */
	public String getPusMsgAW1Ringtone(String deviceId) {
		return get(RINGTONE + deviceId);
	}
}
