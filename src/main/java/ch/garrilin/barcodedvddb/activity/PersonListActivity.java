package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.MainLayoutImageAdapter;
import ch.garrilin.barcodedvddb.fragment.PersonDetailsFragment;
import ch.garrilin.barcodedvddb.fragment.PersonListFragment;
import ch.garrilin.barcodedvddb.util.SlidingMenuWrapper;

/**
 * Lists persons. With a detail container in the layout, it shows details beside the list;
 * otherwise it opens PersonDetailActivity.
 */
public class PersonListActivity extends Activity implements PersonListFragment.Callbacks {

	private boolean mTwoPane;
	private SlidingMenuWrapper slidingMenuWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back and Up navigation are delegated to this wrapper.
		slidingMenuWrapper = new SlidingMenuWrapper(this);

		setContentView(R.layout.activity_person_list);

		// The detail container exists only in a two-pane layout, so its presence selects
		// two-pane mode. Clicked list items then stay highlighted.
		if (findViewById(R.id.person_detail_container) != null) {
			mTwoPane = true;
			((PersonListFragment) getFragmentManager()
					.findFragmentById(R.id.person_list))
					.setActivateOnItemClick(true);
		}
	}

	@Override
	public void onItemSelected(long id) {
		// Both paths pass the selected person id under the "ID" key.
		if (mTwoPane) {
			PersonDetailsFragment fragment = new PersonDetailsFragment();
			Bundle arguments = new Bundle();
			arguments.putLong(PersonDetailsFragment.ID, id);
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.replace(R.id.person_detail_container, fragment)
					.commit();
		} else {
			Intent detailIntent = new Intent(this, PersonDetailActivity.class);
			detailIntent.putExtra("ID", id);
			startActivity(detailIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.personmenu, menu);
		return true;
	}

	/**
	 * Starts the edit screen without an "ID" extra, so it creates a new person.
	 */
	public boolean addPerson(MenuItem item) {
		Intent editIntent = new Intent(this, PersonEditActivity.class);
		startActivity(editIntent);
		return true;
	}

	@Override
	public void onBackPressed() {
		slidingMenuWrapper.onBackPressed();
	}

	@Override
	public boolean onNavigateUp() {
		return slidingMenuWrapper.onNavigateUp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks persons as the current selection each time this screen comes back to the
		// foreground.
		MainLayoutImageAdapter.setCurrentSelection(R.drawable.main_background_persons);
	}
}
