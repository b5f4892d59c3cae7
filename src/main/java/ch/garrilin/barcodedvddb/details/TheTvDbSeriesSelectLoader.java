/*
 * Searches thetvdb.com by the title given at construction, off the main thread. The resulting
 * list, or null when nothing is found, goes unchanged to the loader callbacks.
 */
package ch.garrilin.barcodedvddb.details;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import ch.garrilin.barcodedvddb.thetvdb.TheTvDb;
import ch.garrilin.barcodedvddb.thetvdb.model.Series;

import java.util.List;

/**
 * Loads the series found on thetvdb.com for a title.
 */
public class TheTvDbSeriesSelectLoader extends AsyncTaskLoader<List<Series>> {
    private String title;

    /**
     * Without the title argument, the search receives a null title.
     */
    public TheTvDbSeriesSelectLoader(Context context) {
        super(context);
    }

    public TheTvDbSeriesSelectLoader(Context context, String title) {
        this(context);
        this.title = title;
        Log.d(this.getClass().getSimpleName(), "title = " + title);
    }

    @Override
    public List<Series> loadInBackground() {
        // A null result is passed through as is, so callbacks must handle null as well as an empty
        // list.
        List<Series> series = TheTvDb.searchSeries(title);
        if (series != null) {
            Log.d("loadInBackground", series.toString());
        } else {
            Log.d("loadInBackground", "No data found on thetvdb.com");
        }
        return series;
    }
}
