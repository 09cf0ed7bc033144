package com.selnevik.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.AppManager;
import com.selnevik.SystemUtility;

/** Dialogs shown on the activity in front, for code that has none at hand. */
public class SelnevikDialog {

	/** The "please wait" spinner of a request: show(timeout) and close() when the answer comes. */
	public static final Uploading showUploading = new Uploading();

	public static class Uploading {

		private Dialog dialog;
		private Handler handler;
		private final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				close();
			}
		};

		/** Shows the spinner; it closes itself after timeoutMs if close() is not called first. */
		public void show(int timeoutMs) {
			close();
			Activity activity = frontActivity();
			if (activity == null) {
				return;
			}
			dialog = new Dialog(activity, R.style.dialog);
			dialog.setContentView(new ProgressBar(activity));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(timeout, timeoutMs);
		}

		/** Closes the spinner if it is open (safe to call when it is not). */
		public void close() {
			if (handler != null) {
				handler.removeCallbacks(timeout);
				handler = null;
			}
			if (dialog != null && dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (RuntimeException e) {
					// its activity is already gone
				}
			}
			dialog = null;
		}
	}

	/** A message with an OK button (e.g. SystemUtility.getFailType(status)). */
	public static void showMessageDialog(String message) {
		Activity activity = frontActivity();
		if (activity == null) {
			return;
		}
		final Dialog dialog = new Dialog(activity, R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_tips);
		dialog.setCanceledOnTouchOutside(true);
		((TextView) dialog.findViewById(R.id.tips_tv)).setText(message);
		Button bt = (Button) dialog.findViewById(R.id.selnevik_tips_btn);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private static Activity frontActivity() {
		Activity a = SystemUtility.activity;
		if (a == null || a.isFinishing()) {
			a = AppManager.getAppManager().currentActivity();
		}
		return a == null || a.isFinishing() ? null : a;
	}
}
