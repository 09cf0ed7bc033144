package com.selnevik.database;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** One AccountManager and one AlarmInfoManager per application. */
public class SelnevikManager {

	private static Context sContext;
	private static AccountManager sAccountManager;
	private static AlarmInfoManager sAlarmManager;

	private static void bind(Context context) {
		Context app = context instanceof Application ? context : context.getApplicationContext();
		if (app != sContext) {
			sContext = app;
			if (sAccountManager != null) {
				sAccountManager.close();
			}
			sAccountManager = null;
			sAlarmManager = null;
		}
	}

	public static synchronized AccountManager getAccountManager(Context context) {
		bind(context);
		if (sAccountManager == null) {
			sAccountManager = new AccountManager(sContext);
		}
		return sAccountManager;
	}

	public static synchronized AlarmInfoManager getAlarmManager(Context context) {
		bind(context);
		if (sAlarmManager == null) {
			sAlarmManager = new AlarmInfoManager();
		}
		return sAlarmManager;
	}

	/** The alarms of the device whose history or recordings list is open. */
	public static class AlarmInfoManager {

		private final List<IP116sAlarm> alarmInfoList = new ArrayList<IP116sAlarm>();

		public synchronized List<IP116sAlarm> getAlarmInfoList() {
			return alarmInfoList;
		}

		public synchronized void clearAlarmInfoList() {
			alarmInfoList.clear();
		}
	}
}
