package ch.garrilin.barcodedvddb.task;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the title/EAN downloaders. connect requests url + identifier and hands the page to read.
 */
public abstract class TitleDownloader {

	private static final int MILLIS = 1000;

	/**
	 * What the identifier is looked up for: TITLE finds a title for an EAN, EAN finds an EAN for a
	 * title.
	 */
	public enum Type {
		TITLE, EAN
	}

	/**
	 * Turns the stream of a page answered with 200 into a result.
	 */
	public interface StreamReader<T> {
		T read(InputStream in);
	}

	public abstract String read(InputStream in, String identifier, Type type);

	public abstract String downloadTitle(String identifier);

	public abstract String downloadEan(String identifier);

	/**
	 * Returns what read makes of the page, or null when the status is not 200 or anything fails.
	 */
	protected String connect(String url, final String identifier, final Type type) {
		try {
			return connectAndRead(url, identifier, new StreamReader<String>() {
				@Override
				public String read(InputStream in) {
					return TitleDownloader.this.read(in, identifier, type);
				}
			});
		} catch (Exception e) {
			Log.d(TitleDownloader.class.getSimpleName(), "Cannot download " + type + " for " + identifier, e);
			return null;
		}
	}

	/**
	 * GET of downloadUrl + identifier with a mobile browser's headers. Returns what reader makes of
	 * the page, or null for any status other than 200. Errors go to the caller.
	 */
	public static <T> T connectAndRead(String downloadUrl, String identifier, StreamReader<T> reader) throws IOException {
		URL url = new URL(downloadUrl + identifier);
		HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		try {
			urlConnection.setRequestMethod("GET");
			// Timeouts are 15 s to connect and 30 s to read; MILLIS turns seconds into
			// milliseconds.
			urlConnection.setConnectTimeout(15 * MILLIS);
			urlConnection.setReadTimeout(30 * MILLIS);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.4; de-ch) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari");
			urlConnection.setRequestProperty("Accept-Language", "de-de,de;q=0.8,en-us;q=0.5,en;q=0.3");
			urlConnection.connect();

			int status = urlConnection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				return reader.read(in);
			} else {
				Log.d("TitleDownloader connect response code", String.valueOf(urlConnection.getResponseCode()));
				return null;
			}
		} finally {
			urlConnection.disconnect();
		}
	}
}
