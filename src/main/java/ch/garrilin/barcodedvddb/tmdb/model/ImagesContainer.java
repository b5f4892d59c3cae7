/*
 * Holds the two image lists of a movie; either list is null when the response lacks that key, so
 * callers must check before iterating.
 */
package ch.garrilin.barcodedvddb.tmdb.model;

import java.util.List;

/**
 * Gson target of the appended images response: {"backdrops":[...],"posters":[...]}.
 */
public class ImagesContainer {

	private List<Image> backdrops;
	private List<Image> posters;

	public List<Image> getBackdrops() {
		return backdrops;
	}

	public List<Image> getPosters() {
		return posters;
	}

	@Override
	public String toString() {
		return "ImagesContainer [backdrops=" + backdrops + ", posters=" + posters + "]";
	}
}
