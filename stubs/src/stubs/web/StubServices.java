/*
 * Stands in for: the internet connection of the app. This is the switch that points the app at the local
 * stub server without changing any URL in the app: a JVM-wide URLStreamHandlerFactory sends http and https
 * URLs of the stubbed hosts to http://127.0.0.1:<port>/<host>/<path>?<query> (https as plain http) and all
 * other URLs to the JDK's default handlers.
 *
 * Use: int port = StubServices.start();  (idempotent; also from inside Robolectric sandboxes)
 *      StubServices.answerError("api.themoviedb.org", 503);  (that service fails until answerError(host, 0))
 */
package stubs.web;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class StubServices {

	/**
	 * JVM-wide marker (system properties are shared by every class loader, Robolectric sandboxes included):
	 * the port of the running server, set once the server runs and the factory is installed.
	 */
	public static final String PORT_PROPERTY = "stubs.web.port";

	/** Prefix of the system properties set by answerError, followed by the host name. */
	static final String ERROR_PROPERTY = "stubs.web.error.";

	/** Hosts answered by the stub server; every other host goes to the real network (default handlers). */
	public static final Set<String> HOSTS = new HashSet<String>(Arrays.asList(
			"api.themoviedb.org", "image.tmdb.org",
			"thetvdb.com", "www.thetvdb.com",
			"musicbrainz.org", "coverartarchive.org",
			"ec1.images-amazon.com", "ec2.images-amazon.com",
			"www.googleapis.com", "books.google.com",
			"www.ean.bz", "m.ean-search.org"));

	private StubServices() {
	}

	/**
	 * Starts the stub server (loopback, ephemeral port) and installs the URL switch, both once per JVM.
	 * Later calls, also from other class loaders, return the port of the running server.
	 *
	 * @return the port of the stub server on 127.0.0.1
	 */
	public static int start() {
		synchronized (System.class) {
			String running = System.getProperty(PORT_PROPERTY);
			if (running != null) {
				return Integer.parseInt(running);
			}
			if (System.getProperty("java.awt.headless") == null) {
				System.setProperty("java.awt.headless", "true");
			}
			try {
				// The default handlers are taken before the factory is installed: URLs built on these
				// keep the JDK's own http/https handlers.
				URL httpBase = new URL("http://127.0.0.1/");
				URL httpsBase = new URL("https://127.0.0.1/");
				int port = StubHttpServer.start(Catalog.load());
				URL.setURLStreamHandlerFactory(new Factory(port, httpBase, httpsBase));
				System.setProperty(PORT_PROPERTY, String.valueOf(port));
				return port;
			} catch (IOException e) {
				throw new IllegalStateException("Cannot start the web service stubs", e);
			}
		}
	}

	/**
	 * Makes one stubbed host answer every request with the given HTTP status (e.g. 503), as that service does
	 * when it fails; status 0 ends it. JVM-wide like the server (a system property per host).
	 */
	public static void answerError(String host, int status) {
		if (status == 0) {
			System.clearProperty(ERROR_PROPERTY + host);
		} else {
			System.setProperty(ERROR_PROPERTY + host, String.valueOf(status));
		}
	}

	/**
	 * @return the port of the running stub server, or -1 if it was not started
	 */
	public static int port() {
		String running = System.getProperty(PORT_PROPERTY);
		return running == null ? -1 : Integer.parseInt(running);
	}

	private static final class Factory implements URLStreamHandlerFactory {
		private final int port;
		private final URL httpBase;
		private final URL httpsBase;

		Factory(int port, URL httpBase, URL httpsBase) {
			this.port = port;
			this.httpBase = httpBase;
			this.httpsBase = httpsBase;
		}

		@Override
		public URLStreamHandler createURLStreamHandler(String protocol) {
			if ("http".equals(protocol)) {
				return new Handler(this, httpBase, 80);
			}
			if ("https".equals(protocol)) {
				return new Handler(this, httpsBase, 443);
			}
			// null: the JDK uses its own handler for every other protocol
			return null;
		}
	}

	private static final class Handler extends URLStreamHandler {
		private final Factory factory;
		private final URL defaultBase;
		private final int defaultPort;

		Handler(Factory factory, URL defaultBase, int defaultPort) {
			this.factory = factory;
			this.defaultBase = defaultBase;
			this.defaultPort = defaultPort;
		}

		@Override
		protected int getDefaultPort() {
			return defaultPort;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return openConnection(u, null);
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy p) throws IOException {
			String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
			if (HOSTS.contains(host)) {
				// loopback, never through a proxy; the result is the JDK's real HttpURLConnection
				return stubUrl(host, u).openConnection(Proxy.NO_PROXY);
			}
			// Same protocol as the base: the new URL inherits the base's (default) handler.
			URL real = new URL(defaultBase, u.toExternalForm());
			return p == null ? real.openConnection() : real.openConnection(p);
		}

		private URL stubUrl(String host, URL u) throws MalformedURLException {
			String file = u.getFile();
			if (file == null || file.isEmpty()) {
				file = "/";
			}
			return new URL(factory.httpBase, "http://127.0.0.1:" + factory.port + "/" + host + encodeIllegal(file));
		}
	}

	/**
	 * Percent-encodes (UTF-8) what a strict server would refuse in a request line: spaces, controls, quotes,
	 * non-ASCII and similar characters, and '%' not followed by two hex digits. The app's raw query values
	 * (titles with blanks or umlauts) thus reach the stubs decoded as the real servers read them.
	 */
	static String encodeIllegal(String s) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			boolean legal = b > 0x20 && b < 0x7f && "\"<>\\^`{|}".indexOf(b) < 0;
			if (b == '%') {
				legal = i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
			}
			if (legal) {
				sb.append((char) b);
			} else {
				sb.append('%').append(String.format("%02X", b));
			}
		}
		return sb.toString();
	}

	private static boolean isHex(byte b) {
		return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
	}
}
