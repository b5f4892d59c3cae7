/*
 * Builds a search URL from the endpoint plus "?q=isbn:" and the first parameter, e.g. 123 gives
 * URL?q=isbn:123; any further parameters are ignored.
 */
package ch.garrilin.barcodedvddb.googlebooks.api;

public class GetIdApi extends BaseApi {

	private final static String ISBN_PARAM = "?q=isbn:";

	@Override
	public String getUrl(String... params) {
		return URL + ISBN_PARAM + params[0];
	}
}
