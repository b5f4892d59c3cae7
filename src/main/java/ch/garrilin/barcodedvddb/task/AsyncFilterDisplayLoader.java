/*
 * Builds the text for a tab's filter subtitle: the names of the selected persons, shelves and
 * tags, plus the filter query. The person, shelf and tag caches are each filled from their data
 * source only when they are empty. The selected ids are then deduplicated and their names joined
 * with ", ". The result holds four entries in fixed order (persons, shelves, tags, query); each of
 * the first three is an empty string when nothing of that kind is selected. A null bundle yields a
 * null list, and onPostExecute passes the list and the tab id to the activity on the UI thread.
 */
package ch.garrilin.barcodedvddb.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.PersonListContent;
import ch.garrilin.barcodedvddb.db.ShelfContent;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.db.TagContent;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AsyncFilterDisplayLoader extends AsyncTask<Bundle, Void, List<String>> {

    private ListTabActivity activity;

    private int tabId;

    /**
     * tabId is only passed through to setFilterSubtitle, so the activity knows which tab the
     * subtitle belongs to.
     */
    public AsyncFilterDisplayLoader(ListTabActivity activity, int tabId) {
        this.activity = activity;
        this.tabId = tabId;
    }

    @Override
    protected List<String> doInBackground(Bundle... params) {

        // Stays null when the bundle is null, and onPostExecute hands that null to the activity.
        List<String> result = null;

        Bundle bundle = params[0];
        if (bundle != null) {
            long[] personlist = bundle.getLongArray("personlist");
            long[] shelflist = bundle.getLongArray("shelflist");
            long[] taglist = bundle.getLongArray("taglist");
            // May be null if the bundle lacks the key; it is added unchanged as the fourth entry.
            String filterquery = bundle.getString("FILTERQUERY");

            Log.d("AsyncFilterDisplayLoader", "Use filter");

            PersonListContent personListContent = PersonListContent.getInstance();
            // Fills the cache only when it is empty, so later calls resolve names without a
            // database read.
            if (personListContent.getAllItems().isEmpty()) {
                PersonDataSource personDataSource = new PersonDataSource(activity);
                personDataSource.open();
                try {
                    personListContent.removeAllItems();
                    personListContent.addAllItems(personDataSource.getAll());
                } finally {
                    personDataSource.close();
                }
            }

            result = new ArrayList<>(2);
            StringBuilder selectedPersons = new StringBuilder();
            if (personlist != null && personlist.length > 0) {
                // The set drops duplicate ids, so {3, 3, 5} produces two names; HashSet order is
                // not input order, so the names may not appear in the order given.
                Set<Long> set = new HashSet<>();
                for (long l : personlist) {
                    set.add(l);
                }
                boolean isFirst = true;
                // isFirst puts ", " only between names, e.g. two persons give "A, B" with no
                // trailing separator.
                for (Long key : set) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        selectedPersons.append(", ");
                    }
                    selectedPersons.append(personListContent.getItem(key).toString());
                }
            }
            // Added even when empty, which keeps the shelves at index 1 and the tags at index 2.
            result.add(selectedPersons.toString());

            ShelfContent shelfContent = ShelfContent.getInstance();
            if (shelfContent.getAllItems().isEmpty()) {
                ShelfDataSource shelfDataSource = new ShelfDataSource(activity);
                shelfDataSource.open();
                try {
                    shelfContent.removeAllItems();
                    shelfContent.addAllItems(shelfDataSource.getAll());
                } finally {
                    shelfDataSource.close();
                }
            }

            StringBuilder selectedShelfs = new StringBuilder();
            if (shelflist != null && shelflist.length > 0) {
                Set<Long> set = new HashSet<>();
                for (long l : shelflist) {
                    set.add(l);
                }
                boolean isFirst = true;
                for (Long key : set) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        selectedShelfs.append(", ");
                    }
                    selectedShelfs.append(shelfContent.getItem(key).toString());
                }
            }
            result.add(selectedShelfs.toString());

            TagContent tagContent = TagContent.getInstance();
            // Checked and filled under the cache's lock, as the tag dialog refills it on the UI
            // thread meanwhile.
            synchronized (tagContent) {
                if (tagContent.getAllItems().isEmpty()) {
                    TagDataSource tagDataSource = new TagDataSource(activity);
                    tagDataSource.open();
                    try {
                        tagContent.removeAllItems();
                        tagContent.addAllItems(tagDataSource.getAll());
                    } finally {
                        tagDataSource.close();
                    }
                }
            }

            StringBuilder selectedTags = new StringBuilder();
            if (taglist != null && taglist.length > 0) {
                Set<Long> set = new HashSet<>();
                for (long l : taglist) {
                    set.add(l);
                }
                boolean isFirst = true;
                for (Long key : set) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        selectedTags.append(", ");
                    }
                    // Tags are shown by getName(), while persons and shelves use their toString().
                    selectedTags.append(tagContent.getItem(key).getName());
                }
            }
            result.add(selectedTags.toString());
            
            // The query is the fourth entry, after the three joined name lists.
            result.add(filterquery);
        } else {
            Log.d("AsyncFilterDisplayLoader", "No filter selected");
        }
        return result;
    }

    /**
     * Runs on the UI thread, so the activity's subtitle is updated there.
     */
    protected void onPostExecute(List<String> result) {
        activity.setFilterSubtitle(result, tabId);
    }

}
