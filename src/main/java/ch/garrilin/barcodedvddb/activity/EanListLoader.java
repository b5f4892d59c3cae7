/*
 * Loads, off the main thread, the EAN and title pairs that a web search page returns for a title,
 * then starts one cover-download service request per result. loadInBackground builds the encoded
 * query. connect hands the response stream to read through TitleDownloader, and read scans the
 * HTML line by line for result rows. A failed download or read gives null, and then no services
 * are started; no matches give an empty list.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import ch.garrilin.barcodedvddb.model.EanItem;
import ch.garrilin.barcodedvddb.service.EanSelectCoverDownloadService;
import ch.garrilin.barcodedvddb.task.TitleDownloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EanListLoader extends AsyncTaskLoader<List<EanItem>> {
	private final static String EAN_FILTER_PREFIX = "<a href=\"/perl/ean-info.pl?ean=";
	private static final String REGEX_EAN_FILTER_PREFIX = ".*(<tr><td valign=top>)";
	private static final String REGEX_TITLE_FILTER_PREFIX = "\" target=_blank>";
	private static final String REGEX_EAN_FILTER_POSTFIX = "</td><td width=15>&nbsp;";
	private static final String REGEX_TITLE_FILTER_POSTFIX = "</a></td></tr>";
	private static final String EAN_SEARCH_ORG_URL = "http://m.ean-search.org/perl/ean-search.pl?q=";

	/**
	 * Search text given at construction; it is encoded only when the query is built.
	 */
	private String title;
	
	public EanListLoader(Activity context, String title) {
		super(context);
		this.title = title;
	}

	@Override
	public List<EanItem> loadInBackground() {
		// The title is URL-encoded (UTF-8) for the query, e.g. "Tom & Jerry" -> "Tom%20%26%20Jerry".
		List<EanItem> itemList = connect(EAN_SEARCH_ORG_URL, Uri.encode(title));
		if (itemList != null) {
			// Each request carries the item's EAN, its index in the returned list as position, and
			// a fixed base path.
			for(int i=0;i<itemList.size();i++) {
				EanItem item = itemList.get(i);
				Intent intent = new Intent(super.getContext().getApplicationContext(), EanSelectCoverDownloadService.class);
				intent.putExtra("ean", item.getEan());
				intent.putExtra("position", i);
				intent.putExtra("basePath", "/images/");
				super.getContext().getApplicationContext().startService(intent);
			}
		}
		return itemList;
	}

	private final List<EanItem> connect(String downloadUrl, final String title) {
		List<EanItem> result = null;
		
		try {
			// Any status other than 200 yields null.
			result = TitleDownloader.connectAndRead(downloadUrl, title, new TitleDownloader.StreamReader<List<EanItem>>() {
				@Override
				public List<EanItem> read(InputStream in) {
					return EanListLoader.this.read(in, title);
				}
			});
		} catch (Exception e) {
			// Any exception thrown during the download is logged and reported as null.
			Log.d(EanListLoader.class.getSimpleName(), "Cannot download EAN for title " + title, e);
			result = null;
		}
		return result;
	}
	

	private List<EanItem> read(InputStream in, String title) {
		List<EanItem> result = new ArrayList<EanItem>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null) {
				Log.d("EanListLoader", "Line = " + line);
				// Only lines holding a result link are parsed, and each such line yields at most
				// one item.
				if (line.contains(EAN_FILTER_PREFIX)) {
					Log.d("EanListLoader", "Line contains: " + line);
					
					// Both splits take regexes: the greedy ".*" keeps the text after the last row
					// prefix, cut at the postfix. A matching line lacking a marker holds no result
					// and is skipped.
					String[] eanSplit = line.split(REGEX_EAN_FILTER_PREFIX);
					String[] titleSplit = line.split(REGEX_TITLE_FILTER_PREFIX);
					if (eanSplit.length > 1 && titleSplit.length > 1) {
						// For <tr><td valign=top>0123</td><td width=15>&nbsp;</td><td><a
						// href="/perl/ean-info.pl?ean=0123" target=_blank>Alien</a></td></tr> the
						// EAN is 0123 and the title is Alien.
						String _ean = eanSplit[1].split(REGEX_EAN_FILTER_POSTFIX)[0];
						String _title = titleSplit[1].split(REGEX_TITLE_FILTER_POSTFIX)[0];
						result.add(new EanItem(_ean, _title));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("IOException", e.getMessage());
			// A read error discards any rows already parsed and returns null rather than a partial
			// list.
			return null;
		}
		return result;
	}
}
