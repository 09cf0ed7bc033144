package com.selnevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selnevik.mqttServer.PushMsgService;
import com.selnevik.mqttServer.devicesAnalyzeMsg;
import com.selnevik.utils.EventBusFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Test support: the server replacement on free ports, the app pointed at it, a running PushMsgService. */
public class TestEnv {
	public static StubServer server;
	private static ServiceController<PushMsgService> service;
	private static Application serviceApp;

	/**
	 * Starts the server once per JVM; per test (application) starts PushMsgService as LoginActivity asks,
	 * and lets MediaPlayer open the app's sounds.
	 */
	public static StubServer start() {
		if (server == null) {
			try {
				server = StubServer.start(0, 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		// Each Robolectric sandbox has its own copy of this class, and so its own server: point the
		// (JVM-wide) settings at this one.
		System.setProperty("ip116.server", "http://127.0.0.1:" + server.httpPort());
		System.setProperty("ip116.mqtt", "127.0.0.1:" + server.mqttPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.httpPort());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		if (serviceApp != RuntimeEnvironment.getApplication()) {
			if (service != null) {
				try {
					service.destroy();
				} catch (RuntimeException e) {
					// the previous test's application is gone
				}
			}
			serviceApp = RuntimeEnvironment.getApplication();
			ReflectionHelpers.setStaticField(EventBusFactory.class, "instance", null); // one bus per process: a new one per test
			service = Robolectric.buildService(PushMsgService.class).create();
		}
		return server;
	}

	/** The push sound the camera's settings chose ("1".."5"; see Cache.getPusMsgAW1Ringtone). */
	public static void ringtone(String id, String tone) {
		RuntimeEnvironment.getApplication().getSharedPreferences("selnevik_cache", 0).edit()
				.putString("push_ringtone_" + id, tone).apply();
	}

	/** Body of a request to the server (error bodies too). */
	public static String http(String method, String pathAndQuery, String body, String... headers) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(SystemUtility.getBaseUrl() + pathAndQuery).openConnection();
			c.setRequestMethod(method);
			for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
			if (body != null) {
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
			return b.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** A new account, made through the server's sign-up requests. */
	public static void signUp(String email, String pwd, String nick) {
		try {
			start();
			http("GET", "/uac/signup/code?email=" + enc(email), null);
			String pw = Base64.getEncoder().encodeToString(pwd.getBytes(StandardCharsets.UTF_8));
			String r = http("POST", "/uac/signup", new JSONObject().put("userEmail", email)
					.put("code", server.lastCode(email)).put("nickname", nick).put("password", pw).toString());
			if (!r.contains("\"200\"")) throw new IllegalStateException(r);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts camera id on the account, named nick, with its camera stand-in online. */
	public static void addCamera(String email, String id, String nick) {
		start();
		server.addDevice(email, id, nick);
	}

	/** Signs in without the UI and leaves the app as LoginActivity would: cache, token, user MQTT, devices. */
	public static void signIn(String email, String pwd) {
		try {
			start();
			JSONObject r = new JSONObject(http("GET", "/uac/login?email=" + enc(email) + "&udid="
					+ enc(SystemUtility.getMyUUID()), null, "dcsn", enc(pwd)));
			if (!"200".equals(r.optString("status"))) throw new IllegalStateException(r.toString());
			Cache cache = MainApplication.mApp.getCache();
			SystemUtility.AMToken = r.getString("token");
			cache.setAMToken(SystemUtility.AMToken);
			cache.setUsername(email);
			cache.setPassword(pwd);
			cache.setRemember(true);
			PushMsgService.onConnectUserMqtt();
			waitFor(() -> server.hub().isSubscribed(PushMsgService.USER_TOPIC + email), 10000);
			String list = new JSONObject(http("GET", "/uac/devices?token=" + SystemUtility.AMToken, null)).getString("list");
			new devicesAnalyzeMsg(MainApplication.mApp, MainApplication.AccountManager).AnalyzeMsg(list);
			idle();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (its clock keeping pace with real time) until cond holds or ms pass. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long t0 = System.currentTimeMillis(), last = t0;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (cond.getAsBoolean()) return true;
			if (now - t0 > ms) return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
