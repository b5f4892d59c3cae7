/*
 * For each product the local database reports as not yet linked to TheTvDb, resolves a series ID
 * from the title and takes series data from the local cache or downloads it. It then derives a
 * season number, saves the product, refreshes its entry in the shared DvdListContent, and
 * downloads any images still needed. setSeasonNumber also stores the series data, so later runs
 * find it in the cache. Any exception for one product is caught and printed, and the loop
 * continues with the next product.
 */
package ch.garrilin.barcodedvddb.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.TheTvDbDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.DetailsImage;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.TheTvDbSeries;
import ch.garrilin.barcodedvddb.thetvdb.TheTvDb;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * An {@link android.app.IntentService} subclass that looks up TheTvDb data and
 * images for products not yet related to TheTvDb.
 */
public class TheTvDbDownloadService extends IntentService {
	
	private static final String LOGTAG = "MBMS_TheTvDb_DownloadService";

    public static final String THETVDB_API_KEY = "YOUR_THETVDB_API_KEY";
	
	private File theTvDbImageDir;

    public TheTvDbDownloadService() {
        super("MbmsTheTvDbDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Resolved here, not in the constructor: the service has no context before it is created.
        // A leading "/" in the child string still resolves under the app data root.
        theTvDbImageDir = new File(SettingsFragment.getAppDataRootDir(this), "/images/thetvdb/");
       	ProductDataSource pds = new ProductDataSource(this.getApplicationContext());
		pds.open();
		
		List<Product> toDownloadList = pds.getTheTvDbUnrelatedList();
		if (toDownloadList != null && !toDownloadList.isEmpty()) {
			// The series data source is opened only when there is work and is closed after the
			// loop, while pds is closed in every case.
			TheTvDbDataSource ds = new TheTvDbDataSource(this.getApplicationContext());
			ds.open();
        	TheTvDbSeries data = null;
			for (Product p : toDownloadList ) {
				
				data = null;
				
				try {
				
					// A product without an ID is searched for by title, and the result of that
					// search also sets the TV show flag.
					if (p.getTheTvDbId() == null) {
						p.setTheTvDbId(TheTvDb.getSeriesId(p.getTitle()));
			        	if (p.getTheTvDbId() == null) {
			        		p.setTvShow(false);
			        		Log.d(LOGTAG, "Cannot retrieve TheTvDb ID for title " + p.getTitle());
			        	} else {
			        		Log.d(LOGTAG, "Found TheTvDbId " + p.getTheTvDbId() + " for title " + p.getTitle());
			        		p.setTvShow(true);
			        	}
			    	}
					
					if (p.getTheTvDbId() != null) {
						data = ds.get(p.getTheTvDbId());
						if (data == null) {
							Log.d(LOGTAG, "Series data not yet in db, try to download it");
							data = TheTvDb.getSeriesData(p.getTheTvDbId());
							if (data != null) {
								setSeasonNumber(p, ds, data);
							}
						} else {
							Log.d(LOGTAG, "Series data already in db, set season number only");
							setSeasonNumber(p, ds, data);
						}
					} else {
						Log.d(LOGTAG, "No ID for TV show found on thetvdb.com, abort");
					}
					if (data != null) {
						Log.d("IMDB_ID", "IMDb ID for title " + p.getTitle() + " = " + data.getSeries().getImdbId());
						p.setImdbId(data.getSeries().getImdbId());
						p.setTvShow(true);
						Log.d(LOGTAG, "Product: " + p.toString());
						// The title is cleared only for the database write and restored before the
						// product is added to the in-memory list, so that list entry keeps its
						// title.
						String titleTemp = p.getTitle();
						p.setTitle(null);
						pds.addOrUpdate(p);
						p.setTitle(titleTemp);
						DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(this.getApplicationContext()));
						content.removeItem(p.getEan());
						content.addItem(p);
						Log.d(LOGTAG, "Series found on thetvdb.com, now download images");
						Set<DetailsImage> imageSet = TheTvDb.getDownloadableImages(data, theTvDbImageDir);
						Log.d(LOGTAG, "Found " + imageSet.size() + " images which must be downloaded");
			        	for (DetailsImage image : imageSet) {
			        		TheTvDb.downloadImage(image);
			        	}
					} else {
						// Without series data the product is still saved and re-added to the list,
						// so its ID lookup result and TV show flag are recorded.
						p.setTitle(null);
						pds.addOrUpdate(p);
			        	DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(this.getApplicationContext()));
		        		content.removeItem(p.getEan());
		        		content.addItem(p);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ds.close();
		}
		pds.close();
    }

	/**
	 * Takes the last number in the title as the season: every character except digits and spaces
	 * is removed, and the rest is trimmed and split on single whitespace. Example: "Show 2 Disc 1"
	 * becomes "2  1", splits into "2", "" and "1", and yields 1. A title with no digits leaves an
	 * empty string, whose parse throws, so only the log line runs. The series data is stored
	 * whether or not a number was found.
	 */
	private void setSeasonNumber(Product p, TheTvDbDataSource ds, TheTvDbSeries data) {
		Log.d(LOGTAG, "Try to get the season number");
		// the season number is taken from the last number in the title
		String[] temp;
		try {
			String titleWithoutNonNumbers = p.getTitle().replaceAll("[^0-9 ]*", "").trim();
			temp = titleWithoutNonNumbers.split("\\s");
			Integer seasonNumber = Integer.valueOf(temp[temp.length - 1]);
			if (seasonNumber != null) {
		    	Log.d("SEASON_NR", "Found season number " + seasonNumber + " for title " + p.getTitle());
				p.setTheTvDbSeasonNumber(seasonNumber);
			} else {
				Log.d("SEASON_NR", "No season number found :(");
			}
		} catch (Exception e) {
			Log.d("SEASON_NR", "We don't have found a season number in the title " + p.getTitle());
		}
		Log.d(LOGTAG, "Add or update in DB");
    	ds.addOrUpdate(data);
	}

}
