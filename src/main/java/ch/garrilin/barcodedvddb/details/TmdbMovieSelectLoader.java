/*
 * Searches movies by the given title in the background and, before returning the list, fetches
 * backdrop and poster thumbnails for each result into images/tmdb/thumb under the app data root.
 */
package ch.garrilin.barcodedvddb.details;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.tmdb.Tmdb;
import ch.garrilin.barcodedvddb.tmdb.TmdbBlackListedException;
import ch.garrilin.barcodedvddb.tmdb.model.Movie;

import java.io.File;
import java.util.List;

public class TmdbMovieSelectLoader extends AsyncTaskLoader<List<Movie>> {
	/**
	 * Stays null when the context-only constructor is used and is passed to the search as it is.
	 */
	private String title;  
	
	public TmdbMovieSelectLoader(Context context) {  
		super(context);  
	}
	
	public TmdbMovieSelectLoader(Context context, String title) {  
		this(context);
		this.title = title;
		Log.d("TmdbMovieSelectLoader", "title = "+title);
	}

	@Override
	public List<Movie> loadInBackground() {
		List<Movie> list;
		try {
			list = Tmdb.searchMovie(title);
			File dirToSave = new File(
					SettingsFragment.getAppDataRootDir(getContext()),
					"/images/tmdb/thumb/");
			// An already existing directory is fine, as the result is not checked.
			dirToSave.mkdirs();
			for (Movie movie : list) {
				Tmdb.getDownloadableBackdropImageThumbs(movie, dirToSave);
				Tmdb.getDownloadablePosterImageThumbs(movie, dirToSave);
			}
			Log.d("loadInBackground", list.toString());
		} catch (TmdbBlackListedException e) {
			Log.d("loadInBackground", e.getMessage());
			// A blacklisted search returns null, which the list fragment handles like an empty
			// result.
			list = null;
		}
		return list;
	}
}
