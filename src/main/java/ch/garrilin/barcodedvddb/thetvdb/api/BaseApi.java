/*
 * Builds request URLs for TheTVDB's XML interface: each subclass implements getUrl by joining the
 * base URL, an optional API key segment, an endpoint and a language query parameter. The key and
 * language are static, so setApiKey and setLanguage change the URLs that every subclass builds
 * afterwards; language starts as the default locale's language code.
 */
package ch.garrilin.barcodedvddb.thetvdb.api;

import java.util.Locale;

public abstract class BaseApi {

	private static final String P_LANGUAGE = "?language=";
	private static final String SEPARATOR = "&";
	
	protected static final String URL = "http://thetvdb.com/api/";

	protected static String apiKey = "YOUR_THETVDB_API_KEY";
	
	public static String language = Locale.getDefault().getLanguage();
	
	public abstract String getUrl(String... params);

	public static void setApiKey(String apiKey) {
		BaseApi.apiKey = apiKey;
	}
	
	public static void setLanguage(String language) {
		BaseApi.language = language;
	}
	
	protected final String getURLWithLanguage(String endpoint) {
		return URL + endpoint + P_LANGUAGE + language;
	}
	
	protected final String getURLWithApiKeyAndLanguage(String endpoint) {
		return URL + apiKey + endpoint + P_LANGUAGE + language;
	}
	
	/**
	 * Each extra parameter is appended as given after an ampersand, e.g. endpoint "/GetSeries.php"
	 * with "seriesname=X" gives base + "/GetSeries.php?language=en&seriesname=X"; a null array
	 * adds nothing.
	 */
	protected final String getURLWithParamAndLanguage(String endpoint, String... parameter) {
		StringBuilder url = new StringBuilder(getURLWithLanguage(endpoint));
		if (parameter != null) {
			for (String p : parameter) {
				url.append(SEPARATOR);
				url.append(p);
			}
		}
		return url.toString();
	}
	
	protected final String getURLWithParamApiKeyAndLanguage(String endpoint, String... parameter) {
		StringBuilder url = new StringBuilder(getURLWithApiKeyAndLanguage(endpoint));
		if (parameter != null) {
			for (String p : parameter) {
				url.append(SEPARATOR);
				url.append(p);
			}
		}
		return url.toString();
	}
	
}
