package ch.garrilin.barcodedvddb.tmdb.model;

import com.google.gson.annotations.SerializedName;

/**
 * One movie of the search results; the full data is fetched by its id.
 */
public class SearchResultItem {

	private long id;
	private String title;
	@SerializedName("original_title")
	private String originalTitle;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getOriginalTitle() {
		return originalTitle;
	}

	@Override
	public String toString() {
		return "SearchResultItem [id=" + id + ", title=" + title
				+ ", originalTitle=" + originalTitle + "]";
	}
}
