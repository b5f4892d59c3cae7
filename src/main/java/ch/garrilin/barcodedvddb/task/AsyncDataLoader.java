/*
 * Loads the product list for one tab off the UI thread and hands the filtered result to that tab's
 * list adapter. onPreExecute turns on the activity's progress indicator. doInBackground first
 * makes sure the product cache holds the right rows, either all products or the search results
 * when the activity was started with a search intent, and then filters that cache by the bundle's
 * criteria. onPostExecute refills the adapter and reports the item count back to the activity.
 * Three static fields shared by every instance record whether the cache must be reread, so a
 * normal load after a search, or a search after a normal load, goes back to the database.
 */
package ch.garrilin.barcodedvddb.task;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import ch.garrilin.barcodedvddb.adapter.DVDArrayAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.fragment.PositionAwareFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import ch.garrilin.barcodedvddb.tabs.TitleChangeListener;

import java.util.Arrays;
import java.util.List;

public class AsyncDataLoader extends AsyncTask<Bundle, Void, List<Product>> {

    // Our position
    private Integer position;

    // Our current context
    private ListTabActivity context;

    // Our titleChangeListener
    private TitleChangeListener titleChangeListener;

    // Our adapter
    private DVDArrayAdapter adapter;
    
    // Our media type
    private MediaType mediaType;

    // Our caller fragment
    private Fragment callerFragment;
    
    /**
     * Product list that refresh() fills from the database and doInBackground filters; obtained
     * from DvdListContent.getInstance in the constructor.
     */
    private DvdListContent content;

    /**
     * Set to false by a normal load and back to true by a search, so a normal load rereads all
     * products only after a search has replaced the cache. It is static, so one instance's load
     * affects all later ones.
     */
    private static boolean isRefreshNecessary = true;

    /**
     * Counterpart of isRefreshNecessary: a normal load sets it to true, so the next search rereads
     * results even for the same query.
     */
    private static boolean isSearchRefreshNecessary = true;

    /**
     * Query of the last search that reloaded the cache, compared in searchData to decide whether
     * to search again.
     */
    private static String lastQuery = null;
    
    /**
     * The activity doubles as the TitleChangeListener, so ListTabActivity must implement that
     * interface.
     */
    public AsyncDataLoader(Integer position, ListTabActivity context, DVDArrayAdapter adapter, MediaType mediaType, Fragment callerFragment) {
        this.position = position;
        this.context = context;
        this.titleChangeListener = context;
        this.adapter = adapter;
        this.mediaType = mediaType;
        this.callerFragment = callerFragment;
        this.content = DvdListContent.getInstance(new MediaTypeDataSource(context));
        
    }

    @Override
    protected List<Product> doInBackground(Bundle... params) {
        // execute() must be given at least one argument, though that argument may be null.
        Bundle bundle = params[0];
        long[] personlist = null;
        long[] shelflist = null;
        long[] taglist = null;
        boolean onlyOverdue = false;
        boolean onlyFailed = false;
        boolean onlyLoaned = false;
        int onlyRating = -1;
        if (bundle != null) {
            personlist = bundle.getLongArray("personlist");
            shelflist = bundle.getLongArray("shelflist");
            taglist = bundle.getLongArray("taglist");
            Log.d("TAGS", Arrays.toString(taglist));
            onlyOverdue = bundle.getBoolean("onlyoverdue", false);
            onlyFailed = bundle.getBoolean("onlyFailed", false);
            onlyLoaned = bundle.getBoolean("onlyLoaned", false);
            onlyRating = bundle.getInt("onlyRating", -1);
            Log.d("AsyncDataLoader", "Position " + position + ": Refresh with " + mediaType.getName() + " " + onlyOverdue);
        } else {
            // A null bundle clears the media type and leaves every filter at its default (null id
            // arrays, false flags, rating -1), so filterItems receives no criteria.
            mediaType = null;
        }
        
        // Runs before filtering because filterItems works only on what the cache currently holds.
        refresh();
        Log.d("AsyncDataLoader", "Filter items in content");
        return content.filterItems(mediaType, personlist, shelflist, taglist, onlyOverdue, onlyFailed, onlyLoaned, onlyRating);
    }

    private void refresh() {
        Intent intent = context.getIntent();
        // The choice between search and full load comes from the activity's launch intent, not
        // from the bundle.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchData(query);
        } else {
            if (isRefreshNecessary) {
                Log.d("isRefreshNecessary", "Position " + position + ": true");
                // Both flags flip before the load, so a later search sees that the cache now holds
                // all products.
                isRefreshNecessary = false;
                isSearchRefreshNecessary = true;
                try {
                    Log.d("AsyncDataLoader", "Create ProductDataSource");
                    ProductDataSource datasource = new ProductDataSource(context);
                    Log.d("AsyncDataLoader", "Open ProductDataSource");
                    datasource.open();
                    try {
                        Log.d("AsyncDataLoader", "Remove all items");
                        content.removeAllItems();
                        Log.d("AsyncDataLoader", "Add all items");
                        List<Product> allItems = datasource.getAll();
                        Log.d("AsyncDataLoader", "Content add all items");
                        content.addAllItems(allItems);
                        Log.d("AsyncDataLoader", "Datasource close");
                    } finally {
                        datasource.close();
                    }
                    Log.d("AsyncDataLoader", "finished");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("isRefreshNecessary", "Position " + position + ": false");
            }
        }
    }
    
    private void searchData(String query) {
        try {
            // Searches again when a normal load happened since the last search, or when query is
            // not the same object as lastQuery; otherwise the cached search results are reused.
            if (isSearchRefreshNecessary || query != lastQuery) {
                isSearchRefreshNecessary = false;
                // Marks the cache as holding search results, so the next normal load rereads all
                // products.
                isRefreshNecessary = true;
                lastQuery = query;
                ProductDataSource datasource = new ProductDataSource(context);
                datasource.open();
                try {
                    content.removeAllItems();
                    content.addAllItems(datasource.search(query));
                } finally {
                    datasource.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(List<Product> result) {
        super.onPostExecute(result);

        Log.d("onPostExecute", "Position " + position + ": result size = " + result.size());
        // While the activity is being recreated for a configuration change, the adapter and
        // activity are left untouched.
        if (!context.isChangingConfigurations()) {
            if (adapter != null) {
                // Change our dataset of the adapter
                adapter.clear();
                adapter.addAll(result);
                // Tell the adapter that all is well now
                adapter.notifyDataSetChanged();
                // Only fragments of type PositionAwareFragment get setPosition called after their
                // data changes.
                if (callerFragment instanceof PositionAwareFragment) {
                    PositionAwareFragment f = (PositionAwareFragment) callerFragment;
                    f.setPosition();
                }
                // Registers the count after the adapter was refilled, so the activity gets the
                // number of items now shown.
                titleChangeListener.registerFragment(position, adapter.getCount());
    
                Log.d("onPostExecute", "Position " + position + ": this is it, notifyDataSetChanged called");
            }
            // Runs even when adapter is null, turning the progress indicator off again.
            context.onTabChanged("" + position);
            context.setProgressBarIndeterminateVisibility(false);
            Log.d("onPostExecute", "Position " + position + ": context.onTabChanged!");
        }
        Log.d("onPostExecute", "Position " + position + ": finished");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Matches onPostExecute, which also skips the activity during a configuration change.
        if (!context.isChangingConfigurations()) {
            context.setProgressBarIndeterminateVisibility(true);
        }
    }

}
