package com.selnevik.custom.view;

import org.apache.http.Header;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selnevik.SystemUtility;
import com.selnevik.fragment.EditeAccountFragment;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

/**
 * Asks to confirm signing out of the account. OK signs out on the server with the user's e-mail and
 * password and tells the account screen through onBirthCallBack(true) when that succeeded.
 */
public class EditeAccountPopupWindow {
	private final PopupWindow popup;

	private static final Log LOG = Log.getLog();

	public EditeAccountPopupWindow(Activity context, final EditeAccountFragment callback, final String email, final String pwd) {
		popup = new PopupWindow(LayoutInflater.from(context).inflate(R.layout.selnevik_pop_edit_account, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View view = popup.getContentView();
		view.findViewById(R.id.pop_account_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		view.findViewById(R.id.pop_account_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AsyncHttpClient client = new AsyncHttpClient();
				client.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
				client.get(SystemUtility.userLogout2(email, pwd), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						popup.dismiss();
						callback.onBirthCallBack(true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						LOG.e("logout failed " + statusCode);
						popup.dismiss();
						ToastUtil.showToast(R.string.selnevik_pop_logout_failed);
					}
				});
			}
		});
		popup.setBackgroundDrawable(new ColorDrawable(0));
	}

	/** A method of its own, since PopupWindow's two forms make the call with findViewById ambiguous. */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		popup.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popup.dismiss();
	}
}
