/*
 * Stand-in for one IP116 camera: a Paho client of the hub's broker, topics 00s/01/x/300/<id>/...
 * - status: retained on set/100 {"message":{"response":"{\"online\":\"1\",<state>}"}} whenever it changes
 *   (its will, and removeCamera, say online 0);
 * - the app's commands on post/111 ({"cmd":"set", key: value, ...}): priv_mode (priv_on_sec = when it went on),
 *   date_format, timezone, sd_record_round, sd_format (frees the card and drops the clips, then sd_format OK on
 *   set/111), fw_update (url: fw_update_progress 0..100, then the new fw_version and fw_update_result OK on set/111);
 * - alarms on set/101 (itemEvent payload), kept in its history with a 10 s clip (none in privacy mode);
 * - P2P requests on p2p/req (and on 00s/01/x/300/ap/p2p/req while it is the phone's access point), answered on the
 *   request's "reply" topic: live, playback -> {"player":0|2,"session":s}; history -> history_record_resp;
 *   record_list -> record_list_resp; device_ap_all -> device_id and scan_result_array; passwd_fetch -> passwd;
 *   wifi_set -> it joins that network and comes online (no answer).
 */
package stubserver;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Camera implements MqttCallbackExtended {

	private static final String TOPIC = "00s/01/x/300/";
	private static final int CLIP_SECONDS = 10;

	private final String[] topics;
	private static final int[] QOS = {1, 1, 1};
	private final CameraHub hub;
	private final String id;
	private final MqttAsyncClient client;
	private final Map<String, String> state = new LinkedHashMap<String, String>();
	/** {rec_time, rec_offset}, oldest first; rec_offset 0 = no clip. */
	private final List<int[]> alarms = new ArrayList<int[]>();
	private int clips;
	private volatile boolean online;
	volatile String[] wifi;

	Camera(CameraHub hub, String id) {
		this.hub = hub;
		this.id = id;
		topics = new String[] {TOPIC + id + "/post/111", TOPIC + id + "/p2p/req", TOPIC + "ap/p2p/req"};
		state.put("priv_mode", "0");
		state.put("priv_on_sec", "0");
		state.put("date_format", "0");
		state.put("fw_version", "A-0.9.0t1");
		state.put("timezone", "UTC");
		state.put("sd_card_cap", "31914983424");
		state.put("sd_card_rest", "21474836480");
		state.put("sd_record_round", "1");
		MqttConnectOptions o = CameraHub.options();
		o.setWill(TOPIC + id + "/set/100", offline().getBytes(StandardCharsets.UTF_8), 1, true);
		// Moquette 0.17 drops a connection whose SUBSCRIBE it reads before it has marked the CONNECT
		// done (a race on a busy machine): then a fresh client tries again.
		MqttAsyncClient c = null;
		for (int i = 0; c == null; i++) {
			try {
				c = new MqttAsyncClient(hub.uri(), "cam_" + id, new MemoryPersistence());
				c.setCallback(this);
				c.connect(o).waitForCompletion(10000);
				c.subscribe(topics, QOS).waitForCompletion(10000);
			} catch (Exception e) {
				close(c);
				c = null;
				if (i == 4) throw new IllegalStateException("camera " + id + ": " + e, e);
				pause(500);
			}
		}
		client = c;
	}

	boolean isOnline() {
		return online && client.isConnected();
	}

	synchronized String get(String key) {
		return state.get(key);
	}

	void goOnline() {
		if (!online) {
			online = true;
			announce();
		}
	}

	void goOffline() {
		online = false;
		publish("/set/100", offline(), true);
		close();
	}

	void close() {
		close(client);
	}

	/** Disconnects (if connected) and closes c, so that it never reconnects. */
	private static void close(MqttAsyncClient c) {
		if (c == null) {
			return;
		}
		try {
			c.disconnect().waitForCompletion(2000);
		} catch (Exception e) {
			// not connected
		}
		try {
			c.close();
		} catch (Exception e) {
			// gone anyway
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private String offline() {
		return message(new JSONObject(), "online", "0");
	}

	private synchronized void announce() {
		JSONObject j = new JSONObject(state);
		publish("/set/100", message(j, "online", "1"), true);
	}

	synchronized void raiseAlarm() {
		int now = (int) (System.currentTimeMillis() / 1000);
		int last = alarms.isEmpty() ? 0 : alarms.get(alarms.size() - 1)[0];
		int time = Math.max(now, last + 1);
		alarms.add(new int[] {time, "1".equals(state.get("priv_mode")) ? 0 : ++clips});
		TimeZone tz = TimeZone.getTimeZone(state.get("timezone"));
		int off = tz.getRawOffset() / 60000;
		JSONObject j = new JSONObject();
		try {
			j.put("deviceID", id).put("itemName", "IP116").put("itemEvent", "A0").put("alarmType", "1")
					.put("itemID", "1").put("timeStamp", time)
					.put("timeZone", String.format(Locale.US, "%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60))
					.put("dst", tz.inDaylightTime(new Date(time * 1000L)) ? "1" : "0")
					.put("itemDef", new JSONObject().put("itemNameCode", "IP116").toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		publish("/set/101", message(j), false);
	}

	// ---- MQTT ----

	/** Handled on the hub's worker thread: nothing may wait inside a Paho callback. */
	public void messageArrived(final String topic, final MqttMessage m) {
		hub.work.execute(() -> {
			try {
				JSONObject j = new JSONObject(new String(m.getPayload(), StandardCharsets.UTF_8));
				if (topic.endsWith("/post/111")) {
					if (online) {
						command(j);
					}
				} else if (topic.startsWith(TOPIC + "ap/") ? !online && hub.accessPoint == this : online) {
					JSONObject reply = p2p(j);
					if (reply != null) {
						client.publish(j.getString("reply"), reply.toString().getBytes(StandardCharsets.UTF_8), 1, false);
					}
				}
			} catch (Exception e) {
				System.err.println("camera " + id + " on " + topic + ": " + e);
			}
		});
	}

	/** After a lost connection: subscribe again (clean session) and say again that it is online. */
	public void connectComplete(boolean reconnect, String uri) {
		if (reconnect) {
			hub.work.execute(() -> {
				try {
					client.subscribe(topics, QOS).waitForCompletion(10000);
				} catch (MqttException e) {
					System.err.println("camera " + id + " subscribe: " + e);
				}
				if (online) {
					announce();
				}
			});
		}
	}

	public void connectionLost(Throwable cause) {
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	private synchronized void command(JSONObject j) throws JSONException {
		String done = null;
		for (Iterator<String> it = j.keys(); it.hasNext();) {
			String key = it.next();
			String v = j.getString(key);
			if (key.equals("priv_mode")) {
				if ("1".equals(v) && !"1".equals(state.get("priv_mode"))) {
					state.put("priv_on_sec", "" + System.currentTimeMillis() / 1000);
				}
				state.put(key, v);
			} else if (key.equals("date_format") || key.equals("timezone") || key.equals("sd_record_round")) {
				state.put(key, v);
			} else if (key.equals("sd_format")) {
				state.put("sd_card_rest", state.get("sd_card_cap"));
				for (int[] a : alarms) {
					a[1] = 0;
				}
				done = "sd_format";
			} else if (key.equals("fw_update")) {
				update(v);
			}
		}
		announce();
		if (done != null) {
			publish("/set/111", message(new JSONObject(), done, "OK"), false);
		}
	}

	/** Downloads and flashes: progress every 300 ms, then the version named in the file (if any) and OK. */
	private void update(final String url) {
		new Thread(() -> {
			try {
				for (int p = 0; p <= 100; p += 25) {
					publish("/set/111", message(new JSONObject(), "fw_update_progress", "" + p), false);
					Thread.sleep(300);
				}
				Matcher v = Pattern.compile("(\\d+(?:\\.\\d+)+)").matcher(url.substring(url.lastIndexOf('/') + 1));
				synchronized (this) {
					if (v.find()) {
						state.put("fw_version", "A-" + v.group(1) + "t1");
					}
					announce();
				}
				publish("/set/111", message(new JSONObject(), "fw_update_result", "OK"), false);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}).start();
	}

	private synchronized JSONObject p2p(JSONObject j) throws JSONException {
		String cmd = j.getString("cmd");
		JSONObject r = new JSONObject();
		if (cmd.equals("live")) {
			return r.put("player", 0).put("session", j.getInt("session"));
		} else if (cmd.equals("playback")) {
			boolean has = false;
			for (int[] a : alarms) {
				has |= a[0] == j.getInt("rec_time") && a[1] != 0;
			}
			return r.put("player", has ? 0 : 2).put("session", j.getInt("session"));
		} else if (cmd.equals("history")) {
			return media(history(j.getInt("page"), j.getInt("start"), j.getInt("end")));
		} else if (cmd.equals("record_list")) {
			JSONArray rec = new JSONArray();
			for (int i = alarms.size() - 1; i >= 0; i--) {
				int[] a = alarms.get(i);
				if (a[1] != 0 && day(a[0]) == j.getInt("date")) {
					rec.put(new JSONObject().put("rec_time", a[0]).put("rec_offset", a[1]).put("duration", CLIP_SECONDS));
				}
			}
			return media(r.put("action", "record_list_resp").put("date", j.getInt("date")).put("rec_array", rec));
		} else if (cmd.equals("device_ap_all")) {
			state.put("timezone", j.optString("timezone", state.get("timezone")));
			JSONArray scan = new JSONArray()
					.put(new JSONObject().put("ssid", "HomeNet").put("rssi", -42).put("auth_mode", "WPA2"))
					.put(new JSONObject().put("ssid", "Office").put("rssi", -61).put("auth_mode", "WPA"))
					.put(new JSONObject().put("ssid", "OldRouter").put("rssi", -70).put("auth_mode", "WEP"))
					.put(new JSONObject().put("ssid", "Guest").put("rssi", -78).put("auth_mode", "OPEN"));
			return media(r.put("device_id", id).put("scan_result_array", scan));
		} else if (cmd.equals("passwd_fetch")) {
			return media(r.put("passwd", "pw/" + id.substring(id.length() - 4)));
		} else if (cmd.equals("wifi_set")) {
			wifi = new String[] {j.optString("ssid"), j.optString("passwd"), j.optString("auth_mode")};
			goOnline();
		}
		return null;
	}

	/** history_record_resp: 10 alarms a page, newest first, days start..end (yyyymmdd, -1 = open). */
	private JSONObject history(int page, int start, int end) throws JSONException {
		List<int[]> all = new ArrayList<int[]>();
		for (int i = alarms.size() - 1; i >= 0; i--) {
			int d = day(alarms.get(i)[0]);
			if ((start < 0 || d >= start) && (end < 0 || d <= end)) {
				all.add(alarms.get(i));
			}
		}
		JSONArray his = new JSONArray();
		for (int i = page * 10; i < Math.min(all.size(), page * 10 + 10); i++) {
			int[] a = all.get(i);
			his.put(new JSONObject().put("index", i).put("zone_dst", 0).put("zone_hour", 0).put("zone_minute", 0)
					.put("rec_time", a[0]).put("rec_state", a[1] == 0 ? 0 : 1).put("rec_offset", a[1]));
		}
		return new JSONObject().put("action", "history_record_resp").put("page_index", page)
				.put("content_num", his.length()).put("total_num", all.size())
				.put("final_page", (page + 1) * 10 >= all.size() ? 1 : 0).put("his_array", his);
	}

	private static int day(int utcSeconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return Integer.parseInt(f.format(new Date(utcSeconds * 1000L)));
	}

	/** {"message":{"response":"<JSON text>"}} */
	private static JSONObject media(JSONObject response) throws JSONException {
		return new JSONObject().put("message", new JSONObject().put("response", response.toString()));
	}

	private static String message(JSONObject j, String... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) {
				j.put(kv[i], kv[i + 1]);
			}
			return media(j).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void publish(String sub, String payload, boolean retained) {
		try {
			client.publish(TOPIC + id + sub, payload.getBytes(StandardCharsets.UTF_8), 1, retained).waitForCompletion(5000);
		} catch (Exception e) {
			System.err.println("camera " + id + " publish " + sub + ": " + e);
		}
	}
}
