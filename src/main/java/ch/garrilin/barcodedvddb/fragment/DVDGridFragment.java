/*
 * Shows one tab's products in a grid backed by a GridProductAdapter that an AsyncDataLoader fills,
 * and reloads it when the download service broadcasts a finished result. onCreate builds the
 * adapter once, because the instance is retained, and a data-set observer reports each new item
 * count to the activity's TitleChangeListener. onCreateView binds each new GridView to that same
 * adapter, and a multi-select action mode opens dialog fragments that are handed the adapter, grid
 * and mode. onPause and onResume pair the receiver and DvdListContent registrations and carry the
 * top visible row across, storing it by media type id in POSITION_MAP.
 */
package ch.garrilin.barcodedvddb.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.GridProductAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.dialog.LoanDialogFragment;
import ch.garrilin.barcodedvddb.dialog.MoveToMediaTypeFragment;
import ch.garrilin.barcodedvddb.dialog.MoveToShelfFragment;
import ch.garrilin.barcodedvddb.dialog.MoveToTagFragment;
import ch.garrilin.barcodedvddb.dialog.ProductDeleteDialogFragment;
import ch.garrilin.barcodedvddb.dialog.RatingFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import ch.garrilin.barcodedvddb.tabs.TitleChangeListener;
import ch.garrilin.barcodedvddb.task.AsyncDataLoader;

import java.util.ArrayList;

public class DVDGridFragment extends Fragment implements AdapterView.OnItemClickListener, CountableListFragment,
		PositionAwareFragment, DvdListContent.Callback {
	/**
	 * Registered on the application context in onResume and removed in onPause; intents without
	 * extras are ignored, and only a "result" equal to RESULT_FINISHED triggers a reload.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int resultCode = bundle.getInt("result");
				switch (resultCode) {
				case MbmsDownloadService.RESULT_FINISHED:
					if (adapter != null) {
						refresh();
					}
					break;
				}
			}
		}

	};

	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * No-op callback held while detached, so onItemClick can call mCallbacks without a null check.
	 */
	private static ItemClickCallback sDummyCallbacks = new ItemClickCallback() {

		@Override
		public void onItemSelected(String productEan) {
		}
	};
	private TitleChangeListener titleChangeListener;
	private GridView gridView;
	private ItemClickCallback mCallbacks = sDummyCallbacks;
	/**
	 * Index of the checked grid item, or INVALID_POSITION when none; only a valid index is written
	 * to the saved state.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * Top visible row of the grid, written by refresh and onPause and read back in onResume.
	 */
	private int listIndex;
	private MediaType mediaType = null;
	private int tabPosition = 0;
	private GridProductAdapter adapter;
	/**
	 * Set only at the end of onCreate; before that getCount reports -1.
	 */
	private boolean init = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the adapter across configuration changes, so onCreate runs
		// once while onCreateView runs again for each new activity and rebinds its grid to the
		// same adapter.
		setRetainInstance(true);
		Bundle args = getArguments();
		if (args != null) {
			// The "tabType" argument is a media type id, looked up with a data source that is
			// opened and closed around the single get.
			Long mediaTypeId = args.getLong("tabType");
			if (mediaTypeId == null) {
				mediaType = null;
			} else {
				MediaTypeDataSource mtds = new MediaTypeDataSource(getActivity());
				mtds.open();
				MediaType mt = mtds.get(mediaTypeId);
				mtds.close();
				mediaType = mt;
			}
			// Identifies this tab to the TitleChangeListener and to the data loader.
			tabPosition = args.getInt("position");
		} else {
			mediaType = null;
		}
		mActivatedPosition = ListView.INVALID_POSITION;
		// The adapter outlives the activity with the retained fragment, so it gets the
		// application's context, with the activities' theme.
		adapter = new GridProductAdapter(new ContextThemeWrapper(getActivity().getApplicationContext(),
				getActivity().getApplicationInfo().theme), android.R.layout.simple_list_item_activated_1,
				android.R.id.text1, new ArrayList<Product>(0));
		// The grid does not exist yet here, so refresh skips saving the scroll position and only
		// starts the loader.
		refresh();
		// Whenever the loader or a deletion changes the adapter, the tab's count is re-registered
		// and its title redrawn.
		adapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				if (titleChangeListener != null) {
					titleChangeListener.registerFragment(tabPosition, adapter.getCount());
					titleChangeListener.refreshCurrentTitle(tabPosition);
				}
			}

		});
		init = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.product_gridlayout, container, false);
		gridView = (GridView) rootView.findViewById(R.id.grid_fragment_layout);
		gridView.setAdapter(adapter);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Re-checks the item only when a position was actually saved.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
		gridView.setFastScrollEnabled(true);
		gridView.setFastScrollAlwaysVisible(true);
		// A long press starts the action mode declared below, and further taps add or remove items
		// from the selection.
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setOnItemClickListener(this);
		final Fragment fragment = this;
		gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.dvdmenu, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode mode) {
			}

			@Override
			public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was left unchanged.
				return false;
			}

			@Override
			public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.itemRating:
					// Each dialog gets the fragment's arguments. The rating and media type dialogs
					// use the activity's fragment manager, the others use this fragment's child
					// manager, and the loan, tag, shelf and media type dialogs also get this
					// fragment as their target.
					DialogFragment ratingFragment = new RatingFragment(adapter, gridView, mode);
					ratingFragment.setArguments(getArguments());
					ratingFragment.setRetainInstance(true);
					ratingFragment.show(getActivity().getSupportFragmentManager(),
							getResources().getString(R.string.menu_product_rating));
					return true;
				case R.id.itemLoanDisc:
					DialogFragment loanFragment = new LoanDialogFragment(adapter, gridView, mode);
					loanFragment.setTargetFragment(fragment, 0);
					loanFragment.setArguments(getArguments());
					loanFragment.setRetainInstance(true);
					loanFragment.show(getChildFragmentManager(), getResources().getString(R.string.menu_loan));
					return true;
				case R.id.itemDeleteDisc:
					DialogFragment newFragment = new ProductDeleteDialogFragment(adapter, gridView, mode);
					newFragment.setArguments(getArguments());
					newFragment.onAttach(getActivity());
					newFragment.setRetainInstance(true);
					newFragment.show(getChildFragmentManager(), getResources().getString(R.string.delete));
					return true;
				case R.id.itemMoveToTag:
					DialogFragment moveToTagFragment = new MoveToTagFragment(adapter, gridView, mode);
					moveToTagFragment.setTargetFragment(fragment, 0);
					moveToTagFragment.setArguments(getArguments());
					moveToTagFragment.onAttach(getActivity());
					moveToTagFragment.setRetainInstance(true);
					moveToTagFragment.show(getChildFragmentManager(), getResources()
							.getString(R.string.dialog_set_tags));
					return true;
				case R.id.itemMoveToShelf:
					DialogFragment moveToShelfFragment = new MoveToShelfFragment(adapter, gridView, mode);
					moveToShelfFragment.setTargetFragment(fragment, 0);
					moveToShelfFragment.setArguments(getArguments());
					moveToShelfFragment.setRetainInstance(true);
					moveToShelfFragment.show(getChildFragmentManager(), getResources()
							.getString(R.string.dialog_move_to_shelf));
					return true;
				case R.id.itemMoveToMediaType:
					DialogFragment moveToMediaTypeFragment = new MoveToMediaTypeFragment(adapter, gridView, mode,
							(ListTabActivity) getActivity());
					moveToMediaTypeFragment.setTargetFragment(fragment, 0);
					moveToMediaTypeFragment.setArguments(getArguments());
					moveToMediaTypeFragment.setRetainInstance(true);
					moveToMediaTypeFragment.show(getActivity().getSupportFragmentManager(), getResources()
							.getString(R.string.dialog_move_to_mediatype));
					return true;
				// Unknown items close the action mode and report the click as unhandled.
				default:
					mode.finish();
					return false;
				}
			}

			@Override
			public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id,
					boolean checked) {
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof ItemClickCallback)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		if (!(activity instanceof TitleChangeListener)) {
			throw new IllegalStateException("Activity must implement TitleChangeListener.");
		}
		titleChangeListener = (TitleChangeListener) activity;
		titleChangeListener.registerFragment(getArguments().getInt("position"), -1);
		mCallbacks = (ItemClickCallback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Swaps back to the no-op callback so clicks after detaching do nothing.
		mCallbacks = sDummyCallbacks;
		titleChangeListener.unregisterFragment(getArguments().getInt("position"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Requires the view to exist, since gridView is used directly; replaces the multi-select mode
	 * set in onViewCreated.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		gridView.setChoiceMode(activateOnItemClick ? GridView.CHOICE_MODE_SINGLE : GridView.CHOICE_MODE_NONE);
	}

	/**
	 * Passing INVALID_POSITION unchecks the previous item: with 3 activated, a call with -1 clears
	 * item 3 and stores -1.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			gridView.setItemChecked(mActivatedPosition, false);
		} else {
			gridView.setItemChecked(position, true);
		}
		mActivatedPosition = position;
	}

	private void refresh() {
		if (gridView != null) {
			// Remembers the scroll position before reloading; onResume restores the one taken in
			// onPause instead.
			listIndex = gridView.getFirstVisiblePosition();
		}
		// The hosting activity must be a ListTabActivity; the fragment's arguments are passed on
		// to execute, and this fragment is given as the loader's DvdListContent callback.
		AsyncDataLoader dataLoader = new AsyncDataLoader(tabPosition, (ListTabActivity) getActivity(), adapter,
				mediaType, this);
		dataLoader.execute(getArguments());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration in onResume on the same application context.
		getActivity().getApplicationContext().unregisterReceiver(receiver);
		DvdListContent.unregister(this);
		if (gridView != null) {
			listIndex = gridView.getFirstVisiblePosition();
		}
		if (mediaType != null) {
			// Kept per media type id so that setPosition can scroll back later; tabs without a
			// media type store nothing.
			POSITION_MAP.put(mediaType.getId(), listIndex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// refresh() below takes the grid's top row into listIndex; after a configuration change
		// that is the new grid's, so the row saved in onPause is kept here.
		int savedIndex = listIndex;
		getActivity().getApplicationContext().registerReceiver(receiver,
				new IntentFilter("ch.garrilin.barcodedvddb.notification.downloadservice"));
		DvdListContent.register(this);
		if (adapter != null) {
			// The count registered below may still be the old one until the loader fills the
			// adapter; the observer then registers the new count.
			refresh();
			adapter.notifyDataSetChanged();
			titleChangeListener.registerFragment(tabPosition, getCount());
			((ListTabActivity) getActivity()).onTabChanged(null);
		}
		if (gridView != null) {
			// Scrolls to the row remembered before the pause rather than the one refresh just
			// read.
			gridView.setSelection(savedIndex);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Grid items are Products, and their EAN is what the activity receives.
		Product p = (Product) parent.getItemAtPosition(position);
		mCallbacks.onItemSelected(p.getEan());
	}

	@Override
	public int getCount() {
		// Reports -1 before onCreate has finished, otherwise the adapter's current item count.
		return adapter == null && !init ? -1 : adapter.getCount();
	}

	public int getCurrentFirstVisiblePosition() {
		// Returns -1 while no view exists.
		return gridView != null ? gridView.getFirstVisiblePosition() : -1;
	}

	@Override
	public void setPosition() {
		// Scrolls to the row stored by onPause for this media type; does nothing if there is no
		// entry or no grid.
		if (mediaType != null) {
			Integer position = POSITION_MAP.get(mediaType.getId());
			if (gridView != null && position != null) {
				gridView.setSelection(position);
			}
		}
	}

	@Override
	public void deleteItem(final Product p) {
		if (adapter != null) {
			// The removal and notification run on the UI thread, wherever this callback is
			// invoked; the observer then updates the tab's count.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.remove(p);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
