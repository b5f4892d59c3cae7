/*
 * Screen for CSV import and export. It hosts a CSV list fragment in a container, passes back and
 * up navigation to the sliding menu, and opens an export dialog from the options menu. The export
 * dialog is given the list fragment as its target, so the fragment reference must be current. That
 * is why onCreate either adds a new fragment or finds the one the system restored.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.MainLayoutImageAdapter;
import ch.garrilin.barcodedvddb.dialog.ExportDialogFragment;
import ch.garrilin.barcodedvddb.fragment.CsvListFragment;
import ch.garrilin.barcodedvddb.model.CsvFile;
import ch.garrilin.barcodedvddb.util.SlidingMenuWrapper;

public class ImportExportActivity extends Activity implements CsvListFragment.Callbacks {
	// Slidingmenu
	private SlidingMenuWrapper slidingMenuWrapper;
	// Fragment for the import/export list fragment
	private CsvListFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		slidingMenuWrapper = new SlidingMenuWrapper(this);

		setContentView(R.layout.activity_csv_import_export);
		// only add the fragment on first start, it is restored by the system when rotating the device
		if (savedInstanceState == null) {
			fragment = new CsvListFragment();
			getFragmentManager().beginTransaction()
				.add(R.id.csv_list_container, fragment).commit();
		} else {
			fragment = (CsvListFragment) getFragmentManager().findFragmentById(R.id.csv_list_container);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.csvmenu, menu);
		return true;
	}
	
	/**
	 * Public and taking a MenuItem, the form Android uses for a menu item's onClick handler; the
	 * list fragment becomes the dialog's target with request code 0.
	 */
	public boolean exportListCsv(MenuItem item) {
		DialogFragment exportFragment = new ExportDialogFragment();
		exportFragment.setTargetFragment(fragment, 0);
		exportFragment.show(getFragmentManager(), getResources().getString(R.string.menu_exportlist_csv));
		return true;
	}

	@Override
	public void onItemSelected(CsvFile file) {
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
		// Runs on every resume, so returning here sets the shared adapter selection back to this
		// screen's background.
		MainLayoutImageAdapter.setCurrentSelection(R.drawable.main_background_import_export);
	}
}
