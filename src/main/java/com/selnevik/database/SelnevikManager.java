package com.selnevik.database;

import android.content.Context;

import com.selnevik.MainApplication;

/** The application's AccountManager, and the alarm list's manager. */
public class SelnevikManager {

	public static AccountManager getAccountManager(Context context) {
		return MainApplication.AccountManager;
	}

	public static AlarmInfoManager getAlarmManager(Context context) {
		return new AlarmInfoManager();
	}

	/** Cleared when the history or recordings list opens; the lists keep their alarms themselves. */
	public static class AlarmInfoManager {

		public void clearAlarmInfoList() {
		}
	}
}
