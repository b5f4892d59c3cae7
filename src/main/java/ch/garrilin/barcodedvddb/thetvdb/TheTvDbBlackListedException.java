package ch.garrilin.barcodedvddb.thetvdb;

/**
 * Checked exception declared by the TheTvDb title lookup and cleanup methods.
 */
public class TheTvDbBlackListedException extends Exception {

	private static final long serialVersionUID = -1824423282498011790L;

	/**
	 * Creates a new exception.
	 * 
	 * @param msg
	 *            The exception message.
	 */
	public TheTvDbBlackListedException(String msg) {
		super(msg);
	}

}
