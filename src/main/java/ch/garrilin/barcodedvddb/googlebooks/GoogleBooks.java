/*
 * Queries the Google Books volumes API in two steps. getBookId searches by an EAN used as an ISBN
 * and returns the first hit's volume id, and getBook then fetches the full volume for that id.
 * Both build the URL through the api classes, download it with ApiConnector and parse the JSON
 * with Gson. Any error is printed and yields null.
 */
package ch.garrilin.barcodedvddb.googlebooks;

import ch.garrilin.barcodedvddb.common.api.utils.ApiConnector;
import ch.garrilin.barcodedvddb.googlebooks.api.GetBookItemApi;
import ch.garrilin.barcodedvddb.googlebooks.api.GetIdApi;
import ch.garrilin.barcodedvddb.googlebooks.model.Book;
import ch.garrilin.barcodedvddb.googlebooks.model.BookVolumeContainer;

import com.google.gson.Gson;

public class GoogleBooks {

	public static final String getBookId(String ean) {
		try {
			BookVolumeContainer bvc = new Gson().fromJson(new ApiConnector().get(new GetIdApi().getUrl(ean), ApiConnector.HTTP_PROP_JSON), BookVolumeContainer.class);
			// An empty items list throws at get(0), and the catch turns that into a null result as
			// well.
			if (bvc != null && bvc.getItems() != null && bvc.getItems().get(0) != null) {
				return bvc.getItems().get(0).getId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static final Book getBook(String id) {
		Book book = null;
		try {
			book = new Gson().fromJson(new ApiConnector().get(new GetBookItemApi().getUrl(id), ApiConnector.HTTP_PROP_JSON), Book.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return book;
	}
}
