/*
 * Builds every account-server URL through api(), which adds URL-encoded name/value pairs and
 * always ends with the current AMToken, and sends the requests that need no reply screen. Each
 * request gets a fresh AsyncHttpClient, and replies are logged, written to the Cache, turned into
 * toasts or posted as EventBus events. The static AMToken is shared process-wide:
 * doDownloadUacToken sets it and every later URL build reads it, so URLs built before a token
 * arrives carry an empty token. Most helpers read MainApplication.mApp and its Cache, so
 * MainApplication.onCreate must have run first. The rest are input checks, version and time-zone
 * parsing, and per-device storage paths.
 */
package com.selnevik;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.util.Base64;
import android.widget.EditText;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selnevik.event.LoginUserEvent;
import com.selnevik.event.ViewUpdateHeadIconEvent;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account-server URLs (all built from the setting ip116.server), the requests the app sends
 * without a reply screen, and small checks and paths shared by the screens.
 * Every token-needing URL carries the session token as "token"; a stale one is answered "465".
 */
public class SystemUtility {
	private static final Log LOG = Log.getLog();

	/**
	 * Set to the application by MainApplication.onCreate.
	 */
	public static Context context;
	public static Activity activity;
	/**
	 * Appended to URLs as is, without encoding; null is sent as an empty token. In this file it is
	 * set only by doDownloadUacToken, on a "200" reply that carries a non-empty token.
	 */
	public static String AMToken;

	/**
	 * Auth levels as the server spells them; an AMShareDevice's auth holds one of the last two.
	 */
	public static final String AM_AUTH_ADMIN = "admin";
	public static final String AM_AUTH_ADVANCE = "advance";
	public static final String AM_AUTH_GENERAL = "general";

	public static final String PIC_FILE_NAME = "IMG_";
	public static final String VIDEO_FILE_NAME = "VID_";

	/**
	 * Filled lazily by getMyUUID.
	 */
	private static String myUUID;

	public static String getBaseUrl() {
		// Reads the system property on every call, so changing it at run time changes only URLs
		// built afterwards.
		return System.getProperty("ip116.server", "https://203.0.113.10");
	}

	private static String enc(String s) {
		try {
			// A null value becomes "", so a missing value is sent as "key=" rather than
			// "key=null"; Java guarantees UTF-8, so the catch is not reached in practice.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static String api(String path, String... kv) {
		StringBuilder sb = new StringBuilder(getBaseUrl()).append(path).append('?');
		for (int i = 0; i + 1 < kv.length; i += 2) {
			sb.append(kv[i]).append('=').append(enc(kv[i + 1])).append('&');
		}
		return sb.append("token=").append(AMToken == null ? "" : AMToken).toString();
	}

	// ---- URL builders ----

	public static String userLogin2(String email, String pwd) {
		// The udid ties the session to this install.
		return api("/uac/login", "email", email, "udid", getMyUUID());
	}

	public static String userLogout2(String email, String pwd) {
		return api("/uac/logout", "email", email);
	}

	private static String userToken2(String email) {
		return api("/uac/token", "email", email, "udid", getMyUUID());
	}

	public static String getDevicelist2(String email) {
		return api("/uac/devices", "email", email);
	}

	/** Registers gid to email (the caller's own e-mail: own camera; another e-mail: a share). */
	public static String addDevice2(String email, String gid, String timezone, String deviceType,
			String auth, String period, String time, String day) {
		// The eight values go out in this order, each encoded; null values become empty.
		return api("/uac/device/add", "email", email, "deviceID", gid, "timezone", timezone,
				"deviceType", deviceType, "auth", auth, "period", period, "time", time, "day", day);
	}

	public static String delteDevice2(String email, String gid) {
		return api("/uac/device/delete", "email", email, "deviceID", gid);
	}

	/** POST {"devices":[{userEmail, deviceID, auth, shareAlias, period, time, day, ...}]}. */
	public static String AccountListInfo2() {
		// Only the token goes in the query; the share data goes in the POST body.
		return api("/uac/share/update");
	}

	/** The owner's shares: {"list":[{userEmail, deviceID, deviceType, auth, shareAlias, period, time, day, deviceAlias}]}. */
	public static String getShareList2(String email) {
		return api("/uac/share/list", "email", email);
	}

	public static String getUserActivation2(String email) {
		return api("/uac/user/activation", "email", email);
	}

	public static String psbUserInvite2() {
		return api("/uac/share/invite");
	}

	public static String setChangePw2() {
		return api("/uac/user/password");
	}

	public static String getEmailVerifyCode(String did, String email) {
		return api("/uac/push/code", "deviceID", did, "email", email);
	}

	public static String addPushEmail(String did, String email, String code) {
		return api("/uac/push/add", "deviceID", did, "email", email, "code", code);
	}

	public static String getfwInfo(String deviceId, String version) {
		return api("/uac/firmware", "deviceID", deviceId, "version", version);
	}

	/** GET: mails a code to an e-mail that has no account yet. */
	public static String signUpCode2(String email) {
		return api("/uac/signup/code", "email", email);
	}

	/** POST {userEmail, code, nickname, password (getCheckPwd form)}. */
	public static String signUp2() {
		return api("/uac/signup");
	}

	/** GET: mails a password-reset code to an existing account. */
	public static String resetCode2(String email) {
		return api("/uac/reset/code", "email", email);
	}

	/** POST {userEmail, code, password (getCheckPwd form)}. */
	public static String resetPw2() {
		return api("/uac/reset");
	}

	/** The lost-phone web page (a literal address, reached through the proxy setting). */
	public static String getWebUrl() {
		return "http://www.vendor.example/lostphone.html";
	}

	// ---- requests ----

	/** The platform's socket factory, which checks the server's certificate and host name. */
	public static SSLSocketFactory getMySSLSocketFactory() {
		return SSLSocketFactory.getSocketFactory();
	}

	public static AsyncHttpClient client() {
		// A new client per request, so a header added for one call, such as dcsn in
		// doDownloadUacToken, stays off every other request.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setSSLSocketFactory(getMySSLSocketFactory());
		return client;
	}

	private static Cache cache() {
		// Throws NullPointerException if the application has not been created yet.
		return MainApplication.mApp.getCache();
	}

	private static void get(String url, AsyncHttpResponseHandler h) {
		client().get(url, h);
	}

	private static void post(String url, byte[] body, String type, AsyncHttpResponseHandler h) {
		client().post(MainApplication.mApp, url, new ByteArrayEntity(body), type, h);
	}

	/**
	 * Fire and forget: the reply is only logged through Logged, so callers never learn whether the
	 * server accepted the body.
	 */
	public static void postJson(String url, JSONObject json) {
		try {
			post(url, json.toString().getBytes("UTF-8"), "application/json", new Logged(url));
		} catch (UnsupportedEncodingException e) {
			LOG.e(e.toString());
		}
	}

	/** Status of a reply body {"status":...}, or "" when there is none. */
	public static String statusOf(byte[] body) {
		try {
			// A null body, a body that is not JSON, and JSON without "status" all give "", because
			// optString returns "" for a missing key.
			return body == null ? "" : new JSONObject(new String(body, "UTF-8")).optString("status");
		} catch (Exception e) {
			return "";
		}
	}

	/** Logs how a request (named by its url or what it does) ended. */
	public static class Logged extends AsyncHttpResponseHandler {
		private final String url;

		public Logged(String url) {
			this.url = url;
		}

		@Override
		public void onSuccess(int code, Header[] headers, byte[] body) {
			// Logs only the HTTP code; the JSON status is read only on failure.
			LOG.i(url + " -> " + code);
		}

		@Override
		public void onFailure(int code, Header[] headers, byte[] body, Throwable error) {
			LOG.e(url + " -> " + code + " " + statusOf(body));
		}
	}

	/** New session token for the cached account; posts LoginUserEvent once it is in (its one caller relogs in). */
	public static void doDownloadUacToken(Activity act, final boolean relogin) {
		AsyncHttpClient client = client();
		// The cached password travels URL-encoded in the dcsn header of this client only.
		client.addHeader("dcsn", enc(cache().getPassword()));
		client.get(userToken2(cache().getUsername()), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int code, Header[] headers, byte[] body) {
				try {
					JSONObject json = new JSONObject(new String(body, "UTF-8"));
					// Both checks must pass. Otherwise AMToken keeps its old value and no
					// LoginUserEvent is posted.
					if ("200".equals(json.optString("status")) && json.optString("token").length() > 0) {
						AMToken = json.getString("token");
						EventBusFactory.getInstance().post(new LoginUserEvent());
					}
				} catch (Exception e) {
					LOG.e(e.toString());
				}
			}

			@Override
			public void onFailure(int code, Header[] headers, byte[] body, Throwable error) {
				// A failure without a body, such as no network, shows nothing.
				if (body != null) {
					ToastUtil.showToast(getFailType(statusOf(body)));
				}
			}
		});
	}

	public static void sendGetUserInfo() {
		get(api("/uac/user/info", "email", cache().getUsername()), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int code, Header[] headers, byte[] body) {
				try {
					JSONObject json = new JSONObject(new String(body, "UTF-8"));
					// A reply without "nickname" stores "". The head icon event is posted so views
					// reread the cache.
					cache().setUserNickname(json.optString("nickname"));
					EventBusFactory.postEvent(new ViewUpdateHeadIconEvent());
				} catch (Exception e) {
					LOG.e(e.toString());
				}
			}

			@Override
			public void onFailure(int code, Header[] headers, byte[] body, Throwable error) {
			}
		});
	}

	private static File headFile(String email) {
		File dir = new File(Environment.getExternalStorageDirectory(), "ip116Plus");
		dir.mkdirs();
		return new File(dir, "head_" + email + ".jpg");
	}

	private static void saveHead(String email, byte[] data) throws IOException {
		File f = headFile(email);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		// The path is cached only after the write succeeds; if the write throws, the previous path
		// stays.
		cache().setAccountImageURI(email, f.getAbsolutePath());
	}

	public static void sendGetUserPhoto(final String email) {
		get(api("/uac/user/photo", "email", email), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int code, Header[] headers, byte[] body) {
				// An empty reply counts as no photo, so the saved file and the cached path are
				// kept.
				if (body == null || body.length == 0) return;
				try {
					saveHead(email, body);
					EventBusFactory.postEvent(new ViewUpdateHeadIconEvent());
				} catch (IOException e) {
					LOG.e(e.toString());
				}
			}

			@Override
			public void onFailure(int code, Header[] headers, byte[] body, Throwable error) {
			}
		});
	}

	/** Keeps the picked image as the account's head icon and uploads it. */
	public static void setHeadIcon(Uri uri) throws FileNotFoundException, IOException {
		InputStream in = MainApplication.mApp.getContentResolver().openInputStream(uri);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			// Copies the whole image into memory in 8 KB chunks. The stream is closed even when a
			// read fails.
			for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
		} finally {
			in.close();
		}
		String email = cache().getUsername();
		byte[] data = bytes.toByteArray();
		// Saved locally before the upload, so the new icon is kept even if the POST fails.
		saveHead(email, data);
		String url = api("/uac/user/photo", "email", email);
		post(url, data, "image/jpeg", new Logged(url));
	}

	public static void setUserAlias() {
		// The nickname travels in the GET query and is encoded by api().
		String url = api("/uac/user/nickname", "email", cache().getUsername(),
				"nickname", cache().getUserNickname());
		get(url, new Logged(url));
	}

	public static void deviceNikeName(String name, String deviceId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("userEmail", cache().getUsername());
		json.put("deviceID", deviceId);
		json.put("deviceAlias", name);
		postJson(api("/uac/device/alias"), json);
	}

	/** Stops push alarms of deviceId to this install. */
	public static void sendPsbUserRemoveSub(String deviceId) {
		// The install's udid tells the server which subscriber to drop.
		String url = api("/uac/push/unsub", "deviceID", deviceId, "udid", getMyUUID());
		get(url, new Logged(url));
	}

	/** Sets the devices whose push alarms go to this install (empty: none). */
	public static void psbUserListSub(ArrayList<String> devices, Context ctx) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("userEmail", cache().getUsername());
		json.put("udid", getMyUUID());
		// The whole list is sent each time; an empty list becomes [] and clears the subscriptions.
		json.put("devices", new JSONArray(devices));
		postJson(api("/uac/push/subs"), json);
	}

	// ---- checks and helpers ----

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

	public static boolean isCheckEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	public static boolean checkEmail(String email) {
		return isCheckEmail(email);
	}

	/** Password rule: 6 to 20 characters, no spaces. */
	public static boolean getIsPass(String pwd) {
		// Any whitespace fails, so "abc 123" is refused, and "abc12" is one character short.
		return pwd != null && pwd.matches("\\S{6,20}");
	}

	/** The form a password travels in inside JSON bodies (Base64 of its UTF-8 bytes). */
	public static String getCheckPwd(String pwd) {
		try {
			// NO_WRAP keeps the value on one line inside JSON; "abc123" becomes "YWJjMTIz".
			return Base64.encodeToString(pwd.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** True when the phone has a network to sign in over; otherwise says so. */
	public static boolean checkLoginNetwork() {
		// Shows the no-network toast itself, so callers only need to stop.
		if (isConnected(MainApplication.mApp)) return true;
		ToastUtil.showToast(R.string.server_fail_network);
		return false;
	}

	public static boolean isConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager, or no active network, counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** -1, 0 or 1 as dotted version a is older than, equal to or newer than b. */
	public static int compareVersion(String a, String b) {
		// Parts are compared as numbers and missing parts count as 0. "1.2.10" vs "1.2.9" gives 1,
		// since 10 > 9; "1.2" vs "1.2.0" gives 0.
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	private static int num(String s) {
		// Non-digits are dropped, so "3a" counts as 3 and "beta" as 0. A digit run beyond int
		// range throws NumberFormatException.
		String d = s.replaceAll("\\D", "");
		return d.isEmpty() ? 0 : Integer.parseInt(d);
	}

	/** The message for a server status. */
	public static String getFailType(String status) {
		int res;
		// A null status is matched as "". Unknown codes fall to the default branch, which puts the
		// raw status into the generic message.
		switch (status == null ? "" : status) {
			case "461": res = R.string.server_fail_461; break;
			case "462": res = R.string.server_fail_462; break;
			case "463": res = R.string.server_fail_463; break;
			case "465": res = R.string.server_fail_465; break;
			case "466": res = R.string.server_fail_466; break;
			case "467": res = R.string.server_fail_467; break;
			case "468": res = R.string.server_fail_468; break;
			case "600": res = R.string.server_fail_600; break;
			default: return MainApplication.mApp.getString(R.string.server_fail_other, status);
		}
		return MainApplication.mApp.getString(res);
	}

	/** What a failed request tells the user: the status in its reply body, or no network without one. */
	public static String getFailType(byte[] body) {
		// A null body means the server never answered, so the no-network text is shown instead of
		// a status.
		return body == null ? MainApplication.mApp.getString(R.string.server_fail_network) : getFailType(statusOf(body));
	}

	public static boolean isIP116Device(String id) {
		// A case-insensitive prefix test; null is never a match.
		return id != null && id.toLowerCase(Locale.US).startsWith("c130");
	}

	/** Segment idx (0-based) of a "/"-separated topic, or "". */
	public static String getTopicUID(String topic, int idx) {
		// split drops trailing empty segments, and a leading "/" makes segment 0 empty. For
		// example, getTopicUID("a/b/c", 1) gives "b" and an index of 5 gives "".
		String[] parts = topic == null ? new String[0] : topic.split("/");
		return idx >= 0 && idx < parts.length ? parts[idx] : "";
	}

	private static final Pattern TZ = Pattern.compile("^(?:GMT|UTC)?\\s*([+-]?)(\\d{1,2})(?::?(\\d{2})|\\.(\\d+))?$");

	/** A camera's zone ("+8", "-5:30", "GMT+0100", "5.5") as a TimeZone id "GMT+hh:mm". */
	public static String timeZoneStr(String raw) {
		// For example, "+8" gives GMT+08:00, "-5:30" GMT-05:30, "GMT+0100" GMT+01:00 (the hours
		// take "01" and the minutes "00"), and "5.5" GMT+05:30 (0.5 × 60). Anything unparseable
		// gives GMT+00:00.
		Matcher m = TZ.matcher(raw == null ? "" : raw.trim());
		int h = 0, min = 0;
		boolean neg = false;
		if (m.matches()) {
			neg = "-".equals(m.group(1));
			h = Integer.parseInt(m.group(2));
			if (m.group(3) != null) min = Integer.parseInt(m.group(3));
			if (m.group(4) != null) min = Math.round(Float.parseFloat("0." + m.group(4)) * 60);
		}
		return String.format(Locale.US, "GMT%s%02d:%02d", neg ? "-" : "+", h, min);
	}

	/** This install's id, kept in the app's preferences. */
	public static String getMyUUID() {
		// Generated once and stored under "udid" in the "install" preferences, so it survives
		// restarts. Clearing the app's data gives a new id.
		if (myUUID == null) {
			android.content.SharedPreferences sp = MainApplication.mApp.getSharedPreferences("install", Context.MODE_PRIVATE);
			myUUID = sp.getString("udid", null);
			if (myUUID == null) {
				myUUID = UUID.randomUUID().toString();
				sp.edit().putString("udid", myUUID).apply();
			}
		}
		return myUUID;
	}

	public static boolean isAppOnForeground(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
		if (procs == null) return false;
		for (ActivityManager.RunningAppProcessInfo p : procs) {
			// Only the process named like the package, at foreground importance, counts; a null
			// process list means false.
			if (p.processName.equals(ctx.getPackageName())
					&& p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** Cuts a name to 32 bytes of UTF-8. */
	public static void limitEditTextSize(EditText et) {
		Editable s = et.getText();
		try {
			if (s.toString().getBytes("UTF-8").length <= 32) return;
			String t = s.toString();
			while (t.getBytes("UTF-8").length > 32) t = t.substring(0, t.offsetByCodePoints(t.length(), -1));
			et.setText(t);
			// setText moves the cursor, so it is put back at the end.
			et.setSelection(t.length());
		} catch (UnsupportedEncodingException e) {
			LOG.e(e.toString());
		}
	}

	public static int dip2px(Context ctx, float dp) {
		// Adding 0.5 rounds positive results to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5, so 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	// ---- per-device files under external storage ip116Plus/<gid>/ ----

	private static String dir(String gid, String kind) {
		// Creates ip116Plus/<gid>/<kind> on every call and returns the path whether or not the
		// folder could be made.
		File d = new File(Environment.getExternalStorageDirectory(), "ip116Plus/" + gid + "/" + kind);
		d.mkdirs();
		return d.getAbsolutePath();
	}

	public static String getIP116sSnapshotPath(String gid) {
		return dir(gid, "snapshot");
	}

	public static String getIP116sSnapshotPath(String gid, String name) {
		return dir(gid, "snapshot") + "/" + name;
	}

	public static String getIP116sRecordPath(String gid) {
		return dir(gid, "record");
	}

	public static String getIP116sRecordPath(String gid, String name) {
		return dir(gid, "record") + "/" + name;
	}

	public static boolean deleteFile(File f) {
		// Children are deleted first, because File.delete fails on a non-empty directory. Only the
		// top file's own delete result is returned.
		if (f.isDirectory()) {
			File[] list = f.listFiles();
			if (list != null) for (File c : list) deleteFile(c);
		}
		return f.delete();
	}
}
