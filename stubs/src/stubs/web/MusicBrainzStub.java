/*
 * Stands in for: the MusicBrainz web service ws/2 (musicbrainz.org/ws/2).
 * Serves GET /ws/2/release/?query=barcode:<ean>[&limit=&offset=] (also query=release:<title> or free text) and
 * /ws/2/release/<mbid>?inc=recordings+ratings (inc also: artist-credits, labels, release-groups), as JSON when
 * fmt=json or Accept: application/json (what the app sends), else as mmd-2.0 XML
 * (<metadata xmlns="http://musicbrainz.org/ns/mmd-2.0#"><release-list>...). A search without hits is an empty
 * list (count 0); an unknown mbid gets 404, a malformed one 400, like the real service.
 */
package stubs.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.web.StubHttpServer.Reply;
import stubs.web.StubHttpServer.Req;

import static stubs.web.StubHttpServer.arr;
import static stubs.web.StubHttpServer.el;
import static stubs.web.StubHttpServer.esc;
import static stubs.web.StubHttpServer.obj;

final class MusicBrainzStub implements StubHttpServer.Stub {

	/**
	 * Every response carries this same fixed created timestamp, while the real service stamps the
	 * time of each reply.
	 */
	private static final String CREATED = "2024-01-01T00:00:00.000Z";
	private static final String HELP = "For usage, please see: https://musicbrainz.org/development/mmd";
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String METADATA = "<metadata xmlns=\"http://musicbrainz.org/ns/mmd-2.0#\""
			+ " xmlns:ns2=\"http://musicbrainz.org/ns/ext#-2.0\" created=\"" + CREATED + "\">";
	private static final Pattern LOOKUP = Pattern.compile("/ws/2/release/([^/]+)/?");
	private static final Pattern UUID_FORM = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
	private static final Pattern BARCODE = Pattern.compile("barcode:\"?(\\w+)\"?");
	private static final Pattern RELEASE = Pattern.compile("release:(\"[^\"]*\"|\\S+)");

	private final Catalog catalog;

	MusicBrainzStub(Catalog catalog) {
		this.catalog = catalog;
	}

	@Override
	public Reply handle(Req r) {
		String accept = r.header("Accept");
		boolean json = "json".equals(r.param("fmt"))
				|| (r.param("fmt") == null && accept != null && accept.contains("application/json"));
		if (r.path.equals("/ws/2/release/") || r.path.equals("/ws/2/release")) {
			List<JsonObject> hits = search(r.param("query"));
			int offset = number(r.param("offset"), 0);
			int limit = Math.min(100, number(r.param("limit"), 25));
			List<JsonObject> page = hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()));
			return json ? Reply.json(200, searchJson(hits.size(), offset, page))
					: Reply.xml(200, searchXml(hits.size(), offset, page));
		}
		Matcher m = LOOKUP.matcher(r.path);
		if (m.matches()) {
			if (!UUID_FORM.matcher(m.group(1)).matches()) {
				return error(json, 400, "Invalid mbid.");
			}
			for (JsonObject release : catalog.records("music", "musicbrainz")) {
				if (release.get("id").getAsString().equals(m.group(1))) {
					// Unknown inc values are dropped silently here, whereas the real service
					// answers them with status 400.
					List<String> inc = r.param("inc") == null ? new ArrayList<String>()
							: Arrays.asList(r.param("inc").split("[ +,]+"));
					return json ? Reply.json(200, lookupJson(release, inc)) : Reply.xml(200, lookupXml(release, inc));
				}
			}
			return error(json, 404, "Not Found");
		}
		return error(json, 404, "Not Found");
	}

	private static int number(String s, int fallback) {
		try {
			return s == null ? fallback : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static Reply error(boolean json, int status, String text) {
		if (json) {
			return Reply.json(status, obj("error", text, "help", HELP));
		}
		return Reply.xml(status, XML_HEAD + "<error><text>" + esc(text) + "</text><text>" + esc(HELP) + "</text></error>");
	}

	private List<JsonObject> search(String query) {
		List<JsonObject> hits = new ArrayList<JsonObject>();
		if (query == null) {
			return hits;
		}
		Matcher barcode = BARCODE.matcher(query);
		Matcher title = RELEASE.matcher(query);
		for (JsonObject release : catalog.records("music", "musicbrainz")) {
			boolean hit;
			// Only the first barcode: term, or failing that the first release: term, decides the
			// match; other Lucene fields, boolean operators and further terms that the real search
			// supports are ignored.
			if (barcode.find(0)) {
				hit = barcode.group(1).equals(barcode(release));
			} else if (title.find(0)) {
				hit = Catalog.matches(title.group(1), Catalog.str(release, "title"));
			} else {
				hit = Catalog.matches(query, Catalog.str(release, "title"))
						|| Catalog.matches(query, release.getAsJsonObject("artist").get("name").getAsString());
			}
			if (hit) {
				hits.add(release);
			}
		}
		return hits;
	}

	/** The release's barcode is the EAN of its catalogue entry. */
	private String barcode(JsonObject release) {
		for (JsonObject entry : catalog.section("music")) {
			if (entry.getAsJsonObject("musicbrainz") == release) {
				return entry.get("ean").getAsString();
			}
		}
		return "";
	}

	private static int trackCount(JsonObject release) {
		int count = 0;
		for (JsonElement medium : release.getAsJsonArray("media")) {
			count += medium.getAsJsonObject().getAsJsonArray("tracks").size();
		}
		return count;
	}

	private static String areaName(String country) {
		switch (country) {
			case "DE": return "Germany";
			case "GB": return "United Kingdom";
			case "US": return "United States";
			case "XE": return "Europe";
			// Any other country code gets [Worldwide] here, for example FR, where the real service
			// would name the country's own area.
			default: return "[Worldwide]";
		}
	}

	private static String areaId(String country) {
		// Area ids are name-based UUIDs of the country code, so they stay the same between runs
		// but are not the real MusicBrainz area ids.
		return UUID.nameUUIDFromBytes(("area:" + country).getBytes(StandardCharsets.UTF_8)).toString();
	}

	// --- JSON (fmt=json) ---

	private JsonObject searchJson(int count, int offset, List<JsonObject> page) {
		JsonArray releases = new JsonArray();
		for (JsonObject rel : page) {
			JsonArray media = new JsonArray();
			for (JsonElement m : rel.getAsJsonArray("media")) {
				// disc-count is always 0 here, while the real search reports how many disc IDs the
				// medium has.
				media.add(obj("format", m.getAsJsonObject().get("format"), "disc-count", 0,
						"track-count", m.getAsJsonObject().getAsJsonArray("tracks").size()));
			}
			JsonObject group = rel.getAsJsonObject("releaseGroup");
			// score is always 100 here, whereas the real search gives weaker matches lower scores;
			// the release-group title is the release's own title, which on the real service can
			// differ.
			releases.add(obj("id", rel.get("id"), "score", 100, "count", 1,
					"title", rel.get("title"), "status", rel.get("status"), "packaging", rel.get("packaging"),
					"text-representation", obj("language", rel.get("language"), "script", rel.get("script")),
					"artist-credit", artistCreditJson(rel),
					"release-group", obj("id", group.get("id"), "title", rel.get("title"),
							"primary-type", group.get("primary-type")),
					"date", rel.get("date"), "country", rel.get("country"),
					"release-events", releaseEventsJson(rel),
					"barcode", barcode(rel), "asin", rel.get("asin"),
					"label-info", labelInfoJson(rel),
					"track-count", trackCount(rel), "media", media));
		}
		return obj("created", CREATED, "count", count, "offset", offset, "releases", releases);
	}

	private JsonObject lookupJson(JsonObject rel, List<String> inc) {
		boolean caa = rel.get("coverArtArchive").getAsBoolean();
		JsonObject release = obj("id", rel.get("id"), "title", rel.get("title"), "status", rel.get("status"),
				"quality", "normal", "packaging", rel.get("packaging"), "disambiguation", "",
				"text-representation", obj("language", rel.get("language"), "script", rel.get("script")),
				"date", rel.get("date"), "country", rel.get("country"),
				"release-events", releaseEventsJson(rel),
				"barcode", barcode(rel), "asin", rel.get("asin"),
				"cover-art-archive", obj("artwork", caa, "count", caa ? 1 : 0, "front", caa, "back", false,
						"darkened", false));
		if (inc.contains("artist-credits")) {
			release.add("artist-credit", artistCreditJson(rel));
		}
		if (inc.contains("release-groups")) {
			JsonObject group = rel.getAsJsonObject("releaseGroup");
			release.add("release-group", obj("id", group.get("id"), "title", rel.get("title"),
					"primary-type", group.get("primary-type"), "secondary-types", arr(),
					"first-release-date", rel.get("date"), "disambiguation", ""));
		}
		if (inc.contains("labels")) {
			release.add("label-info", labelInfoJson(rel));
		}
		JsonArray media = new JsonArray();
		int position = 1;
		for (JsonElement e : rel.getAsJsonArray("media")) {
			JsonObject m = e.getAsJsonObject();
			JsonObject medium = obj("position", position++, "title", "", "format", m.get("format"),
					"track-count", m.getAsJsonArray("tracks").size());
			if (inc.contains("recordings")) {
				JsonArray tracks = new JsonArray();
				int number = 1;
				for (JsonElement t : m.getAsJsonArray("tracks")) {
					JsonObject track = t.getAsJsonObject();
					JsonObject recording = obj("id", track.get("recording"), "title", track.get("title"),
							"length", track.get("length"), "video", false, "disambiguation", "");
					if (inc.contains("ratings")) {
						// Ratings are always empty (0 votes, null value), unlike the real service,
						// which returns the recording's votes.
						recording.add("rating", obj("votes-count", 0, "value", null));
					}
					tracks.add(obj("id", track.get("id"), "number", String.valueOf(number), "position", number,
							"title", track.get("title"), "length", track.get("length"), "recording", recording));
					number++;
				}
				medium.addProperty("track-offset", 0);
				medium.add("tracks", tracks);
			}
			media.add(medium);
		}
		release.add("media", media);
		return release;
	}

	private static JsonArray artistCreditJson(JsonObject rel) {
		JsonObject artist = rel.getAsJsonObject("artist");
		return arr(obj("name", artist.get("name"), "joinphrase", "",
				"artist", obj("id", artist.get("id"), "name", artist.get("name"), "sort-name", artist.get("sort-name"),
						"disambiguation", "")));
	}

	/**
	 * There is always exactly one release event here; a real release can have several or none.
	 */
	private static JsonArray releaseEventsJson(JsonObject rel) {
		String country = Catalog.str(rel, "country");
		return arr(obj("date", rel.get("date"), "area", obj("id", areaId(country), "name", areaName(country),
				"sort-name", areaName(country), "disambiguation", "", "iso-3166-1-codes", arr(country))));
	}

	/**
	 * There is always exactly one label here; real releases may list several labels or none.
	 */
	private static JsonArray labelInfoJson(JsonObject rel) {
		JsonObject label = rel.getAsJsonObject("label");
		return arr(obj("catalog-number", label.get("catalog-number"),
				"label", obj("id", label.get("id"), "name", label.get("name"), "disambiguation", "")));
	}

	// --- XML (default format) ---

	private String searchXml(int count, int offset, List<JsonObject> page) {
		StringBuilder sb = new StringBuilder(XML_HEAD).append(METADATA);
		sb.append("<release-list count=\"").append(count).append("\" offset=\"").append(offset).append("\">");
		for (JsonObject rel : page) {
			sb.append("<release id=\"").append(esc(Catalog.str(rel, "id"))).append("\" ns2:score=\"100\">");
			releaseHeadXml(sb, rel);
			artistCreditXml(sb, rel);
			JsonObject group = rel.getAsJsonObject("releaseGroup");
			sb.append("<release-group id=\"").append(esc(Catalog.str(group, "id"))).append("\" type=\"")
					.append(esc(Catalog.str(group, "primary-type"))).append("\">");
			el(sb, "title", Catalog.str(rel, "title"));
			el(sb, "primary-type", Catalog.str(group, "primary-type"));
			sb.append("</release-group>");
			releaseEventsXml(sb, rel);
			labelInfoXml(sb, rel);
			JsonArray media = rel.getAsJsonArray("media");
			sb.append("<medium-list count=\"").append(media.size()).append("\">");
			el(sb, "track-count", trackCount(rel));
			for (JsonElement m : media) {
				sb.append("<medium>");
				el(sb, "format", Catalog.str(m.getAsJsonObject(), "format"));
				sb.append("<disc-list count=\"0\"/><track-list count=\"")
						.append(m.getAsJsonObject().getAsJsonArray("tracks").size()).append("\"/></medium>");
			}
			sb.append("</medium-list></release>");
		}
		return sb.append("</release-list></metadata>").toString();
	}

	private String lookupXml(JsonObject rel, List<String> inc) {
		boolean caa = rel.get("coverArtArchive").getAsBoolean();
		StringBuilder sb = new StringBuilder(XML_HEAD).append(METADATA);
		sb.append("<release id=\"").append(esc(Catalog.str(rel, "id"))).append("\">");
		releaseHeadXml(sb, rel);
		sb.append("<cover-art-archive>");
		el(sb, "artwork", caa);
		el(sb, "count", caa ? 1 : 0);
		el(sb, "front", caa);
		el(sb, "back", false);
		sb.append("</cover-art-archive>");
		if (inc.contains("artist-credits")) {
			artistCreditXml(sb, rel);
		}
		if (inc.contains("release-groups")) {
			JsonObject group = rel.getAsJsonObject("releaseGroup");
			sb.append("<release-group id=\"").append(esc(Catalog.str(group, "id"))).append("\" type=\"")
					.append(esc(Catalog.str(group, "primary-type"))).append("\">");
			el(sb, "title", Catalog.str(rel, "title"));
			el(sb, "first-release-date", Catalog.str(rel, "date"));
			el(sb, "primary-type", Catalog.str(group, "primary-type"));
			sb.append("</release-group>");
		}
		if (inc.contains("labels")) {
			labelInfoXml(sb, rel);
		}
		JsonArray media = rel.getAsJsonArray("media");
		sb.append("<medium-list count=\"").append(media.size()).append("\">");
		int position = 1;
		for (JsonElement e : media) {
			JsonObject m = e.getAsJsonObject();
			JsonArray tracks = m.getAsJsonArray("tracks");
			sb.append("<medium>");
			el(sb, "position", position++);
			el(sb, "format", Catalog.str(m, "format"));
			if (!inc.contains("recordings")) {
				sb.append("<track-list count=\"").append(tracks.size()).append("\"/></medium>");
				continue;
			}
			sb.append("<track-list count=\"").append(tracks.size()).append("\" offset=\"0\">");
			int number = 1;
			for (JsonElement t : tracks) {
				JsonObject track = t.getAsJsonObject();
				sb.append("<track id=\"").append(esc(Catalog.str(track, "id"))).append("\">");
				el(sb, "position", number);
				el(sb, "number", number);
				el(sb, "length", Catalog.str(track, "length"));
				sb.append("<recording id=\"").append(esc(Catalog.str(track, "recording"))).append("\">");
				el(sb, "title", Catalog.str(track, "title"));
				el(sb, "length", Catalog.str(track, "length"));
				if (inc.contains("ratings")) {
					sb.append("<rating votes-count=\"0\"/>");
				}
				sb.append("</recording></track>");
				number++;
			}
			sb.append("</track-list></medium>");
		}
		return sb.append("</medium-list></release></metadata>").toString();
	}

	private void releaseHeadXml(StringBuilder sb, JsonObject rel) {
		el(sb, "title", Catalog.str(rel, "title"));
		el(sb, "status", Catalog.str(rel, "status"));
		el(sb, "packaging", Catalog.str(rel, "packaging"));
		sb.append("<text-representation>");
		el(sb, "language", Catalog.str(rel, "language"));
		el(sb, "script", Catalog.str(rel, "script"));
		sb.append("</text-representation>");
		el(sb, "date", Catalog.str(rel, "date"));
		el(sb, "country", Catalog.str(rel, "country"));
		el(sb, "barcode", barcode(rel));
		el(sb, "asin", Catalog.str(rel, "asin"));
	}

	private static void artistCreditXml(StringBuilder sb, JsonObject rel) {
		JsonObject artist = rel.getAsJsonObject("artist");
		sb.append("<artist-credit><name-credit><artist id=\"").append(esc(Catalog.str(artist, "id"))).append("\">");
		el(sb, "name", Catalog.str(artist, "name"));
		el(sb, "sort-name", Catalog.str(artist, "sort-name"));
		sb.append("</artist></name-credit></artist-credit>");
	}

	private static void releaseEventsXml(StringBuilder sb, JsonObject rel) {
		String country = Catalog.str(rel, "country");
		sb.append("<release-event-list count=\"1\"><release-event>");
		el(sb, "date", Catalog.str(rel, "date"));
		sb.append("<area id=\"").append(areaId(country)).append("\">");
		el(sb, "name", areaName(country));
		el(sb, "sort-name", areaName(country));
		sb.append("<iso-3166-1-code-list>");
		el(sb, "iso-3166-1-code", country);
		sb.append("</iso-3166-1-code-list></area></release-event></release-event-list>");
	}

	private static void labelInfoXml(StringBuilder sb, JsonObject rel) {
		JsonObject label = rel.getAsJsonObject("label");
		sb.append("<label-info-list count=\"1\"><label-info>");
		el(sb, "catalog-number", Catalog.str(label, "catalog-number"));
		sb.append("<label id=\"").append(esc(Catalog.str(label, "id"))).append("\">");
		el(sb, "name", Catalog.str(label, "name"));
		sb.append("</label></label-info></label-info-list>");
	}
}
