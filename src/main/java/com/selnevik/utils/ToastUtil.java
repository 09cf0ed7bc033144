/*
 * Shows a short toast on the application context from any thread: a string resource is resolved to
 * text first, then the toast is shown directly on the main looper or posted to it from any other
 * thread.
 */
package com.selnevik.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selnevik.MainApplication;

/** Short toasts on the application context, from any thread. */
public class ToastUtil {

	public static void showToast(int resId) {
		showToast(MainApplication.mApp.getString(resId));
	}

	public static void showToast(final String text) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainApplication.mApp, text, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
