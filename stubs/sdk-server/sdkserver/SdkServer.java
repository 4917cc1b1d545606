/*
 * Stand-in for the SDK's hosted backend (cn.bmob), written for this project's callers: a small
 * in-memory HTTP server on 127.0.0.1, data kept per app key (request header "a"). Objects, finds
 * with the conditions the SDK builds, users (hashed passwords, never returned), password reset
 * requests, file upload and download, crash reports, the init handshake, an ad/push sink, and a
 * billing stand-in that answers unpaid unless a test's own setPaid call says otherwise.
 * Replies: {"rt":true,"data":{..}} (find: {"rt":true,"r":[{"data":{..}},..]}); errors
 * {"rt":false,"data":{"code":N,"error":".."}}; init, upload and pay use their own shapes.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {

	/** What one app key holds. */
	public static class App {
		final Map<String, Map<String, JSONObject>> classes = new LinkedHashMap<>();
		final Map<String, String> passwords = new LinkedHashMap<>();
		public final List<String> resetRequests = Collections.synchronizedList(new ArrayList<>());
		public final List<JSONObject> crashReports = Collections.synchronizedList(new ArrayList<>());
		public final List<JSONObject> payments = Collections.synchronizedList(new ArrayList<>());
		final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
	}

	private final HttpServer http;
	private final Map<String, App> apps = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	/** Ad and push posts: {"path":..,"a":header a,"d":form d}. */
	public final List<JSONObject> sink = Collections.synchronizedList(new ArrayList<>());
	/** Where the server listens, e.g. http://127.0.0.1:40123. */
	public final String baseUrl;
	/** The server address the init handshake hands out: requests may carry any path prefix. */
	public final String apiUrl;
	public final String fileUrl;
	public static final String API_VERSION = "8";

	public SdkServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "sdk-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		apiUrl = baseUrl + "/api";
		fileUrl = baseUrl + "/files";
	}

	public void stop() {
		http.stop(0);
	}

	public App app(String appKey) {
		return apps.computeIfAbsent(appKey, k -> new App());
	}

	/** The only way an order becomes paid: a test's own call. */
	public void setPaid(String appKey, String orderId) {
		app(appKey).paidOrders.add(orderId);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = readAll(ex.getRequestBody());
		try {
			if ("GET".equals(ex.getRequestMethod())) {
				byte[] file = path.startsWith("/files/") ? files.get(path.substring(7)) : null;
				reply(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
				return;
			}
			String endpoint = path.substring(path.lastIndexOf('/') + 1);
			String appKey = ex.getRequestHeaders().getFirst("a");
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				reply(ex, 200, upload(type, body).toString());
				return;
			}
			String d = form(new String(body, StandardCharsets.UTF_8)).get("d");
			switch (endpoint) {
			case "init":
				reply(ex, 200, encode(init(decode(appKey)).toString()));
				return;
			case "ad":
			case "click":
			case "showpush":
				sink.add(new JSONObject().put("path", path).put("a", appKey).put("d", d));
				String ok = new JSONObject().put("r", true).toString();
				reply(ex, 200, "ad".equals(endpoint) ? encode(ok) : ok);
				return;
			default:
			}
			JSONObject params = d == null ? new JSONObject() : new JSONObject(d).optJSONObject("data");
			if (params == null || appKey == null || appKey.isEmpty()) {
				reply(ex, 200, error(301, "bad request").toString());
				return;
			}
			App app = app(appKey);
			JSONObject result;
			synchronized (app) {
				result = action(app, endpoint, params);
			}
			reply(ex, result == null ? 404 : 200, result == null ? "" : result.toString());
		} catch (JSONException | RuntimeException e) {
			reply(ex, 200, error(301, String.valueOf(e.getMessage())).toString());
		}
	}

	private JSONObject action(App app, String endpoint, JSONObject p) throws JSONException {
		String cls = p.optString("c");
		JSONObject data = p.optJSONObject("data");
		if (data == null) {
			data = new JSONObject();
		}
		Map<String, JSONObject> table = app.classes.computeIfAbsent(cls, k -> new LinkedHashMap<>());
		switch (endpoint) {
		case "create":
		case "user_signup": {
			if (cls.isEmpty()) {
				return error(301, "class name missing");
			}
			boolean user = "_User".equals(cls);
			if (user && ("user_signup".equals(endpoint) || p.has("password"))) {
				String name = data.optString("username");
				if (name.isEmpty() || !p.has("password")) {
					return error(201, "username or password missing");
				}
				if (findUser(table, "username", name) != null) {
					return error(202, "username '" + name + "' already taken.");
				}
			}
			JSONObject obj = new JSONObject();
			apply(obj, data);
			String now = now();
			String id = newId();
			obj.put("_id", id).put("createdAt", now).put("updatedAt", now);
			table.put(id, obj);
			if (user && p.has("password")) {
				app.passwords.put(id, hash(p.getString("password"), null));
			}
			return ok(new JSONObject(obj.toString()));
		}
		case "update": {
			JSONObject obj = table.get(data.optString("_id"));
			if (obj == null) {
				return error(101, "object not found for " + data.optString("_id"));
			}
			apply(obj, data);
			obj.put("updatedAt", now());
			if ("_User".equals(cls) && p.has("password")) {
				app.passwords.put(obj.getString("_id"), hash(p.getString("password"), null));
			}
			return ok(new JSONObject().put("_id", obj.get("_id")).put("createdAt", obj.get("createdAt"))
					.put("updatedAt", obj.get("updatedAt")));
		}
		case "delete":
			if (table.remove(data.optString("_id")) == null) {
				return error(101, "object not found for " + data.optString("_id"));
			}
			app.passwords.remove(data.optString("_id"));
			return ok(new JSONObject());
		case "find":
			return new JSONObject().put("rt", true).put("r", find(table.values(), data, p));
		case "user_login": {
			JSONObject user = findUser(app.classes.computeIfAbsent("_User", k -> new LinkedHashMap<>()),
					"username", p.optString("username"));
			String stored = user == null ? null : app.passwords.get(user.getString("_id"));
			if (stored == null || !stored.equals(hash(p.optString("user_password"), stored))) {
				return error(101, "username or password incorrect.");
			}
			return ok(new JSONObject(user.toString()));
		}
		case "user_request_password_reset": {
			String email = p.optString("email");
			if (findUser(app.classes.computeIfAbsent("_User", k -> new LinkedHashMap<>()), "email", email) == null) {
				return error(205, "no user found with email " + email);
			}
			// Unlike the hosted service, which mails the user a reset link, the request is only
			// recorded in resetRequests.
			app.resetRequests.add(email);
			return ok(new JSONObject());
		}
		case "error":
			app.crashReports.add(p);
			return new JSONObject().put("r", true);
		case "pay":
			// The billing stand-in: every payment is left unpaid and no order id is handed out.
			app.payments.add(p);
			return new JSONObject().put("r", new JSONObject().put("rt", false).put("data", "unpaid"));
		case "pay_query": {
			boolean paid = app.paidOrders.contains(p.optString("o"));
			return new JSONObject().put("r", new JSONObject().put("rt", true).put("data", new JSONObject()
					.put("y", 0).put("s", paid ? 1 : 0).put("cs", paid ? 1 : 0).put("h", now()).put("c", "")));
		}
		default:
			return null;
		}
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("rt", true).put("data", data);
	}

	private static JSONObject error(int code, String message) {
		try {
			return new JSONObject().put("rt", false)
					.put("data", new JSONObject().put("code", code).put("error", message));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Copies fields; {"__op":"Delete"} removes one; ids and times stay the server's. */
	private static void apply(JSONObject obj, JSONObject data) throws JSONException {
		for (Iterator<String> it = data.keys(); it.hasNext();) {
			String k = it.next();
			Object v = data.get(k);
			if (k.equals("_id") || k.equals("createdAt") || k.equals("updatedAt")) {
				continue;
			}
			if (v instanceof JSONObject && "Delete".equals(((JSONObject) v).optString("__op"))) {
				obj.remove(k);
			} else {
				obj.put(k, v);
			}
		}
	}

	private static JSONObject findUser(Map<String, JSONObject> users, String field, String value) {
		for (JSONObject u : users.values()) {
			if (!value.isEmpty() && value.equals(u.optString(field))) {
				return u;
			}
		}
		return null;
	}

	private JSONArray find(Iterable<JSONObject> rows, JSONObject where, JSONObject p) throws JSONException {
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject o : rows) {
			if (matches(o, where)) {
				hits.add(o);
			}
		}
		JSONObject order = p.optJSONObject("o");
		final JSONObject near = nearPoint(where);
		if (order != null && order.length() > 0) {
			hits.sort((a, b) -> {
				for (Iterator<String> it = order.keys(); it.hasNext();) {
					String k = it.next();
					int c = compareNullsLast(a.opt(k), b.opt(k)) * (order.optInt(k, 1) < 0 ? -1 : 1);
					if (c != 0) {
						return c;
					}
				}
				return 0;
			});
		} else if (near != null) {
			hits.sort((a, b) -> Double.compare(distance(a.opt(near.optString("key")), near),
					distance(b.opt(near.optString("key")), near)));
		}
		int skip = Math.max(0, p.optInt("p", 0));
		int limit = p.has("l") ? p.optInt("l") : Integer.MAX_VALUE;
		JSONArray out = new JSONArray();
		for (int i = skip; i < hits.size() && out.length() < limit; i++) {
			out.put(new JSONObject().put("data", new JSONObject(hits.get(i).toString())));
		}
		return out;
	}

	/** The point of a top-level $near condition, with its field under "key". */
	private static JSONObject nearPoint(JSONObject where) throws JSONException {
		for (Iterator<String> it = where.keys(); it.hasNext();) {
			String k = it.next();
			JSONObject c = where.optJSONObject(k);
			if (c != null && c.has("$near")) {
				return new JSONObject(c.getJSONObject("$near").toString()).put("key", k);
			}
		}
		return null;
	}

	static boolean matches(JSONObject obj, JSONObject where) throws JSONException {
		for (Iterator<String> it = where.keys(); it.hasNext();) {
			String key = it.next();
			Object cond = where.get(key);
			if (key.equals("$or") || key.equals("$and")) {
				boolean or = key.equals("$or");
				List<JSONObject> parts = new ArrayList<>();
				if (cond instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) cond).length(); i++) {
						parts.add(((JSONArray) cond).getJSONObject(i));
					}
				} else if (or) {
					// {"$or":{k1:v1,k2:v2}}: each entry is one alternative
					for (Iterator<String> ks = ((JSONObject) cond).keys(); ks.hasNext();) {
						String k = ks.next();
						parts.add(new JSONObject().put(k, ((JSONObject) cond).get(k)));
					}
				} else {
					parts.add((JSONObject) cond);
				}
				boolean any = false, all = true;
				for (JSONObject part : parts) {
					boolean m = matches(obj, part);
					any |= m;
					all &= m;
				}
				if (or ? !any : !all) {
					return false;
				}
			} else if (!fieldMatches(obj.opt(key), cond)) {
				return false;
			}
		}
		return true;
	}

	private static boolean fieldMatches(Object value, Object cond) throws JSONException {
		if (!(cond instanceof JSONObject) || !isOperator((JSONObject) cond)) {
			return same(value, cond);
		}
		JSONObject ops = (JSONObject) cond;
		for (Iterator<String> it = ops.keys(); it.hasNext();) {
			String op = it.next();
			Object arg = ops.get(op);
			Integer c = compare(value, arg);
			boolean m;
			switch (op) {
			case "$ne": m = !same(value, arg); break;
			case "$gt": m = c != null && c > 0; break;
			case "$gte": m = c != null && c >= 0; break;
			case "$lt": m = c != null && c < 0; break;
			case "$lte": m = c != null && c <= 0; break;
			case "$in":
			case "$nin":
				boolean found = false;
				for (int i = 0; i < ((JSONArray) arg).length(); i++) {
					found |= same(value, ((JSONArray) arg).get(i));
				}
				m = op.equals("$in") == found;
				break;
			case "$regex":
				m = value instanceof String && Pattern.compile((String) arg).matcher((String) value).find();
				break;
			case "$near":
				double dist = distance(value, (JSONObject) arg);
				m = !Double.isNaN(dist) && (!ops.has("$maxDistance") || dist <= ops.getDouble("$maxDistance"));
				break;
			case "$maxDistance":
				m = ops.has("$near");
				break;
			default:
				m = false;
			}
			if (!m) {
				return false;
			}
		}
		return true;
	}

	private static boolean isOperator(JSONObject o) {
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			if (it.next().startsWith("$")) {
				return true;
			}
		}
		return false;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		if (a instanceof JSONObject || a instanceof JSONArray) {
			return b != null && a.toString().equals(b.toString());
		}
		return a != null && a.equals(b);
	}

	/** Numbers, strings and dates ({"__type":"Date","iso":..}) compare; anything else gives null. */
	private static Integer compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof JSONObject && b instanceof JSONObject && "Date".equals(((JSONObject) a).optString("__type"))) {
			a = ((JSONObject) a).optString("iso").trim();
			b = ((JSONObject) b).optString("iso").trim();
		}
		if (a instanceof String && b instanceof String) {
			return Integer.signum(((String) a).compareTo((String) b));
		}
		return null;
	}

	private static int compareNullsLast(Object a, Object b) {
		Integer c = compare(a, b);
		return c != null ? c : (a == null ? (b == null ? 0 : 1) : (b == null ? -1 : 0));
	}

	/** Great-circle distance in radians; NaN when value is no point. */
	private static double distance(Object value, JSONObject p) {
		if (value instanceof JSONObject && ((JSONObject) value).has("obj")) {
			value = ((JSONObject) value).opt("obj");
		}
		if (!(value instanceof JSONObject) || !((JSONObject) value).has("latitude")) {
			return Double.NaN;
		}
		JSONObject v = (JSONObject) value;
		double la1 = Math.toRadians(v.optDouble("latitude")), la2 = Math.toRadians(p.optDouble("latitude"));
		double dla = la2 - la1, dlo = Math.toRadians(p.optDouble("longitude") - v.optDouble("longitude"));
		double h = Math.sin(dla / 2) * Math.sin(dla / 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** The handshake: header "a" holds "appkey-longitude-latitude-class-device". */
	private JSONObject init(String head) throws JSONException {
		String appKey = head == null ? "" : head.split("-", 2)[0];
		JSONObject r = new JSONObject();
		if (appKey.isEmpty() || appKey.equals("null")) {
			r.put("rt", false).put("data", new JSONObject().put("error", "appkey is null"));
		} else {
			app(appKey);
			r.put("rt", true).put("data", new JSONObject().put("a", apiUrl).put("b", API_VERSION).put("c", fileUrl));
		}
		return new JSONObject().put("r", r);
	}

	private JSONObject upload(String type, byte[] body) throws JSONException {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			int name = part.indexOf("filename=\"");
			if (split < 0 || name < 0 || name > split) {
				continue;
			}
			String filename = part.substring(name + 10, part.indexOf('"', name + 10));
			String content = part.substring(split + 4, part.length() - 2);
			String url = "g1/" + newId() + "/" + filename;
			files.put(url, content.getBytes(StandardCharsets.ISO_8859_1));
			return new JSONObject().put("r", new JSONObject().put("filename", filename).put("group", "g1").put("url", url));
		}
		return new JSONObject().put("r", false);
	}

	private String hash(String password, String stored) {
		try {
			String salt = stored != null ? stored.substring(0, stored.indexOf(':')) : newId();
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] h = md.digest((salt + password).getBytes(StandardCharsets.UTF_8));
			return salt + ":" + Base64.getEncoder().encodeToString(h);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String newId() {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	/** The protocol's plain encoding (the SDK's CryptoUtil): Base64. */
	static String encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String decode(String s) {
		return s == null ? null : new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
