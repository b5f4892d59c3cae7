/*
 * Looks up a product title by EAN on a lookup site, and hands title-to-EAN searches to
 * GoogleEanSearchDownloader. downloadTitle passes the base URL, the EAN and Type.TITLE to the
 * inherited connect. read scans the response for the first anchor that links to that EAN's info
 * page and returns the anchor's text.
 */
package ch.garrilin.barcodedvddb.task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EanBzTitleDownloader extends TitleDownloader {

	public static final String EAN_BZ = "http://www.ean.bz/";

	private static final String EAN_BZ_URL = EAN_BZ + "?ean=";
	private static final String TOKEN_SPLIT = "</a>";

	private static final String CONTAINS_FILTER_PREFIX = "href=\"/ean_info/?ean=";
	private static final String REGEX_FILTER_PREFIX = "(<a .*)?href=\"\\/ean_info\\/\\?ean=";

	private static final String REGEX_FILTER_POSTFIX = ".*?\">";
	private static final String CONTAINS_FILTER_POSTFIX = "\"";

	@Override
	public String read(final InputStream in, final String ean, final Type type) {
		// A read error ends the scan and gives null.
		try {
			BufferedReader br = null;
			String line;
			br = new BufferedReader(new InputStreamReader(in));
			while ((line = br.readLine()) != null) {
				if (line.contains(CONTAINS_FILTER_PREFIX + ean + CONTAINS_FILTER_POSTFIX)) {
					// For "<td><a href="/ean_info/?ean=123">Title</a></td>" the regex split gives
					// ["<td>", "Title</a></td>"], and splitting element 1 on "</a>" leaves
					// "Title".
					return line.split(REGEX_FILTER_PREFIX + ean + REGEX_FILTER_POSTFIX)[1].split(TOKEN_SPLIT)[0];
				}
			}
		} catch (IOException e) {
		}
		// Null when no line links to the EAN.
		return null;
	}

	@Override
	public String downloadTitle(String identifier) {
		return super.connect(EAN_BZ_URL, identifier, Type.TITLE);
	}

	@Override
	public String downloadEan(String identifier) {
		return new GoogleEanSearchDownloader().downloadEan(identifier);
	}

}
