package ch.garrilin.barcodedvddb.tabs;

/**
 * Callback for pages of a view pager, keyed by their zero-based position.
 */
public interface TitleChangeListener {
	/**
	 * registers a fragment for updates
	 * @param position the position on the viewpager, start with 0
	 * @param titleId the id of the title
	 */
	public void registerFragment(Integer position, Integer titleId);
	
	/**
	 * unregisters a fragment for updates
	 * @param position the position on the viewpager, start with 0
	 */
	public void unregisterFragment(Integer position);
	
	/**
	 * refresh the title on the current page with the given titleId 
	 * @param titleId the id of the title, may be null
	 */
	public void refreshCurrentTitle(Integer titleId);
}
