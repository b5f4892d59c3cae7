/*
 * Checks each kind of product details page under Robolectric. The Online helpers start the app
 * with one lookup switched on and download a product from the stubbed services. open builds the
 * details activity for an EAN and idles the main looper, and tabs joins the action bar tab labels
 * so one assertion checks which pages appear. yes confirms the latest dialog, startedFrom builds
 * the activity a click recorded after checking its class, and listOf waits for results and lays
 * the list out so its rows exist. Menu tests check the intents the activity starts, or the
 * services run and the ids they store.
 */
package ch.garrilin.barcodedvddb.details;

import static ch.garrilin.barcodedvddb.service.Online.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.DVDDetailActivity;
import ch.garrilin.barcodedvddb.db.AbstractDataSource;
import ch.garrilin.barcodedvddb.dialog.InstallSoftwareDialogFragment;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import ch.garrilin.barcodedvddb.tmdb.Tmdb;
import ch.garrilin.barcodedvddb.tmdb.model.Movie;

/** The details pages of each content type, and the actions of their menus. */
@RunWith(RobolectricTestRunner.class)
public class DetailsPagesTest {

	@After
	public void tearDown() {
		settle();
	}

	private static DVDDetailActivity open(String ean) {
		DVDDetailActivity a = Robolectric.buildActivity(DVDDetailActivity.class,
				new Intent(app(), DVDDetailActivity.class).putExtra("ean", ean)).setup().get();
		// The looper is idled after setup so work the activity posted to the main thread has run
		// before its views are read.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String tabs(Activity a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getActionBar().getTabCount(); i++) {
			// No separator goes before the first label, so three tabs give "Overview|Movie|Cast".
			sb.append(i == 0 ? "" : "|").append(a.getActionBar().getTabAt(i).getText());
		}
		return sb.toString();
	}

	/** Taps the positive button of the dialog on screen. */
	private static void yes() {
		// The looper is idled first so the dialog opened by the preceding menu click is showing
		// before its button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T startedFrom(Activity a, Class<T> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Fails at once if the click started a different activity than expected.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static ListView listOf(Activity a) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Results arrive asynchronously, so the test waits for a non-empty adapter. Measuring and
		// laying out at 480 by 800 then creates the child views that getChildAt reads.
		TestSupport.idleUntil("results", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** Cover, TMDb details and cast; tapping an actor searches the collection for the name. */
	@Test
	public void movie() {
		startApp("key_tmdb_enable");
		download(FILM, DVD);
		DVDDetailActivity a = open(FILM);
		// With TMDb on, the Movie and Cast tabs follow Overview.
		assertEquals("Overview|Movie|Cast", tabs(a));
		assertTrue(showsImage((ImageView) a.findViewById(R.id.imageViewDvdCover)));
		assertEquals(FILM, text(a, R.id.dvdEanValue));
		assertEquals("Midnight Orchard", text(a, R.id.tmdb_title));
		assertEquals("104 min", text(a, R.id.tmdb_length));
		assertEquals("Some trees keep secrets.", text(a, R.id.tmdb_tagline));
		ListView cast = (ListView) a.findViewById(R.id.tmdb_cast_list);
		assertEquals(2, cast.getAdapter().getCount());
		assertEquals("Lena Hartwell", text(a, R.id.tmdb_cast_character));

		// Clicking the first cast row starts a search intent for the actor's name. Building
		// ListTabActivity from that intent must list the one product the actor appears in.
		cast.performItemClick(cast.getChildAt(0), 0, 0);
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("Ada Brennick", search.getStringExtra(SearchManager.QUERY));
		ListTabActivity found = Robolectric.buildActivity(ListTabActivity.class, search).setup().get();
		ListView list = listOf(found);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Midnight Orchard", ((TextView) list.getChildAt(0).findViewById(R.id.row_label)).getText());
	}

	@Test
	public void series() {
		startApp("key_thetvdb_enable");
		download(SERIES_S1, DVD);
		DVDDetailActivity a = open(SERIES_S1);
		assertEquals("Overview|TV show|Season", tabs(a));
		assertEquals("Tidewater Station", text(a, R.id.thetvdb_series_title));
		assertEquals("Drama / Mystery", text(a, R.id.thetvdb_genre));
		// The banner is loaded asynchronously, so the check waits until it shows.
		TestSupport.idleUntil("banner", () -> showsImage((ImageView) a.findViewById(R.id.thetvdb_seriesbanner)));
		ListView episodes = (ListView) a.findViewById(R.id.thetvdb_episode_list);
		assertEquals(2, episodes.getAdapter().getCount()); // season 1 only
		assertEquals("The Second Tide", ((TextView) episodes.getChildAt(1).findViewById(R.id.title)).getText());
	}

	/** A stored series without episodes (none aired yet) opens with an empty season page. */
	@Test
	public void seriesWithoutEpisodes() {
		startApp("key_thetvdb_enable");
		download(SERIES_S1, DVD);
		// Reads the shared helper from AbstractDataSource's static connector field to empty the
		// episode table directly, as if no episode had aired.
		SQLiteOpenHelper db = ReflectionHelpers.getStaticField(AbstractDataSource.class, "connector");
		db.getWritableDatabase().execSQL("DELETE FROM THETVDB_EPISODES");
		DVDDetailActivity a = open(SERIES_S1);
		assertEquals("Overview|TV show|Season", tabs(a));
		assertEquals(0, ((ListView) a.findViewById(R.id.thetvdb_episode_list)).getAdapter().getCount());
	}

	/** A season without its wide image shows the series banner; an episode without an image still gets its row. */
	@Test
	public void seriesWithoutSeasonOrEpisodeImage() {
		startApp("key_thetvdb_enable");
		download("4099991000096", DVD);
		// With this product's season image deleted, the page must fall back to the series banner.
		// The banner still becomes a bitmap and stays visible.
		assertTrue(new File(root(), "images/thetvdb/700001/seasonswide/700001-2.jpg").delete());
		DVDDetailActivity a = open("4099991000096");
		ImageView banner = (ImageView) a.findViewById(R.id.thetvdb_seriesbanner);
		TestSupport.idleUntil("banner", () -> banner.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, banner.getVisibility());
		ListView episodes = (ListView) a.findViewById(R.id.thetvdb_episode_list);
		assertEquals("Slack Water", ((TextView) episodes.getChildAt(0).findViewById(R.id.title)).getText());
		assertEquals("The station is reopened under a new supervisor.", ((TextView) episodes.getChildAt(0).findViewById(R.id.plot)).getText());
	}

	/** The book page, and the menu opens its Google Books page. */
	@Test
	public void book() {
		startApp("key_books_enable");
		download(BOOK, BOOKS);
		DVDDetailActivity a = open(BOOK);
		assertEquals("Overview|Book", tabs(a));
		assertEquals("Mara Ellison", text(a, R.id.book_authors));
		assertEquals("212", text(a, R.id.book_pagecount));
		clickMenu(a, R.id.itemLookupGoogleBooks);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Only the start of the URL, up to the book id, is checked.
		assertTrue(page.getDataString().startsWith("http://books.google.com/books?id=qRvStUbAAAAJ"));
	}

	@Test
	public void music() {
		startApp("key_musicbrainz_enable");
		download(CD, AUDIO_CD);
		DVDDetailActivity a = open(CD);
		assertEquals("Overview|Release|Tracks", tabs(a));
		assertEquals("Northlight Quartet", text(a, R.id.cd_artists));
		assertEquals("Harbourlight Records", text(a, R.id.cd_label));
		ListView tracks = (ListView) a.findViewById(R.id.cd_track_list);
		assertEquals(3, tracks.getAdapter().getCount());
		assertEquals("4:15", ((TextView) tracks.getChildAt(2).findViewById(R.id.cd_track_length)).getText());
	}

	/** IMDb app or its install prompt; Google image search for the EAN. */
	@Test
	public void imdbAndImageSearch() {
		startApp("key_tmdb_enable");
		download(FILM, DVD);
		DVDDetailActivity a = open(FILM);
		// Without the IMDb app the menu shows the install dialog, and confirming it opens the
		// app's store page.
		clickMenu(a, R.id.itemLookupImdb);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.installation))
				instanceof InstallSoftwareDialogFragment);
		yes();
		assertEquals("http://play.google.com/store/apps/details?id=com.imdb.mobile",
				shadowOf(a).getNextStartedActivity().getDataString());

		// Registering an activity for VIEW intents with the imdb scheme makes the same menu item
		// open the title in that app instead.
		ComponentName imdb = new ComponentName("com.imdb.mobile", "com.imdb.mobile.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("imdb");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(imdb);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(imdb, filter);
		clickMenu(a, R.id.itemLookupImdb);
		assertEquals("imdb:///title/tt9910001", shadowOf(a).getNextStartedActivity().getDataString());

		clickMenu(a, R.id.itemSearchGoogle);
		// The image search takes the EAN itself as its query.
		assertEquals("https://www.google.com/search?site=imghp&tbm=isch&q=" + FILM,
				shadowOf(a).getNextStartedActivity().getDataString());
	}

	/** The trailer item of the movie page plays the movie's one video. */
	@Test
	public void trailer() {
		startApp("key_tmdb_enable");
		download(FILM, DVD);
		DVDDetailActivity a = open(FILM);
		// The Movie tab (index 1) is selected before the trailer item is clicked.
		a.getActionBar().getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		clickMenu(a, R.id.item_show_trailer);
		assertEquals("vnd.youtube:stubMO1trlr", shadowOf(a).getNextStartedActivity().getDataString());
	}

	/** The cover is downloaded again and shown. */
	@Test
	public void coverAgain() {
		startApp();
		download(FILM_2, BLURAY);
		// With the cover file deleted the page shows no image; the menu's re-download must
		// recreate the file.
		assertTrue(cover(FILM_2).delete());
		DVDDetailActivity a = open(FILM_2);
		assertFalse(showsImage((ImageView) a.findViewById(R.id.imageViewDvdCover)));
		clickMenu(a, R.id.itemReDownloadCover);
		yes();
		TestSupport.idleUntil("cover", () -> cover(FILM_2).exists());
		settle(); // the screen is recreated with the new cover
		// A new activity is opened to read the replaced cover.
		DVDDetailActivity shown = open(FILM_2);
		assertTrue(showsImage((ImageView) shown.findViewById(R.id.imageViewDvdCover)));
	}

	/** The TMDb movie picked from the search list is downloaded; with TMDb off the menu only says so. */
	@Test
	public void tmdbManualSelect() {
		startApp();
		download(FILM_3, DVD);
		DVDDetailActivity a = open(FILM_3);
		// TMDb is off in this start, so confirming the manual select only shows a toast.
		clickMenu(a, R.id.itemTmdbManualSelect);
		yes();
		assertEquals(a.getString(R.string.tmdb_download_not_activated), ShadowToast.getTextOfLatestToast());

		// With TMDb switched on, the same path opens the selection activity with the search
		// results.
		setPref("key_tmdb_enable", true);
		clickMenu(a, R.id.itemTmdbManualSelect);
		yes();
		TmdbSelectMovieActivity select = startedFrom(a, TmdbSelectMovieActivity.class);
		ListView list = listOf(select);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Copper Valley Express (Feb 13, 2015)", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText());
		assertEquals(Tmdb.getImageBaseUrl(Tmdb.ImageType.POSTER) + "/cve3PosterA.jpg",
				((Movie) list.getAdapter().getItem(0)).getPosterImage().getUrl()); // in the poster size
		// The poster and backdrop of the row load asynchronously and are awaited together.
		TestSupport.idleUntil("poster and backdrop", () -> showsImage((ImageView) list.getChildAt(0).findViewById(R.id.posterImage))
				&& showsImage((ImageView) list.getChildAt(0).findViewById(R.id.backdropImage)));
		// Picking the row finishes the selection and starts one service. The service stores TMDb
		// id 910003, after which the page has its Movie and Cast tabs.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(select.isFinishing());
		assertEquals(1, TestSupport.runStartedServices());
		assertEquals(Long.valueOf(910003), product(FILM_3).getTmdbId());
		assertEquals("Overview|Movie|Cast", tabs(open(FILM_3)));
	}

	/** The TheTVDB series is picked again from the search list. */
	@Test
	public void theTvDbReselect() {
		startApp("key_thetvdb_enable");
		download(SERIES_S1, DVD);
		DVDDetailActivity a = open(SERIES_S1);
		clickMenu(a, R.id.itemTheTvDbReload);
		yes();
		// Confirming the reload clears the stored TheTVDB id at once, before any series is picked.
		assertNull(product(SERIES_S1).getTheTvDbId());
		TheTvDbSelectSeriesActivity select = startedFrom(a, TheTvDbSelectSeriesActivity.class);
		ListView list = listOf(select);
		assertEquals("Tidewater Station (en)", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText());
		TestSupport.idleUntil("banner", () -> showsImage((ImageView) list.getChildAt(0).findViewById(R.id.cover)));
		// Picking the row runs one service that stores series 700001 and season 1 again.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(1, TestSupport.runStartedServices());
		assertEquals(Long.valueOf(700001), product(SERIES_S1).getTheTvDbId());
		assertEquals(Integer.valueOf(1), product(SERIES_S1).getTheTvDbSeasonNumber());
	}

	/** A page whose product lost its details (series picked again, then back) downloads them once. */
	@Test
	public void pageDownloadsMissingDetailsOnce() {
		startApp("key_thetvdb_enable");
		download(SERIES_S1, DVD);
		// The reload clears the series id. Opening the page again starts one download for the
		// missing details; the next opening starts none, since the id is back.
		clickMenu(open(SERIES_S1), R.id.itemTheTvDbReload);
		yes();
		open(SERIES_S1);
		assertEquals(1, TestSupport.runStartedServices());
		assertEquals(Long.valueOf(700001), product(SERIES_S1).getTheTvDbId());
		assertEquals("Overview|TV show|Season", tabs(open(SERIES_S1)));
		assertEquals(0, TestSupport.runStartedServices());
	}

	/** The book data is looked up again and the screen reopened. */
	@Test
	public void bookReload() {
		startApp("key_books_enable");
		download(BOOK, BOOKS);
		DVDDetailActivity a = open(BOOK);
		clickMenu(a, R.id.itemBookReload);
		yes();
		// The reload finishes this activity and starts a new details activity, which is built once
		// finishing is seen.
		TestSupport.idleUntil("reopened", a::isFinishing);
		assertEquals("qRvStUbAAAAJ", product(BOOK).getBookId());
		assertEquals("Overview|Book", tabs(startedFrom(a, DVDDetailActivity.class)));
	}

	/** The MusicBrainz data is looked up again; the screen follows the service's broadcast. */
	@Test
	public void audioReload() {
		startApp("key_musicbrainz_enable");
		download(CD, AUDIO_CD);
		DVDDetailActivity a = open(CD);
		clickMenu(a, R.id.itemAudioReload);
		yes();
		// The release id is cleared as soon as the reload is confirmed and filled again once the
		// one service has run. The same activity then shows the tabs without being reopened.
		assertNull(product(CD).getMusicBrainzReleaseId());
		assertEquals(1, TestSupport.runStartedServices());
		assertEquals("3e878960-a636-4455-b686-16e8b9eddcfc", product(CD).getMusicBrainzReleaseId());
		assertEquals("Overview|Release|Tracks", tabs(a));
	}
}
