/*
 * Parses the device list in three passes. The first updates or creates an Account for each entry,
 * keyed by deviceID, and collects the ids seen; the second removes stored accounts whose id was
 * not in the list; the third posts one LoginMessage per device with its mqttHost. DeviceListEvent
 * is posted last, even when parsing fails.
 */
package com.selnevik.mqttServer;

import android.content.Context;

import com.selnevik.SystemUtility;
import com.selnevik.database.Account;
import com.selnevik.database.AccountManager;
import com.selnevik.event.DeviceListEvent;
import com.selnevik.event.LoginMessage;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's device list (the text of "list": an array of
 * {deviceID, deviceType, deviceAlias, auth, online, period, time, day, timezone, mqttHost})
 * into the stored Accounts, asks PushMsgService to subscribe to each device, then posts DeviceListEvent.
 */
public class devicesAnalyzeMsg {
	private static final Log LOG = Log.getLog();
	private final Context ctx;
	private final AccountManager acMger;

	public devicesAnalyzeMsg(Context ctx, AccountManager acMger) {
		this.ctx = ctx;
		this.acMger = acMger;
	}

	public void AnalyzeMsg(String list) {
		try {
			JSONArray arr = new JSONArray(list);
			// Ids present in this list; any stored account not among them is deleted below.
			Set<String> ids = new HashSet<String>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject d = arr.getJSONObject(i);
				String gid = d.getString("deviceID");
				ids.add(gid);
				Account acc = acMger.getAccount(gid);
				if (acc == null) {
					acc = new Account();
				}
				// auth maps to 2 for AM_AUTH_GENERAL, 1 for AM_AUTH_ADVANCE and 0 for anything
				// else or a missing value; 2 is the value DateUtils.myChecAuthDate limits by
				// period, time and weekday.
				String auth = d.optString("auth");
				acc.setAuth(SystemUtility.AM_AUTH_GENERAL.equals(auth) ? 2
						: SystemUtility.AM_AUTH_ADVANCE.equals(auth) ? 1 : 0);
				acc.setNickName(d.optString("deviceAlias"));
				acc.setModel(d.optString("deviceType"));
				acc.setProductID(d.optString("deviceType"));
				// Only the string "1" counts as online.
				acc.setOnline("1".equals(d.optString("online")) ? 1 : 0);
				acc.setmPeriod(d.optString("period"));
				acc.setmTime(d.optString("time"));
				acc.setmDay(d.optString("day"));
				// The same host is stored as both the command domain and the command IP.
				acc.setCmdDomain(d.optString("mqttHost"));
				acc.setCmdIP(d.optString("mqttHost"));
				acc.setClientId("and_" + gid);
				acMger.setAccount(gid, acc);
			}
			for (Account old : acMger.getAccountList()) {
				if (!ids.contains(old.getGid())) acMger.removeAccount(old);
			}
			// Logins are posted only after every account is stored and the stale ones removed.
			for (int i = 0; i < arr.length(); i++) {
				JSONObject d = arr.getJSONObject(i);
				EventBusFactory.postEvent(new LoginMessage(d.getString("deviceID"), d.optString("mqttHost")));
			}
		} catch (JSONException e) {
			// On a parse error the entries stored before it stay, and removal and logins are
			// skipped.
			LOG.e("device list: " + e);
		}
		EventBusFactory.postEvent(new DeviceListEvent());
	}
}
