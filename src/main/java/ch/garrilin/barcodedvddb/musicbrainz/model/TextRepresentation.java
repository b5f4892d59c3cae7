/*
 * Gson data class holding the language and script of a release's text representation.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

public class TextRepresentation {
	private String language;
	private String script;
	
	@Override
	public String toString() {
		return "TextRepresentation [language=" + language + ", script="
				+ script + "]";
	}
	
}
