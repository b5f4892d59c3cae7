package ch.garrilin.barcodedvddb.tmdb;

/**
 * If a search term is on the blacklist. Editable in the Tmdb class.
 */
public class TmdbBlackListedException extends Exception {

	/**
	 * Checked, so callers of getTmdbId and searchMovie must handle or declare it.
	 */
	private static final long serialVersionUID = 4052868938843255805L;

	/**
	 * Constructor with message.
	 * @param message the exception message
	 */
	public TmdbBlackListedException(String message) {
		super(message);
	}
}
