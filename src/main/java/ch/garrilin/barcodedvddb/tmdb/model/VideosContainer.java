/*
 * Wraps the video list under the key results; the list is null when videos were not appended or
 * the key is absent.
 */
package ch.garrilin.barcodedvddb.tmdb.model;

import java.util.List;

/**
 * Gson target of the appended videos response: {"results":[...]}.
 */
public class VideosContainer {

	private List<Video> results;

	public VideosContainer() {
	}

	public List<Video> getResults() {
		return results;
	}

	public void setResults(List<Video> results) {
		this.results = results;
	}

	@Override
	public String toString() {
		return "VideosContainer [results=" + results + "]";
	}
}
