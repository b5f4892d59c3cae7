package ch.garrilin.barcodedvddb.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.ShelfArrayAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ShelfContent;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.dialog.GenericDeleteDialogFragment;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment representing a list of Shelves. List items can be given an
 * 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ShelfListFragment extends ListFragment implements CanDeleteFragment {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * First visible row, saved in onPause and restored in onResume after the reload, so the list
     * keeps its scroll place.
     */
    private int listIndex;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks callback;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    private ListView listView;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         *
         * @param id ID of the items that was selected by the user
         */
        public void onItemSelected(long id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used when this fragment is not attached to an activity.
     */
    private static Callbacks mDummyCallback = new Callbacks() {
        @Override
        public void onItemSelected(long id) {
        }
    };

    /**
     * Rows must stay in the same order as ShelfContent.getInstance().getAllItems(), because the
     * click, show and delete handlers turn a list position into a shelf through that list.
     */
    private ShelfArrayAdapter adapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ShelfListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ShelfArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1, ShelfContent.getInstance().getAllItems());
        setListAdapter(adapter);
        // Throws ClassCastException if the hosting activity does not implement Callbacks. onDetach
        // later replaces it with the no-op callback.
        callback = (Callbacks) getActivity();
        // Must run after the adapter is created, because refresh() notifies it.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for onPause and onResume, which assume onViewCreated has already run.
        listView = getListView();
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        // A long press opens an action mode with the shelf context menu. The checked positions
        // then feed the show and delete actions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Inside the anonymous listener, "this" is the listener, so the fragment is captured here
        // as the dialog's target for delete() and cancelDelete().
        final CanDeleteFragment fragment = this;
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {

            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode,
                                               MenuItem item) {
                // Kept so that delete() and cancelDelete(), which the dialog calls later, can
                // close this same mode.
                actionModeHolder = mode;
                Intent intent = new Intent(getActivity(), ListTabActivity.class);

                switch(item.getItemId()) {
                    // Sets only the overdue flag and then falls through, so both show actions
                    // collect ids the same way.
                    case R.id.itemShowOverdueShelfItems:
                        intent.putExtra("onlyoverdue", true);
                        // FALL THROUGH, add the correct extras
                    case R.id.itemShowShelfItems:
                        // create ids array
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        List<Long> showItems = new ArrayList<>();
                        List<Shelf> all = ShelfContent.getInstance().getAllItems();
                        // Positions that were never checked read as false. Each index i addresses
                        // the same position in the shelf list.
                        for (int i = 0; i < listView.getCount(); i++) {
                            if (checked.get(i)) {
                                Shelf shelf = all.get(i);
                                showItems.add(shelf.getId());
                            }
                        }
                        // add extras
                        long[] ids = new long[showItems.size()];
                        // Unboxed because the intent extra is a long[].
                        for (int i = 0; i < showItems.size(); i++) {
                            ids[i] = showItems.get(i);
                        }
                        intent.putExtra("shelflist", ids);
                        // start activity
                        getActivity().startActivity(intent);
                        mode.finish();
                        return true;
                    case R.id.itemShelfDelete:
                        DialogFragment newFragment = new GenericDeleteDialogFragment();
                        newFragment.setTargetFragment((Fragment) fragment, 0);
                        // The mode stays open here, so delete() can still read the checked
                        // positions. The dialog's answer closes it.
                        newFragment.show(getActivity().getFragmentManager(),
                                getResources().getString(R.string.delete));
                        return true;
                    default:
                        // Menu items that are not handled close the mode and report false.
                        mode.finish();
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Also kept here: after the screen is turned, the list starts the mode again
                // itself, and the delete dialog answers to this new mode.
                actionModeHolder = mode;
                // inflate menu
                mode.getMenuInflater().inflate(R.menu.shelfcontextmenu, menu);
                // The action mode only starts if this returns true.
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // nothing required here
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // nothing required here
                return false;
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        callback.onItemSelected(ShelfContent.getInstance()
                .getAllItems().get(position).getId());
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onDetach() {
        // The no-op callback keeps later clicks from calling into a detached activity.
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        callback = mDummyCallback;
    }

    /**
     * Reloads the shared shelf list from the database on the calling thread, then updates the
     * adapter.
     */
    private void refresh() {
        // get data source
        ShelfDataSource ds = new ShelfDataSource(getActivity());
        
        // open connection
        ds.open();

        // get all items and update adapter
        ShelfContent shelfContent = ShelfContent.getInstance();
        // Clearing first keeps repeated refreshes, such as onCreate followed by onResume, from
        // duplicating shelves.
        shelfContent.removeAllItems();
        shelfContent.addAllItems(ds.getAll());
        
        // close connection
        ds.close();
        // refresh list
        adapter.notifyDataSetChanged();
        adapter.refreshSectionMapAndList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // save current position
        listIndex = listView.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in other screens appear before scrolling back
        // to listIndex.
        refresh();
        // scroll to last position
        listView.setSelectionFromTop(listIndex, 0);
    }

    private ActionMode actionModeHolder;

    @Override
    public void delete() {

        ShelfDataSource ds = new ShelfDataSource(getActivity());
        ds.open();

        ListView listView = getListView();

        SparseBooleanArray checked = listView.getCheckedItemPositions();

        List<Shelf> toRemove = new ArrayList<Shelf>();
        List<Product> cached = DvdListContent.getInstance(new MediaTypeDataSource(getActivity())).getAllItems();

        // Collects the shelves first and removes them from the adapter only afterwards. Removing
        // inside the loop would shift the positions of shelves still to be checked.
        for (int i = 0; i < listView.getCount(); i++) {
            if (checked.get(i)) {
                Shelf shelf = ShelfContent.getInstance().getAllItems().get(i);
                ds.delete(shelf.getId());
                toRemove.add(shelf);
                // The in-memory products lose the deleted shelf as they do in the database.
                for (Product p : cached) {
                    if (p.getShelf() != null && p.getShelf().getId() == shelf.getId())
                        p.setShelf(null);
                }
            }
        }
        
        for (Shelf shelf: toRemove) {
            adapter.remove(shelf);
        }

        ds.close();

        adapter.notifyDataSetChanged();
        adapter.refreshSectionMapAndList();

        // finish action mode
        actionModeHolder.finish();
    }

    /**
     * Closes the action mode and leaves the shelves untouched.
     */
    @Override
    public void cancelDelete() {
        // finish action mode
        actionModeHolder.finish();
    }
}
