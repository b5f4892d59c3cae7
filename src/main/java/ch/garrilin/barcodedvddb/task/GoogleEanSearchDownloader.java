/*
 * Finds an EAN for a title by running a search restricted to one site through the inherited
 * connect. downloadEan turns whitespace into "+" and appends the SITE parameters. read reverses
 * these changes to get the plain title back, then returns the digits of the first line that reads
 * "EAN: <digits> - <title>". read only handles Type.EAN, so downloadTitle always ends in null.
 */
package ch.garrilin.barcodedvddb.task;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Pattern;

public class GoogleEanSearchDownloader extends TitleDownloader {

	private static final String GOOGLE_SEARCH_URL = "https://www.google.com/search?q=";
	/**
	 * Query suffix that restricts results to the one site. read strips it from the title again.
	 */
	private static final String SITE = "&btnG=Google+Suche&domains=http%3A%2F%2Fwww.ean.bz&ie=UTF8&oe=UTF8&sitesearch=http%3A%2F%2Fwww.ean.bz";

	/**
	 * The quoted title is appended to this to form the full result pattern.
	 */
	private static final String GOOGLE_SEARCH_RESULT_PATTERN = "EAN: [0-9]+ - .*";

	@Override
	public String read(final InputStream in, final String title, final Type type) {
		if (type == TitleDownloader.Type.EAN) {

			try {
				BufferedReader br = null;

				String line;
				br = new BufferedReader(new InputStreamReader(in));
				// The site parameters are dropped, plus signs go back to spaces, and the title is
				// quoted so characters like "(" match literally.
				String searchedTitle = title.replace(SITE, "").replaceAll("[+]", " ");
				Pattern resultPattern = Pattern.compile(GOOGLE_SEARCH_RESULT_PATTERN + Pattern.quote(searchedTitle));
				while ((line = br.readLine()) != null) {
					Log.d("GoogleEanSearchDownloader", line);
					// Title "Up (2009)" matches "EAN: 4011234567890 - Up (2009)". Splitting on
					// "EAN: " and then on " - Up (2009)" leaves "4011234567890".
					if (resultPattern.matcher(line).find()) {
						String[] token = line.split("EAN: ");
						Log.d("GoogleEanSearchDownloader", Arrays.toString(token));
						String[] innerToken = token[1].split(" - " + Pattern.quote(searchedTitle));
						Log.d("GoogleEanSearchDownloader", Arrays.toString(innerToken));
						return innerToken[0];
					}
				}
			} catch (IOException e) {
			}
		}
		// Null for types other than EAN, for no match, or after a read error.
		return null;
	}

	@Override
	public String downloadTitle(String identifier) {
		return super.connect(GOOGLE_SEARCH_URL, identifier, Type.TITLE);
	}

	@Override
	public String downloadEan(String identifier) {
		String preparedIdentifier = identifier.replaceAll("\\s", "+") + SITE;
		return super.connect(GOOGLE_SEARCH_URL, preparedIdentifier, Type.EAN);
	}

}
