/*
 * Stands in for: the Cover Art Archive (coverartarchive.org) and the Amazon image servers
 * (ec1.images-amazon.com, ec2.images-amazon.com) used by MusicBrainzCoverDownloader.
 * GET /release/<mbid>/front (also front-250/-500/-1200) -> JPEG for catalogue releases with cover art, else 404
 * (the real archive redirects to its image host; the stub answers the image directly).
 * GET /images/P/<ASIN>.<server id>.<size>ZZZZZZZ.jpg -> JPEG for catalogue ASINs, else 404.
 */
package stubs.web;

import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.web.StubHttpServer.Reply;
import stubs.web.StubHttpServer.Req;

final class CoverArtStub implements StubHttpServer.Stub {

	private static final Pattern FRONT = Pattern.compile("/release/([0-9a-f-]{36})/front(-(250|500|1200))?(\\.jpg)?");
	private static final Pattern AMAZON = Pattern.compile("/images/P/([0-9A-Z]{10})(\\.[^/]*)?\\.jpg");

	private final Catalog catalog;

	CoverArtStub(Catalog catalog) {
		this.catalog = catalog;
	}

	@Override
	public Reply handle(Req r) throws java.io.IOException {
		Matcher m = FRONT.matcher(r.path);
		if (m.matches()) {
			for (JsonObject release : catalog.records("music", "musicbrainz")) {
				if (release.get("id").getAsString().equals(m.group(1)) && release.get("coverArtArchive").getAsBoolean()) {
					int size = m.group(3) == null ? 600 : Math.min(600, Integer.parseInt(m.group(3)));
					return Reply.jpeg(Pictures.jpeg("caa/" + m.group(1), size, size));
				}
			}
		}
		return Reply.notFound();
	}

	/** The Amazon image servers. */
	StubHttpServer.Stub amazon() {
		return r -> {
			Matcher m = AMAZON.matcher(r.path);
			if (m.matches()) {
				for (JsonObject release : catalog.records("music", "musicbrainz")) {
					if (m.group(1).equals(Catalog.str(release, "asin"))) {
						return Reply.jpeg(Pictures.jpeg("amazon/" + m.group(1), 500, 500));
					}
				}
			}
			return Reply.notFound();
		};
	}
}
