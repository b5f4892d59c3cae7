package ch.garrilin.barcodedvddb.tmdb.model;

import java.util.List;

/**
 * Gson target of the genre list response: {"genres":[...]}.
 */
public class GenreContainer {

	private List<Genre> genres;

	public List<Genre> getGenres() {
		return genres;
	}

	@Override
	public String toString() {
		return "GenreContainer [genres=" + genres + "]";
	}
}
