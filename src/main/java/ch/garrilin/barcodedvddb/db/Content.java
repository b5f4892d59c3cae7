/*
 * Contract for an in-memory store: items of type X, looked up by a key of type E, exposed as a
 * list and as a map.
 */
package ch.garrilin.barcodedvddb.db;

import java.util.List;
import java.util.Map;

public interface Content<E, X> {

	public void addItem(X entry);

	public void addAllItems(List<X> entryList);

	public void removeItem(E entryId);

	public void removeAllItems();

	public List<X> getAllItems();

	public Map<E, X> getItemMap();

	X getItem(E key);
}
