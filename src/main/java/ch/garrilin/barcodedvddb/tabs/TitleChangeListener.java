package ch.garrilin.barcodedvddb.tabs;

/**
 * Callback for pages of a view pager, keyed by their zero-based position.
 */
public interface TitleChangeListener {
	/**
	 * registers a fragment for updates
	 * @param position the position on the viewpager, start with 0
	 * @param count the number of titles the page shows, -1 while not yet known
	 */
	public void registerFragment(Integer position, Integer count);
	
	/**
	 * unregisters a fragment for updates
	 * @param position the position on the viewpager, start with 0
	 */
	public void unregisterFragment(Integer position);
	
	/**
	 * refresh the title of the current page
	 * @param position the position on the viewpager of the page that asks, start with 0
	 */
	public void refreshCurrentTitle(Integer position);
}
