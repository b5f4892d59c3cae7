/*
 * Adds a language to a Genre. The copying constructor takes only id and name, so language stays
 * null until setLanguage is called.
 */
package ch.garrilin.barcodedvddb.model;

import ch.garrilin.barcodedvddb.tmdb.model.Genre;

/**
 * Represents the internal TMDb Genre model
 */
public class TmdbGenre extends Genre implements Model {

	private String language;

	public TmdbGenre(Genre genre) {
		setId(genre.getId());
		setName(genre.getName());
	}

	public TmdbGenre() {
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
