/*
 * Base for Google Books URL builders: each subclass appends its own path or query to the volumes
 * endpoint.
 */
package ch.garrilin.barcodedvddb.googlebooks.api;

public abstract class BaseApi {

	protected final static String URL = "https://www.googleapis.com/books/v1/volumes";

	public abstract String getUrl(String... params);
}
