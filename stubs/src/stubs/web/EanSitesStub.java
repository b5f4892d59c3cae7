/*
 * Stands in for: the EAN lookup web sites www.ean.bz and m.ean-search.org (HTML pages read line by line by the
 * app's scrapers) and the product cover host www.ean.bz/cover/.
 * www.ean.bz:  GET /?ean=<ean> -> page with the line <a href="/ean_info/?ean=<ean>">Title</a> if the EAN is known
 *              (page without it otherwise); GET / -> search page (never mentions the XML API limit);
 *              GET /cover/?ean=<ean> -> JPEG for every catalogue EAN, else 404.
 * m.ean-search.org: GET /perl/ean-search.pl?q=<ean or title words> -> one result row per line:
 *              <tr><td valign=top>EAN</td><td width=15>&nbsp;</td><td><a href="/perl/ean-info.pl?ean=EAN"
 *              target=_blank>Title</a></td></tr>; no q -> search page.
 */
package stubs.web;

import java.util.Map;

import stubs.web.StubHttpServer.Reply;
import stubs.web.StubHttpServer.Req;

import static stubs.web.StubHttpServer.esc;

final class EanSitesStub {

	private final Catalog catalog;

	EanSitesStub(Catalog catalog) {
		this.catalog = catalog;
	}

	StubHttpServer.Stub eanBz() {
		return r -> {
			String ean = r.param("ean");
			if (r.path.equals("/cover/") || r.path.equals("/cover")) {
				if (ean != null && catalog.hasEan(ean)) {
					return Reply.jpeg(Pictures.jpeg("cover/" + ean, 240, 340));
				}
				return Reply.notFound();
			}
			if (!r.path.equals("/")) {
				return Reply.notFound();
			}
			StringBuilder sb = page(ean == null ? "ean.bz - EAN search" : "EAN " + esc(ean) + " - ean.bz");
			sb.append("<h1>ean.bz</h1>\n");
			sb.append("<form action=\"/\" method=\"get\"><input type=\"text\" name=\"ean\" value=\"")
					.append(esc(ean)).append("\"><input type=\"submit\" value=\"Search\"></form>\n");
			if (ean != null) {
				String title = catalog.eanTitles("www.ean.bz").get(ean);
				if (title == null) {
					sb.append("<p>No product found for EAN ").append(esc(ean)).append(".</p>\n");
				} else {
					sb.append("<div class=\"result\">\n");
					sb.append("<img src=\"/cover/?ean=").append(esc(ean)).append("\" alt=\"\" width=\"100\">\n");
					sb.append("<a href=\"/ean_info/?ean=").append(esc(ean)).append("\">").append(esc(title)).append("</a>\n");
					sb.append("</div>\n");
				}
			}
			return Reply.html(200, sb.append("</body>\n</html>\n").toString());
		};
	}

	StubHttpServer.Stub eanSearch() {
		return r -> {
			if (!r.path.equals("/perl/ean-search.pl")) {
				return Reply.notFound();
			}
			String q = r.param("q");
			StringBuilder sb = page("EAN-Search.org");
			sb.append("<form action=\"/perl/ean-search.pl\" method=\"get\"><input type=\"text\" name=\"q\" value=\"")
					.append(esc(q)).append("\"><input type=\"submit\" value=\"Search\"></form>\n");
			if (q != null && !q.trim().isEmpty()) {
				String query = q.trim();
				boolean byEan = query.matches("\\d{8,14}");
				int rows = 0;
				sb.append("<table>\n");
				for (Map.Entry<String, String> e : catalog.eanTitles("m.ean-search.org").entrySet()) {
					if (byEan ? e.getKey().equals(query) : Catalog.matches(query, e.getValue())) {
						sb.append("<tr><td valign=top>").append(e.getKey())
								.append("</td><td width=15>&nbsp;</td><td><a href=\"/perl/ean-info.pl?ean=").append(e.getKey())
								.append("\" target=_blank>").append(esc(e.getValue())).append("</a></td></tr>\n");
						rows++;
					}
				}
				sb.append("</table>\n");
				if (rows == 0) {
					sb.append("<p>No matching products found.</p>\n");
				}
			}
			return Reply.html(200, sb.append("</body>\n</html>\n").toString());
		};
	}

	private static StringBuilder page(String title) {
		return new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>")
				.append(title).append("</title>\n</head>\n<body>\n");
	}
}
