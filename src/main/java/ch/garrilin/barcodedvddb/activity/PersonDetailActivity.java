/*
 * Hosts a PersonDetailsFragment for the person whose id arrives in the "ID" intent extra, and
 * offers menu actions for that person. The actions open the edit screen, open ListTabActivity with
 * that person's items or only the overdue ones, or scan a barcode to lend an item.
 * onActivityResult turns a scan into a product, creating one under the fallback media type if it
 * is unknown, sets the person as loaner, stores it in the database and in DvdListContent and
 * starts MbmsDownloadService for new products. With the bulk-scan preference on, each handled scan
 * starts the next one.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.fragment.PersonDetailsFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * An activity representing a single Person detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than a {@link PersonDetailsFragment}.
 */
public class PersonDetailActivity extends Activity {
	
	/**
	 * Assigned only when onCreate creates the fragment; refreshFragment relies on it.
	 */
	private PersonDetailsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_detail);



		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// A missing extra gives -1, which is passed on to the fragment unchanged.
			arguments.putLong("ID",
					getIntent().getLongExtra("ID",-1l));
			fragment = new PersonDetailsFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
			.add(R.id.person_detail_container, fragment)
			.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_person_details, menu);
		return true;
	}

	public boolean editPerson(MenuItem menu){
		Intent editIntent = new Intent(this, PersonEditActivity.class);
		editIntent.putExtra("ID", getIntent().getLongExtra("ID",-1l));
		startActivity(editIntent);
		return true;
	}

	public boolean showShelfItems(MenuItem menu){
		Intent showItemIntent = new Intent(this, ListTabActivity.class);
		// ListTabActivity receives the person as a one-element id array.
		showItemIntent.putExtra("personlist", new long[]{getIntent().getLongExtra("ID",-1l)});
		startActivity(showItemIntent);
		return true;
	}

	public boolean showOverdueShelfItems(MenuItem menu){
		Intent showItemIntent = new Intent(this, ListTabActivity.class);
		showItemIntent.putExtra("personlist", new long[]{getIntent().getLongExtra("ID",-1l)});
		// Same request as showShelfItems with the "onlyoverdue" flag added.
		showItemIntent.putExtra("onlyoverdue", true);
		startActivity(showItemIntent);
		return true;
	}
	
	public boolean scanAndLoanMediaToPerson(MenuItem menu){
		// If no scanner app is installed, IntentIntegrator shows a dialog with these title,
		// message and buttons offering to install one.
		IntentIntegrator integrator = new IntentIntegrator(this);
		
		integrator.setTitle(null);
		integrator.setMessageByID(R.string.dialog_install_software_title_barcode);
		integrator.setButtonYesByID(R.string.install);
		
		integrator.setButtonNoByID(R.string.cancel);
		
		integrator.addExtra("SCAN_WIDTH", 500);
		integrator.addExtra("SCAN_HEIGHT", 300);
		integrator.addExtra("RESULT_DISPLAY_DURATION_MS", 200L);
		integrator.addExtra("PROMPT_MESSAGE", getResources().getString(R.string.scan_dvdblurayhddvdbookgameother));
		
		integrator.initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for request codes that are not its scan request; a
		// cancelled scan yields null contents, and both cases are ignored.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if(scanResult != null && scanResult.getContents() != null){

			// Other barcode formats only trigger a warning; processing goes on.
			if(!scanResult.getFormatName().equals("EAN_13"))
			{
				Toast.makeText(this, getResources().getString(R.string.toast_medialist_found_other_than_ean13, scanResult.getFormatName()),Toast.LENGTH_LONG).show();
			}

			ProductDataSource dataSource = new ProductDataSource(this);
			dataSource.open();
			StringBuilder sb = new StringBuilder();
			sb.append(scanResult.getContents());
			// Left-pads to 13 digits, e.g. a 12-digit UPC-A "012345678905" becomes
			// "0012345678905", matching the stored EAN key.
			while (sb.length() < 13)
				sb.insert(0, "0");
			Product currentEntry = dataSource.get(sb.toString());
			boolean foundNew = false;
			if(currentEntry == null)
			{
				foundNew = true;
				// Long.parseLong throws NumberFormatException if the scanned content contains
				// non-digits; the title "_EAN_" plus the code is a placeholder.
				currentEntry = new Product(Long.parseLong(sb.toString()), "_EAN_" + sb.toString());
				MediaTypeDataSource mtds = new MediaTypeDataSource(this);
				mtds.open();
				// Unknown products get the media type fetched with id ProductType.OTHER.ordinal()
				// + 2, the same derivation used for deletions in MediaTypeListActivity.
				MediaType mt = mtds.get((long)(ProductType.OTHER.ordinal() + 2));
				mtds.close();
				currentEntry.setMediaType(mt);
			}
			
			// get the person for which the click originated
			PersonDataSource personDs = new PersonDataSource(this);
			personDs.open();
			Person loaner = personDs.get(getIntent().getLongExtra("ID", -1L));
			currentEntry.setLoaner(loaner);
			personDs.close();
			
			// Saved to the database first and then added to the shared in-memory content.
			dataSource.addOrUpdate(currentEntry);
			DvdListContent.getInstance(new MediaTypeDataSource(this)).addItem(currentEntry);
			dataSource.close();
			// Only new products start the download service, given the EAN and media type id.
			if(foundNew){
				Intent service = new Intent(this, MbmsDownloadService.class);
				service.putExtra("ean", currentEntry.getEan());
				service.putExtra("mediaType", currentEntry.getMediaType().getId());
				startService(service);
			}
			Toast.makeText(this, getResources().getString(R.string.toast_media_loaned_to_person, currentEntry.getTitle(), loaner.toString()),Toast.LENGTH_LONG).show();

			// Check the preferences whether multiple values should be scanned. If so start 
			// another scan
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			boolean enableBulkScan = sp.getBoolean("key_enable_bulkscan", false);
			// The next scan starts from here, so bulk scanning repeats until a scan is cancelled.
			if(enableBulkScan)
				scanAndLoanMediaToPerson(null);
		}
	}

	public void refreshFragment(){
		// Calls the fragment's onResume directly to make it reload.
		fragment.onResume();
	}


}
