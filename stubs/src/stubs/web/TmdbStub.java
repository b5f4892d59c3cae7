/*
 * Stands in for: The Movie Database API v3 (api.themoviedb.org/3) and its image host (image.tmdb.org/t/p).
 * Serves GET /3/configuration (image base URL = this stub's image host), /3/search/movie?query=,
 * /3/movie/{id}?append_to_response=casts,images,videos (also credits), /3/genre/movie/list (and the old
 * /3/genre/list) in TMDb's JSON; unknown movie ids and paths get TMDb's 404 (status_code 34).
 * Images: /t/p/<any size>/<file> -> JPEG for files of the catalogue, else 404. Any api_key is accepted.
 */
package stubs.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.web.StubHttpServer.Reply;
import stubs.web.StubHttpServer.Req;

import static stubs.web.StubHttpServer.arr;
import static stubs.web.StubHttpServer.obj;

/**
 * Dispatches on the request path after cutting off one trailing slash: configuration, search,
 * genre lists and movie details are built as Gson objects from the catalogue's tmdb film records
 * and its tmdbGenres array. images() returns a separate handler for the image host, which serves a
 * JPEG at a fixed size per kind for any poster, backdrop or cast profile file named in those
 * records.
 */
final class TmdbStub implements StubHttpServer.Stub {

	private static final Pattern MOVIE = Pattern.compile("/3/movie/(\\d+)");
	private static final Pattern IMAGE = Pattern.compile("/t/p/[^/]+(/[^/]+)");

	private final Catalog catalog;

	TmdbStub(Catalog catalog) {
		this.catalog = catalog;
	}

	@Override
	public Reply handle(Req r) {
		String path = r.path.endsWith("/") && r.path.length() > 1 ? r.path.substring(0, r.path.length() - 1) : r.path;
		if (path.equals("/3/configuration")) {
			return Reply.json(200, configuration(r));
		}
		if (path.equals("/3/search/movie")) {
			return Reply.json(200, search(r));
		}
		if (path.equals("/3/genre/movie/list") || path.equals("/3/genre/list")) {
			return Reply.json(200, obj("genres", catalog.array("tmdbGenres")));
		}
		Matcher m = MOVIE.matcher(path);
		if (m.matches()) {
			JsonObject film = film(Long.parseLong(m.group(1)));
			if (film != null) {
				return Reply.json(200, movie(film, r.param("append_to_response")));
			}
		}
		return Reply.json(404, obj("success", false, "status_code", 34,
				"status_message", "The resource you requested could not be found."));
	}

	/** The image host (image.tmdb.org). */
	StubHttpServer.Stub images() {
		return r -> {
			Matcher m = IMAGE.matcher(r.path);
			if (m.matches()) {
				String file = m.group(1);
				for (JsonObject f : catalog.records("films", "tmdb")) {
					if (contains(f.getAsJsonArray("posters"), file)) {
						return Reply.jpeg(Pictures.jpeg("tmdb" + file, 200, 300));
					}
					if (contains(f.getAsJsonArray("backdrops"), file)) {
						return Reply.jpeg(Pictures.jpeg("tmdb" + file, 320, 180));
					}
					for (JsonElement c : f.getAsJsonArray("cast")) {
						if (file.equals(Catalog.str(c.getAsJsonObject(), "profile_path"))) {
							return Reply.jpeg(Pictures.jpeg("tmdb" + file, 120, 180));
						}
					}
				}
			}
			return Reply.notFound();
		};
	}

	private static boolean contains(JsonArray array, String value) {
		for (JsonElement e : array) {
			if (e.getAsString().equals(value)) {
				return true;
			}
		}
		return false;
	}

	private JsonObject film(long id) {
		for (JsonObject f : catalog.records("films", "tmdb")) {
			if (f.get("id").getAsLong() == id) {
				return f;
			}
		}
		return null;
	}

	private JsonObject configuration(Req r) {
		String base = r.base("image.tmdb.org") + "/t/p/";
		return obj("images", obj(
						"base_url", base,
						"secure_base_url", base,
						"backdrop_sizes", arr("w300", "w780", "w1280", "original"),
						"logo_sizes", arr("w45", "w92", "w154", "w185", "w300", "w500", "original"),
						"poster_sizes", arr("w92", "w154", "w185", "w342", "w500", "w780", "original"),
						"profile_sizes", arr("w45", "w185", "h632", "original"),
						"still_sizes", arr("w92", "w185", "w300", "original")),
				"change_keys", arr("adult", "biography", "cast", "crew", "genres", "images", "overview",
						"poster_path", "release_date", "runtime", "title", "videos"));
	}

	private JsonObject search(Req r) {
		String query = r.param("query");
		String year = r.param("year") != null ? r.param("year") : r.param("primary_release_year");
		// Only page 1 has results and total_pages is always 1, so any other page gives an empty
		// list, whereas TMDb splits results into pages of 20.
		boolean firstPage = r.param("page") == null || r.param("page").equals("1");
		JsonArray results = new JsonArray();
		for (JsonObject f : catalog.records("films", "tmdb")) {
			boolean inYear = year == null || year.isEmpty() || Catalog.str(f, "release_date").startsWith(year);
			if (firstPage && inYear && Catalog.matches(query, Catalog.str(f, "title"), Catalog.str(f, "original_title"))) {
				results.add(obj("adult", false,
						"backdrop_path", f.get("backdrop_path"),
						"genre_ids", f.get("genre_ids"),
						"id", f.get("id"),
						"original_language", f.get("original_language"),
						"original_title", f.get("original_title"),
						"overview", f.get("overview"),
						"popularity", f.get("popularity"),
						"poster_path", f.get("poster_path"),
						"release_date", f.get("release_date"),
						"title", f.get("title"),
						"video", false,
						"vote_average", f.get("vote_average"),
						"vote_count", f.get("vote_count")));
			}
		}
		return obj("page", firstPage ? 1 : Integer.parseInt(r.param("page")), "results", results,
				"total_pages", 1, "total_results", results.size());
	}

	private JsonObject movie(JsonObject f, String appendToResponse) {
		long id = f.get("id").getAsLong();
		JsonArray genres = new JsonArray();
		for (JsonElement gid : f.getAsJsonArray("genre_ids")) {
			for (JsonElement g : catalog.array("tmdbGenres")) {
				if (g.getAsJsonObject().get("id").getAsLong() == gid.getAsLong()) {
					genres.add(g);
				}
			}
		}
		// Companies, countries and spoken languages are always empty, belongs_to_collection is
		// null and status is always Released, where TMDb gives each film's own values.
		JsonObject movie = obj("adult", false,
				"backdrop_path", f.get("backdrop_path"),
				"belongs_to_collection", null,
				"budget", f.get("budget"),
				"genres", genres,
				"homepage", f.get("homepage"),
				"id", id,
				"imdb_id", f.get("imdb_id"),
				"original_language", f.get("original_language"),
				"original_title", f.get("original_title"),
				"overview", f.get("overview"),
				"popularity", f.get("popularity"),
				"poster_path", f.get("poster_path"),
				"production_companies", arr(),
				"production_countries", arr(),
				"release_date", f.get("release_date"),
				"revenue", f.get("revenue"),
				"runtime", f.get("runtime"),
				"spoken_languages", arr(),
				"status", "Released",
				"tagline", f.get("tagline"),
				"title", f.get("title"),
				"video", false,
				"vote_average", f.get("vote_average"),
				"vote_count", f.get("vote_count"));
		List<String> append = appendToResponse == null ? new ArrayList<String>()
				: Arrays.asList(appendToResponse.split("[,\\s]+"));
		if (append.contains("casts")) {
			movie.add("casts", credits(f));
		}
		if (append.contains("credits")) {
			movie.add("credits", credits(f));
		}
		if (append.contains("images")) {
			movie.add("images", obj("backdrops", images(f.getAsJsonArray("backdrops"), 1920, 1080, null),
					"logos", arr(),
					"posters", images(f.getAsJsonArray("posters"), 2000, 3000, Catalog.str(f, "original_language"))));
		}
		if (append.contains("videos")) {
			JsonArray videos = new JsonArray();
			for (JsonElement e : f.getAsJsonArray("videos")) {
				JsonObject v = e.getAsJsonObject();
				videos.add(obj("iso_639_1", "en", "iso_3166_1", "US",
						"name", v.get("name"), "key", v.get("key"), "site", v.get("site"),
						"size", 1080, "type", v.get("type"), "official", true,
						"published_at", Catalog.str(f, "release_date") + "T12:00:00.000Z",
						"id", String.format("%024x", Math.abs((long) v.get("key").getAsString().hashCode()))));
			}
			movie.add("videos", obj("results", videos));
		}
		return movie;
	}

	private static JsonObject credits(JsonObject f) {
		JsonArray cast = new JsonArray();
		int order = 0;
		for (JsonElement e : f.getAsJsonArray("cast")) {
			JsonObject c = e.getAsJsonObject();
			// Every cast member gets gender 0 and popularity 1.5, and crew is always empty, where
			// TMDb gives each person's own data and the film's crew.
			cast.add(obj("adult", false, "gender", 0, "id", c.get("id"),
					"known_for_department", "Acting", "name", c.get("name"), "original_name", c.get("name"),
					"popularity", 1.5, "profile_path", c.get("profile_path"),
					"cast_id", order + 1, "character", c.get("character"),
					"credit_id", String.format("%024x", c.get("id").getAsLong() * 1000 + order), "order", order));
			order++;
		}
		return obj("cast", cast, "crew", arr());
	}

	private static JsonArray images(JsonArray paths, int width, int height, String language) {
		JsonArray images = new JsonArray();
		for (JsonElement p : paths) {
			images.add(obj("aspect_ratio", Math.round(width * 1000.0 / height) / 1000.0, "height", height,
					"iso_639_1", language, "file_path", p, "vote_average", 5.3, "vote_count", 2, "width", width));
		}
		return images;
	}
}
