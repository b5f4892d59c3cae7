/*
 * Puts the API key, params[0] as series id and the language into the path, e.g. base + key +
 * "/series/ID/all/en.xml".
 */
package ch.garrilin.barcodedvddb.thetvdb.api;

public class GetSeriesDataApi extends BaseApi {

	@Override
	public String getUrl(String... params) {
		// params: seriesId
		String seriesId = params[0];
		return URL + apiKey + "/series/"+seriesId+"/all/"+ language + ".xml";
	}

}
