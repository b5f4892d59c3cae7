/*
 * Stands in for: the outside web servers as a whole. One HTTP server on 127.0.0.1 (ephemeral port); the first
 * path segment names the real host, e.g. http://127.0.0.1:<port>/api.themoviedb.org/3/configuration, and the
 * request goes to that host's stub. Unknown hosts and paths get 404.
 */
package stubs.web;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

final class StubHttpServer {

	/** One request as the stubs see it: real host, path below it, decoded query parameters. */
	static final class Req {
		String method;
		String host;
		/** Path below the host, decoded, with repeated slashes collapsed ("/api//GetSeries.php" -> "/api/GetSeries.php"). */
		String path;
		String rawQuery;
		final Map<String, String> query = new LinkedHashMap<String, String>();
		Map<String, java.util.List<String>> headers;
		int port;

		String param(String name) {
			return query.get(name);
		}

		String header(String name) {
			for (Map.Entry<String, java.util.List<String>> e : headers.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		/** Base URL under which the stub server serves the given real host. */
		String base(String realHost) {
			return "http://127.0.0.1:" + port + "/" + realHost;
		}
	}

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply text(int status, String type, String body) {
			return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		static Reply json(int status, JsonElement json) {
			return text(status, "application/json; charset=utf-8", GSON.toJson(json));
		}

		static Reply xml(int status, String xml) {
			return text(status, "text/xml; charset=UTF-8", xml);
		}

		static Reply html(int status, String html) {
			return text(status, "text/html; charset=utf-8", html);
		}

		static Reply jpeg(byte[] jpeg) {
			return new Reply(200, "image/jpeg", jpeg);
		}

		static Reply notFound() {
			return html(404, "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>\n");
		}
	}

	interface Stub {
		Reply handle(Req r) throws IOException;
	}

	private static final com.google.gson.Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private StubHttpServer() {
	}

	/**
	 * Starts the server on the loopback address with daemon threads only (it never keeps a JVM alive).
	 *
	 * @return the port
	 */
	static int start(Catalog catalog) throws IOException {
		final Map<String, Stub> stubs = new LinkedHashMap<String, Stub>();
		TmdbStub tmdb = new TmdbStub(catalog);
		stubs.put("api.themoviedb.org", tmdb);
		stubs.put("image.tmdb.org", tmdb.images());
		TheTvDbStub tvdb = new TheTvDbStub(catalog);
		stubs.put("thetvdb.com", tvdb);
		stubs.put("www.thetvdb.com", tvdb);
		stubs.put("musicbrainz.org", new MusicBrainzStub(catalog));
		CoverArtStub covers = new CoverArtStub(catalog);
		stubs.put("coverartarchive.org", covers);
		stubs.put("ec1.images-amazon.com", covers.amazon());
		stubs.put("ec2.images-amazon.com", covers.amazon());
		GoogleBooksStub books = new GoogleBooksStub(catalog);
		stubs.put("www.googleapis.com", books);
		stubs.put("books.google.com", books.covers());
		EanSitesStub eanSites = new EanSitesStub(catalog);
		stubs.put("www.ean.bz", eanSites.eanBz());
		stubs.put("m.ean-search.org", eanSites.eanSearch());

		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubs.web");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", exchange -> serve(stubs, exchange, server.getAddress().getPort()));
		// The dispatcher thread takes the daemon state of the thread that starts the server.
		final AtomicReference<RuntimeException> failure = new AtomicReference<RuntimeException>();
		Thread starter = new Thread(() -> {
			try {
				server.start();
			} catch (RuntimeException e) {
				failure.set(e);
			}
		}, "stubs.web-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure.get() != null) {
			throw failure.get();
		}
		return server.getAddress().getPort();
	}

	private static void serve(Map<String, Stub> stubs, HttpExchange exchange, int port) throws IOException {
		try {
			InputStream in = exchange.getRequestBody();
			while (in.read() >= 0) {
				// drain (requests are GETs without body)
			}
			Req r = new Req();
			r.method = exchange.getRequestMethod();
			r.port = port;
			r.headers = exchange.getRequestHeaders();
			String p = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
			int slash = p.indexOf('/', 1);
			r.host = (slash < 0 ? p.substring(1) : p.substring(1, slash)).toLowerCase(Locale.ROOT);
			r.path = slash < 0 ? "/" : p.substring(slash);
			r.rawQuery = exchange.getRequestURI().getRawQuery();
			if (r.rawQuery != null) {
				// Only the first value of a repeated parameter is kept, so a query such as a=1&a=2
				// reaches the stubs as a=1 alone.
				for (String pair : r.rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					String name = decode(eq < 0 ? pair : pair.substring(0, eq));
					if (!name.isEmpty() && !r.query.containsKey(name)) {
						r.query.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
					}
				}
			}
			Stub stub = stubs.get(r.host);
			// When the system property named by StubServices.ERROR_PROPERTY plus the host is set,
			// every request to that host gets that status with an HTML body, a failure no real
			// host gives on demand.
			String error = System.getProperty(StubServices.ERROR_PROPERTY + r.host);
			Reply reply;
			try {
				reply = error != null ? Reply.html(Integer.parseInt(error), "<html><body><h1>Error " + error
						+ "</h1></body></html>\n") : stub == null ? Reply.notFound() : stub.handle(r);
			} catch (RuntimeException e) {
				e.printStackTrace();
				// A stub that throws yields an HTML 500 page, even for hosts that otherwise answer
				// in JSON or XML.
				reply = Reply.html(500, "<html><body><h1>Internal Server Error</h1></body></html>\n");
			}
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			// HEAD requests get headers only, and an empty reply body is sent as no body at all.
			boolean noBody = "HEAD".equals(r.method) || reply.body.length == 0;
			exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
			if (!noBody) {
				OutputStream out = exchange.getResponseBody();
				out.write(reply.body);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}

	// --- small builders shared by the stubs ---

	/** JSON object from name/value pairs; values: String, Number, Boolean, JsonElement or null. */
	static JsonObject obj(Object... nameValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < nameValues.length; i += 2) {
			o.add((String) nameValues[i], value(nameValues[i + 1]));
		}
		return o;
	}

	static JsonArray arr(Object... values) {
		JsonArray a = new JsonArray();
		for (Object v : values) {
			a.add(value(v));
		}
		return a;
	}

	static JsonElement value(Object v) {
		if (v == null) {
			return JsonNull.INSTANCE;
		}
		if (v instanceof JsonElement) {
			return (JsonElement) v;
		}
		if (v instanceof Number) {
			return new JsonPrimitive((Number) v);
		}
		if (v instanceof Boolean) {
			return new JsonPrimitive((Boolean) v);
		}
		return new JsonPrimitive(v.toString());
	}

	/** XML/HTML text escaping. */
	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Appends an element with escaped text; null text gives an empty element. */
	static StringBuilder el(StringBuilder sb, String name, Object text) {
		return sb.append('<').append(name).append('>').append(esc(text == null ? "" : text.toString()))
				.append("</").append(name).append('>');
	}
}
