package ch.garrilin.barcodedvddb.tmdb.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiSearchMovie extends BaseApi {

	private static final String API_URL = "/search/movie";
	private static final String PARAM_QUERY = "query=";

	@Override
	public String getUrl(String... params) {
		// param: movie title
		if (params == null || params.length == 0) {
			throw new IllegalArgumentException("You must provide a movie title");
		}
		// The title comes unencoded, so it is URL encoded here, e.g. "Star Wars" gives
		// ".../3/search/movie?api_key=KEY&language=en&query=Star+Wars".
		String query;
		try {
			query = URLEncoder.encode(params[0], "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			query = params[0];
		}
		return getURLWithParamApiKeyAndLanguage(API_URL, PARAM_QUERY + query);
	}

}
