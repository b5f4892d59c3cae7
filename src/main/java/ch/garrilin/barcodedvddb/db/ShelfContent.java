/*
 * Keeps shelves in memory behind one shared instance, holding a list and an id-keyed map in step
 * for lookups.
 */
package ch.garrilin.barcodedvddb.db;

import ch.garrilin.barcodedvddb.model.Shelf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShelfContent implements Content<Long, Shelf> {

  /**
   * Static, so all callers share the contents; the getters return these live collections, not
   * copies.
   */
  private static List<Shelf> ITEMS = new ArrayList<Shelf>();
  private static Map<Long, Shelf> ITEM_MAP = new HashMap<Long, Shelf>();

  private static ShelfContent instance = null;

  private ShelfContent() {}

  public synchronized static ShelfContent getInstance() {
    if (instance == null) {
      instance = new ShelfContent();
    }
    return instance;
  }

  @Override
  public synchronized List<Shelf> getAllItems() {
    return ITEMS;
  }

  @Override
  public synchronized Map<Long, Shelf> getItemMap() {
    return ITEM_MAP;
  }

  /**
   * A repeated id adds a second list entry, while the map keeps only the latest shelf.
   */
  @Override
  public synchronized void addItem(Shelf item) {
    ITEMS.add(item);
    ITEM_MAP.put(item.getId(), item);
  }

  @Override
  public synchronized void addAllItems(List<Shelf> items) {
    for (Shelf sh : items) {
      addItem(sh);
    }
  }

  @Override
  public synchronized void removeAllItems() {
    ITEM_MAP.clear();
    ITEMS.clear();
  }

  /**
   * An unknown key removes nothing from the map and passes null to the list's remove.
   */
  @Override
  public synchronized void removeItem(Long key) {
    Shelf sh = ITEM_MAP.remove(key);
    ITEMS.remove(sh);
  }

  @Override
  public synchronized Shelf getItem(Long key) {
    return ITEM_MAP.get(key);
  }

}
