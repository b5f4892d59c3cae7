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
import ch.garrilin.barcodedvddb.adapter.TagArrayAdapter;
import ch.garrilin.barcodedvddb.db.TagContent;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.dialog.GenericDeleteDialogFragment;
import ch.garrilin.barcodedvddb.model.Tag;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment representing a list of Tags. List items can be given an
 * 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class TagListFragment extends ListFragment implements CanDeleteFragment {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Scroll position taken in onPause and applied in onResume once the tags are reloaded.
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
     * Row order must match TagContent.getInstance().getAllItems(), because clicks, show actions
     * and delete all index that list by position.
     */
    private TagArrayAdapter adapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TagListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new TagArrayAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, TagContent.getInstance().getAllItems());
        setListAdapter(adapter);
        // Fails with ClassCastException unless the activity implements Callbacks. onDetach swaps
        // in the no-op callback.
        callback = (Callbacks) getActivity();
        // Must follow adapter creation, since refresh() notifies the adapter.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for onPause and onResume, which depend on the view already existing.
        listView = getListView();
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        // A long press starts the action mode with the tag context menu. The checked positions
        // drive show and delete.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Inside the listener, "this" is the listener, so the fragment is captured here as the
        // dialog's target.
        final CanDeleteFragment fragment = this;
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {

            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode,
                                               MenuItem item) {
                // Kept so the dialog's later delete() or cancelDelete() can end this mode.
                actionModeHolder = mode;
                Intent intent = new Intent(getActivity(), ListTabActivity.class);

                switch (item.getItemId()) {
                    // Adds the overdue flag, then falls through to the shared id collection.
                    case R.id.itemShowOverdueTagItems:
                        intent.putExtra("onlyoverdue", true);
                        // FALL THROUGH, add the correct extras
                    case R.id.itemShowTagItems:
                        // create ids array
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        List<Long> showItems = new ArrayList<>();
                        List<Tag> all = TagContent.getInstance().getAllItems();
                        // Unchecked positions read as false. Index i addresses the same position
                        // in the tag list.
                        for (int i = 0; i < listView.getCount(); i++) {
                            if (checked.get(i)) {
                                Tag tag = all.get(i);
                                showItems.add(tag.getId());
                            }
                        }
                        // add extras
                        long[] ids = new long[showItems.size()];
                        // Unboxed into the long[] the extra needs.
                        for (int i = 0; i < showItems.size(); i++) {
                            ids[i] = showItems.get(i);
                        }
                        intent.putExtra("taglist", ids);
                        // start activity
                        getActivity().startActivity(intent);
                        mode.finish();
                        return true;
                    case R.id.itemTagDelete:
                        // The mode is not finished here, so delete() can still read the checked
                        // positions.
                        DialogFragment newFragment = new GenericDeleteDialogFragment();
                        newFragment.setTargetFragment((Fragment) fragment, 0);
                        // treat delete method as implemented in CanDeleteFragment interface
                        newFragment.show(getActivity().getFragmentManager(), getResources().getString(R.string.delete));
                        return true;
                    default:
                        // Unhandled items close the mode and return false.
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
                mode.getMenuInflater().inflate(R.menu.tagcontextmenu, menu);
                // Returning true is what lets the action mode start.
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
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        callback.onItemSelected(TagContent.getInstance()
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
        // The no-op callback avoids calling into an activity that is gone.
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        callback = mDummyCallback;
    }

    /**
     * Synchronous reload of the shared tag list, followed by an adapter update.
     */
    private void refresh() {
        // get data source
        TagDataSource ds = new TagDataSource(getActivity());
        // open connection
        ds.open();
        // get all items and update adapter
        TagContent tagContent = TagContent.getInstance();
        // Clearing first keeps refreshes in onCreate and onResume from duplicating tags.
        tagContent.removeAllItems();
        tagContent.addAllItems(ds.getAll());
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
        // Reloads on each resume to pick up edits from other screens, then restores listIndex.
        refresh();
        // scroll to last position
        listView.setSelectionFromTop(listIndex, 0);
    }

    private ActionMode actionModeHolder;

    @Override
    public void delete() {

        TagDataSource ds = new TagDataSource(getActivity());
        ds.open();

        ListView listView = getListView();

        SparseBooleanArray checked = listView.getCheckedItemPositions();

        List<Tag> toRemove = new ArrayList<>();

        // Collects the tags first. Adapter removal waits until after the loop, so positions still
        // to be checked do not shift.
        for (int i = 0; i < listView.getCount(); i++) {
            if (checked.get(i)) {
                Tag tag = TagContent.getInstance().getAllItems().get(i);
                ds.delete(tag.getId());
                toRemove.add(tag);
            }
        }

        for (Tag tag : toRemove) {
            adapter.remove(tag);
        }

        ds.close();

        adapter.notifyDataSetChanged();
        adapter.refreshSectionMapAndList();

        // finish action mode
        actionModeHolder.finish();
    }

    /**
     * Closes the action mode without deleting anything.
     */
    @Override
    public void cancelDelete() {
        // finish action mode
        actionModeHolder.finish();
    }
}
