/*
 * Caches series and their episodes in the THETVDB_SERIES and THETVDB_EPISODES tables. addOrUpdate
 * writes one series row and one row per episode, trying an insert first and falling back to an
 * update by ID when the insert throws. get reads the series row and then its episodes, linked
 * through the episode SERIES_ID column holding the series ID. delete removes both and clears the
 * series actors and genres from FTS_FULLINFO. The list, search and generic fillData overrides
 * return null, so series are read only through get.
 */
package ch.garrilin.barcodedvddb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import ch.garrilin.barcodedvddb.model.TheTvDbSeries;
import ch.garrilin.barcodedvddb.thetvdb.model.Episode;
import ch.garrilin.barcodedvddb.thetvdb.model.Series;

import java.util.ArrayList;
import java.util.List;

public class TheTvDbDataSource extends AbstractDataSource<Long, TheTvDbSeries> {

    /**
     * fillSeriesData reads these by position, so any change to this order must be repeated there;
     * index 0 is the row ID that get filters on.
     */
    private static final String[] SERIES_COLUMNS = {
            "ID",
            "ACTORS",
            "GENRES",
            "IMDB_ID",
            "LANGUAGE",
            "OVERVIEW",
            "RATING",
            "RATING_COUNT",
            "RUNTIME",
            "SERIES_ID",
            "SERIES_NAME",
            "BANNER",
            "FANART",
            "POSTER"
    };

    /**
     * fillEpisodeData reads these by position, 0 through 15, so both must change together.
     */
    private static final String[] EPISODE_COLUMNS = {
            "ID",
            "EPISODE_NUMBER",
            "LANGUAGE",
            "OVERVIEW",
            "RATING",
            "RATING_COUNT",
            "SEASON_NUMBER",
            "IMAGEFILENAME",
            "SEASON_ID",
            "SERIES_ID",
            "DVD_CHAPTER",
            "DVD_DISC_ID",
            "DVD_SEASON",
            "DVD_EPISODE_NUMBER",
            "IMDB_ID",
            "EPISODE_NAME"

    };

    public TheTvDbDataSource(Context context) {
        super(context);
    }

    @Override
    public boolean addOrUpdate(TheTvDbSeries entry) {
        Series s = entry.getSeries();

        // Fill the values
        ContentValues values = new ContentValues();
        ContentValues ftsValues = new ContentValues();

        values.put("ID", s.getId());

        values.put("ACTORS", s.getActors());
        ftsValues.put("THETVDB_SERIES_ACTORS", s.getActors());

        values.put("GENRES", s.getGenre());
        ftsValues.put("THETVDB_SERIES_GENRES", s.getGenre());

        values.put("IMDB_ID", s.getImdbId());
        values.put("LANGUAGE", s.getLanguage());
        values.put("OVERVIEW", s.getOverview());
        values.put("RATING", s.getRating());
        values.put("RATING_COUNT", s.getRatingCount());
        values.put("RUNTIME", s.getRuntime());
        values.put("SERIES_ID", s.getSeriesID());
        values.put("SERIES_NAME", s.getSeriesName());
        values.put("BANNER", s.getBanner());
        values.put("FANART", s.getFanart());
        values.put("POSTER", s.getPoster());

        try {
            // insert
            database.insertOrThrow("THETVDB_SERIES", null, values);
        } catch (SQLException e) {
            // update
            database.update("THETVDB_SERIES", values, "ID=?", new String[]{s.getId() + ""});
        }

        // Fill the episodes
        for (Episode e : entry.getEpisodes()) {
            // Each episode gets its own insert-or-update keyed by its own ID, so episodes already
            // stored but absent from this entry are left in place.
            ContentValues episodeValues = new ContentValues();

            episodeValues.put("ID", e.getId());
            episodeValues.put("EPISODE_NUMBER", e.getEpisodeNumber());
            episodeValues.put("LANGUAGE", e.getLanguage());
            episodeValues.put("OVERVIEW", e.getOverview());
            episodeValues.put("RATING", e.getRating());
            episodeValues.put("RATING_COUNT", e.getRatingCount());
            episodeValues.put("SEASON_NUMBER", e.getSeasonNumber());
            episodeValues.put("IMAGEFILENAME", e.getFilename());
            episodeValues.put("SEASON_ID", e.getSeasonId());
            episodeValues.put("SERIES_ID", e.getSeriesId());
            episodeValues.put("DVD_CHAPTER", e.getDvdChapter());
            episodeValues.put("DVD_DISC_ID", e.getDvdDiscId());
            episodeValues.put("DVD_SEASON", e.getDvdSeason());
            episodeValues.put("DVD_EPISODE_NUMBER", e.getDvdEpisodeNumber());
            episodeValues.put("IMDB_ID", e.getImdbId());
            episodeValues.put("EPISODE_NAME", e.getEpisodeName());

            try {
                // insert
                database.insertOrThrow("THETVDB_EPISODES", null, episodeValues);
            } catch (SQLException exception) {
                // update
                database.update("THETVDB_EPISODES", episodeValues, "ID=?", new String[]{e.getId() + ""});
            }
        }

        // Returns true whether rows were inserted or updated, so callers cannot tell the two
        // apart. No backup notification is sent from this class.
        return true;
    }

    @Override
    public TheTvDbSeries get(Long id) {
        TheTvDbSeries tvDbSeries = null;
        Cursor cursor = null;

        try {
            cursor = database.query("THETVDB_SERIES", SERIES_COLUMNS, "ID=?", new String[]{id + ""}, null, null, null);

            // No matching row leaves the result null; only a found series has its episodes loaded.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                tvDbSeries = fillSeriesData(cursor);
                Series series = tvDbSeries.getSeries();

                // Fetch the episodes
                if (series != null) {
                    // A series without episodes gets an empty episode list.
                    tvDbSeries.setEpisodes(getEpisodes(series.getId()));
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tvDbSeries;
    }

    private ArrayList<Episode> getEpisodes(Long seriesId) {
        ArrayList<Episode> resultList = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Both sort keys are ascending, so season 1 episode 2 comes before season 2 episode 1.
            cursor = database.query("THETVDB_EPISODES", EPISODE_COLUMNS, "SERIES_ID=?", new String[]{seriesId + ""}, null, null, "SEASON_NUMBER, EPISODE_NUMBER ASC");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Walks from the first row until past the last, building one Episode per row.
                while (!cursor.isAfterLast()) {
                    Episode e = fillEpisodeData(cursor);
                    resultList.add(e);
                    cursor.moveToNext();
                }
            } else {
                // A series without episodes gives an empty list, which callers iterate as is.
                return resultList;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultList;
    }

    @Override
    public void delete(Long id) {
        // Episode rows are matched on SERIES_ID equal to the deleted series ID, the same link that
        // get uses to load them.
        super.delete(id, "THETVDB_SERIES");

        // Delete also all episodes related to this series
        database.delete("THETVDB_EPISODES", "SERIES_ID=?", new String[]{id.toString()});

        // Remove genres and actors from FTS table
        ContentValues ftsValues = new ContentValues();
        ftsValues.putNull("THETVDB_SERIES_ACTORS");
        ftsValues.putNull("THETVDB_SERIES_GENRES");
        // The full-text rows stay; only the two series columns are set to null on rows whose
        // THETVDB_ID is this series ID.
        database.update("FTS_FULLINFO", ftsValues, "THETVDB_ID=?", new String[]{id.toString()});
    }

    @Override
    public List<TheTvDbSeries> getAll() {
        return null;
    }

    @Override
    public List<TheTvDbSeries> search(String... queryArguments) {
        return null;
    }

    @Override
    public TheTvDbSeries fillData(Cursor cursor) {
        return null;
    }

    /**
     * Builds a Series from one row in SERIES_COLUMNS order and wraps it; get sets the episode list
     * afterwards.
     */
    private TheTvDbSeries fillSeriesData(Cursor cursor) {
        Series series = new Series();

        // id, actor, genre, imdb_id, language, overview, rating, ratingcount, runtime, seriesid, seriesname, banner, fanart, poster
        series.setId(cursor.getLong(0));
        series.setActors(cursor.getString(1));
        series.setGenre(cursor.getString(2));
        series.setImdbId(cursor.getString(3));
        series.setLanguage(cursor.getString(4));
        series.setOverview(cursor.getString(5));
        series.setRating(cursor.getDouble(6));
        series.setRatingCount(cursor.getLong(7));
        series.setRuntime(cursor.getInt(8));
        series.setSeriesID(cursor.getLong(9));
        series.setSeriesName(cursor.getString(10));
        series.setBanner(cursor.getString(11));
        series.setFanart(cursor.getString(12));
        series.setPoster(cursor.getString(13));

        TheTvDbSeries result = new TheTvDbSeries();

        result.setSeries(series);

        return result;
    }

    /**
     * Builds one Episode from the current row only; moving the cursor is left to getEpisodes.
     */
    private Episode fillEpisodeData(Cursor cursor) {
        Episode e = new Episode();

        // Column order as in EPISODE_COLUMNS
        e.setId(cursor.getLong(0));
        e.setEpisodeNumber(cursor.getInt(1));
        e.setLanguage(cursor.getString(2));
        e.setOverview(cursor.getString(3));
        e.setRating(cursor.getDouble(4));
        e.setRatingCount(cursor.getLong(5));
        e.setSeasonNumber(cursor.getInt(6));
        e.setFilename(cursor.getString(7));
        e.setSeasonid(cursor.getLong(8));
        e.setSeriesId(cursor.getLong(9));
        e.setDvdChapter(cursor.getString(10));
        e.setDvdDiscId(cursor.getString(11));
        e.setDvdSeason(cursor.getString(12));
        e.setDvdEpisodenumber(cursor.getString(13));
        e.setImdbId(cursor.getString(14));
        e.setEpisodeName(cursor.getString(15));

        return e;
    }
}
