/*
 * Fetches TMDb details for one product in the background, keyed by the string in params[0].
 * doInBackground loads the product and looks up a TMDb id from its title when none is stored. It
 * then downloads the movie's images under images/tmdb/ and saves both the product and the movie
 * record. onPostExecute reloads or closes the calling activity on success, or passes the same key
 * to the TheTvDb download on failure.
 */
package ch.garrilin.barcodedvddb.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.TmdbMovieDataSource;
import ch.garrilin.barcodedvddb.details.TmdbSelectMovieActivity;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.DetailsImage;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.TmdbMovie;
import ch.garrilin.barcodedvddb.tmdb.Tmdb;
import ch.garrilin.barcodedvddb.tmdb.TmdbBlackListedException;
import ch.garrilin.barcodedvddb.tmdb.model.Movie;
import ch.garrilin.barcodedvddb.util.DownloadUtil;

import java.io.File;
import java.util.Date;
import java.util.Set;

public class TmdbSingleDownloadTask extends AsyncTask<String, Void, Boolean> {

	private Activity context;
	/**
	 * Kept from doInBackground so onPostExecute, which only receives the result, can pass the same
	 * product key to the TheTvDb download.
	 */
	private String[] mParams;

	public TmdbSingleDownloadTask(Activity context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		mParams = params;

		ProductDataSource pds = new ProductDataSource(context);
		pds.open();
		Product p = pds.get(params[0]);

		TmdbMovieDataSource tmds = new TmdbMovieDataSource(context);
		tmds.open();

		Date now = new Date();
		try {
			// Query movie if neccessary
			if (!p.isDontQuery()) {
				if (p.getTmdbId() == null) {
					p.setTmdbId(Tmdb.getTmdbId(p.getTitle()));

					// No id found: the product is saved with the query time, but dontQuery is left
					// unset. Returning false makes onPostExecute try TheTvDb instead.
					if (p.getTmdbId() == null) {
						Log.d("MBMS_TMDB_DownloadService", "Cannot retrieve TMDb ID for title " + p.getTitle());
						p.setTmdbQueryTimestamp(now);
						p.setTitle(null);
						pds.addOrUpdate(p);

						return false;
					} else {
						Log.d("MBMS_TMDB_DownloadService", "Found TMDb ID " + p.getTmdbId() + " for title "
								+ p.getTitle());
					}
				}

				// Set before the fetch, so each later save stores the product as already queried.
				// This includes the blacklist branch when getMovie throws.
				p.setDontQuery(true);

				Movie m = Tmdb.getMovie(p.getTmdbId());
				if (m != null) {
					File appRootDir = SettingsFragment.getAppDataRootDir(context);
					Set<DetailsImage> imageSet = Tmdb.getDownloadableImages(m,
							new File(appRootDir.getAbsolutePath() + "/images/tmdb/"));
					for (DetailsImage image : imageSet) {
						Tmdb.downloadImage(image);
					}

					p.setImdbId(m.getImdbId());
					p.setTmdbQueryTimestamp(now);
					p.setTmdbForceQuery(false);
					p.setTitle(null);

					pds.addOrUpdate(p);
					tmds.addOrUpdate(new TmdbMovie(m));
					return true;
				} else {
					p.setTmdbQueryTimestamp(now);
					p.setTitle(null);
					pds.addOrUpdate(p);
				}
			}
		} catch (TmdbBlackListedException e) {
			// blacklisted movie
			Log.d("MBMS_TMDB_DownloadService", "Movie " + p.getTitle() + " is blacklisted");
			// A blacklisted title is flagged as a TV series or collection and saved. The method
			// then returns false, so TheTvDb is tried next.
			p.setTmdbQueryTimestamp(now);
			p.setTvSeriesOrCollection(true);
			p.setTitle(null);
			pds.addOrUpdate(p);
		} finally {
			// Closed in finally so the early returns also release both data sources.
			tmds.close();
			pds.close();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			if (context instanceof TmdbSelectMovieActivity) {
				context.finish();
			} else {
				if (!context.isFinishing()) {
					boolean enableBulkScan = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
							"key_enable_bulkscan", false);
					// With bulk scan off, the activity is restarted with its own intent and the
					// old instance is finished, so the updated product is shown. With bulk scan
					// on, nothing happens.
					if (!enableBulkScan) {
						Intent i = context.getIntent();
						context.startActivity(i);
						context.finish();
					}
				}
			}
		} else {
			DownloadUtil.downloadTheTvDbInfoInBackground(context, mParams[0]);
		}
	}

}
