/*
 * Builds MusicBrainz web service URLs for a barcode search limited to one JSON result, and for a
 * JSON release lookup that also includes recordings and ratings.
 */
package ch.garrilin.barcodedvddb.musicbrainz.api;

public class QueryBuilder {
    private final static String WEB_SERVICE = "http://musicbrainz.org/ws/2/";

    private static final String SEARCH_BARCODE = "release/?query=barcode:";
    private static final String SEARCH_BARCODE_PARAMS = "&limit=1&fmt=json";

    private static final String LOOKUP_RELEASE = "release/";
    private static final String LOOKUP_RELEASE_PARAMS = "?inc=recordings+ratings&fmt=json";

    public QueryBuilder() {

    }

    /**
     * The ean is appended unescaped; for example, 5012345678900 gives the base URL followed by
     * release/?query=barcode:5012345678900&limit=1&fmt=json.
     */
    public static String barcodeSearch(String ean) {
        String query = SEARCH_BARCODE + ean + SEARCH_BARCODE_PARAMS;
        return buildQuery(query);
    }

    public static String releaseLookup(String mbid){
        String query = LOOKUP_RELEASE + mbid + LOOKUP_RELEASE_PARAMS;
        return buildQuery(query);
    }

    private static String buildQuery(String query) {
        StringBuilder sb = new StringBuilder();

        sb.append(WEB_SERVICE);
        sb.append(query);
        return new String(sb);
    }
}
