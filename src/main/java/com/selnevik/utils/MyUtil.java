package com.selnevik.utils;

import java.util.Locale;

public class MyUtil {

	/** Seconds as "mm:ss", or "hh:mm:ss" from one hour on (the recording timer). */
	public static String num2time(int seconds) {
		int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
				: String.format(Locale.US, "%02d:%02d", m, s);
	}
}
