package ch.garrilin.barcodedvddb.musicbrainz;

/**
 * An Amazon image server and the locale id it expects in image file names, e.g.
 * "http://ec1.images-amazon.com" with "01".
 */
public class CoverArtServer {

	private String url;
	private String id;

	public CoverArtServer(String url, String id) {
		this.url = url;
		this.id = id;
	}

	/**
	 * Scheme and host without a trailing "/".
	 */
	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "CoverArtServer [url=" + url + ", id=" + id + "]";
	}
}
