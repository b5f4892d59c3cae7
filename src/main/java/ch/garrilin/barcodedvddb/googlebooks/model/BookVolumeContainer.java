/*
 * Gson target for a volumes search response, holding its kind and its list of matching Book items;
 * each stays null when the JSON lacks it.
 */
package ch.garrilin.barcodedvddb.googlebooks.model;

import java.util.List;

public class BookVolumeContainer {

	private String kind;
	private List<Book> items;

	public String getKind() {
		return kind;
	}

	public List<Book> getItems() {
		return items;
	}

	@Override
	public String toString() {
		return "BookVolumeContainer [kind=" + kind + ", items=" + items + "]";
	}
}
