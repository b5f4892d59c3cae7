/*
 * Checks whether a lookup site answers and turns the outcome into a status text that is shown as a
 * preference summary. doInBackground runs one GET request to the URL passed as the first
 * parameter, but only when NetworkUtil reports a network. Any response line containing "XML-API"
 * gives the limit-passed text, a 200 response without such a line gives the online text, and every
 * other outcome gives the offline text. Texts come from string resources, with literal fallbacks
 * when the context is null. onPostExecute then writes the result into the preference.
 */
package ch.garrilin.barcodedvddb.task;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckOnlineStateTask extends AsyncTask<String, Void, String> {

	/**
	 * Multiplier from seconds to milliseconds: 5 * MILLIS gives the 5000 ms used for both the
	 * connect and the read timeout.
	 */
	private static final int MILLIS = 1000;

	private Context context;

	private Preference preference;

	public CheckOnlineStateTask(final Context context, final Preference preference) {
		this.context = context;
		this.preference = preference;
	}

	@Override
	protected String doInBackground(String... params) {
		// Without a network no connection is attempted, and control falls through to the offline
		// result at the end.
		if (NetworkUtil.isNetworkAvailable(context)) {
			BufferedReader br = null;
			InputStream in = null;
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(params[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(5 * MILLIS);
				urlConnection.setReadTimeout(5 * MILLIS);
				urlConnection.setDoInput(true);
				urlConnection.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Linux; U; Android 4.4.4; de-ch; mako) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari");
				urlConnection.setRequestProperty("Accept-Language", "de-de,de;q=0.8,en-us;q=0.5,en;q=0.3");

				urlConnection.connect();
				// A non-200 response is also read line by line, so the limit marker still wins
				// over the offline text.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					if (context != null) {
						String line;
						try {
							in = urlConnection.getInputStream();
							br = new BufferedReader(new InputStreamReader(in));
							// A page mentioning the XML-API means the request limit was reached
							while ((line = br.readLine()) != null) {
								if (line.contains("XML-API")) {
									return context.getString(R.string.title_downloader_limit_passed);
								}
							}
							return context.getString(R.string.title_downloader_online);
						} finally {
							if (br != null) {
								br.close();
							}
							if (in != null) {
								in.close();
							}
						}
					}
					// Only reached when context is null, because resource strings need a context.
					return "Online";
				} else {
					String line;
					try {
						in = urlConnection.getInputStream();
						br = new BufferedReader(new InputStreamReader(in));
						while ((line = br.readLine()) != null) {
							if (line.contains("XML-API")) {
								return context.getString(R.string.title_downloader_limit_passed);
							}
						}
					} finally {
						if (br != null) {
							br.close();
						}
						if (in != null) {
							in.close();
						}
					}
					return context != null ? context.getString(R.string.title_downloader_offline) : "Offline!";
				}
			} catch (Exception e) {
				// Any failure, such as a malformed URL, a timeout or a read error, is only printed
				// and ends in the offline result below.
				e.printStackTrace();
			} finally {
				// Runs for every return inside the try, including the early ones, so the
				// connection is always released.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		return context != null ? context.getString(R.string.title_downloader_offline) : "Offline!";
	}

	@Override
	protected void onPostExecute(String result) {
		// With no preference the result is dropped.
		if (preference != null) {
			preference.setSummary(result);
		}
	}

}
