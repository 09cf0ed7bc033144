/*
 * Builds a sign-out confirmation inside a HeldPopup. Cancel only dismisses. OK sends one
 * asynchronous GET, built from email and pwd, through the client from SystemUtility, and the popup
 * stays open until an answer arrives. Success closes the popup and passes true to the fragment's
 * onBirthCallBack. Failure logs the status, closes the popup and shows a toast, and the fragment
 * is not called.
 */
package com.selnevik.custom.view;

import org.apache.http.Header;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selnevik.SystemUtility;
import com.selnevik.fragment.EditeAccountFragment;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

/**
 * Asks to confirm signing out of the account. OK signs out on the server with the user's e-mail and
 * password and tells the account screen through onBirthCallBack(true) when that succeeded.
 */
public class EditeAccountPopupWindow extends HeldPopup {

	private static final Log LOG = Log.getLog();

	public EditeAccountPopupWindow(Activity context, final EditeAccountFragment callback, final String email, final String pwd) {
		// The inflated layout becomes the popup's content, so the buttons below are found through
		// window.getContentView().
		super(LayoutInflater.from(context).inflate(R.layout.selnevik_pop_edit_account, null));
		View view = window.getContentView();
		view.findViewById(R.id.pop_account_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		view.findViewById(R.id.pop_account_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both handlers dismiss the popup, so it closes only once the request has
				// finished, whatever the outcome.
				SystemUtility.client().get(SystemUtility.userLogout2(email, pwd), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						window.dismiss();
						callback.onBirthCallBack(true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						LOG.e("logout failed " + statusCode);
						window.dismiss();
						ToastUtil.showToast(R.string.selnevik_pop_logout_failed);
					}
				});
			}
		});
		// The constructor does not show the popup; the caller does that with showAtLocation.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
