package ch.garrilin.barcodedvddb.tmdb.api;

public class ApiGenres extends BaseApi {

	private static final String API_URL = "/genre/movie/list";

	@Override
	public String getUrl(String... params) {
		// Any params are ignored. The genre names come in the configured language.
		return getURLWithApiKeyAndLanguage(API_URL);
	}

}
