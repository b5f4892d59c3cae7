/*
 * Queries a search site in two directions: EAN to title, and title to EAN. Both public methods
 * pass the search URL, the identifier and a Type to the inherited connect. read picks a parser
 * from that Type. For TITLE it takes the link text of the first line that links to the
 * identifier's info page. For EAN it takes the code from the first table row with the valign=top
 * cell.
 */
package ch.garrilin.barcodedvddb.task;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class EanSearchOrgTitleDownloader extends TitleDownloader {

	public static final String EAN_SEARCH_ORG = "http://m.ean-search.org/perl/ean-search.pl";

	private static final String EAN_SEARCH_ORG_URL = EAN_SEARCH_ORG + "?q=";
	private static final String TOKEN_SPLIT = "</a>";

	private static final String CONTAINS_FILTER_PREFIX = "/perl/ean-info.pl?ean=";
	private static final String REGEX_FILTER_PREFIX = "<a .*href=\"\\/perl\\/ean-info.pl\\?ean=";

	/**
	 * The greedy ".*" runs to the last "blank>" on the line, so the title is the text after it.
	 */
	private static final String REGEX_FILTER_POSTFIX = ".*blank>";

	private static final String EAN_FILTER_PREFIX = "<tr><td valign=top>";
	private static final String REGEX_EAN_FILTER_PREFIX = ".*(" + EAN_FILTER_PREFIX + ")";
	private static final String REGEX_EAN_FILTER_POSTFIX = "</td><td width=15>";

	@Override
	public String read(final InputStream in, final String identifier, final Type type) {
		String line;
		if (type == TitleDownloader.Type.TITLE) {
			try {
				BufferedReader br = null;
				br = new BufferedReader(new InputStreamReader(in));
				while ((line = br.readLine()) != null) {
					if (line.contains(CONTAINS_FILTER_PREFIX + identifier)) {
						// "<a href="/perl/ean-info.pl?ean=400" target=_blank>Title</a>" splits to
						// ["", "Title</a>"], and element 1 cut at "</a>" gives "Title".
						return line.split(REGEX_FILTER_PREFIX + identifier + REGEX_FILTER_POSTFIX)[1].split(TOKEN_SPLIT)[0];
					}
				}
			} catch (IOException e) {
			}
		} else if (type == TitleDownloader.Type.EAN) {
			try {
				BufferedReader br = null;
				br = new BufferedReader(new InputStreamReader(in));
				while ((line = br.readLine()) != null) {
					Log.d("EanSearchOrgTitleDownloader", "Line: " + line);
					if (line.contains(EAN_FILTER_PREFIX)) {
						Log.d("EanSearchOrgTitleDownloader", "Line contains: " + line);
						// Because the prefix regex is greedy, element 1 is the text after the last
						// row opening on the line.
						String[] token = line.split(REGEX_EAN_FILTER_PREFIX);
						Log.d("EanSearchOrgTitleDownloader", "token = " + Arrays.toString(token));
						// "<tr><td valign=top>4001234567890</td><td width=15>x" leaves
						// "4001234567890" as element 0 after this split.
						String[] innerToken = token[1].split(REGEX_EAN_FILTER_POSTFIX);
						Log.d("EanSearchOrgTitleDownloader", "innerToken = " + Arrays.toString(innerToken));
						return innerToken[0];
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				Log.d("IOException", ioe.getMessage());
			}
		}
		// Null for an unknown type, for no matching line, or after a read error.
		return null;
	}

	@Override
	public String downloadTitle(String identifier) {
		return super.connect(EAN_SEARCH_ORG_URL, identifier, Type.TITLE);
	}

	@Override
	public String downloadEan(String identifier) {
		// Each whitespace character becomes "+" for the query, so "Star Trek" becomes "Star+Trek"
		// and two spaces become "++".
		String preparedIdentifier = identifier.replaceAll("\\s", "+");
		return super.connect(EAN_SEARCH_ORG_URL, preparedIdentifier, Type.EAN);
	}

}
