/*
 * Stores genre names per language in the GENRE table. addOrUpdate tries an insert and updates by
 * ID when that fails. getAll lists the genres for the device language, and search reads GENRE_VIEW
 * filtered by language and a TMDB id. Every read goes through fillData, so rows must come back in
 * the order ID, NAME, LANGUAGE.
 */
package ch.garrilin.barcodedvddb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import ch.garrilin.barcodedvddb.model.TmdbGenre;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TmdbGenreDataSource extends AbstractDataSource<Long, TmdbGenre> {

    private static final String[] columns = {
            "ID",
            "NAME",
            "LANGUAGE"
    };

    public TmdbGenreDataSource(Context context) {
        super(context);
    }

    @Override
    public boolean addOrUpdate(TmdbGenre entry) {
        boolean inserted = false;
        ContentValues values = new ContentValues();

        values.put("ID", entry.getId());
        values.put("NAME", entry.getName());
        values.put("LANGUAGE", entry.getLanguage());

        try {
            // insert
            database.insertOrThrow("GENRE", null, values);
            // Reached only when the insert succeeds, so the result is true for a new row and false
            // after an update.
            inserted = true;
        } catch (SQLException e) {
            // update
            database.update("GENRE", values, "ID=?", new String[]{entry.getId() + ""});
        }

        return inserted;
    }

    @Override
    public TmdbGenre get(Long id) {
        Cursor cursor = null;

        try {
            cursor = database.query("GENRE", columns, "ID=?", new String[]{id + ""}, null, null, null);

            // Returns null when no genre has this ID.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return fillData(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void delete(Long id) {
        database.delete("GENRE", "ID=?", new String[]{id + ""});
    }

    @Override
    public List<TmdbGenre> getAll() {
        Cursor cursor = null;

        try {
            // Locale.getDefault().getLanguage() gives the device language code, e.g. "de" on a
            // German device, so only genres stored with that exact code are listed and no fallback
            // language is tried.
            cursor = database.query("GENRE", columns, "LANGUAGE = ?", new String[]{Locale.getDefault().getLanguage()}, null, null, null);

            List<TmdbGenre> genreList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                genreList.add(fillData(cursor));
            }

            return genreList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public List<TmdbGenre> search(String... queryArguments) {
        Cursor cursor = null;

        try {
            // Expects two arguments, a language code first and a TMDB id second; fewer than two
            // throws ArrayIndexOutOfBoundsException.
            cursor = database.query("GENRE_VIEW", columns, "LANGUAGE = ? AND TMDB_ID = ?", new String[]{queryArguments[0], queryArguments[1]}, null, null, null);

            List<TmdbGenre> genreList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                genreList.add(fillData(cursor));
            }

            return genreList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public TmdbGenre fillData(Cursor cursor) {
        TmdbGenre result = new TmdbGenre();

        // ID, NAME, LANGUAGE
        result.setId(cursor.getLong(0));
        result.setName(cursor.getString(1));
        result.setLanguage(cursor.getString(2));

        return result;
    }
}
