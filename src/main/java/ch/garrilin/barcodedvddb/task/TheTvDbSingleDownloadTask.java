/*
 * Links one stored product, found by the key in params[0], to a TV series and stores the series
 * data and its images. It only runs while the product's dontQuery flag is false. It looks up a
 * series id by title if none is stored, sets the tvShow flag from the result and marks the product
 * dontQuery. Series data comes from TheTvDbDataSource or is downloaded. setSeasonNumber then takes
 * a season number from the title and saves the series. The product is saved and its DvdListContent
 * entry is replaced in both the found and not-found cases. On success, onPostExecute restarts the
 * detail activities listed in the static references set, or else the launching activity.
 */
package ch.garrilin.barcodedvddb.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.garrilin.barcodedvddb.activity.DVDDetailActivity;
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
import java.util.HashSet;
import java.util.Set;

public class TheTvDbSingleDownloadTask extends AsyncTask<String, Void, Boolean> {

	private static final String LOGTAG = "MBMS_TheTvDb_SingleDownloadTask";

	private Activity context;

	private File theTvDbImageDir;

	/**
	 * Static, so it is shared by all task instances. An activity stays here until
	 * unregisterActivity removes it.
	 */
	private static Set<DVDDetailActivity> references = new HashSet<>(1);

	public TheTvDbSingleDownloadTask(final Activity context) {
		this.context = context;
		// Downloaded series images are stored under images/thetvdb inside the app data root.
		theTvDbImageDir = new File(SettingsFragment.getAppDataRootDir(context), "/images/thetvdb/");
	}

	@Override
	protected Boolean doInBackground(String... params) {
		ProductDataSource pds = new ProductDataSource(context);
		pds.open();
		Product p = pds.get(params[0]);
		TheTvDbDataSource ds = new TheTvDbDataSource(context);
		ds.open();
		// The finally closes both data sources on every exit from the try.
		try {
			if (!p.isDontQuery()) {
				if (p.getTheTvDbId() == null) {
					// The lookup by title only happens when no id is stored yet, so an id that is
					// already known is reused.
					p.setTheTvDbId(TheTvDb.getSeriesId(p.getTitle()));
					if (p.getTheTvDbId() == null) {
						Log.d(LOGTAG, "Cannot retrieve TheTvDb ID for title " + p.getTitle());
						p.setTvShow(false);
					} else {
						Log.d(LOGTAG, "Found TheTvDbId " + p.getTheTvDbId() + " for title " + p.getTitle());
						p.setTvShow(true);
					}
				}

				// Set before both saves below, so a product whose lookup failed is also stored as
				// dontQuery and is not retried.
				p.setDontQuery(true);

				TheTvDbSeries data = null;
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
						// Cached data still goes through setSeasonNumber, because that also sets
						// the product's season number.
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
					// The title is kept in a local and put back after the save, so the list entry
					// added below keeps it.
					String title = p.getTitle();
					p.setTitle(null);
					pds.addOrUpdate(p);
					p.setTitle(title);
					DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(context));
					// Removing by EAN and then adding replaces the cached list entry with the
					// updated product.
					content.removeItem(p.getEan());
					content.addItem(p);

					Log.d(LOGTAG, "Series found on thetvdb.com, now download images");
					// Only the images returned for this directory are downloaded, one after
					// another on this background thread.
					final Set<DetailsImage> imageSet = TheTvDb.getDownloadableImages(data, theTvDbImageDir);
					Log.d(LOGTAG, "Found " + imageSet.size() + " images which must be downloaded");
					for (DetailsImage image : imageSet) {
						TheTvDb.downloadImage(image);
					}
					return true;
				} else {
					String title = p.getTitle();
					p.setTitle(null);
					pds.addOrUpdate(p);
					p.setTitle(title);
					DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(context));
					content.removeItem(p.getEan());
					content.addItem(p);
				}
			}
		} catch (Exception e) {
			// Any failure is printed and gives false, so no activity is restarted.
			e.printStackTrace();
		} finally {
			ds.close();
			pds.close();
		}
		return false;
	}

	private void setSeasonNumber(final Product p, final TheTvDbDataSource ds, final TheTvDbSeries data) {
		Log.d(LOGTAG, "Try to get the season number");
		try {
			// Every character except digits and spaces is removed, and the last number is used.
			// "Lost Season 3" becomes "3", "Series 2 Disc 1" gives 1, and "24 Season 2" gives
			// "24", "", "2", so the result is 2.
			String[] tokens = p.getTitle().replaceAll("[^0-9 ]*", "").trim().split("\\s");
			// A title with no digits leaves [""], and valueOf throws, so the catch below logs it
			// and leaves the season unset.
			Integer seasonNumber = Integer.valueOf(tokens[tokens.length-1]);
			if (seasonNumber != null) {
				Log.d("SEASON_NR", "Found season number " + seasonNumber + " for title " + p.getTitle());
				p.setTheTvDbSeasonNumber(seasonNumber);
			} else {
				Log.d("SEASON_NR", "No season number found :(");
			}
		} catch  (Exception e) {
			Log.d("SEASON_NR", "We don't have found a season number in the title " + p.getTitle());
		}
		Log.d(LOGTAG, "Add or update in DB");
		// The series data is saved whether or not a season number was found.
		ds.addOrUpdate(data);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			Log.d("TheTvDbSingleDownloadTask", "Refresh context");
			// When detail activities are registered, or context is null, each registered activity
			// is restarted with its own intent. Otherwise only the launching activity is
			// restarted.
			if (!(references.isEmpty()) || context == null) {
				for (DVDDetailActivity activity : references) {
					Log.d("TheTvDbSingleDownloadTask", "activity.recreate()");
					Intent i = activity.getIntent();
					activity.startActivity(i);
					activity.finish();
				}
			} else {
				if (context != null && !context.isFinishing()) {
					Log.d("TheTvDbSingleDownloadTask", "context.recreate()");
					// With bulk scan on (the default is off), the launching activity is not
					// restarted.
					boolean enableBulkScan = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_enable_bulkscan", false);
					if (!enableBulkScan) {
						Intent i = context.getIntent();
						context.startActivity(i);
						context.finish();
					}
				}
			}
		}
	}

	public static void registerActivity(DVDDetailActivity activity) {
		references.add(activity);
	}

	public static void unregisterActivity(DVDDetailActivity activity) {
		references.remove(activity);
	}
}
