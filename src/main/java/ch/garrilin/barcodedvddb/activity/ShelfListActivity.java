package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.MainLayoutImageAdapter;
import ch.garrilin.barcodedvddb.fragment.ShelfDetailsFragment;
import ch.garrilin.barcodedvddb.fragment.ShelfListFragment;
import ch.garrilin.barcodedvddb.util.SlidingMenuWrapper;

/**
 * Lists shelves. With a detail container in the layout, it shows details beside the list;
 * otherwise it opens ShelfDetailActivity.
 */
public class ShelfListActivity extends Activity implements ShelfListFragment.Callbacks {
	private boolean mTwoPane;
	private SlidingMenuWrapper slidingMenuWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		slidingMenuWrapper = new SlidingMenuWrapper(this);		
		setContentView(R.layout.activity_shelf_list);

		// Only the layout variant with a detail container enables two-pane mode. It also makes
		// list items stay activated when clicked.
		if (findViewById(R.id.shelf_detail_container) != null) {
			mTwoPane = true;
			((ShelfListFragment) getFragmentManager().findFragmentById(
					R.id.shelf_list)).setActivateOnItemClick(true);
		}
	}

	/**
	 * Callback method from {@link ShelfListFragment.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(long id) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// replacing the detail fragment using a
			// fragment transaction.
			ShelfDetailsFragment fragment = new ShelfDetailsFragment();
			Bundle arguments = new Bundle();
			arguments.putLong("ID", id);
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.replace(R.id.shelf_detail_container, fragment).commit();
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, ShelfDetailActivity.class);
			detailIntent.putExtra("ID", id);
			startActivity(detailIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.shelfmenu, menu);
		return true;
	}
	
	public boolean addShelf(MenuItem item) {
		Intent editIntent = new Intent(this, ShelfEditActivity.class);
		startActivity(editIntent);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back and up are both handled by the sliding menu wrapper, not the default activity
		// behavior.
		slidingMenuWrapper.onBackPressed();
	}
	
	@Override
	public boolean onNavigateUp() {
		return slidingMenuWrapper.onNavigateUp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Make the right background visible
		MainLayoutImageAdapter.setCurrentSelection(R.drawable.main_background_shelf);
	}

}
