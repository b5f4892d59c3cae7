/*
 * Builds the update query URL with the API key, the language and the fixed type=none parameter,
 * ignoring any params passed to getUrl.
 */
package ch.garrilin.barcodedvddb.thetvdb.api;

public class UpdateTimestampApi extends BaseApi {
	
	private static final String API_URL = "/Update.php";
	private static final String STATIC_PARAMETER = "type=none";

	@Override
	public String getUrl(String... params) {
		return getURLWithParamApiKeyAndLanguage(API_URL, STATIC_PARAMETER);
	}

	protected String getApiUrl() {
		return API_URL;
	}

}
