/*
 * Server stand-in (stubs/server; not the app's real server, which cannot be had): a small HTTP
 * server on 127.0.0.1:7070 serving every address the app calls (the strings centerfirst,
 * schoolfirst, resourcefirst, videofirst + their endpoints and Constant.apkCheckUpdateUrl) from
 * in-memory data seeded from stubs/server/seed.json.
 * Tests: StubServer server = StubServer.start(); ... server.stop();
 */
package com.example.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 7070;
	public static final String BASE = "http://" + HOST + ":" + PORT;
	public static final String DEFAULT_SEED = "stubs/server/seed.json";

	private static final Pattern ENDPOINT = Pattern
			.compile("/(qzqceducenter|qzqceduschool|qzqceduresource|qzqceduvideo)/Oauth2/([^/]+)\\.do");
	private static final Pattern FILE = Pattern
			.compile("/(qzqceducenter|qzqceduschool|qzqceduresource|qzqceduvideo)/files/([^/]+)");

	private final HttpServer http;
	private final ExecutorService pool;
	private final Data data;
	private final Api api;

	/** A request: its method, its query and form fields (body over query) and uploaded files. */
	static final class Req {
		final String method;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final List<Part> files = new ArrayList<Part>();

		Req(String method) {
			this.method = method;
		}

		String param(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}

		/** The form field json as an object (empty when missing or not JSON). */
		JSONObject json() {
			try {
				return new JSONObject(param("json"));
			} catch (JSONException e) {
				return new JSONObject();
			}
		}
	}

	static final class Part {
		String name, filename, contentType;
		byte[] bytes;
	}

	static final class Res {
		int status;
		String type;
		byte[] body;

		static Res of(int status, String type, String body) {
			Res r = new Res();
			r.status = status;
			r.type = type;
			r.body = body.getBytes(StandardCharsets.UTF_8);
			return r;
		}
	}

	private StubServer(String seedPath) throws IOException {
		try {
			data = new Data(seedPath);
		} catch (JSONException e) {
			throw new IOException("bad seed " + seedPath + ": " + e.getMessage(), e);
		}
		api = new Api(data);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server with fresh data from the seed (system property stubserver.seed, else stubs/server/seed.json). */
	public static StubServer start() throws IOException {
		return start(System.getProperty("stubserver.seed", DEFAULT_SEED));
	}

	public static StubServer start(String seedPath) throws IOException {
		return new StubServer(seedPath);
	}

	/** The server's data, for reading what the app's requests did. */
	public Data data() {
		return data;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void serve(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req req = read(ex);
			String path = ex.getRequestURI().getPath();
			Matcher m = ENDPOINT.matcher(path);
			Matcher f = FILE.matcher(path);
			if (m.matches()) {
				res = api.handle(m.group(1), m.group(2), req);
			} else if (f.matches()) {
				res = api.file(f.group(1), f.group(2));
			} else {
				res = null;
			}
			if (res == null) {
				res = Res.of(404, "text/plain; charset=UTF-8", "no such address: " + path);
			}
		} catch (Exception e) {
			res = Res.of(500, "text/plain; charset=UTF-8", "error: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", res.type);
		if (ex.getRequestMethod().equals("HEAD") || res.body.length == 0) {
			ex.sendResponseHeaders(res.status, -1);
		} else {
			ex.sendResponseHeaders(res.status, res.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(res.body);
			out.close();
		}
		ex.close();
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req req = new Req(ex.getRequestMethod());
		parseForm(ex.getRequestURI().getRawQuery(), req.params);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		byte[] body = bos.toByteArray();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
		if (type != null && type.toLowerCase().startsWith("multipart/form-data") && b.find()) {
			parseMultipart(body, b.group(1), req);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), req.params);
		}
		return req;
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// multipart/form-data：文本字段放进params，带filename的部分放进files
	private static void parseMultipart(byte[] body, String boundary, Req req) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int he = indexOf(body, headEnd, start);
			if (he < 0) {
				break;
			}
			int end = indexOf(body, next, he + 4);
			if (end < 0) {
				break;
			}
			Part p = new Part();
			for (String line : new String(body, start, he - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					p.name = attr(line, "name");
					p.filename = attr(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					p.contentType = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			p.bytes = Arrays.copyOfRange(body, he + 4, end);
			if (p.filename != null) {
				req.files.add(p);
			} else if (p.name != null) {
				req.params.put(p.name, new String(p.bytes, StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
	}

	private static String attr(String header, String key) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int k = 0; k < needle.length; k++) {
				if (hay[i + k] != needle[k]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
