/*
 * Stand-in for the app's own servers (http://chat.example/api.php, http://www.chatapp.example/api.php
 * and /apk/4001/), which can't be had: a JDK-only HTTP server on 127.0.0.1 that serves one data folder
 * and computes every reply from the request and that folder. stubs/hosts points the app's hosts here.
 * Data folder: weather.txt (tab-separated cities), img/, audio/, apk/4001/; feedback goes to feedback.txt.
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatServer {

	static final String COMPANION = "nainai"; // the companion's openid
	static final String[] TITLES = { "初次相识", "点头之交", "谈得来", "好朋友", "知己", "心有灵犀" };

	private final HttpServer server;
	private final File dir;
	private final Map<String, int[]> users = new HashMap<>(); // openid -> {message count, level}
	private final Map<String, double[]> places = new HashMap<>(); // openid -> {latitude, longitude}
	private final Map<String, String> lastStart = new HashMap<>(); // openid -> day of last startActive

	private ChatServer(int port, File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static ChatServer start(int port, File dataDir) throws IOException {
		return new ChatServer(port, dataDir);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		start(80, dir);
		System.out.println("Stand-in chat server on http://127.0.0.1:80/ serving " + dir.getAbsolutePath());
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		if (!path.equals("/api.php")) {
			File f = new File(dir, path);
			if (f.isFile()) {
				send(ex, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", ("no file " + path).getBytes(UTF_8));
			}
			return;
		}
		String query = ex.getRequestURI().getRawQuery();
		String cmd = form(query == null ? "" : query).getOrDefault("cmd", "");
		// an upload's body is audio, not a form
		Map<String, String> f = cmd.equals("uploadAudio") ? Map.of() : form(new String(body, UTF_8));
		String reply;
		switch (cmd) {
		case "chatCallback": reply = chat(f, ex.getRequestHeaders().getFirst("Host")); break;
		case "startActive": reply = startActive(f); break;
		case "uploadAudio": reply = upload(body, ex.getRequestHeaders().getFirst("Content-Type")); break;
		case "location": reply = location(f); break;
		case "feedback": reply = feedback(f); break;
		default:
			send(ex, 400, "text/plain; charset=UTF-8", ("unknown cmd " + cmd).getBytes(UTF_8));
			return;
		}
		send(ex, 200, "application/json; charset=UTF-8", reply.getBytes(UTF_8));
	}

	private String chat(Map<String, String> f, String host) throws IOException {
		String openid = f.getOrDefault("openid", ""), msg = f.getOrDefault("msg", "");
		Map<String, Object> r = reply(1);
		if ("1".equals(f.get("register"))) {
			users.put(openid, new int[] { 0, 1 });
			r.put("ret_message", "你好呀！我是奈奈，以后我陪你聊天吧，现在我们是" + TITLES[0] + "~");
			return obj(r).toString();
		}
		int n = user(openid)[0];
		Map<String, Object> d = new LinkedHashMap<>();
		if (msg.contains("天气")) {
			String[] c = city(places.get(openid));
			LocalDate day = LocalDate.now();
			r.put("ret_message", c[0] + "今天" + c[6] + "，" + c[5] + "，" + c[7]);
			d.put("function", "weather");
			r.put("weatherinfo", obj("nowtemp", c[3], "weatherkey", c[4], "location", c[0], "temp", c[5],
					"weather", c[6], "wind", c[7], "date", day.getYear() + "年" + day.getMonthValue() + "月"
					+ day.getDayOfMonth() + "日", "week", "星期" + "一二三四五六日".charAt(day.getDayOfWeek().getValue() - 1)));
		} else if (msg.contains("图片") || msg.contains("照片")) {
			File p = pick("img", n);
			r.put("type", 3);
			r.put("ref", "http://" + host + "/img/" + p.getName());
			r.put("ret_message", "给你看张照片：" + p.getName());
		} else if (msg.contains("语音") || msg.contains("唱歌")) {
			File a = pick("audio", n);
			r.put("type", 2);
			r.put("ref", "http://" + host + "/audio/" + a.getName());
			r.put("duration", Math.max(1, Math.round(a.length() / 1600f))); // AMR 12.2k: 32 bytes per 20 ms
			r.put("ret_message", "唱首歌给你听：" + a.getName());
		} else {
			r.put("ret_message", "你说“" + msg + "”，我记住啦~");
		}
		return counted(openid, r, d);
	}

	// counts a user's message; every fifth one raises the level and adds it to data
	private String counted(String openid, Map<String, Object> r, Map<String, Object> d) {
		int[] u = user(openid);
		if (++u[0] % 5 == 0) {
			u[1]++;
			d.put("level", u[1]);
			d.put("score", u[0]);
			d.put("title", title(u[1]));
			d.put("description", "我们已经聊了" + u[0] + "句");
			d.put("prompt", "升到" + u[1] + "级啦，我们现在是" + title(u[1]) + "！");
		}
		if (!d.isEmpty()) {
			r.put("data", obj(d));
		}
		return obj(r).toString();
	}

	private String startActive(Map<String, String> f) {
		String openid = f.getOrDefault("imei", "");
		int[] u = user(openid);
		String today = LocalDate.now().toString();
		boolean first = !today.equals(lastStart.put(openid, today));
		Map<String, Object> r = reply(first ? 1 : 0);
		if (first) {
			r.put("ret_message", "欢迎回来！今天也要开心哦，我们现在是" + title(u[1]) + "~");
		}
		r.put("data", obj("level", u[1], "title", title(u[1])));
		return obj(r).toString();
	}

	// the multipart body of WeChartActivity.uploadFile: channelid, openid, file1
	private String upload(byte[] body, String contentType) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		Map<String, String> m = new HashMap<>();
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
			if (h >= 0 && n >= 0) {
				m.put(part.substring(n + 6, part.indexOf('"', n + 6)), part.substring(h + 4, part.length() - 2));
			}
		}
		String openid = new String(m.getOrDefault("openid", "").getBytes(ISO_8859_1), UTF_8);
		Map<String, Object> r = reply(1);
		r.put("ret_message", "收到你的语音啦，一共" + m.getOrDefault("file1", "").length() + "字节");
		return counted(openid, r, new LinkedHashMap<>());
	}

	private String location(Map<String, String> f) {
		places.put(f.getOrDefault("openid", ""), new double[] { Double.parseDouble(f.get("latitude")),
				Double.parseDouble(f.get("longitude")) });
		return obj("ret", 0).toString();
	}

	private String feedback(Map<String, String> f) throws IOException {
		String openid = f.getOrDefault("openid", "");
		File file = new File(dir, "feedback.txt");
		String line = openid + "\t" + f.getOrDefault("channelid", "") + "\t"
				+ f.getOrDefault("content", "").replaceAll("[\t\r\n]", " ") + "\n";
		Files.write(file.toPath(), line.getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		long n = Files.readAllLines(file.toPath(), UTF_8).stream().filter(l -> l.startsWith(openid + "\t")).count();
		return obj("ret", 0, "msg", "收到你的第" + n + "条反馈，谢谢！").toString();
	}

	private int[] user(String openid) {
		return users.computeIfAbsent(openid, k -> new int[] { 0, 1 });
	}

	static String title(int level) {
		return TITLES[Math.min(level, TITLES.length) - 1];
	}

	static Map<String, Object> reply(int type) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("openid", COMPANION);
		r.put("ref", "");
		r.put("type", type);
		return r;
	}

	// weather.txt: city, latitude, longitude, nowtemp, weatherkey, temp, weather, wind; the nearest one to p, else the first
	private String[] city(double[] p) throws IOException {
		String[] best = null;
		double bestD = 0;
		for (String line : Files.readAllLines(new File(dir, "weather.txt").toPath(), UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] c = line.split("\t");
			double d = p == null ? 0 : Math.pow(Double.parseDouble(c[1]) - p[0], 2)
					+ Math.pow((Double.parseDouble(c[2]) - p[1]) * Math.cos(Math.toRadians(p[0])), 2);
			if (best == null || d < bestD) {
				best = c;
				bestD = d;
			}
		}
		return best;
	}

	// a file of the folder, taking turns by the user's message count
	private File pick(String folder, int n) {
		File[] files = new File(dir, folder).listFiles(File::isFile);
		Arrays.sort(files);
		return files[n % files.length];
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
		return m;
	}

	// JSON by hand: strings quoted (non-ASCII as \\u escapes), other values as they print
	record Raw(String json) {
		public String toString() {
			return json;
		}
	}

	static Raw obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return obj(m);
	}

	static Raw obj(Map<String, Object> m) {
		StringBuilder b = new StringBuilder();
		m.forEach((k, v) -> b.append(b.length() > 0 ? "," : "").append(quote(k)).append(':')
				.append(v instanceof String ? quote((String) v) : v));
		return new Raw("{" + b + "}");
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : c);
		}
		return b.append('"').toString();
	}

	static String type(String name) {
		return name.endsWith(".png") ? "image/png" : name.endsWith(".amr") ? "audio/amr"
				: name.endsWith(".json") ? "application/json; charset=UTF-8"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
	}

	static void send(HttpExchange ex, int code, String contentType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
