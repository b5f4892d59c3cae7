package ch.garrilin.barcodedvddb.fragment;

import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.PersonArrayAdapter;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.PersonListContent;
import ch.garrilin.barcodedvddb.dialog.GenericDeleteDialogFragment;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment representing a list of persons. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link PersonDetailsFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class PersonListFragment extends ListFragment implements CanDeleteFragment {
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {

		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(
				long id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks mDummyCallback = new Callbacks() {

		@Override
		public void onItemSelected(
				long id) {
		}
	};

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks callback;

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	private ListView listView;

	private PersonArrayAdapter adapter;

	private ActionMode actionModeHolder;

	private int listIndex;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public PersonListFragment() {
	}

	@Override
	public void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// refresh() refills PersonListContent and then notifies this adapter, so it must run after
		// the adapter is set.
		adapter = new PersonArrayAdapter(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				android.R.id.text1,
				PersonListContent.getInstance().getAllItems());
		setListAdapter(adapter);
		// The cast throws ClassCastException if the hosting activity does not implement Callbacks.
		callback = (Callbacks) getActivity();

		refresh();
	}

	@Override
	public void onViewCreated(
			View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = getListView();
		listView.setFastScrollEnabled(true);
		listView.setFastScrollAlwaysVisible(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		final PersonListFragment fragment = this;
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onItemCheckedStateChanged(
					ActionMode mode,
					int position,
					long id,
					boolean checked) {
			}

			@Override
			public boolean onActionItemClicked(
					ActionMode mode,
					MenuItem item) {
				// The mode is kept so that delete() and cancelDelete() can close it after the
				// dialog answers.
				actionModeHolder = mode;
				boolean eventConsumed = false;
				SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
				List<Long> toShowItems = new ArrayList<>();
				List<Person> persons = PersonListContent.getInstance().getAllItems();
				int i = 0;
				// Checked positions are turned into ids by index into getAllItems(), which assumes
				// that list has the adapter's order.
				for (i = 0; i < listView.getCount(); i++) {
					if (checkedItemPositions.get(i)) {
						toShowItems.add(persons.get(i).getId());
					}
				}
				final long[] personIds = new long[toShowItems.size()];
				for (i = 0; i < toShowItems.size(); i++) {
					personIds[i] = toShowItems.get(i);
				}
				switch (item.getItemId()) {
				case R.id.item_show_items:
					Intent showItemIntent = new Intent(getActivity(), ListTabActivity.class);
					showItemIntent.putExtra("personlist", personIds);
					getActivity().startActivity(showItemIntent);
					mode.finish();
					eventConsumed = true;
					break;
				case R.id.item_show_overdue_items:
					Intent showOverdueItemIntent = new Intent(getActivity(), ListTabActivity.class);
					showOverdueItemIntent.putExtra("personlist", personIds);
					showOverdueItemIntent.putExtra("onlyoverdue", true);
					getActivity().startActivity(showOverdueItemIntent);
					mode.finish();
					eventConsumed = true;
					break;
				// The action mode stays open here; the dialog later calls delete() or
				// cancelDelete() on this target fragment, and both finish it.
				case R.id.itemPersonDelete:
					final DialogFragment newFragment = new GenericDeleteDialogFragment();
					newFragment.setTargetFragment(fragment, 0);
					newFragment.show(getActivity().getFragmentManager(), getResources().getString(R.string.delete));
					eventConsumed = true;
					break;
				default:
					mode.finish();
				}
				return eventConsumed;
			}

			@Override
			public boolean onCreateActionMode(
					ActionMode mode,
					Menu menu) {
				// Also kept here: after the screen is turned, the list starts the mode again
				// itself, and the delete dialog answers to this new mode.
				actionModeHolder = mode;
				MenuInflater inflate = mode.getMenuInflater();
				inflate.inflate(R.menu.personcontextmenu, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(
					ActionMode mode) {
			}

			@Override
			public boolean onPrepareActionMode(
					ActionMode mode,
					Menu menu) {
				// Returning false means the menu was not changed.
				return false;
			}

		});
	}

	@Override
	public void onListItemClick(
			ListView listView,
			View view,
			int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		callback.onItemSelected(PersonListContent.getInstance().getAllItems().get(position).getId());
	}

	public void setActivateOnItemClick(
			boolean activateOnItemClick) {
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Swapping in the no-op callback lets onListItemClick run without a null check.
		callback = mDummyCallback;
	}

	private void refresh() {
		// The database is read on the calling thread, which is the UI thread from onCreate and
		// onResume.
		PersonDataSource dataSource = new PersonDataSource(getActivity());
		dataSource.open();
		PersonListContent content = PersonListContent.getInstance();
		content.removeAllItems();
		content.addAllItems(dataSource.getAll());
		dataSource.close();
		adapter.notifyDataSetChanged();
		adapter.refreshSectionMapAndList();
	}

	@Override
	public void onSaveInstanceState(
			Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		listIndex = listView.getFirstVisiblePosition();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refresh();
		// This applies the first visible position saved in onPause once the list has been
		// refilled.
		listView.setSelectionFromTop(listIndex, 0);
	}

	@Override
	public void delete() {
		PersonDataSource ds = new PersonDataSource(getActivity());
		ds.open();
		SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
		List<Person> toRemove = new ArrayList<>();
		boolean hasPersonsWithItems = false;
		// Persons who still have loaned items are skipped and reported together in a single toast.
		for (int i = 0; i < listView.getCount(); i++) {
			if (checkedItemPositions.get(i)) {
				Person person = PersonListContent.getInstance().getAllItems().get(i);
				if (person.getLoanedItemCount() == 0) {
					ds.delete(person.getId());
					toRemove.add(person);
				} else {
					hasPersonsWithItems = true;
				}
			}
		}
		// Rows are removed only after the loop, so the checked positions still match the list
		// while it is scanned.
		for (Person person : toRemove) {
			adapter.remove(person);
		}
		ds.close();
		adapter.notifyDataSetChanged();
		adapter.refreshSectionMapAndList();
		if (hasPersonsWithItems) {
			Toast.makeText(getActivity(), getResources().getString(R.string.toast_delete_person_without_loaned_items), Toast.LENGTH_LONG).show();
		}
		actionModeHolder.finish();
	}

	@Override
	public void cancelDelete() {
		actionModeHolder.finish();
	}
}
