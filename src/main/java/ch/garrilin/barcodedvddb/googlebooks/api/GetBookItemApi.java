/*
 * Builds a single-volume URL by appending "/" and the first parameter, the volume id; any further
 * parameters are ignored.
 */
package ch.garrilin.barcodedvddb.googlebooks.api;

public class GetBookItemApi extends BaseApi {

	private final static String PARAM = "/";

	@Override
	public String getUrl(String... params) {
		return URL + PARAM + params[0];
	}
}
