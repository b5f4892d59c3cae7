/*
 * Records, in a private preferences file, the device language that TMDb genres were last stored
 * for. updateGenres returns true and saves the new language on first use or on any change; for
 * example, stored "en" with locale "de" returns true and stores "de".
 */
package ch.garrilin.barcodedvddb.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class TmdbPreferences {

	private static final String PREFS_NAME = "MbmsTmdbPreferences";
	private static final String GENRE_LANG = "tmdbGenreLanguage";

	public static boolean updateGenres(Context context) {
		boolean updated = false;
		String lang = Locale.getDefault().getLanguage();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String tmdbGenLang = settings.getString(GENRE_LANG, "undefined");

		if (!tmdbGenLang.equals(lang)) {
			updated = true;
			settings.edit().putString(GENRE_LANG, lang).commit();
		}

		return updated;
	}

}
