/*
 * Tests the downloads that cover the whole collection. Each test starts the app through the Online
 * helpers, downloads a few products and triggers a bulk job, either from the settings screen or
 * directly through DownloadUtil. TestSupport.runStartedServices then runs the queued service, and
 * the products are read back to check their new ids and flags. After every test, tearDown settles
 * and sets the TMDb stub's error answer to 0; one test sets it to 503.
 */
package ch.garrilin.barcodedvddb.service;

import static ch.garrilin.barcodedvddb.service.Online.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.SettingsActivity;
import ch.garrilin.barcodedvddb.db.TmdbGenreDataSource;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.util.DownloadUtil;
import ch.garrilin.barcodedvddb.util.EanImageCache;
import stubs.web.StubServices;

/** The downloads for the whole collection. */
@RunWith(RobolectricTestRunner.class)
public class BulkDownloadTest {

	@After
	public void tearDown() {
		settle();
		StubServices.answerError("api.themoviedb.org", 0);
	}

	/** Switching TMDb on in the settings offers the import; it fetches the films and marks the series. */
	@Test
	public void tmdbBulkImport() {
		startApp();
		download(FILM, DVD);
		download(FILM_2, BLURAY);
		download(SERIES_S1, DVD);
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
		Preference tmdb = f.findPreference("key_tmdb_enable");
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		// Finds the TMDb switch's row in the preference list and clicks it as a tap would.
		// Switching it on asks whether to import data for the collection.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == tmdb) {
				list.performItemClick(null, i, 0);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_tmdb_bulk_import), shadowOf(ask).getMessage());
		// Accepting starts exactly one service, which fetches TMDb data for the films.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, TestSupport.runStartedServices());

		assertEquals(Long.valueOf(910001), product(FILM).getTmdbId());
		assertEquals("tt9910002", product(FILM_2).getImdbId());
		Product series = product(SERIES_S1); // "season" is on TMDb's blacklist
		// The series gets no TMDb id but is flagged as a series or collection.
		assertNull(series.getTmdbId());
		assertTrue(series.isTvSeriesOrCollection());
		// The import also stores the TMDb genre list, 19 entries from the stubbed service.
		TmdbGenreDataSource genres = new TmdbGenreDataSource(app());
		genres.open();
		assertEquals(19, genres.getAll().size());
		genres.close();
	}

	/** While TMDb answers 503: the import ends normally, the film stays without TMDb data. */
	@Test
	public void tmdbBulkImportWhileTmdbFails() {
		startApp();
		download(FILM, DVD);
		setPref("key_tmdb_enable", true);
		// With TMDb answering 503 the job still runs to its end and leaves the film without a TMDb
		// id.
		StubServices.answerError("api.themoviedb.org", 503);
		DownloadUtil.downloadTmdbInfos(app());
		assertEquals(1, TestSupport.runStartedServices());
		assertNull(product(FILM).getTmdbId());
	}

	/** TheTVDB data for every TV product without it. */
	@Test
	public void theTvDbBulkDownload() {
		startApp();
		download(SERIES_S1, DVD);
		// Neither series product has TheTVDB data yet; the second must be matched to season 2.
		download("4099991000096", DVD);
		setPref("key_thetvdb_enable", true);
		DownloadUtil.downloadTheTvDbInfo(app());
		assertEquals(1, TestSupport.runStartedServices());
		assertEquals(Long.valueOf(700001), product(SERIES_S1).getTheTvDbId());
		assertEquals(Integer.valueOf(2), product("4099991000096").getTheTvDbSeasonNumber());
		assertTrue(product(SERIES_S1).isTvShow());
	}

	/** Covers for every product without one; needs a network. */
	@Test
	public void missingCovers() {
		startApp();
		// With no network the cover job starts no service and only shows a toast.
		network(null);
		download(FILM, DVD);
		download(UNKNOWN, DVD);
		DownloadUtil.downloadMissingCoverImages(app());
		assertEquals(0, TestSupport.runStartedServices());
		assertEquals(app().getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());

		// On Wi-Fi the job runs once. The known film gets a non-empty cover; the unknown product
		// gets none but is recorded in EanImageCache as queried.
		network(ConnectivityManager.TYPE_WIFI);
		DownloadUtil.downloadMissingCoverImages(app());
		assertEquals(1, TestSupport.runStartedServices());
		assertTrue(cover(FILM).length() > 0);
		assertFalse(cover(UNKNOWN).exists());
		assertTrue(EanImageCache.fileQueriedOnce(UNKNOWN));
	}
}
