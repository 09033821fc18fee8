/*
 * Stand-in for the shop's HTTP server, used by the tests and the README run in place of the real
 * one. It answers index.php?act=..&op=.. from its own data (seed.json, see Shop), and serves the
 * update file, a file to download and one placeholder image for every image address.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {
	/** Nulls are written: the app tells a missing rule or an empty list by an explicit null. */
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final HttpServer http;
	private final String url;
	private final byte[] png;
	/** The shop's state: a fresh copy of seed.json per server, changed by the requests. */
	public final JsonObject db;
	private final Shop shop;

	private ShopServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		db = JsonParser.parseString(new String(read("/seed.json"), UTF_8).replace("{base}", url)).getAsJsonObject();
		png = read("/placeholder.png");
		shop = new Shop(db, url);
		http.createContext("/", x -> {
			try {
				handle(x);
			} finally {
				x.close();
			}
		});
		http.start();
	}

	/** Starts a server on 127.0.0.1 (port 0: a free one) with a fresh copy of the seed. */
	public static ShopServer start(int port) throws IOException {
		return new ShopServer(port);
	}

	/** "http://127.0.0.1:PORT/", the value for Constants.URL. */
	public String url() {
		return url;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Shop server stand-in at " + s.url());
		Thread.currentThread().join();
	}

	private static byte[] read(String name) throws IOException {
		try (InputStream in = ShopServer.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		int code = 200;
		byte[] body;
		try {
			if (path.endsWith("/update.json")) {
				// UTF-8 bytes sent as text/plain without charset: the app reads this file as ISO-8859-1
				// and turns the note back into UTF-8 (httpcore would read application/json as UTF-8).
				type = "text/plain";
				body = GSON.toJson(db.get("update")).getBytes(UTF_8);
			} else if (path.startsWith("/download/")) {
				type = "application/vnd.android.package-archive";
				body = "stand-in app package\n".getBytes(UTF_8);
			} else if (path.startsWith("/img/") || path.endsWith(".png") || path.endsWith(".jpg")) {
				type = "image/png";
				body = png;
			} else if (path.startsWith("/article/")) {
				type = "text/html; charset=utf-8";
				body = shop.articlePage(path.replaceAll("\\D", "")).getBytes(UTF_8);
			} else if (path.endsWith("/index.php")) {
				Map<String, String> p = new HashMap<>();
				form(x.getRequestURI().getRawQuery(), p);
				form(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
				String op = p.getOrDefault("op", "");
				Object r = shop.call(p.getOrDefault("act", ""), op, p);
				if (r instanceof String) {
					type = op.equals("goods_body") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
					body = ((String) r).getBytes(UTF_8);
				} else {
					body = GSON.toJson(r).getBytes(UTF_8);
				}
			} else {
				code = 404;
				type = "text/plain";
				body = "not found".getBytes(UTF_8);
			}
		} catch (RuntimeException e) {
			code = 500;
			type = "text/plain";
			body = e.toString().getBytes(UTF_8);
		}
		System.out.println("stub server: " + x.getRequestMethod() + " " + x.getRequestURI() + " " + code);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
	}

	/** Adds the pairs of a query string or form body; a key without "=" gets "". */
	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}
}
