/*
 * Stands in for: the databases behind the outside web services. Reads the small invented catalogue
 * stubs/catalog.json (films, one TV series, a book, music CDs; each product with its EAN) that all stubs answer from.
 * Location: system property "stubs.catalog", else stubs/catalog.json in the working directory or one of its parents.
 */
package stubs.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {

	private final JsonObject root;

	private Catalog(JsonObject root) {
		this.root = root;
	}

	static Catalog load() throws IOException {
		File file = find();
		try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			return new Catalog(JsonParser.parseReader(reader).getAsJsonObject());
		}
	}

	private static File find() throws FileNotFoundException {
		String configured = System.getProperty("stubs.catalog");
		if (configured != null) {
			return new File(configured);
		}
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File candidate = new File(dir, "stubs/catalog.json");
			if (candidate.isFile()) {
				return candidate;
			}
		}
		throw new FileNotFoundException("stubs/catalog.json not found from " + System.getProperty("user.dir")
				+ " (set -Dstubs.catalog=<path>)");
	}

	List<JsonObject> section(String name) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (root.has(name)) {
			for (JsonElement e : root.getAsJsonArray(name)) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	JsonArray array(String name) {
		return root.getAsJsonArray(name);
	}

	/** The service record (e.g. "tmdb") of every entry of a section. */
	List<JsonObject> records(String section, String service) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject entry : section(section)) {
			list.add(entry.getAsJsonObject(service));
		}
		return list;
	}

	/** EAN -> title as known to the given EAN site (host name), in catalogue order. */
	Map<String, String> eanTitles(String site) {
		Map<String, String> titles = new LinkedHashMap<String, String>();
		for (JsonObject product : products()) {
			JsonObject known = product.getAsJsonObject("eanTitles");
			if (known != null && known.has(site)) {
				titles.put(product.get("ean").getAsString(), known.get(site).getAsString());
			}
		}
		return titles;
	}

	boolean hasEan(String ean) {
		for (JsonObject product : products()) {
			if (product.get("ean").getAsString().equals(ean)) {
				return true;
			}
		}
		return false;
	}

	/** Products (ean + eanTitles) of all sections; an entry is a product itself or lists "products". */
	private List<JsonObject> products() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (String section : root.keySet()) {
			if (!root.get(section).isJsonArray()) {
				continue;
			}
			for (JsonElement e : root.getAsJsonArray(section)) {
				JsonObject entry = e.isJsonObject() ? e.getAsJsonObject() : null;
				if (entry == null) {
					continue;
				}
				if (entry.has("ean")) {
					list.add(entry);
				}
				if (entry.has("products")) {
					for (JsonElement p : entry.getAsJsonArray("products")) {
						list.add(p.getAsJsonObject());
					}
				}
			}
		}
		return list;
	}

	/**
	 * Search rule of all stubs: every word of the query occurs (case-insensitive) in one of the texts.
	 * A query without words matches nothing.
	 */
	static boolean matches(String query, String... texts) {
		if (query == null) {
			return false;
		}
		String[] words = query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
		boolean any = false;
		for (String text : texts) {
			if (text == null) {
				continue;
			}
			String lower = text.toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : words) {
				if (!w.isEmpty()) {
					any = true;
					all &= lower.contains(w);
				}
			}
			if (all && any) {
				return true;
			}
		}
		return false;
	}

	static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
