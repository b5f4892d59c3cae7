package ch.garrilin.barcodedvddb.tmdb.model;

import java.util.List;

/**
 * Gson target of the movie search response; only the first page is read.
 */
public class SearchResult {

	private List<SearchResultItem> results;

	public List<SearchResultItem> getResults() {
		return results;
	}

	@Override
	public String toString() {
		return "SearchResult [results=" + results + "]";
	}
}
