package com.selnevik.event;

import android.content.Context;

/** Asks PushMsgService to reload the signed-in user's device list from the server. */
public class GetDeviceList {

	private final Context context;
	private final String email;
	private final String password;

	public GetDeviceList(Context context, String email, String password) {
		this.context = context;
		this.email = email;
		this.password = password;
	}
}
