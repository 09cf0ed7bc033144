package com.selnevik.utils;

import com.selnevik.database.Account;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/** @return today as "yyyyMMdd" */
	public static String getDate() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	/**
	 * Whether the account may be watched now. Only a time-limited share (auth 2) is limited: by its
	 * period "yyyyMMdd-yyyyMMdd", its daily time "HHmm-HHmm" and its weekday digits (1 = Monday ..
	 * 7 = Sunday), all inclusive, in the phone's time. An empty part does not limit.
	 */
	public static boolean myChecAuthDate(Account account) {
		if (account == null || account.getAuth() != 2) {
			return true;
		}
		String day = account.getmDay();
		// Calendar: Sunday = 1 .. Saturday = 7; the share: Monday = 1 .. Sunday = 7.
		int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		return inRange(account.getmPeriod(), getDate())
				&& inRange(account.getmTime(), new SimpleDateFormat("HHmm", Locale.US).format(new Date()))
				&& (day == null || day.trim().isEmpty() || day.indexOf((char) ('0' + weekday)) >= 0);
	}

	/** "from-to" (digits only are compared, so "00:00-23:59" works too) holds value, ends included. */
	private static boolean inRange(String range, String value) {
		if (range == null || range.trim().isEmpty()) {
			return true;
		}
		String[] parts = range.split("-");
		if (parts.length != 2) {
			return true;
		}
		String from = parts[0].replaceAll("\\D", ""), to = parts[1].replaceAll("\\D", "");
		return value.compareTo(from) >= 0 && value.compareTo(to) <= 0;
	}
}
