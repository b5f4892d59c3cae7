/*
 * Builds the TMDb URL for one movie from its id, in the configured language, optionally asking for
 * extra parts to be appended to the same response.
 */
package ch.garrilin.barcodedvddb.tmdb.api;

public class ApiMovieBasic extends BaseApi {

	private static final String API_URL = "/movie/";
	private static final String PARAM_APPEND_TO_RESPONSE = "append_to_response=";

	@Override
	public String getUrl(String... params) {
		// params: movie id, optional comma separated list of appended responses
		if (params == null || params.length == 0) {
			// Checked before params[0] is read, so a call without arguments fails here with a
			// clear message instead of an index error.
			throw new IllegalArgumentException("You must provide a movie id");
		}
		// e.g. "603", "casts,images,videos" gives
		// ".../3/movie/603?api_key=KEY&language=en&append_to_response=casts,images,videos".
		if (params.length > 1 && params[1] != null) {
			// A null second param falls through to the plain URL, so no empty append_to_response
			// is sent.
			return getURLWithParamApiKeyAndLanguage(API_URL + params[0], PARAM_APPEND_TO_RESPONSE + params[1]);
		}
		return getURLWithApiKeyAndLanguage(API_URL + params[0]);
	}

}
