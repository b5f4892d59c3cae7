/*
 * Singleton in-memory catalogue of Products, keyed by EAN in a map, with a list kept sorted by
 * title. On first creation it reads the media types once and records the ID of the type whose
 * resource logo name is "all". filterItems treats that type like no media-type filter. removeItem
 * notifies registered Callbacks after a product is removed. Items, map, callbacks and that ID are
 * all static state.
 */
package ch.garrilin.barcodedvddb.db;

import android.util.Log;

import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DvdListContent implements Content<String, Product> {
	public static interface Callback {
		public void deleteItem(Product entry);
	}

	/**
	 * filterItems counts a title starting with this prefix, or a null or empty title, as a failed
	 * lookup.
	 */
	public static final  String      FAILED_EAN_PREFIX = ".EAN";
	private static DvdListContent instance;
	private static boolean        isMediaTypeAllInitialized;

	private static List<Product>           ITEMS          = new ArrayList<Product>();
	private static Map<String, Product>    ITEM_MAP       = new HashMap<String, Product>();
	/**
	 * Stays 0 if no "all" type is found, so a filter whose ID is 0 then acts as no media-type
	 * filter.
	 */
	private static long                    MEDIA_TYPE_ALL_ID = 0l;
	/**
	 * A HashSet, so registering the same callback twice keeps one entry.
	 */
	private static Set<DvdListContent.Callback> callbacks = new HashSet<DvdListContent.Callback>(5);

	private DvdListContent(MediaTypeDataSource ds) {
		// The data source is opened and closed here; after the first getInstance call, ds is
		// ignored.
		if(!isMediaTypeAllInitialized) {
			ds.open();
			List<MediaType> mtList = ds.getAll();
			ds.close();
			if(mtList == null) {
				return;
			}
			for(MediaType mt: mtList) {
				// If several types use "all", the last one in list order wins.
				if(mt.getResourceLogoName() != null && mt.getResourceLogoName().equals("all")) {
					MEDIA_TYPE_ALL_ID = mt.getId();
				}
			}
		}
	}

	/**
	 * @param ds Needed if no instance of DvdListContent exists so we can get the MEDIA_TYPE_ALL 
	 * @return DvdListContent
	 */
	public static synchronized DvdListContent getInstance(MediaTypeDataSource ds) {
		if(instance == null) {
			instance = new DvdListContent(ds);
		}
		return instance;
	}

	@Override
	public synchronized void addItem(final Product entry) {
		ITEMS.add(entry);
		ITEM_MAP.put(entry.getEan(), entry);

		// Re-sorts after every single add, so addAllItems with n products sorts n times. Every
		// product needs a non-null title, since compareTo is called on it.
		Collections.sort(ITEMS, new Comparator<Product>() {

			@Override
			public int compare(final Product lhs, final Product rhs) {
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		});
	}

	public synchronized int getCount() {
		return ITEMS.size();
	}

	@Override
	public synchronized void removeItem(String ean) {
		// An unknown EAN returns early, so callbacks fire only for products that were really
		// removed.
		Product entry = ITEM_MAP.remove(ean);
		if(entry != null) {
			ITEMS.remove(entry);
		} else {
			return;
		}

		// Callbacks run while this instance's lock is held.
		for(Callback callback: callbacks) {
			callback.deleteItem(entry);
		}
	}

	@Override
	public synchronized List<Product> getAllItems() {
		return ITEMS;
	}

	/**
	 * Returns all items if no filter is set, otherwise a new list with the matching items.
	 */
	public synchronized List<Product> filterItems(MediaType filter, long[] personIds, long[] shelveIds, long[] tagIds, boolean showOnlyOverdueItems, boolean showOnlyFailedTitles, boolean showOnlyLoanedItems, int showRating) {
		// With every filter off (rating -1 means no rating filter), the shared list itself is
		// returned, not a copy.
		if((filter == null || filter.getId() == MEDIA_TYPE_ALL_ID) && personIds == null && shelveIds == null && tagIds == null && showOnlyOverdueItems == false && showOnlyFailedTitles == false &&
				showOnlyLoanedItems == false && showRating == -1) {
			return ITEMS;
		}
		Log.d("DvdListContent", "Filter with mediaType " + filter);
		Date now = new Date(System.currentTimeMillis());
		List<Product> newList = new ArrayList<>();
		for(Product e: ITEMS) {
			if(filter == null || filter.getId() == MEDIA_TYPE_ALL_ID || (e.getMediaType() != null && e.getMediaType().getId() == filter.getId())) {
				// With person IDs given, a product is added for each listed ID that matches its
				// loaner. The loaned-only flag is not checked here, because a matching loaner
				// already implies it.
				if(personIds != null) {
					for(Long personId: personIds) {
						if(e.getLoaner() != null && e.getLoaner().getId() == personId) {
							// Overdue means the due date is before now; a product without a due
							// date never counts as overdue.
							if((!showOnlyOverdueItems || (showOnlyOverdueItems && e.getLoanDueDate() != null && e.getLoanDueDate().before(now))) &&
									(!showOnlyFailedTitles || (showOnlyFailedTitles && (e.getTitle() == null || e.getTitle().isEmpty() || e.getTitle().startsWith(FAILED_EAN_PREFIX))))) {
								newList.add(e);
							}
						}
					}
				} else {
					if((!showOnlyOverdueItems || (showOnlyOverdueItems && e.getLoanDueDate() != null && e.getLoanDueDate().before(now))) &&
							(!showOnlyFailedTitles || (showOnlyFailedTitles && (e.getTitle() == null || e.getTitle().isEmpty() || e.getTitle().startsWith(FAILED_EAN_PREFIX)))) &&
							(!showOnlyLoanedItems || (showOnlyLoanedItems && e.getLoaner() != null))) {
						newList.add(e);
					}
				}
				// Shelf, tag and rating act as later filters: a product added above is removed
				// again when it fails one of them.
				if(shelveIds != null) {
					boolean found = false;
					for(Long shelfId: shelveIds) {
						if(e.getShelf() != null && e.getShelf().getId() == shelfId) {
							found = true;
							break;
						}
					}
					if(!found) {
						newList.remove(e);
					}
				}
				if(tagIds != null) {
					boolean found = false;
					// A product passes if any of the given tag IDs is among its own; a product
					// with null or empty tags fails.
					List<Tag> tags = e.getTags();
					if(tags != null) {
						List<Long> storedTags = new ArrayList<>();
						for(Tag t: tags) {
							storedTags.add(t.getId());
						}
						if(tags != null && !tags.isEmpty()) {
							for(Long tagId: tagIds) {
								if(storedTags.contains(tagId)) {
									found = true;
									break;
								}
							}
						}
					}
					if(!found) {
						newList.remove(e);
					}
				}
				// For example, showRating 3 keeps only products whose rating is exactly 3.
				if(showRating > -1) {
					if(e.getRating() != showRating) {
						newList.remove(e);
					}
				}
			}
		}
		Log.d("DvdListContent", "Filter with mediaType " + filter + " ended, found " + newList.size() + " items");
		return newList;
	}

	@Override
	public synchronized void removeAllItems() {
		Log.d("DvdListContent", "removeAllItems enter");
		ITEMS.clear();
		ITEM_MAP.clear();
		Log.d("DvdListContent", "removeAllItems finish");
	}

	@Override
	public synchronized void addAllItems(List<Product> entryList) {
		Log.d("DvdListContent", "addAllItems enter");
		for(Product entry: entryList) {
			addItem(entry);
		}
		Log.d("DvdListContent", "addAllItems finish");
	}

	@Override
	public synchronized Map<String, Product> getItemMap() {
		return ITEM_MAP;
	}

	@Override
	public synchronized Product getItem(String eanCode) {
		return ITEM_MAP.get(eanCode);
	}

	/**
	 * Registration is static, so a callback stays registered across all uses until unregister is
	 * called.
	 */
	public static void register(DvdListContent.Callback callback) {
		callbacks.add(callback);
	}
	public static void unregister(DvdListContent.Callback callback) {
		callbacks.remove(callback);
	}
}
