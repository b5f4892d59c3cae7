/*
 * Queries TheTvDb's XML API and prepares its images for local storage. getSeriesId and
 * searchSeries clean a title, send it as a search and parse the reply, and getSeriesData fetches
 * one series by id. getDownloadableImages maps a series and its episodes to local files and URLs,
 * which downloadImage then fetches. All state is static and shared by every caller: the throttler
 * each request waits on, the image path prefix set by setScreenSize, and the language and API key
 * held by BaseApi, whose language also filters search results.
 */
package ch.garrilin.barcodedvddb.thetvdb;

import android.util.Log;

import ch.garrilin.barcodedvddb.common.api.utils.ApiConnector;
import ch.garrilin.barcodedvddb.common.api.utils.Throttler;
import ch.garrilin.barcodedvddb.model.DetailsImage;
import ch.garrilin.barcodedvddb.model.TheTvDbSeries;
import ch.garrilin.barcodedvddb.service.ImageDownloader;
import ch.garrilin.barcodedvddb.thetvdb.api.BaseApi;
import ch.garrilin.barcodedvddb.thetvdb.api.GetSeriesDataApi;
import ch.garrilin.barcodedvddb.thetvdb.api.GetSeriesIdApi;
import ch.garrilin.barcodedvddb.thetvdb.model.Episode;
import ch.garrilin.barcodedvddb.thetvdb.model.Series;
import ch.garrilin.barcodedvddb.thetvdb.model.SeriesDataContainer;
import ch.garrilin.barcodedvddb.thetvdb.model.SeriesIdDataContainer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class TheTvDb {

	public static final String IMAGE_BASE_URL = "http://thetvdb.com/banners/";

	/**
	 * Exclusive upper bound on the Levenshtein distance at which a fuzzy match is accepted.
	 */
	private static final int MAX_MIN_DISTANCE = 30;

	public static final String[] WHITELIST = new String[] { ".*season[ ]*[0-9]+.*", ".*staffel[ ]*[0-9]+.*",
			".*s[ ]*?[0-9]+.*", ".*saison[ ]*[0-9]+.*" };

	/**
	 * Inserted between IMAGE_BASE_URL and each image path; empty unless setScreenSize selects the
	 * smaller cached images.
	 */
	private static String imageSize = "";

	/**
	 * Each request blocks on this first; setThrottler replaces it with other limits.
	 */
	private static Throttler throttler = new Throttler();

	public static long getServerQueryTime() {
		return -1;
	}

	/**
	 * Picks the first result in the set language whose name starts with, or contains, the title,
	 * ignoring case. Otherwise it takes the nearest name by Levenshtein distance, or returns null
	 * if none is close enough. On an empty reply or an exception, it retries with the text before
	 * the last dash.
	 */
	public static Long getSeriesId(String seriesTitle) throws TheTvDbBlackListedException {
		if (seriesTitle == null || seriesTitle.isEmpty()) {
			throw new IllegalArgumentException("seriesTitle must not be null or empty");
		}

		Log.d("getSeriesId", "Get TV series ID for title " + seriesTitle);

		try {
			throttler.blockUntilAllowedToRun();

			Serializer serializer = new Persister();
			// Whitespace in the cleaned title becomes '+', e.g. 'Lost Season 1' is sent as
			// 'Lost+Season+1'.
			String response = new ApiConnector().get(
					new GetSeriesIdApi().getUrl(cleanupSeriesTitle(seriesTitle).replaceAll("\\s", "+")),
					ApiConnector.HTTP_PROP_XML);
			SeriesIdDataContainer series = serializer.read(SeriesIdDataContainer.class, response);
			if (series != null && series.getSeries() != null) {
				Map<Integer, Integer> levenshteinDistanceMap = new HashMap<Integer, Integer>(series.getSeries().size());
				// i counts every result, including other languages, so it stays a valid index into
				// series.getSeries() below.
				int i = 0;
				for (Series serie : series.getSeries()) {
					if (serie.getLanguage().equals(BaseApi.language)) {
						Log.d("THETVDB", "Series title = " + serie.getSeriesName());
						if (seriesTitle.toLowerCase().startsWith(serie.getSeriesName().toLowerCase())
								|| serie.getSeriesName().toLowerCase().startsWith(seriesTitle.toLowerCase())
								|| serie.getSeriesName().toLowerCase().contains(seriesTitle.toLowerCase())) {
							Log.d("THETVDB", "Found title = " + serie.getSeriesName());
							return serie.getId();
						} else {
							// Distance is taken on the original case, e.g. 'Dr Who' to 'Doctor
							// Who' is 4.
							levenshteinDistanceMap.put(i,
									StringUtils.getLevenshteinDistance(seriesTitle, serie.getSeriesName()));
						}
					}
					i++;
				}

				int minDistanceId = Integer.MAX_VALUE;
				int minDistance = Integer.MAX_VALUE;

				for (Map.Entry<Integer, Integer> entry : levenshteinDistanceMap.entrySet()) {
					if (entry.getValue() < minDistance) {
						minDistanceId = entry.getKey();
						minDistance = entry.getValue();
					}
				}

				// The nearest candidate is accepted when its distance is under 30. It is also
				// accepted at any distance when the reply holds exactly one series in the set
				// language. minDistanceId still at MAX_VALUE means no candidate was in that
				// language.
				if (minDistanceId != Integer.MAX_VALUE
						&& (minDistance < MAX_MIN_DISTANCE || (series.getSeries().size() == 1
								&& series.getSeries().get(0).getLanguage().equals(BaseApi.language)))) {
					Log.d("THETVDB", "Found title with levenshtein distance = "
							+ series.getSeries().get(minDistanceId).getSeriesName());
					return series.getSeries().get(minDistanceId).getId();
				}

				return null;
			} else if (seriesTitle.contains("-")) {
				// Retry without the part after the last dash
				return getSeriesId(seriesTitle.substring(0, seriesTitle.lastIndexOf("-")).trim());
			}
		} catch (Exception e) {
			// Any exception is printed, and a dashed title is retried shorter, e.g. 'Friends -
			// Season 1' becomes 'Friends'. Recursion ends once no dash is left.
			e.printStackTrace();
			if (seriesTitle.contains("-")) {
				// Retry without the part after the last dash
				return getSeriesId(seriesTitle.substring(0, seriesTitle.lastIndexOf("-")).trim());
			}
		}
		return null;
	}

	public static TheTvDbSeries getSeriesData(Long seriesId) {
		if (seriesId == null) {
			throw new IllegalArgumentException("seriesId must not be null");
		}

		TheTvDbSeries series = null;
		try {
			throttler.blockUntilAllowedToRun();
			Serializer serializer = new Persister();
			String response = new ApiConnector().get(new GetSeriesDataApi().getUrl(seriesId.toString()),
					ApiConnector.HTTP_PROP_XML);
			series = serializer.read(TheTvDbSeries.class, response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return series;
	}

	public static List<Series> searchSeries(String seriesTitle) {
		if (seriesTitle == null || seriesTitle.isEmpty()) {
			throw new IllegalArgumentException("seriesTitle must not be null or empty");
		}
		Log.d("searchSeries", "Search TV series for title " + seriesTitle);

		try {
			throttler.blockUntilAllowedToRun();

			Serializer serializer = new Persister();
			String response = new ApiConnector().get(
					new GetSeriesIdApi().getUrl(cleanupSeriesTitle(seriesTitle).replaceAll("\\s", "+")),
					ApiConnector.HTTP_PROP_XML);
			SeriesIdDataContainer series = serializer.read(SeriesIdDataContainer.class, response);
			// Unlike getSeriesId, this returns every result in the set language. The list may be
			// empty if results exist only in other languages. null means no results, or an error,
			// with no dash left to strip.
			if (series != null && series.getSeries() != null && !series.getSeries().isEmpty()) {
				List<Series> list = new ArrayList<Series>();
				for (Series s : series.getSeries()) {
					if (s.getLanguage().equals(BaseApi.language)) {
						list.add(s);
					}
				}
				return list;
			} else if (seriesTitle.contains("-")) {
				// Retry without the part after the last dash
				return searchSeries(seriesTitle.substring(0, seriesTitle.lastIndexOf("-")).trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (seriesTitle.contains("-")) {
				// Retry without the part after the last dash
				return searchSeries(seriesTitle.substring(0, seriesTitle.lastIndexOf("-")).trim());
			}
		}
		return null;
	}

	public static void setLanguage(String languageCode) {
		BaseApi.setLanguage(languageCode);
	}

	public static void setApiKey(String apiKey) {
		BaseApi.setApiKey(apiKey);
	}

	public static void setThrottler(int maxRequests, int seconds) {
		throttler = new Throttler(maxRequests, seconds);
	}

	/**
	 * Uses the larger dimension: at most 300 pixels switches to the '_cache/' path, e.g. 200x300
	 * switches and 240x320 does not. Once set, this method never clears it.
	 */
	public static void setScreenSize(int screenWidth, int screenHeight) {
		int tempLarger = screenHeight;
		int tempSmaller = screenWidth;

		if (tempLarger < tempSmaller) {
			tempLarger = screenWidth;
		}

		if (tempLarger <= 300) {
			imageSize = "_cache/";
		}
	}

	/**
	 * Removes the text from ' (' through the first ')', deletes '?' and '!', then trims. For
	 * example, 'Lost (2004) Season 1?' becomes 'Lost Season 1'. Without a ')', only the removal
	 * and trimming apply.
	 */
	public static String cleanupSeriesTitle(String seriesTitle) throws TheTvDbBlackListedException {
		if (seriesTitle == null || seriesTitle.isEmpty()) {
			throw new IllegalArgumentException("seriesTitle must not be null or empty");
		}

		if (seriesTitle.contains(" (")) {
			String tempTitle = seriesTitle.substring(0, seriesTitle.indexOf(" ("));
			if (seriesTitle.contains(")")) {
				seriesTitle = tempTitle + seriesTitle.substring(seriesTitle.indexOf(")") + 1, seriesTitle.length());
			}
		}

		return seriesTitle.replaceAll("[?!]", "").trim();
	}

	/**
	 * Creates the directory tree under dirToSave/<series id>. Returns the banner, poster, fanart
	 * and episode thumbnail images, plus one wide image per distinct episode season number.
	 */
	public static Set<DetailsImage> getDownloadableImages(SeriesDataContainer tvShow, File dirToSave) {
		Series series = tvShow.getSeries();
		List<Episode> episodes = tvShow.getEpisodes();
		File showDir = new File(dirToSave, "" + series.getId());
		File showBannerDir = new File(showDir, "banner");
		File showPosterDir = new File(showDir, "poster");
		File showFanartDir = new File(showDir, "fanart");
		File showSeasonsDir = new File(showDir, "seasonswide");
		File episodeDir = new File(showDir, "episode");

		showDir.mkdirs();
		showBannerDir.mkdirs();
		showPosterDir.mkdirs();
		showFanartDir.mkdirs();
		showSeasonsDir.mkdirs();
		episodeDir.mkdirs();

		// Each server-supplied image path serves both as the file name under the local folder and
		// as the URL suffix after this base.
		String baseUrl = IMAGE_BASE_URL + imageSize;

		Set<DetailsImage> set = new HashSet<DetailsImage>();
		if (series.getBanner() != null && !series.getBanner().isEmpty()) {
			File file = new File(showBannerDir, series.getBanner());
			String url = baseUrl + series.getBanner();

			// Paths that resolve outside the target folder, e.g. through '../', are dropped.
			if (isInsideDir(showBannerDir, file)) {
				DetailsImage img = new DetailsImage(file, url);
				set.add(img);
			}
		}

		if (series.getPoster() != null && !series.getPoster().isEmpty()) {
			File file = new File(showPosterDir, series.getPoster());
			String url = baseUrl + series.getPoster();

			if (isInsideDir(showPosterDir, file)) {
				DetailsImage img = new DetailsImage(file, url);
				set.add(img);
			}
		}

		if (series.getFanart() != null && !series.getFanart().isEmpty()) {
			File file = new File(showFanartDir, series.getFanart());
			String url = baseUrl + series.getFanart();

			if (isInsideDir(showFanartDir, file)) {
				DetailsImage img = new DetailsImage(file, url);
				set.add(img);
			}
		}

		Set<Integer> seasons = new HashSet<Integer>();

		Log.d("EPISODE_IMAGES", "Start " + episodes);

		for (Episode e : episodes) {
			seasons.add(e.getSeasonNumber());

			Log.d("EPISODE_IMAGES", "" + e.getFilename());

			if (e.getFilename() != null && !e.getFilename().isEmpty()) {
				File file = new File(episodeDir, e.getFilename());
				String url = baseUrl + e.getFilename();

				if (isInsideDir(episodeDir, file)) {
					DetailsImage img = new DetailsImage(file, url);
					set.add(img);
				}
			}
		}

		Log.d("ImageSetSize", "" + set.size());

		// Season images are named from the series id and season, e.g. id 42 season 2 gives
		// seasonswide/42-2.jpg, both locally and remotely.
		for (Integer season : seasons) {
			File file = new File(showSeasonsDir, series.getId() + "-" + season + ".jpg");
			String url = baseUrl + "seasonswide/" + series.getId() + "-" + season + ".jpg";

			DetailsImage img = new DetailsImage(file, url);
			set.add(img);
		}
		return set;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// The separator is appended so that a sibling such as 'banner2' does not pass as
			// inside 'banner'. Canonical paths resolve '..' before the comparison. An IOException
			// counts as outside.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Skips files already on disk, so repeated runs fetch only missing images. IOExceptions are
	 * printed and not rethrown.
	 */
	public static void downloadImage(DetailsImage image) {
		if (!image.getLocalFile().exists()) {
			Log.d("TheTvDb", "Download image: " + image.getUrl());
			try {
				ImageDownloader imageDownloader = new ImageDownloader();
				imageDownloader.download(image);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} else {
			Log.d("TheTvDb", "Image already exists: " + image.getUrl());
		}
	}
}
