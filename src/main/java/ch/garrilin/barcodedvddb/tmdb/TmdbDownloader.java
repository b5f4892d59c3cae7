/*
 * Downloads one movie with its images. It resolves a tmdb id from the title when none is given,
 * fetches the details through Tmdb, plans image files under the app data folder, and downloads
 * each missing file in turn. Blacklisted titles and unresolved ids yield null.
 */
package ch.garrilin.barcodedvddb.tmdb;

import android.content.Context;
import android.util.Log;

import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.DetailsImage;
import ch.garrilin.barcodedvddb.tmdb.model.Movie;

import java.io.File;
import java.util.Set;

public final class TmdbDownloader {

    private String title;
    private Long movieId;

    public TmdbDownloader(String title, Long movieId) {
        this.title = title;
        this.movieId = movieId;
    }

    public Movie download(Context context) {

        try {
            // A null or non-positive id counts as missing. The resolved id is stored in the field,
            // so a later call skips the search. The title must then be non-empty, or
            // IllegalArgumentException propagates.
            if (movieId == null || movieId <= 0) {
                this.movieId = Tmdb.getTmdbId(title);
                if (movieId == null) {
                    return null;
                }
            }
            Movie movie = Tmdb.getMovie(this.movieId);
            if (movie == null) {
                Log.d("TmdbDownloader", "No movie found");
            } else {
                Set<DetailsImage> imageSet = Tmdb.getDownloadableImages(movie,
                        new File(SettingsFragment.getAppDataRootDir(context), "/images/tmdb/"));
                for (DetailsImage image : imageSet) {
                    // downloadImage swallows download failures, so the movie is returned even when
                    // some images are missing.
                    Tmdb.downloadImage(image);
                }
                return movie;
            }
        } catch (TmdbBlackListedException ble) {
            Log.d(getClass().getSimpleName(), "Cannot download tmdb movie: " + ble.getMessage());
        }

        return null;
    }
}
