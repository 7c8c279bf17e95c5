// Stand-in for the app's backend server: accounts, SMS codes, families, device members, positions,
// head images, the published version and a small geocoder, all kept in memory. The version's download
// link is only handed to the browser: no APK is built or kept here, and the path answers 404.
package com.quavivio.app.familysms.server;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The FamilySMS backend, in memory. Run it with {@code java stubs/server/FamilyServer.java [port]}
 * (default 8090), or from a test with {@code FamilyServer.start(0)}, {@code port()}, {@code stop()}.
 * Each task of the app is POSTed as form fields (task 4 as multipart) to {@code /api/<name>}, the
 * same paths HttpAsyncTask uses; every reply is {"success","errcode","msg","data"}. Head images
 * are served at {@code /head/<id>}, Google's reverse geocoder at {@code /maps/api/geocode/json};
 * the version check's download_url under {@code /download/} is not served (404).
 * SMS codes are printed to the console (there is no SMS here) and tests read them with codeFor.
 */
public class FamilyServer {
	public static final int DEFAULT_PORT = 8090;

	public static final int ERR_NO_ACCOUNT = 10001;
	public static final int ERR_TOKEN = 10002;
	public static final int ERR_FIELD = 10003;
	public static final int ERR_CODE = 20001;
	public static final int ERR_PASSWORD = 20003;
	public static final int ERR_UNKNOWN_ACCOUNT = 20004;
	public static final int ERR_NOT_IN_FAMILY = 20005;
	public static final int ERR_NO_POSITION = 20006;
	public static final int ERR_IN_FAMILY = 20007;
	public static final int ERR_SELF = 20008;
	public static final int ERR_REGISTERED = 20017;

	private static final long CODE_LIFETIME = 10 * 60 * 1000L;

	/** Path under /api/ -> the app's task id (HttpAsyncTask keeps the same table). */
	private static final Map<String, Integer> TASKS = Map.ofEntries(Map.entry("sms_code", 0),
			Map.entry("register", 2), Map.entry("login", 3), Map.entry("upload_head", 4),
			Map.entry("modify_password", 6), Map.entry("add_member", 7), Map.entry("family", 9),
			Map.entry("delete_member", 10), Map.entry("modify_alias", 11),
			Map.entry("add_device_by_sms", 12), Map.entry("device_position", 13),
			Map.entry("check_phone", 14), Map.entry("reset_password", 15), Map.entry("geocode", 16),
			Map.entry("tracking", 18), Map.entry("add_device_by_imei", 19), Map.entry("version", 20));
	/** Tasks that need no signed-in user. */
	private static final Set<Integer> PUBLIC_TASKS = Set.of(0, 2, 3, 14, 15, 20);

	/** The geocoder's places: lat, lng, place, city. The address of a point is the nearest of them. */
	private static final Object[][] PLACES = {
			{39.9087, 116.3975, "Tiananmen Square, Dongcheng", "Beijing"},
			{39.9990, 116.3264, "Zhongguancun, Haidian", "Beijing"},
			{31.2304, 121.4737, "People's Square, Huangpu", "Shanghai"},
			{31.2397, 121.4998, "Lujiazui, Pudong", "Shanghai"},
			{23.1291, 113.2644, "Tianhe", "Guangzhou"},
			{22.5431, 114.0579, "Futian", "Shenzhen"},
			{30.2741, 120.1551, "West Lake", "Hangzhou"},
			{30.5728, 104.0668, "Tianfu Square", "Chengdu"},
			{30.5928, 114.3055, "Jianghan", "Wuhan"},
			{34.3416, 108.9398, "Bell Tower", "Xi'an"},
			{22.2819, 114.1582, "Central", "Hong Kong"},
			{51.5074, -0.1278, "Charing Cross", "London"},
			{40.7580, -73.9855, "Times Square", "New York"},
			{37.7749, -122.4194, "Market Street", "San Francisco"},
	};

	/** A registered user, or a device member (no password) added by SMS reply or IMEI. */
	private static class Account {
		String id, account = "", pwd, token = "", userName = "", imei = "", utype = "", dl = "";
		String address = "", city = "";
		double lat, lng;
		long locationTime;
		boolean oldType;
		byte[] head;
		int headVersion;
	}

	/** A refusal: the reply's errcode and msg. */
	private static class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int errcode;

		Refused(int errcode, String msg) {
			super(msg);
			this.errcode = errcode;
		}
	}

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> users = new LinkedHashMap<>();
	/** Owner id -> member id -> the owner's alias for that member; the owner is its own first member. */
	private final Map<String, LinkedHashMap<String, String>> families = new HashMap<>();
	/** Phone -> {code, time made}. */
	private final Map<String, String[]> codes = new HashMap<>();
	private int nextId = 1000;
	private String latestVersion = "1.0";
	private String latestDescription = "First release.";
	private long latestTime = System.currentTimeMillis();

	private FamilyServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
	}

	/** Starts a server on the port (0: a free one). */
	public static FamilyServer start(int port) throws IOException {
		FamilyServer server = new FamilyServer(port);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The URL to give the app as familysms.server. */
	public String url() {
		return "http://localhost:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** The last SMS code sent to the phone, or null. */
	public synchronized String codeFor(String phone) {
		String[] code = codes.get(phone);
		return code == null ? null : code[0];
	}

	/** Publishes a new version for the version check. */
	public synchronized void publishVersion(String version, String description) {
		latestVersion = version;
		latestDescription = description;
		latestTime = System.currentTimeMillis();
	}

	public static void main(String[] args) throws IOException {
		FamilyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("FamilyServer listening on " + server.url() + " (Ctrl-C stops it)");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host == null ? url() : "http://" + host + "/";
			Map<String, String> f = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), f);
			if (path.startsWith("/head/")) {
				byte[] head = headOf(path.substring("/head/".length()));
				send(ex, head == null ? 404 : 200, "application/octet-stream", head == null ? new byte[0] : head);
			} else if (path.equals("/maps/api/geocode/json")) {
				send(ex, 200, "application/json; charset=UTF-8", json(googleGeocode(f.get("latlng"))));
			} else if (path.startsWith("/api/") && TASKS.containsKey(path.substring(5))) {
				int task = TASKS.get(path.substring(5));
				byte[] file = readBody(ex, f);
				Map<String, Object> reply = new LinkedHashMap<>();
				try {
					Object data = run(task, f, file, base);
					reply.put("success", true);
					reply.put("errcode", 0);
					reply.put("msg", "ok");
					reply.put("data", data == null ? Map.of() : data);
				} catch (Refused r) {
					reply.put("success", false);
					reply.put("errcode", r.errcode);
					reply.put("msg", r.getMessage());
					reply.put("data", Map.of());
				}
				send(ex, 200, "application/json; charset=UTF-8", json(reply));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized Object run(int task, Map<String, String> f, byte[] file, String base) throws Refused {
		Account me = null;
		if (!PUBLIC_TASKS.contains(task)) {
			me = users.get(f.getOrDefault("uid", ""));
			check(me != null && me.pwd != null && !me.token.isEmpty() && me.token.equals(f.get("token")),
					ERR_TOKEN, "Your sign-in has expired, please sign in again");
		}
		switch (task) {
		case 0: { // an SMS code for the phone
			String phone = phone(f);
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, new String[] {code, String.valueOf(System.currentTimeMillis())});
			System.out.println("[FamilyServer] SMS to " + phone + ": your FamilySMS code is " + code);
			return null;
		}
		case 2: { // register
			String phone = phone(f);
			Account a = byPhone(phone);
			check(a == null || a.pwd == null, ERR_REGISTERED, "This number is already registered");
			String pwd = need(f, "pwd");
			useCode(phone, f.get("captcha"));
			if (a == null) { // a device member with this number keeps its id and families
				a = newAccount(phone);
				a.userName = phone;
			}
			a.pwd = pwd;
			a.oldType = false;
			families.computeIfAbsent(a.id, k -> new LinkedHashMap<>()).putIfAbsent(a.id, "");
			return signIn(a, base);
		}
		case 3: { // login
			Account a = byPhone(need(f, "user_name"));
			check(a != null && a.pwd != null, ERR_UNKNOWN_ACCOUNT, "This number has no account");
			check(a.pwd.equals(f.get("pwd")), ERR_PASSWORD, "Wrong password");
			return signIn(a, base);
		}
		case 4: { // head image
			Account a = member(me, f.get("member_id"));
			check(file != null && file.length > 0, ERR_FIELD, "No image was sent");
			a.head = file;
			a.headVersion++;
			return userJson(a, me, base);
		}
		case 6: { // change password
			check(me.pwd.equals(f.get("oldpwd")), ERR_PASSWORD, "The old password is wrong");
			String pwd = need(f, "newpwd");
			check(pwd.equals(f.get("confirmpwd")), ERR_FIELD, "The two new passwords differ");
			me.pwd = pwd;
			return null;
		}
		case 7: { // add a member who has an account
			String phone = need(f, "phone_num");
			Account a = byPhone(phone);
			check(a != me, ERR_SELF, "You cannot add yourself");
			check(a != null && a.pwd != null, ERR_NO_ACCOUNT, "This number has no account");
			addToFamily(me, a, f.get("uname"), true);
			return userJson(a, me, base);
		}
		case 9: // the family, me first
			return family(me, -1, base);
		case 10: { // delete a member
			Account a = member(me, f.get("member_id"));
			check(a != me, ERR_SELF, "You cannot delete yourself");
			families.get(me.id).remove(a.id);
			return null;
		}
		case 11: { // my name for a member
			String id = f.getOrDefault("member_id", "");
			Account a = families.get(me.id).containsKey(id) ? users.get(id) : byPhone(f.getOrDefault("phone", ""));
			a = member(me, a == null ? id : a.id);
			families.get(me.id).put(a.id, need(f, "name"));
			return userJson(a, me, base);
		}
		case 12: { // a device without an account answered the APP_DW# SMS: add it with its position
			String phone = need(f, "phone_num");
			double[] p = position(f);
			Account a = byPhone(phone);
			if (a == null) {
				a = byImei(f.getOrDefault("imei", ""));
			}
			check(a != me, ERR_SELF, "You cannot add yourself");
			if (a == null) {
				a = newAccount(phone);
				a.userName = f.getOrDefault("uname", "");
			}
			if (a.pwd == null) { // a device member found by IMEI takes the new number; an account keeps its own
				a.account = phone;
			}
			a.oldType = a.pwd == null; // it answers the fixed command of old handsets
			updateDevice(a, p, f);
			addToFamily(me, a, f.get("uname"), false);
			return userJson(a, me, base);
		}
		case 13: { // a member's SMS reply with its position
			String phone = f.getOrDefault("phone_num", "");
			Account a = byPhone(phone);
			if (a == null || !families.get(me.id).containsKey(a.id)) {
				a = byImei(f.getOrDefault("imei", ""));
			}
			a = member(me, a == null ? "" : a.id);
			updateDevice(a, position(f), f);
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("lat", a.lat);
			data.put("lng", a.lng);
			data.put("dl", a.dl);
			return data;
		}
		case 14: { // is the number free?
			Account a = byPhone(phone(f));
			check(a == null || a.pwd == null, ERR_REGISTERED, "This number is already registered");
			return null;
		}
		case 15: { // reset the password with an SMS code
			String phone = phone(f);
			Account a = byPhone(phone);
			check(a != null && a.pwd != null, ERR_UNKNOWN_ACCOUNT, "This number has no account");
			String pwd = need(f, "pwd");
			useCode(phone, f.get("captcha"));
			a.pwd = pwd;
			a.token = ""; // signed out everywhere
			return null;
		}
		case 16: { // reverse geocode
			double[] p = point(f.get("lat"), f.get("lng"));
			check(p != null, ERR_FIELD, "No position given");
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("address", geocode(p[0], p[1])[0]);
			return data;
		}
		case 18: { // members located after the timestamp
			long since;
			try {
				since = Long.parseLong(f.getOrDefault("timestamp", "0").trim());
			} catch (NumberFormatException e) {
				throw new Refused(ERR_FIELD, "Bad timestamp");
			}
			return family(me, since, base);
		}
		case 19: { // add a device by its IMEI
			String imei = need(f, "imei").trim();
			Account a = byImei(imei);
			check(a != me, ERR_SELF, "You cannot add yourself");
			if (a == null) {
				a = newAccount("");
				a.imei = imei;
				a.userName = f.getOrDefault("uname", "");
			}
			addToFamily(me, a, f.get("uname"), true);
			return userJson(a, me, base);
		}
		case 20: { // the version this server publishes
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("latest_version", latestVersion);
			data.put("latest_time", latestTime);
			data.put("description", latestDescription);
			data.put("download_url", base + "download/familysms-" + latestVersion + ".apk");
			return data;
		}
		default:
			throw new Refused(ERR_FIELD, "Unknown task " + task);
		}
	}

	private static void check(boolean ok, int errcode, String msg) throws Refused {
		if (!ok) {
			throw new Refused(errcode, msg);
		}
	}

	private String need(Map<String, String> f, String key) throws Refused {
		String value = f.get(key);
		check(value != null && !value.isEmpty(), ERR_FIELD, "Missing " + key);
		return value;
	}

	private String phone(Map<String, String> f) throws Refused {
		String phone = need(f, "phone_num").replace(" ", "");
		check(phone.matches("\\d{11}"), ERR_FIELD, "A phone number has 11 digits");
		return phone;
	}

	/** Checks and uses up the phone's SMS code. */
	private void useCode(String phone, String captcha) throws Refused {
		String[] code = codes.get(phone);
		if (code == null || System.currentTimeMillis() - Long.parseLong(code[1]) > CODE_LIFETIME) {
			codes.remove(phone);
			throw new Refused(ERR_CODE, "Please get a new verification code");
		}
		check(code[0].equals(captcha), ERR_CODE, "Wrong verification code");
		codes.remove(phone);
	}

	private Account newAccount(String phone) {
		Account a = new Account();
		a.id = String.valueOf(nextId++);
		a.account = phone;
		users.put(a.id, a);
		return a;
	}

	private Account byPhone(String phone) {
		return users.values().stream().filter(a -> !phone.isEmpty() && a.account.equals(phone)).findFirst().orElse(null);
	}

	private Account byImei(String imei) {
		return users.values().stream().filter(a -> !imei.isEmpty() && a.imei.equals(imei)).findFirst().orElse(null);
	}

	/** The member with that id in my family (me included). */
	private Account member(Account me, String id) throws Refused {
		check(id != null && families.get(me.id).containsKey(id), ERR_NOT_IN_FAMILY,
				"This member is not in your family");
		return users.get(id);
	}

	private void addToFamily(Account me, Account a, String alias, boolean once) throws Refused {
		LinkedHashMap<String, String> family = families.get(me.id);
		check(!once || !family.containsKey(a.id), ERR_IN_FAMILY, "Already in your family");
		family.put(a.id, alias == null ? "" : alias);
	}

	/** A new token; the user JSON with the token. */
	private Map<String, Object> signIn(Account a, String base) {
		a.token = UUID.randomUUID().toString().replace("-", "");
		Map<String, Object> user = userJson(a, a, base);
		user.put("token", a.token);
		return user;
	}

	/** {lat, lng} of an SMS reply's gps field ("lng,lat"). */
	private static double[] position(Map<String, String> f) throws Refused {
		String[] gps = f.getOrDefault("gps", "").split(",");
		double[] p = gps.length == 2 ? point(gps[1], gps[0]) : null;
		check(p != null && (p[0] != 0 || p[1] != 0), ERR_NO_POSITION, "The reply holds no position");
		return p;
	}

	/** The position, battery, imei and handset type of an SMS reply. */
	private void updateDevice(Account a, double[] p, Map<String, String> f) {
		a.lat = p[0];
		a.lng = p[1];
		a.locationTime = System.currentTimeMillis();
		String[] place = geocode(a.lat, a.lng);
		a.address = place[0];
		a.city = place[1];
		a.dl = f.getOrDefault("battery", a.dl).replace("%", "");
		a.imei = f.getOrDefault("imei", a.imei);
		a.utype = f.getOrDefault("utype", a.utype);
	}

	/** [{"user":{...}}] of my family located after since (-1: all), me first. */
	private List<Object> family(Account me, long since, String base) {
		List<Object> list = new ArrayList<>();
		for (String id : families.get(me.id).keySet()) {
			Account a = users.get(id);
			if (a.locationTime > since) {
				list.add(Map.of("user", userJson(a, me, base)));
			}
		}
		return list;
	}

	/** A user as bean/User.java reads it, with the viewer's alias for it. */
	private Map<String, Object> userJson(Account a, Account viewer, String base) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", a.id);
		m.put("account", a.account);
		m.put("userName", a.userName);
		m.put("uHead", a.head == null ? "" : base + "head/" + a.id + "?v=" + a.headVersion);
		m.put("city", a.city);
		m.put("lat", a.lat);
		m.put("lng", a.lng);
		m.put("address", a.address);
		m.put("location_time", a.locationTime);
		m.put("oldType", a.oldType);
		LinkedHashMap<String, String> family = families.get(viewer.id);
		m.put("family_alias", family == null ? "" : family.getOrDefault(a.id, ""));
		m.put("dl", a.dl);
		return m;
	}

	private synchronized byte[] headOf(String id) {
		Account a = users.get(id);
		return a == null ? null : a.head;
	}

	private static double[] point(String lat, String lng) {
		try {
			double la = Double.parseDouble(lat.trim()), ln = Double.parseDouble(lng.trim());
			return Math.abs(la) <= 90 && Math.abs(ln) <= 180 ? new double[] {la, ln} : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The nearest place of the table: {address, city}; further than 20 km the distance is named too. */
	private static String[] geocode(double lat, double lng) {
		Object[] nearest = PLACES[0];
		double best = Double.MAX_VALUE;
		for (Object[] place : PLACES) {
			double d = distanceKm(lat, lng, (Double) place[0], (Double) place[1]);
			if (d < best) {
				best = d;
				nearest = place;
			}
		}
		String name = nearest[2] + ", " + nearest[3];
		return new String[] {best <= 20 ? name : Math.round(best) + " km from " + name, (String) nearest[3]};
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/** Google's reply shape: {"status","results":[{"formatted_address"}]}. */
	private static Map<String, Object> googleGeocode(String latlng) {
		String[] parts = latlng == null ? new String[0] : latlng.split(",");
		double[] p = parts.length == 2 ? point(parts[0], parts[1]) : null;
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", p == null ? "INVALID_REQUEST" : "OK");
		reply.put("results", p == null ? List.of() : List.of(Map.of("formatted_address", geocode(p[0], p[1])[0])));
		return reply;
	}

	/** Reads form fields (urlencoded or multipart) into f; returns the uploaded file, if any. */
	private static byte[] readBody(HttpExchange ex, Map<String, String> f) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data")) {
			parseForm(new String(body, StandardCharsets.UTF_8), f);
			return null;
		}
		byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
		byte[] file = null;
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length + 2; // past the CRLF (or the closing "--")
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
			int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
			if (next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
			if (headers.contains("filename=")) {
				file = content;
			} else if (name.find()) {
				f.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return file;
	}

	private static void parseForm(String form, Map<String, String> f) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			f.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] json(Object value) {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, value);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void writeJson(StringBuilder sb, Object v) {
		if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				writeJson(sb, String.valueOf(e.getKey()));
				sb.append(':');
				writeJson(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object item : (List<?>) v) {
				sb.append(sep);
				writeJson(sb, item);
				sep = ",";
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v == null) {
			sb.append("null");
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
