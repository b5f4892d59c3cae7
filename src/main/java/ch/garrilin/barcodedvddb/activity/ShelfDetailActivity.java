/*
 * Shows one shelf, whose id comes from the "ID" intent extra (default -1). Menu handlers open the
 * edit screen, open the item list limited to this shelf (optionally only overdue items), or start
 * a barcode scan. The scan result comes back through onActivityResult. There the product for the
 * code is looked up, or created as a placeholder, and put on this shelf. It is then saved and
 * added to the shared list, and a title and cover download starts for new products. With bulk scan
 * enabled, the next scan starts right away. refreshFragment lets callers make the detail fragment
 * reload.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.app.Fragment;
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
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.fragment.ShelfDetailsFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import ch.garrilin.barcodedvddb.util.DownloadUtil;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ShelfDetailActivity extends Activity {
	/**
	 * Set only when onCreate builds a new fragment; after recreation from saved state it stays
	 * null, and the fragment manager restores the earlier one.
	 */
	private ShelfDetailsFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shelf_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The fragment is added only on first creation, since a recreated activity gets its
		// fragment back from the framework and adding again would place a second one in the
		// container.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putLong("ID", getIntent().getLongExtra("ID", -1));
			fragment = new ShelfDetailsFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.add(R.id.shelf_detail_container, fragment).commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_shelf_details, menu);
		return true;
	}
	
	public boolean editShelf(MenuItem item) {
		Intent editIntent = new Intent(this, ShelfEditActivity.class);
		// The same id is passed on, so ShelfEditActivity sees an id above -1 and opens in update
		// mode.
		editIntent.putExtra("ID", getIntent().getLongExtra("ID", -1));
		startActivity(editIntent);
		return true;
	}
	
	public boolean showShelfItems(MenuItem item) {
		Intent showItemIntent = new Intent(this, ListTabActivity.class);
		// The list screen takes an array of shelf ids; here it always holds this single shelf.
		showItemIntent.putExtra("shelflist", new long[] {getIntent().getLongExtra("ID", -1)});
		startActivity(showItemIntent);
		return true;
	}
	
	public boolean showOverdueShelfItems(MenuItem item) {
		Intent showItemIntent = new Intent(this, ListTabActivity.class);
		showItemIntent.putExtra("shelflist", new long[] {getIntent().getLongExtra("ID", -1)});
		// Same list as showShelfItems, but the "onlyoverdue" flag limits it to overdue items.
		showItemIntent.putExtra("onlyoverdue", true);
		startActivity(showItemIntent);
		return true;
	}
	
	/**
	 * The install prompt shown when no scanner app is present uses the string resources set here;
	 * only product code formats are requested, and the result arrives in onActivityResult.
	 */
	public boolean scanAndAddMediaToShelf(MenuItem item) {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setTitle(null);
		integrator.setMessageByID(R.string.dialog_install_software_title_barcode);
		integrator.setButtonYesByID(R.string.install);
		integrator.setButtonNoByID(R.string.cancel);		
		// add custom properties to the scan intent
		integrator.addExtra("SCAN_WIDTH", 500);
		integrator.addExtra("SCAN_HEIGHT", 300);
		integrator.addExtra("RESULT_DISPLAY_DURATION_MS", 200L);
		integrator.addExtra("PROMPT_MESSAGE", getResources().getString(R.string.scan_dvdblurayhddvdbookgameother));
		integrator.initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult gives null for request codes that are not the scanner's, and a
		// cancelled scan has no contents, so both cases skip all the work below.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// check if we received a result
		if (scanResult != null && scanResult.getContents() != null) {
        	// warn user if another code format than EAN13 was read
        	if (! scanResult.getFormatName().equals("EAN_13")) {
        		// Other formats only raise a warning; processing goes on with the scanned text
        		// unchanged.
        		Toast.makeText(this, getResources().getString(R.string.toast_medialist_found_other_than_ean13, scanResult.getFormatName()), Toast.LENGTH_LONG).show();
        	}
		
        	// fetch product from sql and download if it does not exist
			ProductDataSource dataSource = new ProductDataSource(this);
			dataSource.open();
			// The scanned text is used as the product key as it is, without padding.
			Product currentEntry = dataSource.get(scanResult.getContents()); 
			boolean foundNew = false;
			if (currentEntry == null) {
				foundNew = true;
				// Long.parseLong throws on non-digit contents; the placeholder title is "_EAN_"
				// plus the code, e.g. "_EAN_4006381333931".
				currentEntry = new Product(Long.parseLong(scanResult.getContents()), "_EAN_"+scanResult.getContents());
				MediaTypeDataSource mtds = new MediaTypeDataSource(this);
				mtds.open();
				// The media type row is fetched by id OTHER.ordinal() + 2.
				MediaType mt = mtds.get(Long.valueOf(ProductType.OTHER.ordinal() + 2));
				mtds.close();
				currentEntry.setMediaType(mt);
			}

    		// get shelf by id
			ShelfDataSource shelfDs = new ShelfDataSource(this);
			shelfDs.open();
			// The shelf is set for existing products too, so scanning a known item moves it onto
			// this shelf.
			Shelf shelf = shelfDs.get(getIntent().getLongExtra("ID", -1));
			currentEntry.setShelf(shelf);
			shelfDs.close();
			// insert value in database
			dataSource.addOrUpdate(currentEntry);
			// add to the dvd list
			DvdListContent.getInstance(new MediaTypeDataSource(this)).addItem(currentEntry);
			dataSource.close();
			
			// download
			if (foundNew) {
    			// Only products created by this scan are downloaded; the book flag is true only
    			// when the media type and its product type are both non-null and BOOK.
    			DownloadUtil.downloadTitleAndCover(this, scanResult.getContents() , null, null, (currentEntry.getMediaType() != null && currentEntry.getMediaType().getProductType() != null && currentEntry.getMediaType().getProductType() == ProductType.BOOK), false,  false);
			}
			
    		// show toast
    		Toast.makeText(this, getResources().getString(R.string.toast_media_added_to_shelf, currentEntry.getTitle(), shelf.getName()), Toast.LENGTH_LONG).show();
    		
    		// go into bulkscan mode if enabled
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    		// Each successful scan starts the next one, so bulk mode loops until a scan is
    		// cancelled and returns no contents.
    		boolean enableBulkScan = settings.getBoolean("key_enable_bulkscan", false);
    		if (enableBulkScan) {
    			scanAndAddMediaToShelf(null);    			
    		}
    	}
	}
	
	
	/**
	 * Calls the fragment's onResume directly so it re-runs its resume work; does nothing when the
	 * container holds no fragment.
	 */
	public void refreshFragment() {
		Fragment f = getFragmentManager().findFragmentById(R.id.shelf_detail_container);
		if (f != null) {
			f.onResume();
		}
	}
}
