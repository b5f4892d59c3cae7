/*
 * Shows one tag, whose id comes from the "ID" intent extra (default -1). Menu handlers open the
 * tag editor, open the item list limited to this tag (optionally only overdue items), or start a
 * barcode scan. The scan result in onActivityResult pads the code to 13 digits and looks up the
 * product, or saves a placeholder and asks MbmsDownloadService to fetch its data. It then replaces
 * the product's tag relation with this tag and refreshes its full-text entry. With bulk scan
 * enabled, the next scan starts at once.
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
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.fragment.TagDetailsFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.model.Tag;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class TagDetailActivity extends Activity {
	/**
	 * Set only on first creation; after recreation the fragment manager restores the earlier
	 * fragment and this stays null.
	 */
	private TagDetailsFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Adding only when there is no saved state avoids a second fragment in the container after
		// recreation.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putLong("ID", getIntent().getLongExtra("ID", -1));
			fragment = new TagDetailsFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.add(R.id.tag_detail_container, fragment).commit();
		}
	}

	/**
	 * The install prompt uses the string resources set here; only product code formats are
	 * requested, and the result arrives in onActivityResult.
	 */
	public boolean scanAndSetTag(MenuItem item) {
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
		// Null for other request codes, and a cancelled scan has no contents, so neither changes
		// anything.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// check if we received a result
		if (scanResult != null && scanResult.getContents() != null) {
        	// warn user if another code format than EAN13 was read
        	if (! scanResult.getFormatName().equals("EAN_13")) {
        		Toast.makeText(this, getResources().getString(R.string.toast_medialist_found_other_than_ean13, scanResult.getFormatName()), Toast.LENGTH_LONG).show();
        	}
		
        	// fetch product from sql and download if it does not exist
			ProductDataSource dataSource = new ProductDataSource(this);
			dataSource.open();
			// pad the code with leading zeros to 13 digits
			StringBuilder sb = new StringBuilder();
			sb.append(scanResult.getContents());
			// Shorter codes get leading zeros, e.g. the 12-digit "012345678905" becomes
			// "0012345678905"; longer codes are kept as they are.
			while (sb.length() < 13) {
				sb.insert(0, "0");
			}
			Product currentEntry = dataSource.get(sb.toString());
			boolean foundNew = false;
			if (currentEntry == null) {
				// Insert new one with a placeholder
				foundNew = true;
				// Long.parseLong drops the leading zeros, so the example above is stored as
				// 12345678905 while the title keeps "_EAN_0012345678905".
				currentEntry = new Product(Long.parseLong(sb.toString()), "_EAN_"+sb.toString());
				MediaTypeDataSource mtds = new MediaTypeDataSource(this);
				mtds.open();
				// The media type row is fetched by id OTHER.ordinal() + 2.
				MediaType mt = mtds.get(Long.valueOf(ProductType.OTHER.ordinal() + 2));
				mtds.close();
				currentEntry.setMediaType(mt);
			}

			// insert value in database
			dataSource.addOrUpdate(currentEntry);
			// add to the dvd list
			DvdListContent.getInstance(new MediaTypeDataSource(this)).addItem(currentEntry);
			dataSource.close();
			
			// trigger download
			if (foundNew) {
				// Only new products are downloaded; the service gets the padded EAN and the media
				// type id, so the lookup above must have found a media type.
				Intent service = new Intent(this, MbmsDownloadService.class);
				service.putExtra("ean", sb.toString());
				service.putExtra("mediaType", currentEntry.getMediaType().getId());
				startService(service);
			}
			
			// insert relation between product and tag into db
			TagDataSource tds = new TagDataSource(this);
			tds.open();
			// The tag row is fetched by the "ID" extra, defaulting to -1.
			Tag t = tds.get(getIntent().getLongExtra("ID", -1));
			// The EAN's existing tag relation is deleted before the new one is saved, and the
			// full-text entry is updated last so it reflects the new tag.
			tds.deleteTagRelation(currentEntry.getEan());
			tds.saveTagRelation(t, currentEntry.getEan());
			tds.updateFtsFullinfo(currentEntry.getEan());
			tds.close();
			
    		// show toast
    		Toast.makeText(this, getResources().getString(R.string.toast_product_moved_to_tag, currentEntry.getTitle(), t.getName().toString()), Toast.LENGTH_LONG).show();
    		
    		// go into bulkscan mode if enabled
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    		boolean enableBulkScan = settings.getBoolean("key_enable_bulkscan", false);
    		if (enableBulkScan) {
    			// Each successful scan starts another, looping until a scan is cancelled and
    			// returns no contents.
    			scanAndSetTag(null);
    		}
    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_tag_details, menu);
		return true;
	}
	
	public boolean editTag(MenuItem item) {
		Intent editIntent = new Intent(this, TagEditActivity.class);
		// Passing the same id on lets the editor load this tag.
		editIntent.putExtra("ID", getIntent().getLongExtra("ID", -1));
		startActivity(editIntent);
		return true;
	}
	
	public boolean showTagItems(MenuItem item) {
		Intent showItemIntent = new Intent(this, ListTabActivity.class);
		// The list screen takes an array of tag ids; here it holds only this tag.
		showItemIntent.putExtra("taglist", new long[] {getIntent().getLongExtra("ID", -1)});
		startActivity(showItemIntent);
		return true;
	}
	
	public boolean showOverdueTagItems(MenuItem item) {
		Intent showItemIntent = new Intent(this, ListTabActivity.class);
		showItemIntent.putExtra("taglist", new long[] {getIntent().getLongExtra("ID", -1)});
		// The "onlyoverdue" flag limits the same list to overdue items.
		showItemIntent.putExtra("onlyoverdue", true);
		startActivity(showItemIntent);
		return true;
	}
	
	public void refreshFragment() {
		// Calls the fragment's onResume directly so it re-runs its resume work; does nothing when
		// the container is empty.
		Fragment f = getFragmentManager().findFragmentById(R.id.tag_detail_container);
		if (f != null) {
			f.onResume();
		}
	}
}
