/*
 * Keeps an in-memory set of tags both as a list, for ordered access, and as a map keyed by tag id,
 * for lookup. Both collections are static and reached through one lazily created instance. Every
 * method locks on that instance, and adding or removing updates both collections together.
 */
package ch.garrilin.barcodedvddb.db;

import ch.garrilin.barcodedvddb.model.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagContent implements Content<Long, Tag> {

    /**
     * A list of tags
     */
    private static List<Tag> ITEMS = new ArrayList<>();

    /**
     * A map of tags, by their ID.
     */
    private static Map<Long, Tag> ITEM_MAP = new HashMap<>();

    private static TagContent instance;

    private TagContent() {

    }

    public synchronized static TagContent getInstance() {
        if (instance == null) {
            instance = new TagContent();
        }
        return instance;
    }

    @Override
    public synchronized List<Tag> getAllItems() {
        // Returns the backing list itself, so callers see later additions and removals.
        return ITEMS;
    }

    @Override
    public synchronized Map<Long, Tag> getItemMap() {
        return ITEM_MAP;
    }

    @Override
    public synchronized void addItem(Tag tag) {
        ITEMS.add(tag);
        // A second tag with the same id replaces the map entry but stays in the list as an extra
        // element.
        ITEM_MAP.put(tag.getId(), tag);
    }

    @Override
    public synchronized void addAllItems(List<Tag> tagList) {
        for (Tag t : tagList) {
            addItem(t);
        }
    }

    @Override
    public synchronized void removeAllItems() {
        ITEM_MAP.clear();
        ITEMS.clear();
    }

    @Override
    public synchronized void removeItem(Long id) {
        Tag tag = ITEM_MAP.remove(id);
        ITEMS.remove(tag);
    }

    @Override
    public synchronized Tag getItem(Long id) {
        return ITEM_MAP.get(id);
    }
}
