/*
 * Runs the download service once per EAN against the stub web servers and checks what it stores:
 * product fields, rows in the detail data sources, image files below the app data root, and the
 * result codes it broadcasts. Each test calls Online.startApp with only the preferences it needs
 * switched on, then download with an EAN and media type, and reads the results back through the
 * Online helpers. The network, Wi-Fi-only and error-answer tests change the conditions between
 * startApp and download. After each test, servicesBack waits for background work and puts the
 * error answers of both hosts back to 0.
 */
package ch.garrilin.barcodedvddb.service;

import static ch.garrilin.barcodedvddb.service.Online.*;
import static org.junit.Assert.*;

import android.net.ConnectivityManager;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ch.garrilin.barcodedvddb.db.BooksDataSource;
import ch.garrilin.barcodedvddb.db.MusicBrainzDataSource;
import ch.garrilin.barcodedvddb.db.TheTvDbDataSource;
import ch.garrilin.barcodedvddb.db.TmdbMovieDataSource;
import ch.garrilin.barcodedvddb.googlebooks.model.VolumeInfo;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.TheTvDbSeries;
import ch.garrilin.barcodedvddb.model.TmdbMovie;
import ch.garrilin.barcodedvddb.musicbrainz.model.Release;
import ch.garrilin.barcodedvddb.util.EanImageCache;
import stubs.web.StubServices;

/** MbmsDownloadService fetches title, cover and details for each content type, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@After
	public void servicesBack() {
		// Background tasks must have ended before the test ends.
		settle();
		// Undoes the 503 answers that servicesAnsweringErrors sets.
		StubServices.answerError("www.ean.bz", 0);
		StubServices.answerError("api.themoviedb.org", 0);
	}

	/**
	 * Reads the stored JPEG's pixel width, which lets the music test tell the two stub cover
	 * images apart.
	 */
	private static int width(File jpeg) throws Exception {
		return ImageIO.read(jpeg).getWidth();
	}

	@Test
	public void movieThroughTmdb() {
		startApp("key_tmdb_enable");
		download(FILM, DVD);
		Product p = product(FILM);
		assertEquals("Midnight Orchard", p.getTitle()); // "Midnight Orchard (DVD)" at ean.bz
		assertEquals(Long.valueOf(910001), p.getTmdbId());
		assertEquals("tt9910001", p.getImdbId());
		assertNull(p.getShelf()); // scanned without a shelf
		// The service broadcasts these result codes in this order for a film that was found.
		assertEquals(Arrays.asList(1, 3, 4, 5), results(FILM));
		assertTrue(cover(FILM).length() > 0);
		// Poster, backdrop and cast pictures are stored below images/tmdb/<id> and
		// images/tmdb/cast, the same folders DeleteUnusedImagesTest treats as referenced.
		assertTrue(new File(root(), "images/tmdb/910001/poster/mo1PosterB.jpg").length() > 0);
		assertTrue(new File(root(), "images/tmdb/910001/backdrop/mo1BackdropA.jpg").length() > 0);
		assertTrue(new File(root(), "images/tmdb/cast/pTomasUlver.jpg").length() > 0);
		// Opened and closed around the one read so the connection does not outlive the test.
		TmdbMovieDataSource ds = new TmdbMovieDataSource(app());
		ds.open();
		TmdbMovie m = ds.get(910001L);
		ds.close();
		assertEquals(104, m.getRuntime());
		assertEquals("Lena Hartwell", m.getCasts().getCast().get(0).getCharacter());
		assertEquals("stubMO1trlr", m.getVideos().getResults().get(0).getKey());
	}

	@Test
	public void seriesThroughTheTvDb() {
		// Both sources are on; the series ends up with a TheTVDB id and season, and no TMDb id.
		startApp("key_tmdb_enable", "key_thetvdb_enable");
		download(SERIES_S1, DVD);
		Product p = product(SERIES_S1);
		assertEquals("Tidewater Station - Season 1", p.getTitle());
		assertEquals(Long.valueOf(700001), p.getTheTvDbId());
		assertEquals(Integer.valueOf(1), p.getTheTvDbSeasonNumber());
		assertTrue(p.isTvShow());
		assertNull(p.getTmdbId());
		TheTvDbDataSource ds = new TheTvDbDataSource(app());
		ds.open();
		TheTvDbSeries s = ds.get(700001L);
		ds.close();
		assertEquals("Tidewater Station", s.getSeries().getSeriesName());
		// The stub series has four episodes.
		assertEquals(4, s.getEpisodes().size());
		assertTrue(new File(root(), "images/thetvdb/700001/banner/graphical/700001-g1.jpg").length() > 0);
		assertTrue(new File(root(), "images/thetvdb/700001/seasonswide/700001-2.jpg").length() > 0);
		assertTrue(new File(root(), "images/thetvdb/700001/episode/episodes/700001/7000202.jpg").length() > 0);
	}

	@Test
	public void bookThroughGoogleBooks() {
		startApp("key_books_enable");
		download(BOOK, BOOKS);
		Product p = product(BOOK); // only m.ean-search.org knows this EAN
		assertEquals("A Field Guide to Quiet Rivers", p.getTitle());
		assertEquals("qRvStUbAAAAJ", p.getBookId());
		BooksDataSource ds = new BooksDataSource(app());
		ds.open();
		VolumeInfo v = ds.get("qRvStUbAAAAJ").getVolumeInfo();
		ds.close();
		assertEquals(Arrays.asList("Mara Ellison"), v.getAuthors());
		assertEquals(Integer.valueOf(212), v.getPageCount());
		assertEquals(6, v.getRatingCount());
		assertTrue(v.getInfoLink().startsWith("http://books.google.com/books?id=qRvStUbAAAAJ"));
		assertEquals(Arrays.asList(1, 3, 4, 5), results(BOOK));
	}

	/** The release with its tracks; the cover from the Cover Art Archive, else from the Amazon image host. */
	@Test
	public void musicThroughMusicBrainz() throws Exception {
		startApp("key_musicbrainz_enable");
		download(CD, AUDIO_CD);
		// A second CD in the same process, whose cover comes from the other image host.
		download(CD_2, AUDIO_CD);
		assertEquals("3e878960-a636-4455-b686-16e8b9eddcfc", product(CD).getMusicBrainzReleaseId());
		MusicBrainzDataSource ds = new MusicBrainzDataSource(app());
		ds.open();
		Release r = ds.get("3e878960-a636-4455-b686-16e8b9eddcfc");
		ds.close();
		assertEquals("Lanterns Over Water", r.getTitle());
		assertEquals("Northlight Quartet", r.getArtistList().get(0).getName());
		assertEquals("Harbourlight Records", r.getLabelInfoList().get(0).getLabel().getName());
		assertEquals("Over Water", r.getMedia().get(0).getTracks().get(2).getTitle());
		// 600 pixels for CD's cover and 500 for CD_2's, so each came from a different stub source.
		assertEquals(600, width(cover(CD)));
		assertEquals(500, width(cover(CD_2)));
		assertEquals("bc74cc0a-45ba-4ff4-948b-3d43d339b8a6", product(CD_2).getMusicBrainzReleaseId());
	}

	@Test
	public void unknownEanKeepsPlaceholder() {
		startApp("key_tmdb_enable");
		download(UNKNOWN, DVD);
		// The service leaves the placeholder title ".EAN" + EAN when no source knows the code.
		assertEquals(".EAN" + UNKNOWN, product(UNKNOWN).getTitle());
		// An unknown EAN gives 2 then 5 instead of the 1, 3, 4, 5 of a found film.
		assertEquals(Arrays.asList(2, 5), results(UNKNOWN));
		assertFalse(cover(UNKNOWN).exists());
	}

	/** Without network only the title is fetched; "Wi-Fi only" holds back cover and details on a mobile network. */
	@Test
	public void networkRules() {
		startApp("key_tmdb_enable");
		// No active network: FILM is downloaded with no details or cover.
		network(null);
		download(FILM, DVD);
		// Wi-Fi only is switched on before FILM_2 is downloaded over a mobile network: it gets its
		// title, but no TMDb id and no cover.
		setPref("key_only_wifi", true);
		network(ConnectivityManager.TYPE_MOBILE);
		download(FILM_2, DVD);
		// Over Wi-Fi the same setting lets FILM_3 get its TMDb id and cover.
		network(ConnectivityManager.TYPE_WIFI);
		download(FILM_3, DVD);
		for (String ean : new String[] { FILM, FILM_2 }) {
			assertNull(product(ean).getTmdbId());
			assertFalse(cover(ean).exists());
		}
		assertEquals("Harbour of Paper Lanterns", product(FILM_2).getTitle());
		assertEquals(Long.valueOf(910003), product(FILM_3).getTmdbId());
		assertTrue(cover(FILM_3).exists());
	}

	/** ean.bz and TMDb answer 503: the title comes from ean-search.org, no cover, no details, the service ends normally. */
	@Test
	public void servicesAnsweringErrors() {
		startApp("key_tmdb_enable");
		StubServices.answerError("www.ean.bz", 503);
		StubServices.answerError("api.themoviedb.org", 503);
		download(FILM, DVD);
		Product p = product(FILM);
		assertEquals("Midnight Orchard", p.getTitle()); // "Midnight Orchard DVD" at ean-search.org
		assertNull(p.getTmdbId());
		assertFalse(cover(FILM).exists());
		assertTrue(EanImageCache.fileQueriedOnce(FILM));
		// Each ImageDownloader log entry is checked, so a success message for the failed cover
		// fails the test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ImageDownloader")) {
			assertNotEquals("the failed cover is not logged as downloaded", "Image downloaded successfully", item.msg);
		}
		// The same codes as for a successful film, even though two hosts failed.
		assertEquals(Arrays.asList(1, 3, 4, 5), results(FILM));
	}
}
