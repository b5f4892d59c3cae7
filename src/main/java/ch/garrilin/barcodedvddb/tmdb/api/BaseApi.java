package ch.garrilin.barcodedvddb.tmdb.api;

import java.util.Locale;

/**
 * Builds TheMovieDb v3 request URLs. Key and language are static, so setApiKey and setLanguage
 * change the URLs built by every subclass instance at once.
 */
public abstract class BaseApi {

	private static final String P_API_KEY = "?api_key=";
	private static final String P_LANGUAGE = "&language=";
	private static final String SEPARATOR = "&";

	protected static final String URL = "https://api.themoviedb.org/3";

	protected static String apiKey = "YOUR_TMDB_API_KEY";

	/**
	 * ISO 639 code of the default locale, read once when the class is loaded.
	 */
	protected static String language = Locale.getDefault().getLanguage();

	public abstract String getUrl(String... params);

	public static void setApiKey(String apiKey) {
		BaseApi.apiKey = apiKey;
	}

	public static void setLanguage(String language) {
		BaseApi.language = language;
	}

	/**
	 * The endpoint must start with "/", e.g. "/configuration" gives ".../3/configuration?api_key=KEY".
	 */
	protected final String getURLWithApiKey(String endpoint) {
		return URL + endpoint + P_API_KEY + apiKey;
	}

	protected final String getURLWithApiKeyAndLanguage(String endpoint) {
		return getURLWithApiKey(endpoint) + P_LANGUAGE + language;
	}

	protected final String getURLWithParamApiKeyAndLanguage(String endpoint, String... parameter) {
		StringBuilder url = new StringBuilder(getURLWithApiKeyAndLanguage(endpoint));
		// Each parameter is appended after "&" unchanged, so the caller must encode it.
		if (parameter != null) {
			for (String p : parameter) {
				url.append(SEPARATOR);
				url.append(p);
			}
		}
		return url.toString();
	}

}
