/*
 * A stand-in for the shop server, written from the app's own calls (shared/NOTES.md, section 2,
 * H1..H13). It listens on 127.0.0.1 port 80, where stubs/hosts points the app's four host names,
 * and answers from stubs/server/shop-data.properties and from what the app has sent it since.
 */
package com.velnetia.shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer implements HttpHandler {

	private static boolean started = false;
	private static final Properties data = new Properties();
	private static final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	private static final Map<String, String> clientIds = new LinkedHashMap<String, String>();
	private static final Map<String, String> logins = new LinkedHashMap<String, String>();
	private static final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private static int lastId = 0;

	/**
	 * Starts the server once per class loader. Under Robolectric each sandbox loads its own copy of
	 * this class, so a port already bound counts as a server already running.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		try {
			Reader in = new InputStreamReader(new FileInputStream(file("stubs/server/shop-data.properties")), "UTF-8");
			data.load(in);
			in.close();
			for (String key : data.stringPropertyNames()) {
				String[] k = key.split("\\.", 3);
				if (k[0].equals("user") && k.length == 3) {
					user(k[1], true).put(k[2], data.getProperty(key));
				}
			}
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", new ShopServer());
			server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "shop-server");
					t.setDaemon(true);
					return t;
				}
			}));
			server.start();
		} catch (BindException e) {
			// already running
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The requests received so far whose path starts with pathStart: method, host, path and fields. */
	public static synchronized List<Map<String, String>> requests(String pathStart) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : requests) {
			if (r.get("path").startsWith(pathStart)) {
				list.add(new LinkedHashMap<String, String>(r));
			}
		}
		return list;
	}

	/** Push client ids bound by bind_push, by uid. */
	public static synchronized Map<String, String> clientIds() {
		return new LinkedHashMap<String, String>(clientIds);
	}

	/** A stored user's fields (nick, password, open_id, nick_qq, avatar, carts, fans, comments, letters), or null. */
	public static synchronized Map<String, String> user(String id) {
		Map<String, String> u = users.get(id);
		return u == null ? null : new LinkedHashMap<String, String>(u);
	}

	/** A stored user as qq_login sends it, e.g. for what a device keeps from an earlier login. */
	public static synchronized String userJson(String id) {
		return userJson(users.get(id));
	}

	/** Where the files for outside-app downloads are served from (http://host/download/name). */
	public static File downloads() {
		return file(data.getProperty("downloads"));
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		List<Part> files = new ArrayList<Part>();
		parseForm(ex.getRequestURI().getRawQuery(), fields);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			for (Part p : parts(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))) {
				if (p.filename == null) {
					fields.put(p.name, new String(p.data, "UTF-8"));
				} else {
					files.add(p);
				}
			}
		} else if (body.length > 0) {
			parseForm(new String(body, "UTF-8"), fields);
		}
		String reply;
		synchronized (ShopServer.class) {
			Map<String, String> record = new LinkedHashMap<String, String>();
			record.put("method", ex.getRequestMethod());
			record.put("host", host);
			record.put("path", path);
			if (ex.getRequestHeaders().getFirst("Range") != null) {
				record.put("range", ex.getRequestHeaders().getFirst("Range"));
			}
			record.putAll(fields);
			for (Part p : files) {
				String had = record.get(p.name);
				record.put(p.name, had == null ? p.filename : had + "," + p.filename);
			}
			requests.add(record);
			reply = answer(host, path, fields, files);
		}
		if (reply == null) {
			serveFile(ex, path);
			return;
		}
		byte[] out = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** The JSON (or text) answer to a request, or null for a file to serve. */
	private static String answer(String host, String path, Map<String, String> f, List<Part> files) throws IOException {
		if (path.startsWith("/qugou/home/checkVersion/")) {
			return checkVersion(host, path, f);
		}
		if (path.equals("/app/pvuv/bind_push")) {
			if (empty(f.get("gt_cid"))) {
				return "{\"status\":0,\"msg\":\"no client id\"}";
			}
			clientIds.put(f.get("uid"), f.get("gt_cid"));
			return "{\"id\":" + (++lastId) + "}";
		}
		if (path.equals("/app/pvuv/login")) {
			String id = String.valueOf(++lastId);
			logins.put(id, f.get("uid"));
			return "{\"id\":" + id + "}";
		}
		if (path.equals("/shop/pvuv/logout")) {
			return "{\"status\":" + (logins.remove(f.get("id")) != null ? 1 : 0) + "}";
		}
		if (path.equals("/shop/pvuv/page_close")) {
			return "{\"status\":" + (empty(f.get("id")) ? 0 : 1) + "}";
		}
		if (path.equals("/app/user/share")) {
			Map<String, String> u = users.get(f.get("uid"));
			boolean ok = f.get("password") == null || (u != null && f.get("password").equals(u.get("password")));
			return "{\"status\":" + (ok ? 1 : 0) + "}";
		}
		if (path.equals("/app/user/qq_login")) {
			return qqLogin(f);
		}
		if (path.equals("/app/user/change_bind")) {
			return changeBind(f);
		}
		if (path.equals("/shopapp/user/get_user_count_num")) {
			Map<String, String> u = users.get(empty(f.get("uid")) ? f.get("devuid") : f.get("uid"));
			return "{\"carts\":" + count(u, "carts") + ",\"user_notice\":{\"fans\":" + count(u, "fans")
					+ ",\"comments\":" + count(u, "comments") + ",\"letters\":" + count(u, "letters") + "}}";
		}
		if (path.startsWith("/qugou/user/avatar_new/")) {
			String uid = path.substring("/qugou/user/avatar_new/".length());
			Map<String, String> u = users.get(uid);
			byte[] img = null;
			if (!files.isEmpty() && files.get(0).name.equals("avatar")) {
				img = files.get(0).data;
			} else if (!empty(f.get("avatar"))) {
				img = Base64.getMimeDecoder().decode(f.get("avatar"));
			}
			if (u == null || img == null || img.length == 0) {
				return "{\"status\":0,\"msg\":\"" + (u == null ? "no such user" : "no image") + "\"}";
			}
			u.put("avatar", store(host, "avatar/" + uid, img));
			return "{\"status\":1,\"avatar\":" + q(u.get("avatar")) + "}";
		}
		if (path.startsWith("/app/") && !files.isEmpty()) {
			StringBuilder imgs = new StringBuilder();
			for (Part p : files) {
				if (p.name.equals("threadimg[]")) {
					imgs.append(imgs.length() == 0 ? "" : ",").append(q(store(host, "thread/" + f.get("uid"), p.data)));
				}
			}
			return "{\"status\":" + (imgs.length() == 0 ? 0 : 1) + ",\"uid\":" + q(f.get("uid")) + ",\"imgs\":[" + imgs + "]}";
		}
		return null;
	}

	/** H1: the release if it is for the caller's channel and newer than the caller's version. */
	private static String checkVersion(String host, String path, Map<String, String> f) {
		String[] seg = path.substring("/qugou/home/checkVersion/".length()).replaceAll("^/+", "").split("/");
		String channel = seg[0];
		String name = seg.length > 1 ? seg[1] : "";
		String code = f.get("dev_vncode");
		boolean newer = code != null ? Integer.parseInt(data.getProperty("release.code")) > parseInt(code)
				: !data.getProperty("release.name").equals(name);
		if (!channel.equals(data.getProperty("release.channel")) || !newer) {
			return "[]";
		}
		return "{\"name\":" + q(data.getProperty("release.name"))
				+ ",\"updatetype\":" + q(data.getProperty("release.updatetype"))
				+ ",\"channelCode\":" + q(data.getProperty("release.channel"))
				+ ",\"intro\":" + q(data.getProperty("release.intro"))
				+ ",\"is_update\":" + data.getProperty("release.is_update")
				+ ",\"diff_days\":" + data.getProperty("release.remind_days")
				+ ",\"downloadurl\":" + q("http://" + host + "/download/" + data.getProperty("release.apk_name")) + "}";
	}

	/** H9: the user of that QQ open id, made if there is none yet. */
	private static String qqLogin(Map<String, String> f) {
		String openId = f.get("open_id");
		if (empty(openId) || empty(f.get("access_token"))) {
			return "[]";
		}
		Map<String, String> u = null;
		for (Map<String, String> each : users.values()) {
			if (openId.equals(each.get("open_id"))) {
				u = each;
			}
		}
		if (u == null) {
			int id = 10000;
			for (String each : users.keySet()) {
				id = Math.max(id, parseInt(each));
			}
			u = user(String.valueOf(id + 1), true);
			String nick = data.getProperty("qq." + openId, "QQ" + (id + 1));
			u.put("nick", nick);
			u.put("nick_qq", nick);
			u.put("open_id", openId);
			u.put("password", UUID.randomUUID().toString().substring(0, 8));
		}
		return "{\"user\":" + userJson(u) + ",\"carts\":" + count(u, "carts") + "}";
	}

	/** H10: binds the QQ open id to_open_id to the user of uid and password. */
	private static String changeBind(Map<String, String> f) {
		Map<String, String> u = users.get(f.get("uid"));
		String to = f.get("to_open_id");
		String msg = null;
		if (u == null || !String.valueOf(f.get("password")).equals(u.get("password"))) {
			msg = "账号或密码错误";
		} else if (empty(to)) {
			msg = "没有QQ账号";
		} else {
			for (Map<String, String> each : users.values()) {
				if (each != u && to.equals(each.get("open_id"))) {
					msg = "该QQ已绑定其他账号";
				}
			}
		}
		if (msg != null) {
			return "{\"status\":false,\"msg\":" + q(msg) + "}";
		}
		u.put("open_id", to);
		u.put("nick_qq", data.getProperty("qq." + to, ""));
		return "{\"status\":true,\"nick_qq\":" + q(u.get("nick_qq")) + ",\"msg\":\"\"}";
	}

	/** H2, H3 and stored uploads: /download/name from the release or the downloads folder, /uploads/... */
	private static void serveFile(HttpExchange ex, String path) throws IOException {
		File f = null;
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.equals("/download/" + name)) {
			f = name.equals(data.getProperty("release.apk_name")) ? file(data.getProperty("release.apk_file")) : new File(downloads(), name);
		} else if (path.startsWith("/uploads/") && !path.contains("..")) {
			f = new File(file(data.getProperty("uploads")), path.substring("/uploads/".length()));
		}
		if (f == null || !f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
		// A resumed download asks for the rest with "Range: bytes=N-".
		String range = ex.getRequestHeaders().getFirst("Range");
		long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
		if (from > 0 && from < f.length()) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (f.length() - 1) + "/" + f.length());
			ex.sendResponseHeaders(206, f.length() - from);
		} else {
			from = 0;
			ex.sendResponseHeaders(200, f.length());
		}
		InputStream in = new FileInputStream(f);
		in.skip(from);
		OutputStream out = ex.getResponseBody();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		ex.close();
	}

	/** Keeps an upload under the uploads folder and gives the url it is served at. */
	private static String store(String host, String dir, byte[] bytes) throws IOException {
		File d = new File(file(data.getProperty("uploads")), dir);
		d.mkdirs();
		String name = (++lastId) + ".jpg";
		FileOutputStream out = new FileOutputStream(new File(d, name));
		out.write(bytes);
		out.close();
		return "http://" + host + "/uploads/" + dir + "/" + name;
	}

	private static Map<String, String> user(String id, boolean make) {
		Map<String, String> u = users.get(id);
		if (u == null && make) {
			u = new LinkedHashMap<String, String>();
			u.put("id", id);
			users.put(id, u);
		}
		return u;
	}

	private static String userJson(Map<String, String> u) {
		if (u == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("{");
		for (String key : new String[] { "id", "nick", "password", "open_id", "nick_qq", "avatar" }) {
			if (u.get(key) != null) {
				sb.append(sb.length() == 1 ? "" : ",").append(q(key)).append(':').append(q(u.get(key)));
			}
		}
		return sb.append('}').toString();
	}

	private static int count(Map<String, String> u, String key) {
		return u == null ? 0 : parseInt(u.get(key));
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static File file(String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(System.getProperty("user.dir"), path);
	}

	private static String q(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static void parseForm(String form, Map<String, String> fields) {
		if (empty(form)) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static class Part {
		String name;
		String filename;
		byte[] data;
	}

	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("[;\\s]filename=\"([^\"]*)\"");

	/** The parts of a multipart/form-data body. */
	private static List<Part> parts(byte[] body, String boundary) throws IOException {
		List<Part> parts = new ArrayList<Part>();
		byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] blank = "\r\n\r\n".getBytes("ISO-8859-1");
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			int headEnd = indexOf(body, blank, start);
			int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + blank.length);
			if (next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, "UTF-8");
			Matcher name = NAME.matcher(head);
			Matcher filename = FILENAME.matcher(head);
			Part p = new Part();
			p.name = name.find() ? name.group(1) : "";
			p.filename = filename.find() ? filename.group(1) : null;
			p.data = Arrays.copyOfRange(body, headEnd + blank.length, Math.max(headEnd + blank.length, next - 2));
			parts.add(p);
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		for (int i = from; i <= data.length - what.length; i++) {
			int j = 0;
			while (j < what.length && data[i + j] == what[j]) {
				j++;
			}
			if (j == what.length) {
				return i;
			}
		}
		return -1;
	}
}
