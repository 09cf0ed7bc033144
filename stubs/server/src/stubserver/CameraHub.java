/*
 * Stand-in for the vendor's MQTT broker and the IP116 cameras on it: an embedded Moquette broker on
 * 127.0.0.1, and one Camera (a Paho client of that broker) per device id. See Camera for what a camera
 * says and answers. The server (StubServer) and tests drive it through the public methods.
 */
package stubserver;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraHub {

	private final Server broker = new Server();
	private final int port;
	private final MqttClient out;
	private final Map<String, Camera> cameras = new ConcurrentHashMap<String, Camera>();
	/** Topic filters that some client's SUBSCRIBE has put on the broker. */
	private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
	/** Every id newUnboundCamera made: the cameras that exist, on an account or not, online or not. */
	private final Set<String> made = ConcurrentHashMap.newKeySet();
	/** The newest camera made by newUnboundCamera: the access point the phone is on, until it joins a network. */
	volatile Camera accessPoint;
	final ExecutorService work = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "cameras");
		t.setDaemon(true);
		return t;
	});

	public CameraHub(int mqttPort) {
		try {
			port = mqttPort != 0 ? mqttPort : freePort();
			Properties p = new Properties();
			p.setProperty("port", "" + port);
			p.setProperty("host", "127.0.0.1");
			p.setProperty("allow_anonymous", "true");
			p.setProperty("persistence_enabled", "false");
			p.setProperty("websocket_port", "disabled");
			p.setProperty("telemetry_enabled", "false");
			broker.startServer(p);
			broker.addInterceptHandler(new AbstractInterceptHandler() {
				public String getID() {
					return "hub";
				}

				public void onSessionLoopError(Throwable e) {
				}

				public void onSubscribe(InterceptSubscribeMessage m) {
					subscribed.add(m.getTopicFilter());
				}
			});
			out = new MqttClient(uri(), "hub_" + port, new MemoryPersistence());
			out.connect(options());
		} catch (Exception e) {
			throw new IllegalStateException("broker: " + e, e);
		}
	}

	public int port() {
		return port;
	}

	/** A camera for id that is online (made, or brought onto the network); no change if it already is. */
	public synchronized void addCamera(String id) {
		Camera c = cameras.get(id);
		if (c == null) {
			c = new Camera(this, id);
			cameras.put(id, c);
		}
		c.goOnline();
	}

	/** The camera says it is offline and leaves the broker. */
	public synchronized void removeCamera(String id) {
		Camera c = cameras.remove(id);
		if (c != null) {
			c.goOffline();
		}
	}

	public boolean isOnline(String id) {
		Camera c = cameras.get(id);
		return c != null && c.isOnline();
	}

	/** A camera (id c130 + 8 hex digits) on no account and on no network: the access point the phone is on. */
	public synchronized String newUnboundCamera() {
		String id;
		do {
			id = String.format("c130%08x", new Random().nextInt());
		} while (cameras.containsKey(id));
		Camera c = new Camera(this, id);
		cameras.put(id, c);
		made.add(id);
		accessPoint = c;
		return id;
	}

	public boolean exists(String id) {
		return made.contains(id);
	}

	/** True once a client has subscribed to topic: messages published on it from then on reach that client. */
	public boolean isSubscribed(String topic) {
		return subscribed.contains(topic);
	}

	/** {ssid, password, auth mode} the app sent with sendWiFiSet, or null. */
	public String[] wifiSet(String id) {
		Camera c = cameras.get(id);
		return c == null ? null : c.wifi;
	}

	/** A value of the camera's state (priv_mode, sd_record_round, sd_card_rest, fw_version ...). */
	public String state(String id, String key) {
		Camera c = cameras.get(id);
		return c == null ? null : c.get(key);
	}

	/** Alarm on .../set/101, kept in the camera's history with its clip. */
	public void raiseAlarm(String id) {
		Camera c = cameras.get(id);
		if (c != null && c.isOnline()) {
			c.raiseAlarm();
		}
	}

	public void publish(String topic, String payload) {
		try {
			out.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
		} catch (Exception e) {
			throw new IllegalStateException("publish " + topic + ": " + e, e);
		}
	}

	public synchronized void stop() {
		for (Camera c : cameras.values()) {
			c.close();
		}
		cameras.clear();
		try {
			out.disconnectForcibly(0, 1000);
			out.close();
		} catch (Exception e) {
			// the broker stops anyway
		}
		broker.stopServer();
		work.shutdownNow();
	}

	String uri() {
		return "tcp://127.0.0.1:" + port;
	}

	static MqttConnectOptions options() {
		MqttConnectOptions o = new MqttConnectOptions();
		o.setCleanSession(true);
		o.setAutomaticReconnect(true);
		o.setKeepAliveInterval(30);
		return o;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
