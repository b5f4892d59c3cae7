/*
 * Fills the TMDb genre table once, then handles each product not yet linked to TMDb. For each, it
 * finds the ID by title, fetches the movie, downloads its images and saves both the product and
 * the movie, reporting progress in one notification. Every product handled in a run gets the same
 * query timestamp, taken before the loop. A blacklisted movie is marked as a series or collection
 * instead, and each product advances the progress counter exactly once, whichever path it takes.
 */
package ch.garrilin.barcodedvddb.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.TmdbGenreDataSource;
import ch.garrilin.barcodedvddb.db.TmdbMovieDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.DetailsImage;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.TmdbGenre;
import ch.garrilin.barcodedvddb.model.TmdbMovie;
import ch.garrilin.barcodedvddb.tmdb.Tmdb;
import ch.garrilin.barcodedvddb.tmdb.TmdbBlackListedException;
import ch.garrilin.barcodedvddb.tmdb.model.Genre;
import ch.garrilin.barcodedvddb.tmdb.model.Movie;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass that downloads TMDb genres, movie data and
 * images for products not yet related to TMDb.
 */
public class TmdbDownloadService extends IntentService {

	public static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";
	
	private static final int NOTIFICATION_ID = 223452235;

	private File tmdbImageDir;

    public TmdbDownloadService() {
        super("MBMS TMDb Download Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Resolved here, not in the constructor: the service has no context before it is created.
        // A leading "/" in the child string still resolves under the app data root.
        tmdbImageDir = new File(SettingsFragment.getAppDataRootDir(this), "/images/tmdb/");
    	
    	// check for tmdb genres
    	TmdbGenreDataSource gds = new TmdbGenreDataSource(this.getApplicationContext());
    	gds.open();
    	
    	List<TmdbGenre> tmdbGenres = gds.getAll();
    	
    	// Genres are fetched only when the table is empty, and each is tagged with the device's
    	// current language code, such as "en".
    	if (tmdbGenres == null || tmdbGenres.isEmpty()) {
    		String language = Locale.getDefault().getLanguage();
    		List<Genre> genres = Tmdb.getGenres();
			for (Genre genre : genres) {
				TmdbGenre tmdbGenre = new TmdbGenre(genre);
				tmdbGenre.setLanguage(language);
				gds.addOrUpdate(tmdbGenre);
			}
    	}
    	
    	gds.close();

   		ProductDataSource pds = new ProductDataSource(this.getApplicationContext());
   		pds.open();
   		List<Product> toDownloadList = pds.getTmdbUnrelatedMovieList();
   		
   		NotificationManager mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
   	    Notification.Builder mBuilder = new Notification.Builder(getApplicationContext());
   	    // The number of products to process appears in the notification title.
   	    mBuilder.setContentTitle(getResources().getString(R.string.notification_tmdb_download_title, toDownloadList.size())).setSmallIcon(R.drawable.av_download);
   	    Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        inboxStyle.setBigContentTitle(getResources().getString(R.string.notification_tmdb_download_title, toDownloadList.size()));
        inboxStyle.setSummaryText(getResources().getString(R.string.notification_check_loanservice_summary));
   		
   		if (toDownloadList != null && !toDownloadList.isEmpty()) {
   			
   			// Starts the bar at 0 of N before any product is handled.
   			mBuilder.setContentInfo("0").setProgress(toDownloadList.size(), 0, false);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
   			
   			TmdbMovieDataSource tmds = new TmdbMovieDataSource(this.getApplicationContext());
   			tmds.open();
   			Date now = new Date();
   			// Counts handled products, starting at 1 so the first finished product shows 1 of N.
   			int progress = 1;
   			for (Product p : toDownloadList ) {   				
   				
   				try {
   					
   					if (p.getTmdbId() == null) {	
   						// Set only when a title search is needed; it becomes visible with the next
   						// notify.
   						mBuilder.setContentText(p.getTitle());
				        p.setTmdbId(Tmdb.getTmdbId(p.getTitle()));
					    if (p.getTmdbId() == null) {
					        Log.d("MBMS_TMDB_DownloadService", "Cannot retrieve TMDb ID for title " + p.getTitle());
					    	// When no ID is found, this path updates progress itself and
					    	// continues, skipping the update at the end of the loop, so the
					    	// counter still rises once per product. The timestamp records that the
					    	// lookup was tried.
					    	mBuilder.setProgress(toDownloadList.size(), progress, false);
					    	mBuilder.setContentInfo(String.valueOf(progress));
					    	mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
					    	p.setTmdbQueryTimestamp(now);
					    	p.setTitle(null);
					    	pds.addOrUpdate(p);
					    	progress++;
					    	continue;
					    } else {
					        Log.d("MBMS_TMDB_DownloadService", "Found TMDb ID " + p.getTmdbId() + " for title " + p.getTitle());
					    }
				    }
												
					Movie movie = Tmdb.getMovie(p.getTmdbId());
					
					if (movie != null) {
				        // Images are downloaded before the product and movie rows are saved.
				        for (DetailsImage image : Tmdb.getDownloadableImages(movie, tmdbImageDir)) {
				        	Tmdb.downloadImage(image);
				        }
				        
				        p.setImdbId(movie.getImdbId());
				        p.setTmdbQueryTimestamp(now);
				        // The force flag is cleared only on this path, where a movie was returned.
				        p.setTmdbForceQuery(false);
				        
				        p.setTitle(null);
				        pds.addOrUpdate(p);
				        
				        tmds.addOrUpdate(new TmdbMovie(movie));
				    } else {
						// A null movie still gets the timestamp, so the product records a
						// completed query.
						p.setTmdbQueryTimestamp(now);
				        p.setTitle(null);
				        pds.addOrUpdate(p);
					}
					
				} catch (TmdbBlackListedException e) {
					// The blacklisted product is flagged as a TV series or collection and saved
					// with the timestamp, then falls through to the normal progress update.
					Log.d("MBMS_TMDB_DownloadService", "Movie " + p.getTitle() + " is blacklisted");
					p.setTmdbQueryTimestamp(now);
					p.setTvSeriesOrCollection(true);
			        p.setTitle(null);
			        pds.addOrUpdate(p);
				}   				
   				
			    mBuilder.setProgress(toDownloadList.size(), progress, false);
	            mBuilder.setContentInfo(String.valueOf(progress));
	            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
	            progress++;
   			}
   			
   			tmds.close();
   			
   			// A maximum of 0 removes the bar, the info text switches to the done message, and the
   			// last title is cleared.
   			mBuilder.setProgress(0, 0, false);
   			mBuilder.setContentInfo(getResources().getString(R.string.tmdb_all_data_downloaded));
   			mBuilder.setContentText(null);
   			mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
   		}
   		pds.close();
    }
}
