/*
 * Lists kinds of content, some of them combinations of others.
 */
package ch.garrilin.barcodedvddb.model;

public enum ContentType {
	UNSPECIFIED,
	MOVIES,
	TVSHOWS,
	MOVIES_AND_TVSHOWS,
	MOVIES_AND_TVSHOWS_AND_VIDEOGAMES,
	MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE,
	BOOKS,
	VIDEOGAMES,
	AUDIO,
	SOFTWARE,
	AUDIO_AND_SOFTWARE,
	DATA,
	DATA_AND_SOFTWARE;

	/**
	 * Returns the constant whose ordinal equals the argument, e.g. 6 gives BOOKS, and UNSPECIFIED
	 * for any number outside the range. The declaration order therefore fixes the numbers.
	 */
	public static ContentType valueOf(int ordinal) {
		for (ContentType ct : values()) {
			if (ct.ordinal() == ordinal)
				return ct;
		}
		return UNSPECIFIED;
	}
}
