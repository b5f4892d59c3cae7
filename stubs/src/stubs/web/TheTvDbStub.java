/*
 * Stands in for: TheTVDB's old XML API and banner host (thetvdb.com, www.thetvdb.com).
 * Serves GET /api/GetSeries.php?language=<l>&seriesname=<name> (search, matches echo the language; no match ->
 * empty <Data></Data>), /api/<key>/series/<id>/all/<l>.xml (series with all episodes), /api/<key>/series/<id>/<l>.xml
 * (series only) in TheTVDB's <Data><Series>..<Episode>.. XML; unknown series ids get 404. Banners:
 * /banners/[_cache/]<path> -> JPEG for the catalogue's banner, poster, fanart, episode and seasonswide paths, else 404.
 * An episode's image is episodes/<series id>/<episode id>.jpg unless the catalogue gives its "filename" ("" = none).
 */
package stubs.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.web.StubHttpServer.Reply;
import stubs.web.StubHttpServer.Req;

import static stubs.web.StubHttpServer.el;

/**
 * Routes each GET by its path: the search and both record URLs build TheTVDB-style XML text from
 * the catalogue's thetvdb series records with the shared el helper. Banner URLs get a generated
 * JPEG only when the path is among those collected from the same records, a set rebuilt on every
 * request, at a size chosen by the path's prefix.
 */
final class TheTvDbStub implements StubHttpServer.Stub {

	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
	private static final Pattern RECORD = Pattern.compile("/api/[^/]+/series/(\\d+)(/all)?/([^/]+)\\.xml");
	private static final Pattern BANNER = Pattern.compile("/banners/(_cache/)?(.+)");

	private final Catalog catalog;

	TheTvDbStub(Catalog catalog) {
		this.catalog = catalog;
	}

	@Override
	public Reply handle(Req r) throws IOException {
		if (r.path.equals("/api/GetSeries.php")) {
			return Reply.xml(200, search(r.param("seriesname"), language(r.param("language"))));
		}
		Matcher m = RECORD.matcher(r.path);
		if (m.matches()) {
			JsonObject s = series(Long.parseLong(m.group(1)));
			if (s != null) {
				return Reply.xml(200, record(s, m.group(3), m.group(2) != null));
			}
			return Reply.notFound();
		}
		m = BANNER.matcher(r.path);
		if (m.matches() && bannerPaths().contains(m.group(2))) {
			String path = m.group(2);
			boolean cache = m.group(1) != null;
			// Sizes are fixed per prefix and halved under _cache/: a poster is 340x500, or 170x250
			// from the cache.
			int w = path.startsWith("graphical/") || path.startsWith("seasonswide/") ? 758 : path.startsWith("posters/") ? 340 : 400;
			int h = path.startsWith("graphical/") || path.startsWith("seasonswide/") ? 140 : path.startsWith("posters/") ? 500 : 225;
			return Reply.jpeg(Pictures.jpeg("tvdb/" + path, cache ? w / 2 : w, cache ? h / 2 : h));
		}
		return Reply.notFound();
	}

	private static String language(String requested) {
		return requested == null || requested.isEmpty() || requested.equals("all") ? "en" : requested;
	}

	private JsonObject series(long id) {
		for (JsonObject s : catalog.records("series", "thetvdb")) {
			if (s.get("id").getAsLong() == id) {
				return s;
			}
		}
		return null;
	}

	private String search(String name, String language) {
		StringBuilder sb = new StringBuilder(XML_HEAD).append("<Data>\n");
		for (JsonObject s : catalog.records("series", "thetvdb")) {
			if (Catalog.matches(name, Catalog.str(s, "SeriesName"))) {
				sb.append("<Series>\n");
				el(sb, "seriesid", s.get("id").getAsLong() % 100000).append('\n');
				el(sb, "language", language).append('\n');
				el(sb, "SeriesName", Catalog.str(s, "SeriesName")).append('\n');
				el(sb, "banner", Catalog.str(s, "banner")).append('\n');
				el(sb, "Overview", Catalog.str(s, "Overview")).append('\n');
				el(sb, "FirstAired", Catalog.str(s, "FirstAired")).append('\n');
				el(sb, "Network", Catalog.str(s, "Network")).append('\n');
				el(sb, "IMDB_ID", Catalog.str(s, "IMDB_ID")).append('\n');
				el(sb, "zap2it_id", Catalog.str(s, "zap2it_id")).append('\n');
				el(sb, "id", s.get("id").getAsLong()).append('\n');
				sb.append("</Series>\n");
			}
		}
		return sb.append("</Data>\n").toString();
	}

	private String record(JsonObject s, String language, boolean withEpisodes) {
		long id = s.get("id").getAsLong();
		StringBuilder sb = new StringBuilder(XML_HEAD).append("<Data>\n<Series>\n");
		el(sb, "id", id).append('\n');
		for (String name : new String[] {"Actors", "Airs_DayOfWeek", "Airs_Time", "ContentRating", "FirstAired", "Genre",
				"IMDB_ID"}) {
			el(sb, name, Catalog.str(s, name)).append('\n');
		}
		el(sb, "Language", language).append('\n');
		el(sb, "Network", Catalog.str(s, "Network")).append('\n');
		el(sb, "NetworkID", "").append('\n');
		for (String name : new String[] {"Overview", "Rating", "RatingCount", "Runtime"}) {
			el(sb, name, Catalog.str(s, name)).append('\n');
		}
		el(sb, "SeriesID", id % 100000).append('\n');
		el(sb, "SeriesName", Catalog.str(s, "SeriesName")).append('\n');
		el(sb, "Status", Catalog.str(s, "Status")).append('\n');
		el(sb, "added", "").append('\n');
		el(sb, "addedBy", "").append('\n');
		el(sb, "banner", Catalog.str(s, "banner")).append('\n');
		el(sb, "fanart", Catalog.str(s, "fanart")).append('\n');
		el(sb, "lastupdated", 1500000000).append('\n');
		el(sb, "poster", Catalog.str(s, "poster")).append('\n');
		el(sb, "tms_wanted_old", 0).append('\n');
		el(sb, "zap2it_id", Catalog.str(s, "zap2it_id")).append('\n');
		sb.append("</Series>\n");
		if (withEpisodes) {
			int absolute = 1;
			for (JsonElement e : s.getAsJsonArray("episodes")) {
				JsonObject ep = e.getAsJsonObject();
				long epId = ep.get("id").getAsLong();
				sb.append("<Episode>\n");
				el(sb, "id", epId).append('\n');
				el(sb, "Combined_episodenumber", ep.get("number").getAsInt()).append('\n');
				el(sb, "Combined_season", ep.get("season").getAsInt()).append('\n');
				el(sb, "DVD_chapter", "").append('\n');
				el(sb, "DVD_discid", "").append('\n');
				el(sb, "DVD_episodenumber", ep.get("number").getAsInt() + ".0").append('\n');
				el(sb, "DVD_season", ep.get("season").getAsInt()).append('\n');
				// Every episode gets the same director and writer here, where TheTVDB gives each
				// episode its own credits.
				el(sb, "Director", "|Rhea Calloway|").append('\n');
				el(sb, "EpImgFlag", 2).append('\n');
				el(sb, "EpisodeName", Catalog.str(ep, "name")).append('\n');
				el(sb, "EpisodeNumber", ep.get("number").getAsInt()).append('\n');
				el(sb, "FirstAired", Catalog.str(ep, "FirstAired")).append('\n');
				el(sb, "GuestStars", "").append('\n');
				el(sb, "IMDB_ID", "").append('\n');
				el(sb, "Language", language).append('\n');
				el(sb, "Overview", Catalog.str(ep, "Overview")).append('\n');
				el(sb, "ProductionCode", "").append('\n');
				el(sb, "Rating", Catalog.str(ep, "Rating")).append('\n');
				el(sb, "RatingCount", Catalog.str(ep, "RatingCount")).append('\n');
				el(sb, "SeasonNumber", ep.get("season").getAsInt()).append('\n');
				el(sb, "Writer", "|Oskar Fenwick|").append('\n');
				// Counts the series' episodes from 1 in catalogue order across all seasons, unlike
				// TheTVDB, which stores this number per episode.
				el(sb, "absolute_number", absolute++).append('\n');
				el(sb, "airsafter_season", "").append('\n');
				el(sb, "airsbefore_episode", "").append('\n');
				el(sb, "airsbefore_season", "").append('\n');
				el(sb, "filename", episodeImage(id, ep)).append('\n');
				el(sb, "lastupdated", 1500000000).append('\n');
				el(sb, "seasonid", ep.get("seasonid").getAsLong()).append('\n');
				el(sb, "seriesid", id).append('\n');
				el(sb, "thumb_added", "").append('\n');
				el(sb, "thumb_height", 225).append('\n');
				el(sb, "thumb_width", 400).append('\n');
				sb.append("</Episode>\n");
			}
		}
		return sb.append("</Data>\n").toString();
	}

	private static String episodeImage(long seriesId, JsonObject ep) {
		return ep.has("filename") ? Catalog.str(ep, "filename") : "episodes/" + seriesId + "/" + ep.get("id").getAsLong() + ".jpg";
	}

	/** Image paths below /banners/ that exist. */
	private Set<String> bannerPaths() {
		Set<String> paths = new HashSet<String>();
		for (JsonObject s : catalog.records("series", "thetvdb")) {
			long id = s.get("id").getAsLong();
			paths.add(Catalog.str(s, "banner"));
			paths.add(Catalog.str(s, "poster"));
			paths.add(Catalog.str(s, "fanart"));
			for (JsonElement e : s.getAsJsonArray("episodes")) {
				JsonObject ep = e.getAsJsonObject();
				paths.add(episodeImage(id, ep));
				paths.add("seasonswide/" + id + "-" + ep.get("season").getAsInt() + ".jpg");
			}
		}
		return paths;
	}
}
