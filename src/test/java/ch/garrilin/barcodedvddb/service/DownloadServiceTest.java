package ch.garrilin.barcodedvddb.service;

import static ch.garrilin.barcodedvddb.service.Online.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.garrilin.barcodedvddb.db.TmdbMovieDataSource;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.TmdbMovie;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/** Job 20, movies: title from ean.bz cleaned, cover, TMDb movie with cast and images, broadcasts. */
	@Test
	public void movieThroughTmdb() {
		startApp("key_tmdb_enable");
		download(FILM, DVD);
		Product p = product(FILM);
		System.out.println("PRODUCT " + p);
		assertEquals("Midnight Orchard", p.getTitle());
		assertEquals(Long.valueOf(910001), p.getTmdbId());
		assertEquals("tt9910001", p.getImdbId());
		assertTrue(cover(FILM).length() > 0);
		assertEquals(Arrays.asList(1, 3, 4, 5), results(FILM));
		TmdbMovieDataSource tds = new TmdbMovieDataSource(app());
		tds.open();
		TmdbMovie m = tds.get(910001L);
		tds.close();
		System.out.println("MOVIE " + m + " " + m.getCasts() + " " + m.getVideos());
		assertTrue(new File(root(), "images/tmdb/910001/poster/mo1PosterA.jpg").length() > 0);
		assertTrue(new File(root(), "images/tmdb/cast/pAdaBrennick.jpg").length() > 0);
	}
}
