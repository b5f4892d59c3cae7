package ch.garrilin.barcodedvddb.tmdb.api;

public class ApiConfiguration extends BaseApi {

	private static final String API_URL = "/configuration";

	@Override
	public String getUrl(String... params) {
		// Any params are ignored; the configuration does not depend on the language.
		return getURLWithApiKey(API_URL);
	}

}
