/*
 * Keeps an in-memory set of Person objects as a list and as a map by id, behind a lazily created
 * singleton. Both collections are static and shared by all callers, and every method synchronizes
 * on the single instance so list and map change together.
 */
package ch.garrilin.barcodedvddb.db;

import ch.garrilin.barcodedvddb.model.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonListContent implements Content<Long, Person> {
    private static PersonListContent instance = null;
    /**
     * A list of items.
     */
    private static List<Person> ITEMS = new ArrayList<Person>();

    /**
     * A map of items, by ID.
     */
    private static Map<Long, Person> ITEM_MAP = new HashMap<Long, Person>();

    private PersonListContent() {}
    
    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized PersonListContent getInstance() {
    	if (instance == null) {
    		instance = new PersonListContent();
    	}
    	return instance;
    }

	@Override
	public synchronized List<Person> getAllItems() {
		return ITEMS;
	}

	@Override
	public synchronized void addItem(Person entry) {
        // A second Person with the same id replaces the map entry, while both objects stay in the
        // list.
        ITEMS.add(entry);
        ITEM_MAP.put(entry.getId(), entry);		
	}

	@Override
	public synchronized void removeItem(Long id) {
		// The map lookup supplies the object to take out of the list; for an unknown id the map
		// returns null and the list is searched for null.
		Person entry = ITEM_MAP.remove(id);
		ITEMS.remove(entry);
	}

	@Override
	public synchronized void removeAllItems() {
		ITEMS.clear();
		ITEM_MAP.clear();
	}

	@Override
	public synchronized void addAllItems(List<Person> entryList) {
		for (Person entry : entryList) {
			addItem(entry);
		}
	}

	@Override
	public synchronized Map<Long, Person> getItemMap() {
		return ITEM_MAP;
	}

	@Override
	public synchronized Person getItem(Long id) {
		return ITEM_MAP.get(id);
	}
    
}
