/*
 * Builds the series search URL without the API key, adding params[0] as the seriesname value; null
 * or empty params throw IllegalArgumentException.
 */
package ch.garrilin.barcodedvddb.thetvdb.api;

public class GetSeriesIdApi extends BaseApi {

	private static final String API_URL = "/GetSeries.php";
	private static final String PARAM_SERIESNAME = "seriesname=";
	
	@Override
	public String getUrl(String... params) {
		// param: series name
		if (params == null || params.length == 0) {
			throw new IllegalArgumentException("You must provide a series name");
		}
		return getURLWithParamAndLanguage(API_URL, PARAM_SERIESNAME+params[0]);
	}

}
