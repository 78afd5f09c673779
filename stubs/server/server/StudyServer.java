/*
 * Test stand-in for the servers the app talks to:
 *  - the study server: api.service.example / test.api.service.example (App.baseUrl) and
 *    api.studyserver.example / test.api.studyserver.example (login),
 *  - the Baidu translation API at api.fanyi.baidu.com (/api/trans/vip/translate).
 * All host names resolve to 127.0.0.1 through -Djdk.net.hosts.file=stubs/hosts, so routing is by
 * path only. Every answer is computed from data.json, the request and the state kept here.
 * JDK + org.json only; no android.* classes, so it also runs inside a Robolectric sandbox.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class StudyServer {
	public static final String DEFAULT_DATA = "stubs/server/data.json";
	private static final String JSON = "application/json; charset=utf-8";
	private static StudyServer instance;

	public final int port;
	public final String dataPath;
	/** The loaded data.json; tests may change it, every answer reads it afresh. */
	public final JSONObject data;
	/** Issued login tokens: token -> user id. All stay valid. */
	public final Map<String, Integer> tokens = new ConcurrentHashMap<>();
	/** Items done per "userId/study" (study = listen or speak); see done(). */
	public final Map<String, Set<Integer>> done = new ConcurrentHashMap<>();
	/** Every committed result: {user, study, type, id, result}. */
	public final List<JSONObject> commits = new CopyOnWriteArrayList<>();
	/** Every accepted sentence upload: {user, book, s, t, length}. */
	public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
	/** User words: user_word_id -> {id, user, word_id, word, memo, ut}. */
	public final Map<Integer, JSONObject> userWords = new ConcurrentHashMap<>();
	/** "METHOD rawPath?rawQuery" of every request, in arrival order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** While > 0, commit calls answer {status:1, message:"server busy"} and decrement it. */
	public volatile int failCommits;
	public final long startSeconds = System.currentTimeMillis() / 1000;

	private final AtomicInteger nextUserWordId = new AtomicInteger(1001);
	private final SecureRandom random = new SecureRandom();

	private StudyServer(int port, String dataPath) throws IOException, JSONException {
		this.port = port;
		this.dataPath = dataPath;
		this.data = new JSONObject(Files.readString(Paths.get(dataPath), StandardCharsets.UTF_8));
	}

	/** Starts the server once per JVM on 127.0.0.1:80; later calls return the same instance. */
	public static synchronized StudyServer start() {
		if (instance == null) {
			instance = start(80, DEFAULT_DATA);
		}
		return instance;
	}

	public static StudyServer start(int port, String dataPath) {
		try {
			StudyServer s = new StudyServer(port, dataPath);
			s.bind().createContext("/", s::handle);
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad data file " + dataPath, e);
		}
	}

	/** Issues a new token for userId, as a login would. */
	public String issueToken(int userId) {
		String token = new BigInteger(64, random).toString(16);
		tokens.put(token, userId);
		return token;
	}

	/** The to-do complement: item ids this user has done in study (listen or speak). Mutable. */
	public Set<Integer> done(int userId, String study) {
		return done.computeIfAbsent(userId + "/" + study, k -> ConcurrentHashMap.newKeySet());
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		StudyServer s = start(port, args.length > 1 ? args[1] : DEFAULT_DATA);
		System.out.println("StudyServer on 127.0.0.1:" + s.port + " with " + s.dataPath);
		new CountDownLatch(1).await();
	}

	// ---- server plumbing ----

	private HttpServer bind() {
		try {
			// The JDK sets SO_REUSEADDR on server sockets (Linux), so a port left in TIME_WAIT by a
			// previous JVM can be bound; a port still held by an exiting JVM is retried for 5 s.
			HttpServer srv = HttpServer.create();
			InetSocketAddress addr = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port);
			for (int tries = 0; ; tries++) {
				try {
					srv.bind(addr, 32);
					break;
				} catch (BindException e) {
					if (tries >= 20) {
						throw e;
					}
					Thread.sleep(250);
				}
			}
			AtomicInteger n = new AtomicInteger();
			ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "StudyServer-" + port + "-" + n.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
			srv.setExecutor(pool);
			// The dispatcher thread inherits daemon status from the thread calling start().
			Thread starter = new Thread(srv::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			return srv;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	private record Reply(int code, String type, byte[] body) {
	}

	private void handle(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawPath()
				+ (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
		requests.add(ex.getRequestMethod() + " " + raw);
		Reply r;
		try {
			r = route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
		} catch (Exception e) {
			r = new Reply(500, "text/plain; charset=utf-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println("[StudyServer] " + ex.getRequestMethod() + " " + raw + " -> " + r.code);
		try {
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
			ex.getResponseBody().write(r.body);
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static Reply json(Object o) throws JSONException {
		return new Reply(200, JSON, o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply fail(int status, String message) throws JSONException {
		return json(new JSONObject().put("status", status).put("message", message));
	}

	private static Reply ok() throws JSONException {
		return json(new JSONObject().put("status", 0));
	}

	private static Reply notFound(String path) {
		return new Reply(404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
	}

	private Reply route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		switch (path) {
		case "/api/login.php":
			return login(q);
		case "/api/check_update.php":
			return checkUpdate();
		case "/api_books_for_upload.php":
			return booksForUpload();
		case "/api_upload_sentence.php":
			return uploadSentence(q, ex.getRequestBody().readAllBytes());
		case "/api/trans/vip/translate":
			return translate(q);
		default:
		}
		if (path.startsWith("/api/media/")) {
			return mediaFile(path.substring("/api/media/".length()));
		}
		if (path.startsWith("/content/voice/")) {
			return dictVoice(path.substring("/content/voice/".length()));
		}
		if (path.equals("/" + data.getJSONObject("version").optString("file", "MyEnglish-update.apk"))) {
			return new Reply(200, "application/vnd.android.package-archive", updateBytes());
		}
		boolean authed = path.equals("/api/get_my_settings.php") || path.equals("/api/get_study_list.php")
				|| path.equals("/api/get_study_tasks.php") || path.equals("/api/commit_study_tasks.php")
				|| path.equals("/content/read.js.php");
		if (!authed) {
			return notFound(path);
		}
		Integer user = auth(ex.getRequestHeaders().get("Cookie"));
		if (user == null) {
			return fail(2, "not logged in");
		}
		switch (path) {
		case "/api/get_my_settings.php":
			return json(new JSONObject().put("status", 0).put("settings", account(user).getJSONObject("settings")));
		case "/api/get_study_list.php":
			return studyList(user);
		case "/api/get_study_tasks.php":
			return studyTasks(user, q);
		case "/api/commit_study_tasks.php":
			return commit(user, q, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		default:
			return readJs(user, q, ex.getRequestHeaders().getFirst("Host"));
		}
	}

	// ---- accounts ----

	private Integer auth(List<String> cookieHeaders) {
		if (cookieHeaders == null) {
			return null;
		}
		String user = null;
		String token = null;
		for (String header : cookieHeaders) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("logon_user")) {
					user = kv[1].trim();
				} else if (kv.length == 2 && kv[0].equals("logon_token")) {
					token = kv[1].trim();
				}
			}
		}
		Integer owner = token == null ? null : tokens.get(token);
		return owner != null && owner.toString().equals(user) ? owner : null;
	}

	private JSONObject account(int id) throws JSONException {
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getInt("id") == id) {
				return accounts.getJSONObject(i);
			}
		}
		return null;
	}

	/** MD5 of text (UTF-8) as a PHP server writes it: 32 lower-case hex digits. */
	public static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Reply login(Map<String, String> q) throws JSONException {
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			if (a.getString("name").equals(q.get("u")) && md5(a.getString("password")).equals(q.get("k"))) {
				int id = a.getInt("id");
				return json(new JSONObject().put("status", 0).put("user_id", id).put("token", issueToken(id)));
			}
		}
		return fail(1, "wrong user name or password");
	}

	// ---- study ----

	private JSONObject book(String type, String id) throws JSONException {
		JSONArray books = data.getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			JSONObject b = books.getJSONObject(i);
			if (b.getString("type").equals(type) && String.valueOf(b.getInt("id")).equals(id)) {
				return b;
			}
		}
		return null;
	}

	/** The item with this id in any book (of the given type unless type is null). */
	private JSONObject item(int id, String type) throws JSONException {
		JSONArray books = data.getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			JSONObject b = books.getJSONObject(i);
			JSONArray items = b.getJSONArray("items");
			for (int j = 0; j < items.length(); j++) {
				if (items.getJSONObject(j).getInt("id") == id && (type == null || type.equals(b.getString("type")))) {
					return items.getJSONObject(j);
				}
			}
		}
		return null;
	}

	private int todo(int user, String study, JSONObject book) throws JSONException {
		JSONArray items = book.getJSONArray("items");
		int n = 0;
		for (int j = 0; j < items.length(); j++) {
			n += done(user, study).contains(items.getJSONObject(j).getInt("id")) ? 0 : 1;
		}
		return n;
	}

	private Reply studyList(int user) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray books = data.getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			JSONObject b = books.getJSONObject(i);
			out.put(new JSONObject().put("type", b.getString("type")).put("id", b.getInt("id"))
					.put("name", b.getString("name")).put("total", b.getJSONArray("items").length())
					.put("tasks", new JSONArray()
							.put(new JSONObject().put("type", "Listen").put("count", todo(user, "listen", b)))
							.put(new JSONObject().put("type", "Speak").put("count", todo(user, "speak", b)))));
		}
		return json(new JSONObject().put("status", 0).put("books", out));
	}

	private JSONObject media(String fileName) throws JSONException {
		return new JSONObject().put("file_name", fileName)
				.put("timestamp", data.optLong("media_timestamp", startSeconds)).put("url", "media/" + fileName);
	}

	private Reply studyTasks(int user, Map<String, String> q) throws JSONException {
		String study = q.get("study");
		if (!"listen".equals(study) && !"speak".equals(study)) {
			return fail(1, "unknown study '" + study + "'");
		}
		JSONObject book = book(q.get("type"), q.get("id"));
		if (book == null) {
			return fail(1, "unknown book " + q.get("type") + " " + q.get("id"));
		}
		JSONArray tasks = new JSONArray();
		JSONArray items = book.getJSONArray("items");
		for (int j = 0; j < items.length(); j++) {
			JSONObject it = items.getJSONObject(j);
			int id = it.getInt("id");
			if (done(user, study).contains(id)) {
				continue;
			}
			JSONObject t = new JSONObject().put("id", id).put("name", it.getString("name"))
					.put("phontic", it.optString("phontic")).put("memo", it.getString("memo"));
			if (it.optBoolean("image")) {
				t.put("image", media("i_" + id + ".png"));
			}
			t.put("memo_voice", media("m_" + id + ".wav"));
			if (study.equals("listen")) {
				t.put("voices", new JSONArray().put(media("v_" + id + "_1.wav")).put(media("v_" + id + "_2.wav")));
			} else {
				t.put("voice", media("v_" + id + "_1.wav"));
			}
			tasks.put(t);
		}
		return json(new JSONObject().put("status", 0)
				.put("play_speed", account(user).optDouble("play_speed", 1.0)).put("tasks", tasks));
	}

	private Reply commit(int user, Map<String, String> q, String body) throws JSONException {
		synchronized (this) {
			if (failCommits > 0) {
				failCommits--;
				return fail(1, "server busy");
			}
		}
		String study = q.get("study");
		String type = q.get("type");
		if (!"listen".equals(study) && !"speak".equals(study)) {
			return fail(1, "unknown study '" + study + "'");
		}
		JSONArray results;
		try {
			results = new JSONArray(body);
			for (int i = 0; i < results.length(); i++) {
				JSONObject r = results.getJSONObject(i);
				r.getBoolean("result");
				if (item(r.getInt("id"), type) == null) {
					return fail(1, "unknown item " + r.getInt("id") + " of type " + type);
				}
			}
		} catch (JSONException e) {
			return fail(1, "bad request body: " + e.getMessage());
		}
		for (int i = 0; i < results.length(); i++) {
			JSONObject r = results.getJSONObject(i);
			commits.add(new JSONObject().put("user", user).put("study", study).put("type", type)
					.put("id", r.getInt("id")).put("result", r.getBoolean("result")));
			if (r.getBoolean("result")) {
				done(user, study).add(r.getInt("id"));
			}
		}
		return ok();
	}

	// ---- generated media ----

	private Reply mediaFile(String name) throws IOException, JSONException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(v|m|i)_(\\d+)(?:_([12]))?\\.(wav|png)").matcher(name);
		if (!m.matches()) {
			return notFound(name);
		}
		JSONObject it = item(Integer.parseInt(m.group(2)), null);
		int id = Integer.parseInt(m.group(2));
		String kind = m.group(1);
		boolean shapeOk = kind.equals("v") ? m.group(3) != null && m.group(4).equals("wav")
				: m.group(3) == null && m.group(4).equals(kind.equals("i") ? "png" : "wav");
		if (it == null || !shapeOk || (kind.equals("i") && !it.optBoolean("image"))) {
			return notFound(name);
		}
		return kind.equals("i") ? new Reply(200, "image/png", png(id))
				: new Reply(200, "audio/wav", wav(id, kind.equals("m") ? 0 : Integer.parseInt(m.group(3))));
	}

	/** 16-bit mono 16 kHz PCM WAV, a 0.3-1.0 s sine tone whose pitch and length follow id and clip. */
	public static byte[] wav(int id, int clip) {
		int rate = 16000;
		double freq = 220 + Math.floorMod(id * 131 + clip * 197, 40) * 20;
		int samples = rate * (300 + Math.floorMod(id * 17 + clip * 29, 8) * 100) / 1000;
		int len = samples * 2;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + len).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + len).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(len);
		for (int i = 0; i < samples; i++) {
			double fade = Math.min(1.0, Math.min(i, samples - i) / 400.0);
			b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 9000 * fade));
		}
		return b.array();
	}

	/** A 64x48 PNG of one colour derived from id. */
	public static byte[] png(int id) throws IOException {
		int rgb = (Math.floorMod(id * 97, 200) + 40) << 16 | (Math.floorMod(id * 57, 200) + 40) << 8
				| (Math.floorMod(id * 23, 200) + 40);
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- update ----

	private Reply checkUpdate() throws JSONException {
		JSONObject v = data.getJSONObject("version");
		return json(new JSONObject()
				.put("version_info", new JSONObject().put("versionName", v.getString("versionName"))
						.put("versionCode", v.getInt("versionCode")).put("description", v.getString("description")))
				.put("url", "../" + v.optString("file", "MyEnglish-update.apk")));
	}

	/** The update file served at /<version.file>: version.size (default 150 KB) bytes from an LCG seeded by the version. */
	public byte[] updateBytes() throws JSONException {
		JSONObject v = data.getJSONObject("version");
		byte[] bytes = new byte[v.optInt("size", 150 * 1024)];
		long seed = v.getInt("versionCode") * 31L + v.getString("versionName").hashCode();
		for (int i = 0; i < bytes.length; i++) {
			seed = seed * 6364136223846793005L + 1442695040888963407L;
			bytes[i] = (byte) (seed >>> 56);
		}
		return bytes;
	}

	// ---- dictionary and user words ----

	private JSONObject word(String w) throws JSONException {
		JSONArray dict = data.getJSONArray("dictionary");
		for (int i = 0; i < dict.length(); i++) {
			if (w != null && dict.getJSONObject(i).getString("word").equalsIgnoreCase(w.trim())) {
				return dict.getJSONObject(i);
			}
		}
		return null;
	}

	private Reply readJs(int user, Map<String, String> q, String host) throws JSONException {
		String f = String.valueOf(q.get("f"));
		String w = q.get("w");
		switch (f) {
		case "searchDict": {
			JSONObject word = word(w);
			if (word == null) {
				return fail(1, "word '" + w + "' not found");
			}
			String base = "http://" + (host == null ? "api.service.example" : host) + "/content/voice/"
					+ URLEncoder.encode(word.getString("word"), StandardCharsets.UTF_8).replace("+", "%20") + "_";
			JSONArray result = new JSONArray();
			JSONArray entries = word.getJSONArray("entries");
			for (int i = 0, n = 0; i < entries.length(); i++) {
				JSONObject e = entries.getJSONObject(i);
				JSONArray voices = new JSONArray();
				for (int k = 0; k < e.optInt("voices"); k++) {
					voices.put(base + (++n) + ".wav");
				}
				result.put(new JSONObject().put("phontic", e.getString("phontic")).put("means", e.getString("means"))
						.put("voices", voices));
			}
			return json(new JSONObject().put("status", 0).put("result", result));
		}
		case "prepareUserWord": {
			JSONObject word = word(w);
			if (word == null) {
				return fail(1, "word '" + w + "' not found");
			}
			JSONObject uw = userWord(user, word.getInt("id"));
			return json(new JSONObject().put("status", 0).put("result", new JSONObject()
					.put("word_id", word.getInt("id")).put("user_word_id", uw == null ? 0 : uw.getInt("id"))
					.put("user_memo", uw == null ? "" : uw.getString("memo"))));
		}
		case "addUserWord": {
			JSONObject word = null;
			JSONArray dict = data.getJSONArray("dictionary");
			for (int i = 0; i < dict.length(); i++) {
				if (String.valueOf(dict.getJSONObject(i).getInt("id")).equals(w)) {
					word = dict.getJSONObject(i);
				}
			}
			if (word == null) {
				return fail(1, "unknown word id " + w);
			}
			synchronized (userWords) {
				if (userWord(user, word.getInt("id")) != null) {
					return fail(1, "word '" + word.getString("word") + "' already added");
				}
				int id = nextUserWordId.getAndIncrement();
				userWords.put(id, new JSONObject().put("id", id).put("user", user).put("word_id", word.getInt("id"))
						.put("word", word.getString("word")).put("memo", String.valueOf(q.getOrDefault("m", ""))).put("ut", 0));
			}
			return ok();
		}
		case "updateUserWord": {
			JSONObject uw = null;
			try {
				uw = userWords.get(Integer.parseInt(String.valueOf(q.get("uw"))));
			} catch (NumberFormatException e) {
				// unknown
			}
			if (uw == null || uw.getInt("user") != user) {
				return fail(1, "unknown user word " + q.get("uw"));
			}
			uw.put("memo", q.getOrDefault("m", "")).put("ut", "1".equals(q.get("ut")) ? 1 : 0);
			return ok();
		}
		default:
			return fail(1, "unknown function '" + f + "'");
		}
	}

	private JSONObject userWord(int user, int wordId) throws JSONException {
		for (JSONObject uw : userWords.values()) {
			if (uw.getInt("user") == user && uw.getInt("word_id") == wordId) {
				return uw;
			}
		}
		return null;
	}

	private Reply dictVoice(String name) throws JSONException {
		int us = name.lastIndexOf('_');
		if (us < 0 || !name.endsWith(".wav")) {
			return notFound(name);
		}
		JSONObject word = word(name.substring(0, us));
		int n;
		try {
			n = Integer.parseInt(name.substring(us + 1, name.length() - 4));
		} catch (NumberFormatException e) {
			return notFound(name);
		}
		int total = 0;
		for (int i = 0; word != null && i < word.getJSONArray("entries").length(); i++) {
			total += word.getJSONArray("entries").getJSONObject(i).optInt("voices");
		}
		return n < 1 || n > total ? notFound(name) : new Reply(200, "audio/wav", wav(word.getInt("id"), n));
	}

	// ---- sentence upload ----

	private Reply booksForUpload() throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray books = data.getJSONArray("upload_books");
		for (int i = 0; i < books.length(); i++) {
			out.put(new JSONObject().put("id", books.getJSONObject(i).getInt("id"))
					.put("name", books.getJSONObject(i).getString("name")));
		}
		return new Reply(200, JSON, ("\uFEFF" + new JSONObject().put("books", out)).getBytes(StandardCharsets.UTF_8));
	}

	private Reply uploadSentence(Map<String, String> q, byte[] body) throws JSONException {
		int user;
		try {
			user = Integer.parseInt(String.valueOf(q.get("u")));
		} catch (NumberFormatException e) {
			user = -1;
		}
		if (account(user) == null) {
			return fail(1, "unknown user " + q.get("u"));
		}
		boolean bookOk = false;
		JSONArray books = data.getJSONArray("upload_books");
		for (int i = 0; i < books.length(); i++) {
			bookOk |= String.valueOf(books.getJSONObject(i).getInt("id")).equals(q.get("b"));
		}
		if (!bookOk) {
			return fail(1, "unknown book " + q.get("b"));
		}
		if (body.length < 12 || !new String(body, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
				|| !new String(body, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) {
			return fail(1, "not a WAV file");
		}
		uploads.add(new JSONObject().put("user", user).put("book", Integer.parseInt(q.get("b")))
				.put("s", q.getOrDefault("s", "")).put("t", q.getOrDefault("t", "")).put("length", body.length));
		return ok();
	}

	// ---- Baidu-style translation ----

	private Reply translate(Map<String, String> q) throws JSONException {
		JSONObject tr = data.getJSONObject("translate");
		JSONObject acc = tr.getJSONObject("account");
		String text = q.get("q");
		// A missing from or to is not checked here, and the reply later falls back to en and zh.
		// The Baidu translation API instead answers error 54000 when from, to or q is empty.
		if (text == null || q.get("salt") == null || q.get("sign") == null || q.get("appid") == null) {
			return json(new JSONObject().put("error_code", "54000").put("error_msg", "PARAM_FROM_TO_OR_Q_EMPTY"));
		}
		if (!acc.getString("appid").equals(q.get("appid"))) {
			return json(new JSONObject().put("error_code", "52003").put("error_msg", "UNAUTHORIZED USER"));
		}
		if (!md5(q.get("appid") + text + q.get("salt") + acc.getString("key")).equals(q.get("sign"))) {
			return json(new JSONObject().put("error_code", "54001").put("error_msg", "Invalid Sign"));
		}
		JSONArray result = new JSONArray();
		for (String line : text.split("\n")) {
			line = line.replace("\r", "");
			if (!line.isEmpty()) {
				// Each line is translated word by word from the data file's table, not by machine
				// translation as the Baidu API does. Words missing from the table come back
				// unchanged.
				result.put(new JSONObject().put("src", line).put("dst", translateLine(line, tr.getJSONObject("table"))));
			}
		}
		return json(new JSONObject().put("from", q.getOrDefault("from", "en")).put("to", q.getOrDefault("to", "zh"))
				.put("trans_result", result));
	}

	/**
	 * Word by word: known words (lower-cased) become their Chinese text (an empty one drops the
	 * word), others stay as they are, punctuation is kept. A space is kept only between two
	 * untranslated words.
	 */
	public static String translateLine(String line, JSONObject table) throws JSONException {
		StringBuilder out = new StringBuilder();
		boolean lastLatin = false;
		boolean space = false;
		for (int i = 0; i < line.length(); ) {
			char c = line.charAt(i);
			if (Character.isWhitespace(c)) {
				space = true;
				i++;
				continue;
			}
			int j = i + 1;
			if (Character.isLetterOrDigit(c) || c == '\'') {
				while (j < line.length() && (Character.isLetterOrDigit(line.charAt(j)) || line.charAt(j) == '\'')) {
					j++;
				}
				String w = line.substring(i, j);
				String zh = table.optString(w.toLowerCase(java.util.Locale.ROOT), null);
				if (zh == null) {
					out.append(space && lastLatin ? " " : "").append(w);
					lastLatin = true;
				} else if (!zh.isEmpty()) {
					out.append(zh);
					lastLatin = false;
				}
				space = space && zh != null && zh.isEmpty();
			} else {
				out.append(c);
				lastLatin = false;
				space = false;
			}
			i = j;
		}
		return out.toString();
	}
}
