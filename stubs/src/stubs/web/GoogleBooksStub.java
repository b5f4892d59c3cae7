/*
 * Stands in for: the Google Books API v1 (www.googleapis.com/books/v1) and its cover images (books.google.com).
 * GET /books/v1/volumes?q=isbn:<ean or isbn10> (also intitle:, inauthor:, free text) -> {"kind":"books#volumes",
 * "totalItems":n,"items":[...]} ("items" left out when nothing matches, as the real API does);
 * GET /books/v1/volumes/<id> -> the volume, unknown id -> 404 error JSON. Volumes carry the real field names
 * (volumeInfo.title, authors, pageCount, averageRating, ratingsCount, imageLinks, infoLink, ...) plus
 * "ratingCount" next to "ratingsCount". Covers: books.google.com/books/content?id=<id>&zoom=n -> JPEG, else 404.
 */
package stubs.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.web.StubHttpServer.Reply;
import stubs.web.StubHttpServer.Req;

import static stubs.web.StubHttpServer.arr;
import static stubs.web.StubHttpServer.obj;

final class GoogleBooksStub implements StubHttpServer.Stub {

	private static final Pattern VOLUME = Pattern.compile("/books/v1/volumes/([^/]+)/?");
	private static final Pattern FIELD = Pattern.compile("(isbn|intitle|inauthor):(\\S+)");

	private final Catalog catalog;

	GoogleBooksStub(Catalog catalog) {
		this.catalog = catalog;
	}

	@Override
	public Reply handle(Req r) {
		if (r.path.equals("/books/v1/volumes") || r.path.equals("/books/v1/volumes/")) {
			String q = r.param("q");
			if (q == null || q.trim().isEmpty()) {
				return error(400, "Missing query.", "queryRequired");
			}
			// Every matching catalogue entry goes into one response, and maxResults and startIndex
			// are ignored, unlike the real API, which returns at most 10 items per page unless
			// maxResults asks for more.
			JsonArray items = new JsonArray();
			for (JsonObject entry : catalog.section("books")) {
				if (matches(q.trim(), entry)) {
					items.add(volume(entry, true));
				}
			}
			JsonObject result = obj("kind", "books#volumes", "totalItems", items.size());
			if (items.size() > 0) {
				result.add("items", items);
			}
			return Reply.json(200, result);
		}
		Matcher m = VOLUME.matcher(r.path);
		if (m.matches()) {
			for (JsonObject entry : catalog.section("books")) {
				if (Catalog.str(entry.getAsJsonObject("googleBooks"), "id").equals(m.group(1))) {
					return Reply.json(200, volume(entry, false));
				}
			}
			return error(404, "The volume ID could not be found.", "notFound");
		}
		return error(404, "Not Found", "notFound");
	}

	/** Cover images on books.google.com. */
	StubHttpServer.Stub covers() {
		return r -> {
			String id = r.param("id");
			if (r.path.equals("/books/content") && id != null) {
				for (JsonObject entry : catalog.section("books")) {
					if (Catalog.str(entry.getAsJsonObject("googleBooks"), "id").equals(id)) {
						int zoom = "1".equals(r.param("zoom")) || r.param("zoom") == null ? 1 : 2;
						return Reply.jpeg(Pictures.jpeg("books/" + id, 128 * zoom, 192 * zoom));
					}
				}
			}
			return Reply.notFound();
		};
	}

	private static Reply error(int code, String message, String reason) {
		return Reply.json(code, obj("error", obj("code", code, "message", message,
				"errors", arr(obj("message", message, "domain", "global", "reason", reason)))));
	}

	private static boolean matches(String q, JsonObject entry) {
		JsonObject b = entry.getAsJsonObject("googleBooks");
		Matcher field = FIELD.matcher(q);
		boolean any = false;
		// Once any isbn:, intitle: or inauthor: term is found, words outside these terms are not
		// matched here, and a field value ends at the first space, unlike the real API, which also
		// searches the remaining words.
		while (field.find()) {
			any = true;
			String value = field.group(2);
			boolean hit;
			switch (field.group(1)) {
				case "isbn":
					String isbn = value.replace("-", "");
					hit = isbn.equals(Catalog.str(entry, "ean")) || isbn.equals(Catalog.str(b, "isbn10"));
					break;
				case "intitle":
					hit = Catalog.matches(value, Catalog.str(b, "title"));
					break;
				default:
					hit = Catalog.matches(value, b.getAsJsonArray("authors").toString());
					break;
			}
			if (!hit) {
				return false;
			}
		}
		if (any) {
			return true;
		}
		return Catalog.matches(q, Catalog.str(b, "title") + " " + Catalog.str(b, "subtitle") + " "
				+ b.getAsJsonArray("authors").toString());
	}

	private JsonObject volume(JsonObject entry, boolean searchItem) {
		JsonObject b = entry.getAsJsonObject("googleBooks");
		String id = Catalog.str(b, "id");
		String ean = Catalog.str(entry, "ean");
		String content = "http://books.google.com/books/content?id=" + id + "&printsec=frontcover&img=1&zoom=";
		JsonObject imageLinks = obj("smallThumbnail", content + "5&edge=curl&source=gbs_api",
				"thumbnail", content + "1&edge=curl&source=gbs_api");
		if (!searchItem) {
			imageLinks.addProperty("small", content + "2&edge=curl&source=gbs_api");
			imageLinks.addProperty("medium", content + "3&edge=curl&source=gbs_api");
			imageLinks.addProperty("large", content + "4&edge=curl&source=gbs_api");
			imageLinks.addProperty("extraLarge", content + "6&edge=curl&source=gbs_api");
		}
		JsonObject info = obj("title", b.get("title"), "subtitle", b.get("subtitle"), "authors", b.get("authors"),
				"publisher", b.get("publisher"), "publishedDate", b.get("publishedDate"),
				"description", b.get("description"),
				"industryIdentifiers", arr(obj("type", "ISBN_13", "identifier", ean),
						obj("type", "ISBN_10", "identifier", b.get("isbn10"))),
				"readingModes", obj("text", false, "image", false),
				"pageCount", b.get("pageCount"), "printType", "BOOK", "categories", b.get("categories"));
		if (!searchItem) {
			info.add("mainCategory", b.get("mainCategory"));
		}
		info.add("averageRating", b.get("averageRating"));
		info.add("ratingsCount", b.get("ratingsCount"));
		info.add("ratingCount", b.get("ratingsCount"));
		info.addProperty("maturityRating", "NOT_MATURE");
		info.addProperty("allowAnonLogging", false);
		info.addProperty("contentVersion", "preview-1.0.0");
		info.add("imageLinks", imageLinks);
		info.add("language", b.get("language"));
		info.addProperty("previewLink", "http://books.google.com/books?id=" + id + "&printsec=frontcover&dq=isbn:" + ean
				+ "&hl=&cd=1&source=gbs_api");
		info.addProperty("infoLink", "http://books.google.com/books?id=" + id + "&dq=isbn:" + ean + "&hl=&source=gbs_api");
		info.addProperty("canonicalVolumeLink", "https://books.google.com/books/about/"
				+ Catalog.str(b, "title").replace(' ', '_') + ".html?hl=&id=" + id);
		// The sale and access countries are fixed to DE here, while the real service derives them
		// from where the request comes from.
		JsonObject volume = obj("kind", "books#volume", "id", id,
				"etag", Integer.toHexString(id.hashCode()),
				"selfLink", "https://www.googleapis.com/books/v1/volumes/" + id,
				"volumeInfo", info,
				"saleInfo", obj("country", "DE", "saleability", "NOT_FOR_SALE", "isEbook", false),
				"accessInfo", obj("country", "DE", "viewability", "NO_PAGES", "embeddable", false,
						"publicDomain", false, "textToSpeechPermission", "ALLOWED",
						"epub", obj("isAvailable", false), "pdf", obj("isAvailable", false),
						"accessViewStatus", "NONE", "quoteSharingAllowed", false));
		if (searchItem) {
			volume.add("searchInfo", obj("textSnippet", b.get("description")));
		}
		return volume;
	}
}
