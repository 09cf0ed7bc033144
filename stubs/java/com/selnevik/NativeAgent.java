/*
 * Stand-in for the camera maker's native P2P/MQTT library behind com.selnevik.NativeAgent (not available).
 * MQTT is real, handed on to Eclipse Paho: one client per key, always connected to the broker named by the
 * system property ip116.mqtt (host:port) whatever host the app hands over.
 * P2P goes through the same broker to the camera stand-in (stubs/server, stubserver.Camera): a request is
 * published on 00s/01/x/300/<id>/p2p/req (id "ap" = the camera whose access point the phone is on) as
 * {"cmd":..., "reply":"00s/01/x/300/<id>/p2p/resp/<client>", ...}; the camera answers on the reply topic
 * with the MediaMsgEvent text ({"message":{"response":...}}) or {"player":n,"session":s} (a PlayerEvent).
 * An offline camera never answers. Video is a plain frame: snapshots are PNGs of it, recordings real files.
 * Every event is posted from the main thread.
 */
package com.selnevik;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.widget.ImageView;

import com.selnevik.AVPlayer.DeviecesGLRenderer;
import com.selnevik.AVPlayer.GLRenderer;
import com.selnevik.event.MediaMsgEvent;
import com.selnevik.event.OnConnectCallbackDIB;
import com.selnevik.event.OnDisconnectCallbackDIB;
import com.selnevik.event.OnMessageCallbackDIB;
import com.selnevik.event.PlayerEvent;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeAgent {

	private static final Log LOG = Log.getLog();
	private static final String TOPIC = "00s/01/x/300/";
	private static final NativeAgent instance = new NativeAgent();
	private static final Map<String, MqttAsyncClient> clients = new ConcurrentHashMap<String, MqttAsyncClient>();
	private static final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "NativeAgent");
		t.setDaemon(true);
		return t;
	});
	private static final String p2pId = "p2p_" + UUID.randomUUID().toString().substring(0, 8);
	private static MqttAsyncClient p2p;

	public GLRenderer mGLRenderer;
	private volatile String gid;
	private volatile int session;
	private volatile boolean playing;
	private volatile boolean muted = true, talking;
	private FileOutputStream save;

	public static NativeAgent getInstance() {
		return instance;
	}

	// ---- MQTT ----

	public void NativeAddMqttClientDIB(final String key, String host, int port, String clientId,
			String password, String salt, final String subTopic) {
		if (key == null || clients.containsKey(key)) {
			return;
		}
		try {
			final MqttAsyncClient c = new MqttAsyncClient(brokerUri(), clientId, new MemoryPersistence());
			clients.put(key, c);
			c.setCallback(new MqttCallbackExtended() {
				public void connectComplete(boolean reconnect, String uri) {
					try {
						c.subscribe(subTopic, 1);
					} catch (MqttException e) {
						LOG.e("subscribe " + subTopic + ": " + e);
					}
					post(new OnConnectCallbackDIB(key));
				}

				public void connectionLost(Throwable cause) {
					post(new OnDisconnectCallbackDIB(key));
				}

				public void messageArrived(String topic, MqttMessage m) {
					post(new OnMessageCallbackDIB(topic, new String(m.getPayload(), StandardCharsets.UTF_8)));
				}

				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			MqttConnectOptions o = options();
			o.setUserName(clientId);
			if (password != null) {
				o.setPassword(password.toCharArray());
			}
			connect(key, c, o);
		} catch (MqttException e) {
			LOG.e("mqtt " + key + ": " + e);
		}
	}

	/** Paho reconnects only a connection that was once made: a failed first connect is tried again each second. */
	private static void connect(final String key, final MqttAsyncClient c, final MqttConnectOptions o) {
		try {
			c.connect(o, null, new IMqttActionListener() {
				public void onSuccess(IMqttToken token) {
				}

				public void onFailure(IMqttToken token, Throwable e) {
					LOG.e("mqtt " + key + ": " + e);
					new Thread(() -> {
						pause(1000);
						if (clients.get(key) == c) {
							connect(key, c, o);
						}
					}).start();
				}
			});
		} catch (MqttException e) {
			LOG.e("mqtt " + key + ": " + e);
		}
	}

	/** Publishes msg on topic with the key's client (a null topic sends nothing); waits for its connection. */
	public void NativePublishMessage(String key, final String topic, final String msg) {
		final MqttAsyncClient c = key == null ? null : clients.get(key);
		if (c == null || topic == null || msg == null) {
			return;
		}
		new Thread(() -> {
			try {
				for (int i = 0; i < 100 && !c.isConnected(); i++) {
					pause(50);
				}
				c.publish(topic, msg.getBytes(StandardCharsets.UTF_8), 1, false);
			} catch (Exception e) {
				LOG.e("publish " + topic + ": " + e);
			}
		}).start();
	}

	public static void destroyMqtt(String key) {
		final MqttAsyncClient c = key == null ? null : clients.remove(key);
		if (c != null) {
			c.setCallback(null);
			io.execute(() -> {
				try {
					c.disconnectForcibly(0, 1000);
					c.close();
				} catch (MqttException e) {
					LOG.e("destroy: " + e);
				}
			});
		}
	}

	public static void destroyAllMqtt() {
		for (String key : new ArrayList<String>(clients.keySet())) {
			destroyMqtt(key);
		}
	}

	// ---- live view and playback ----

	/** No LAN camera here: the scan finds none. */
	public static void avScanLocalDevice() {
	}

	public void onConnect(String gid, int mode) {
		this.gid = gid;
	}

	public void onConnectAndStartPlayer(String gid) {
		onConnect(gid, 0);
		avStartLive();
	}

	/** PlayerEvent(1) now, PlayerEvent(0) once the camera answers. */
	public void avStartLive() {
		startPlayer(json("cmd", "live"));
	}

	/** Plays the clip recorded at recTime: PlayerEvent(0), or PlayerEvent(2) when the card has no such clip. */
	public void avStartPlayback(String gid, int recTime, int recOffset) {
		onConnect(gid, 0);
		startPlayer(json("cmd", "playback", "rec_time", recTime, "rec_offset", recOffset));
	}

	private void startPlayer(JSONObject req) {
		playing = true;
		post(new PlayerEvent(1));
		request(gid, put(req, "session", ++session));
	}

	public void stopPlayer() {
		playing = false;
		session++;
	}

	public void avStop() {
		stopPlayer();
	}

	public void onDisConnect() {
		stopPlayer();
	}

	/** 1 = speaker muted, 0 = sound on. */
	public void setAudioMute(int mute) {
		muted = mute == 1;
	}

	public void onStartAudio() {
		talking = true;
	}

	public void onStopAudio() {
		talking = false;
	}

	public boolean isMuted() {
		return muted;
	}

	public boolean isTalking() {
		return talking;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void initDevicesABView(String gid, GLSurfaceView view) {
		mGLRenderer = new GLRenderer();
		DeviecesGLRenderer.bind(mGLRenderer);
	}

	/** Writes a PNG of the current frame to dir/name. */
	public void snapshot(String dir, String name) {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			frame(320, 180).compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			LOG.e("snapshot " + f + ": " + e);
		}
	}

	/** Starts writing the stream to dir/name (an mp4 file whose header is written at once). */
	public synchronized void startSave(String dir, String name) {
		stopSave();
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try {
			save = new FileOutputStream(f);
			save.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
					'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
		} catch (IOException e) {
			LOG.e("startSave " + f + ": " + e);
		}
	}

	public synchronized void stopSave() {
		if (save != null) {
			try {
				save.close();
			} catch (IOException e) {
				LOG.e("stopSave: " + e);
			}
			save = null;
		}
	}

	/** The picture of an alarm's clip: a plain frame. */
	public void DisplayImage(ImageView iv, String recTime) {
		iv.setImageBitmap(frame(160, 90));
	}

	private Bitmap frame(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(gid == null ? Color.DKGRAY : 0xFF000000 | (gid.hashCode() & 0x7F7F7F));
		return b;
	}

	// ---- history, recordings ----

	/** History page of the camera last passed to onConnect; start/end yyyymmdd inclusive or -1. */
	public static void avNotificationHistory(int page, int start, int end) {
		request(instance.gid, json("cmd", "history", "page", page, "start", start, "end", end));
	}

	public void avRecordList(String gid, int yyyymmdd) {
		request(gid, json("cmd", "record_list", "date", yyyymmdd));
	}

	// ---- access point of a new camera (add-camera wizard) ----

	public void getWifiAndSetTimeZone(String cmd, String timeZone) {
		request("ap", json("cmd", cmd, "timezone", timeZone));
	}

	public void onGetPasswdFetch(String email, long unixSeconds) {
		request("ap", json("cmd", "passwd_fetch", "email", email, "time", unixSeconds));
	}

	public void sendWiFiSet(int mode, String ssid, String passwd, String authMode, String userName) {
		request("ap", json("cmd", "wifi_set", "ssid", ssid, "passwd", passwd, "auth_mode", authMode,
				"user", userName));
	}

	// ---- P2P over the broker ----

	private static void request(final String id, final JSONObject req) {
		if (id == null) {
			return;
		}
		io.execute(() -> {
			try {
				put(req, "reply", TOPIC + id + "/p2p/resp/" + p2pId);
				p2p().publish(TOPIC + id + "/p2p/req", req.toString().getBytes(StandardCharsets.UTF_8), 1, false);
			} catch (MqttException e) {
				LOG.e("p2p " + id + ": " + e);
			}
		});
	}

	private static MqttAsyncClient p2p() throws MqttException {
		if (p2p != null && p2p.isConnected()) {
			return p2p;
		}
		if (p2p != null) {
			p2p.disconnectForcibly(0, 0);
			p2p.close();
		}
		p2p = new MqttAsyncClient(brokerUri(), p2pId, new MemoryPersistence());
		p2p.setCallback(new MqttCallbackExtended() {
			public void connectComplete(boolean reconnect, String uri) {
			}

			public void connectionLost(Throwable cause) {
			}

			public void messageArrived(String topic, MqttMessage m) {
				instance.onReply(new String(m.getPayload(), StandardCharsets.UTF_8));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions o = options();
		o.setAutomaticReconnect(false);
		// Moquette 0.17 drops a connection whose SUBSCRIBE it reads before it has marked the CONNECT
		// done (a race on a busy machine): then connect and subscribe again.
		for (int i = 0; !p2p.isConnected(); i++) {
			try {
				p2p.connect(o).waitForCompletion(10000);
				p2p.subscribe(TOPIC + "+/p2p/resp/" + p2pId, 1).waitForCompletion(10000);
			} catch (MqttException e) {
				if (i == 4) throw e;
				pause(500);
			}
		}
		return p2p;
	}

	private void onReply(String payload) {
		try {
			JSONObject j = new JSONObject(payload);
			if (!j.has("player")) {
				post(new MediaMsgEvent(payload));
			} else if (playing && j.optInt("session") == session) {
				post(new PlayerEvent(j.getInt("player")));
			}
		} catch (JSONException e) {
			LOG.e("p2p reply: " + e);
		}
	}

	// ---- helpers ----

	private static String brokerUri() {
		return "tcp://" + System.getProperty("ip116.mqtt", "127.0.0.1:1883");
	}

	private static MqttConnectOptions options() {
		MqttConnectOptions o = new MqttConnectOptions();
		o.setCleanSession(true);
		o.setAutomaticReconnect(true);
		o.setConnectionTimeout(10);
		o.setKeepAliveInterval(30);
		return o;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void post(Object event) {
		EventBusFactory.getInstance().postDelayed(event, 0);
	}

	private static JSONObject json(Object... kv) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			put(j, (String) kv[i], kv[i + 1]);
		}
		return j;
	}

	private static JSONObject put(JSONObject j, String k, Object v) {
		try {
			return j.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
