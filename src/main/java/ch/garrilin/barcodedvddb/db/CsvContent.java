/*
 * Process-wide singleton holding CsvFile entries in a static list and a static map keyed by file
 * name. Every method synchronizes on the single instance. getAllItems sorts the shared list in
 * place by file modification time, oldest first, and returns that same list.
 */
package ch.garrilin.barcodedvddb.db;

import ch.garrilin.barcodedvddb.model.CsvFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsvContent implements Content<String, CsvFile> {

	private static CsvContent instance;

	private static List<CsvFile> ITEMS = new ArrayList<CsvFile>();
	private static Map<String, CsvFile> ITEM_MAP = new HashMap<String, CsvFile>();

	private CsvContent() {
	}

	public static synchronized CsvContent getInstance() {
		if(instance == null) {
			instance = new CsvContent();
		}
		return instance;
	}

	@Override
	public synchronized void addItem(CsvFile x) {
		ITEMS.add(x);
		// Adding a second file with the same name replaces the map entry, but the list keeps both.
		ITEM_MAP.put(x.getFile().getName(), x);
	}

	@Override
	public synchronized void addAllItems(List<CsvFile> list) {
		for(CsvFile x: list) {
			addItem(x);
		}
	}

	@Override
	public synchronized void removeItem(String name) {
		// An unknown name yields null from the map, so the list normally stays unchanged.
		CsvFile x = ITEM_MAP.remove(name);
		ITEMS.remove(x);
	}

	@Override
	public synchronized void removeAllItems() {
		ITEM_MAP.clear();
		ITEMS.clear();
	}

	@Override
	public synchronized List<CsvFile> getAllItems() {
		Collections.sort(ITEMS, new Comparator<CsvFile>() {
			@Override
			public int compare(final CsvFile lhs, final CsvFile rhs) {
				//sort by age
				long lLastModified = lhs.getFile().lastModified();
				long rLastModified = rhs.getFile().lastModified();
				// Ascending by lastModified, e.g. 100 before 200, so the oldest file comes first.
				return lLastModified == rLastModified ? 0: lLastModified < rLastModified ? -1:1;
			}
		});
		// The shared list itself is returned, so changes a caller makes to it change the store.
		return ITEMS;
	}

	@Override
	public synchronized Map<String, CsvFile> getItemMap() {
		return ITEM_MAP;
	}
	
	@Override
	public synchronized CsvFile getItem(String name) {
		return ITEM_MAP.get(name);
	}
}
