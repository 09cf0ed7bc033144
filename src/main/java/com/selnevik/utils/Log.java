package com.selnevik.utils;

/** Logging to android.util.Log: per-class loggers (getLog) and static tag/message calls. */
public class Log {

	private final String tag;

	private Log(String tag) {
		this.tag = tag;
	}

	/** @return a logger tagged with the simple name of the calling class */
	public static Log getLog() {
		String name = new Throwable().getStackTrace()[1].getClassName();
		name = name.substring(name.lastIndexOf('.') + 1);
		int inner = name.indexOf('$');
		return new Log(inner > 0 ? name.substring(0, inner) : name);
	}

	public void i(String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public void w(String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public void e(String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
