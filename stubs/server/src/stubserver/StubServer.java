/*
 * Stands in for the camera maker's cloud account/device server (the "uac" API the app reaches through
 * SystemUtility), and for the web sites whose literal addresses the app opens (lost-phone page, user
 * guide PDFs, rate-us page), which reach it as an HTTP proxy. It embeds the MQTT broker and the
 * camera stand-ins through CameraHub. All answers come from its own state; "mail" goes to its log.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Statuses: 200 ok, 461 e-mail already registered, 462 wrong password, 463 wrong code,
 * 465 stale or missing token, 466 unknown e-mail, 467 no devices, 468 not allowed, 600 share limit.
 */
public class StubServer implements HttpHandler {

	static class User {
		String email, pwd, nick = "", lastUdid;
		byte[] photo;
		final Map<String, String> sessions = new HashMap<>(); // udid -> token
		final Map<String, Set<String>> pushSubs = new HashMap<>(); // udid -> device ids
	}

	static class Link {
		String auth, alias = "", shareAlias = "", period = "", time = "", day = "";
	}

	static class Device {
		String id, type = "", owner, timezone = "";
		final Map<String, Link> links = new LinkedHashMap<>(); // e-mail -> link (owner first)
		final Set<String> pushEmails = new HashSet<>();
	}

	static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static final Map<String, Integer> HTTP = new HashMap<>();
	static {
		String[] m = { "200", "200", "461", "409", "462", "401", "463", "400", "465", "401", "466", "404",
				"467", "404", "468", "403", "600", "403" };
		for (int i = 0; i < m.length; i += 2) HTTP.put(m[i], Integer.valueOf(m[i + 1]));
	}

	private final HttpServer http;
	private final CameraHub hub;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>(); // token -> e-mail
	private final Map<String, String> codes = new HashMap<>(); // purpose:e-mail -> code
	private final Map<String, String> mails = new HashMap<>(); // e-mail -> last mailed code
	private final List<String> feedback = new ArrayList<>();
	private final List<String> invites = new ArrayList<>();
	/** Newest firmware offered by /uac/firmware, and whether the update is forced. */
	public volatile String fwVersion = "1.0.0";
	public volatile boolean fwForce = false;
	/** How many people one camera can be shared with. */
	private static final int SHARE_LIMIT = 5;

	private StubServer(int httpPort, int mqttPort) throws IOException {
		hub = new CameraHub(mqttPort);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public static StubServer start(int httpPort, int mqttPort) throws IOException {
		return new StubServer(httpPort, mqttPort);
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? Integer.parseInt(args[1]) : 1883);
		System.out.println("http=" + s.httpPort() + " mqtt=" + s.mqttPort());
		Thread.currentThread().join();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int mqttPort() {
		return hub.port();
	}

	public CameraHub hub() {
		return hub;
	}

	public void stop() {
		http.stop(0);
		hub.stop();
	}

	/** The code last mailed to this e-mail (sign-up, reset or push e-mail), or null. */
	public synchronized String lastCode(String email) {
		return mails.get(email);
	}

	/** Puts camera id on the account as its owner's, named nick (as the add-camera wizard does). */
	public synchronized void addDevice(String email, String id, String nick) {
		bind(email, id, "", "300");
		devices.get(id).links.get(email).alias = nick;
	}

	/** State of an account: e-mail, nickname, sessions, photo size, devices, shares, push subscriptions. */
	public synchronized JSONObject user(String email) {
		User u = users.get(email);
		if (u == null) return null;
		try {
			return new JSONObject().put("email", u.email).put("nickname", u.nick).put("sessions", u.sessions.size())
					.put("photo", u.photo == null ? 0 : u.photo.length).put("devices", deviceList(u))
					.put("shares", shareList(u)).put("pushSubs", new JSONObject(new HashMap<String, Object>(u.pushSubs)))
					.put("invites", new JSONArray(invites));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Feedback texts received, oldest first. */
	public synchronized List<String> feedback() {
		return new ArrayList<>(feedback);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String kv : raw.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
				}
			}
			String dcsn = ex.getRequestHeaders().getFirst("dcsn");
			if (dcsn != null) q.put("pwd", dec(dcsn));
			byte[] body = readAll(ex.getRequestBody());
			synchronized (this) {
				r = route(ex.getRequestURI().getHost(), ex.getRequestURI().getPath(), ex.getRequestMethod(), q, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = text(500, "error " + e);
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(r.body);
		out.close();
	}

	/** host is the web site's name when the request came as a proxy request (an absolute address), else null. */
	private Reply route(String host, String path, String method, Map<String, String> q, byte[] body)
			throws JSONException {
		JSONObject in = body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8))
				: new JSONObject();
		String email = q.getOrDefault("email", "");
		User target = users.get(email);
		switch (path) {
		case "/uac/signup/code":
			if (target != null) return status("461");
			return mail("signup", email);
		case "/uac/signup": {
			String e = in.optString("userEmail");
			if (users.containsKey(e)) return status("461");
			if (!checkCode("signup", e, in.optString("code"))) return status("463");
			User u = new User();
			u.email = e;
			u.nick = in.optString("nickname");
			u.pwd = fromBase64(in.optString("password"));
			users.put(e, u);
			return status("200");
		}
		case "/uac/reset/code":
			if (target == null) return status("466");
			return mail("reset", email);
		case "/uac/reset": {
			User u = users.get(in.optString("userEmail"));
			if (u == null) return status("466");
			if (!checkCode("reset", u.email, in.optString("code"))) return status("463");
			u.pwd = fromBase64(in.optString("password"));
			for (String t : u.sessions.values()) tokens.remove(t);
			u.sessions.clear();
			return status("200");
		}
		case "/uac/login":
		case "/uac/token": {
			if (target == null) return status("466");
			if (!target.pwd.equals(q.get("pwd"))) return status("462");
			String udid = q.getOrDefault("udid", ""), given = q.getOrDefault("token", "");
			String t = target.sessions.get(udid);
			if (path.equals("/uac/token") || t == null) {
				if (path.equals("/uac/login") && !given.isEmpty()) return status("465");
				tokens.remove(t);
				t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
				target.sessions.put(udid, t);
				tokens.put(t, email);
			} else if (!given.isEmpty() && !given.equals(t)) {
				return status("465");
			}
			if (path.equals("/uac/login")) {
				if (target.lastUdid != null && !target.lastUdid.equals(udid)) {
					JSONObject p = new JSONObject().put("udid", udid).put("userEmail", email).put("deviceID", "");
					hub.publish("/t0/s2c/" + email, new JSONObject().put("msg", "acc_login").put("param", p)
							.put("deviceID", "").toString());
				}
				target.lastUdid = udid;
			}
			return ok("token", t);
		}
		case "/uac/feedback":
			feedback.add(in.optString("userEmail") + ": " + in.optString("msg"));
			return status("200");
		default:
			break;
		}
		if (path.startsWith("/uac/")) {
			User me = users.get(tokens.get(q.getOrDefault("token", "")));
			return me == null ? status("465") : account(path, method, me, target, q, in, body);
		}
		if (path.startsWith("/admin/")) return admin(path, q);
		switch (host + path) {
		case "www.vendor.example/download/IP116 Plus-UM-EN-6684-V1.0.pdf": // the help manual
		case "downloads.example/download/IP116 Plus-UM-EN-6684-V1.0.pdf": // the user guide
			return new Reply(200, "application/pdf", pdf(path.substring(path.lastIndexOf('/') + 1)));
		case "www.vendor.example/lostphone.html":
			return page("Find your lost phone", "Sign in with your account to see where your phone was last seen.");
		case "www.brand-site.example/":
			return page("Rate IP116 Plus", "Thank you for rating the IP116 Plus app.");
		default:
			return text(404, "not found");
		}
	}

	/** Requests of a signed-in user (me); target is the user named by the "email" parameter. */
	private Reply account(String path, String method, User me, User target, Map<String, String> q, JSONObject in,
			byte[] body) throws JSONException {
		String id = q.getOrDefault("deviceID", in.optString("deviceID")), email = q.getOrDefault("email", "");
		Device d = devices.get(id);
		switch (path) {
		case "/uac/logout":
			me.sessions.values().remove(q.get("token"));
			tokens.remove(q.get("token"));
			return status("200");
		case "/uac/devices": {
			JSONArray list = deviceList(me);
			return list.length() == 0 ? status("467", "list", list) : ok("list", list);
		}
		case "/uac/user/info":
			return ok("userEmail", me.email, "nickname", me.nick);
		case "/uac/user/nickname":
			me.nick = q.getOrDefault("nickname", "");
			return status("200");
		case "/uac/user/photo":
			if (method.equals("POST")) {
				me.photo = body;
				return status("200");
			}
			if (target == null || target.photo == null) return status("466");
			return new Reply(200, "image/jpeg", target.photo);
		case "/uac/user/password":
			if (!me.pwd.equals(fromBase64(in.optString("oldPw")))) return status("462");
			me.pwd = fromBase64(in.optString("newPw"));
			return status("200");
		case "/uac/user/activation":
			return ok("status", target == null ? "466" : "200");
		case "/uac/device/add": {
			if (target == null) return status("466");
			String auth = q.getOrDefault("auth", "").split(":")[0];
			if (target == me) {
				if (d == null && !hub.exists(id)) return status("468"); // no such camera
				if (d != null && d.owner != null && !d.owner.equals(me.email)) return status("468");
				bind(me.email, id, q.getOrDefault("timezone", ""), q.getOrDefault("deviceType", ""));
				return status("200");
			}
			if (d == null || !me.email.equals(d.owner)) return status("468");
			Link l = d.links.get(target.email);
			if (l == null) {
				if (d.links.size() - 1 >= SHARE_LIMIT) return status("600");
				l = new Link();
				l.alias = d.links.get(me.email).alias;
				d.links.put(target.email, l);
				tell(target.email, "devad", id);
			}
			l.auth = auth;
			l.period = q.getOrDefault("period", "");
			l.time = q.getOrDefault("time", "");
			l.day = q.getOrDefault("day", "");
			return status("200");
		}
		case "/uac/device/delete":
			if (d == null || !d.links.containsKey(email)) return status("468");
			if (email.equals(d.owner) && email.equals(me.email)) {
				for (String e : d.links.keySet()) if (!e.equals(me.email)) tell(e, "devmv", id);
				devices.remove(id);
				hub.removeCamera(id);
			} else if (email.equals(me.email) || me.email.equals(d.owner)) {
				d.links.remove(email);
				if (!email.equals(me.email)) tell(email, "devmv", id);
			} else {
				return status("468");
			}
			return status("200");
		case "/uac/device/alias":
			if (d == null || !d.links.containsKey(me.email)) return status("468");
			d.links.get(me.email).alias = in.optString("deviceAlias");
			return status("200");
		case "/uac/firmware":
			return ok("mcuFW", new JSONObject().put("fwVer", fwVersion).put("summary", "Fixes and improvements")
					.put("forceUpdate", fwForce ? "1" : "0").put("url", "http://www.vendor.example/fw/ip116_" + fwVersion + ".bin"));
		case "/uac/push/code":
			if (d == null || !d.links.containsKey(me.email)) return status("468");
			return mail("push:" + id, email);
		case "/uac/push/add":
			if (d == null || !d.links.containsKey(me.email)) return status("468");
			if (!checkCode("push:" + id, email, q.get("code"))) return status("463");
			d.pushEmails.add(email);
			return status("200");
		case "/uac/push/subs": {
			Set<String> ids = new HashSet<>();
			JSONArray a = in.optJSONArray("devices");
			for (int i = 0; a != null && i < a.length(); i++) ids.add(a.getString(i));
			me.pushSubs.put(in.optString("udid"), ids);
			return status("200");
		}
		case "/uac/push/unsub": {
			Set<String> ids = me.pushSubs.get(q.getOrDefault("udid", ""));
			if (ids != null) ids.remove(id);
			return status("200");
		}
		case "/uac/share/invite":
			invites.add(in.optString("inviteEmail"));
			System.out.println("[mail] to " + in.optString("inviteEmail") + ": " + in.optString("nick")
					+ " (" + me.email + ") invites you to share a camera on IP116 Plus");
			return status("200");
		case "/uac/share/list":
			return ok("list", shareList(me));
		case "/uac/share/update": {
			JSONArray a = in.optJSONArray("devices");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject s = a.getJSONObject(i);
				Device sd = devices.get(s.optString("deviceID"));
				Link l = sd == null || !me.email.equals(sd.owner) ? null : sd.links.get(s.optString("userEmail"));
				if (l == null) return status("468");
				if (s.has("auth")) l.auth = s.getString("auth");
				if (s.has("shareAlias")) l.shareAlias = s.getString("shareAlias");
				if (s.has("period")) l.period = s.getString("period");
				if (s.has("time")) l.time = s.getString("time");
				if (s.has("day")) l.day = s.getString("day");
			}
			return status("200");
		}
		default:
			return status("468");
		}
	}

	private Reply admin(String path, Map<String, String> q) throws JSONException {
		switch (path) {
		case "/admin/alarm":
			hub.raiseAlarm(q.get("id"));
			return text(200, "ok");
		case "/admin/newcamera":
			return text(200, hub.newUnboundCamera());
		case "/admin/mail": {
			String code = mails.get(q.get("email"));
			return code == null ? text(404, "no mail") : text(200, code);
		}
		case "/admin/user": {
			JSONObject u = user(q.get("email"));
			return u == null ? text(404, "no user") : new Reply(200, "application/json", utf8(u.toString()));
		}
		case "/admin/publish":
			hub.publish(q.get("topic"), q.get("payload"));
			return text(200, "ok");
		case "/admin/firmware":
			fwVersion = q.getOrDefault("version", fwVersion);
			fwForce = "1".equals(q.get("force"));
			return text(200, "ok");
		default:
			return text(404, "unknown");
		}
	}

	private void bind(String email, String id, String timezone, String type) {
		Device d = devices.get(id);
		if (d == null) {
			d = new Device();
			d.id = id;
			devices.put(id, d);
		}
		d.owner = email;
		d.timezone = timezone;
		d.type = type;
		if (!d.links.containsKey(email)) {
			Link l = new Link();
			l.auth = "admin";
			d.links.put(email, l);
		}
		hub.addCamera(id);
		tell(email, "devad", id);
	}

	private void tell(String email, String msg, String id) {
		try {
			hub.publish("/t0/s2c/" + email,
					new JSONObject().put("msg", msg).put("param", "1").put("deviceID", id).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONArray deviceList(User u) throws JSONException {
		JSONArray list = new JSONArray();
		for (Device d : devices.values()) {
			Link l = d.links.get(u.email);
			if (l == null) continue;
			list.put(new JSONObject().put("deviceID", d.id).put("deviceType", d.type).put("deviceAlias", l.alias)
					.put("auth", l.auth).put("online", hub.isOnline(d.id) ? "1" : "0").put("period", l.period)
					.put("time", l.time).put("day", l.day).put("timezone", d.timezone).put("shareAlias", l.shareAlias)
					.put("mqttHost", "mqtt.service.example").put("owner", d.owner)
					.put("pushEmails", new JSONArray(d.pushEmails)));
		}
		return list;
	}

	private JSONArray shareList(User owner) throws JSONException {
		JSONArray list = new JSONArray();
		for (Device d : devices.values()) {
			if (!owner.email.equals(d.owner)) continue;
			for (Map.Entry<String, Link> e : d.links.entrySet()) {
				Link l = e.getValue();
				if (e.getKey().equals(owner.email)) continue;
				list.put(new JSONObject().put("userEmail", e.getKey()).put("deviceID", d.id).put("deviceType", d.type)
						.put("auth", l.auth).put("shareAlias", l.shareAlias).put("period", l.period).put("time", l.time)
						.put("day", l.day).put("timezone", d.timezone).put("deviceAlias", d.links.get(owner.email).alias));
			}
		}
		return list;
	}

	private Reply mail(String purpose, String email) throws JSONException {
		if (email.isEmpty()) return status("466");
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(purpose + ":" + email, code);
		mails.put(email, code);
		System.out.println("[mail] to " + email + ": your IP116 Plus " + purpose.split(":")[0] + " code is " + code);
		return status("200");
	}

	private boolean checkCode(String purpose, String email, String code) {
		String want = codes.get(purpose + ":" + email);
		if (want == null || !want.equals(code)) return false;
		codes.remove(purpose + ":" + email);
		return true;
	}

	private static Reply status(String status, Object... kv) throws JSONException {
		JSONObject o = new JSONObject().put("status", status);
		for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		Integer code = HTTP.get(status);
		return new Reply(code == null ? 400 : code, "application/json", utf8(o.toString()));
	}

	private static Reply ok(Object... kv) throws JSONException {
		return status("200", kv);
	}

	private static Reply text(int code, String s) {
		return new Reply(code, "text/plain; charset=utf-8", utf8(s));
	}

	private static Reply page(String title, String text) {
		return new Reply(200, "text/html; charset=utf-8",
				utf8("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>"));
	}

	/** A one-page PDF showing the title. */
	static byte[] pdf(String title) {
		String content = "BT /F1 18 Tf 20 70 Td (" + title + ") Tj ET";
		String[] objs = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 144]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
				"<</Length " + content.length() + ">>\nstream\n" + content + "\nendstream",
				"<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = sb.length();
		sb.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String fromBase64(String s) {
		try {
			return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}
}
