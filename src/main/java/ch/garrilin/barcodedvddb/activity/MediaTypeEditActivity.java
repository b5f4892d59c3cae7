/*
 * Screen for creating or editing a media type: a name, a force-text flag, and three spinners for
 * product type, content type and logo drawable. The spinners report choices through one shared
 * listener into the selected* fields, which save reads. onCreate fills the form from the record
 * whose id arrives in the "id" extra, or from defaults. save writes through MediaTypeDataSource,
 * pushes the result onto products already loaded in DvdListContent, and closes the screen.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.ContentTypeAdapter;
import ch.garrilin.barcodedvddb.adapter.DrawableArrayAdapter;
import ch.garrilin.barcodedvddb.adapter.ProductTypeAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.model.ContentType;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaTypeEditActivity extends Activity implements AdapterView.OnItemSelectedListener {
	private Spinner productTypeSpinner;
	private Spinner contentTypeSpinner;
	private Spinner drawableSpinner;
	
	/**
	 * Defaults used until a spinner reports a choice; the load methods also set these fields
	 * directly.
	 */
	private ProductType selectedProductType = ProductType.OTHER;
	private ContentType selectedContentType = ContentType.UNSPECIFIED;
	/**
	 * Null or "nothing" makes save fall back to the product type's own logo.
	 */
	private String selectedDrawable = null;
	
	private MediaType mt;
	
	/**
	 * Spinner positions index this list, which is filled once per class load and shared by all
	 * instances; "nothing" at position 0 stands for no chosen logo.
	 */
	private static final List<String> drawableList = new ArrayList<String>();
	static {
		drawableList.add("nothing");
		drawableList.add("dvd_white");
		drawableList.add("bluray");
		drawableList.add("bluray3d");
		drawableList.add("hddvd");
		
		drawableList.add("books");
		drawableList.add("games");
		
		drawableList.add("cd_white");
		drawableList.add("umd_white");
		drawableList.add("minidisc_white");
		drawableList.add("memory_card_white");
		
		drawableList.add("hdd");
		drawableList.add("cartridge");
		
		drawableList.add("vhs_white");
		drawableList.add("cassette_white");
		
		drawableList.add("magazine");
		
		drawableList.add("gameboy_white");
		drawableList.add("gameboy_color");
		drawableList.add("gameboy_advance");
		drawableList.add("nintendo_ds_white");
		drawableList.add("nintendo_2ds_white");
		drawableList.add("nintendo_3ds_white");
		drawableList.add("nes_white");
		drawableList.add("snes");
		drawableList.add("n64");
		drawableList.add("nintendo_gamecube");
		drawableList.add("wii");
		drawableList.add("wiiu");
		
		drawableList.add("xbox");
		drawableList.add("xbox360");
		drawableList.add("xboxone");
		
		drawableList.add("ps");
		drawableList.add("ps2_white");
		drawableList.add("ps3_white");
		drawableList.add("ps4_white");
		drawableList.add("psp_white");
		drawableList.add("psvita_white");
		
		drawableList.add("software_microsoft");
		drawableList.add("software_apple");
		
		drawableList.add("cinema_white");
		drawableList.add("wishlist_white");
		
		drawableList.add("cloud");
		drawableList.add("desktopgames");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mediatype_edit);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		productTypeSpinner = (Spinner) findViewById(R.id.spinnerProductType);
		// All three spinners share this activity as listener, and onItemSelected tells them apart
		// by the type of the selected item.
		productTypeSpinner.setOnItemSelectedListener(this);
		
		contentTypeSpinner = (Spinner) findViewById(R.id.spinnerContentType);
		contentTypeSpinner.setOnItemSelectedListener(this);
		
		drawableSpinner = (Spinner) findViewById(R.id.spinnerDrawable);
		drawableSpinner.setOnItemSelectedListener(this);

		CheckBox forceText = (CheckBox) findViewById(R.id.forceText);
		forceText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked, the drawable spinner is locked and "nothing" forces the
				// product-type logo on save. When unchecked, null also falls back to that logo
				// until the user picks a drawable again.
				if (isChecked) {
					drawableSpinner.setEnabled(false);
					selectedDrawable = "nothing";
				} else {
					drawableSpinner.setEnabled(true);
					selectedDrawable = null;
				}
			}
		});

		// -1 marks a missing extra; any id of 0 or more loads a record.
		Long id = getIntent().getLongExtra("id", -1);
		if (id != null && id > -1) {
			MediaTypeDataSource ds = new MediaTypeDataSource(this);
			ds.open();
			try {
				mt = ds.get(id);
				if (mt != null) {
					EditText name = (EditText) findViewById(R.id.editTextName);
					name.setText(mt.getName());
					
					EditText etId = (EditText) findViewById(R.id.editTextId);
					// The id is kept in the form so save can tell an update (field filled) from a
					// new record (field empty).
					etId.setText(String.valueOf(mt.getId()));
					
					forceText.setChecked(mt.isForceText());
					// Set explicitly because setChecked calls the listener only when the state
					// actually changes.
					if (mt.isForceText()) {
						drawableSpinner.setEnabled(false);
					} else {
						drawableSpinner.setEnabled(true);
					}
					
					loadProductTypeSpinnerData(mt.getProductType());
					loadContentTypeSpinner(mt.getContentType());
					// Runs after the checkbox, so a non-null stored logo name overwrites the
					// "nothing" the listener may have set.
					loadDrawableSpinner(mt.getResourceLogoName());
				} else {
					// An id with no record falls back to the same defaults as a missing id.
					loadProductTypeSpinnerData(ProductType.OTHER);
					loadContentTypeSpinner(ContentType.UNSPECIFIED);
					loadDrawableSpinner("nothing");
				}
			} finally {
				ds.close();
			}
		}  else {
			loadProductTypeSpinnerData(ProductType.OTHER);
			loadContentTypeSpinner(ContentType.UNSPECIFIED);
			loadDrawableSpinner("nothing");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_mediatype_edit, menu);
		return true;
	}
	
	public boolean save(MenuItem item) {
		MediaTypeDataSource ds = new MediaTypeDataSource(this);
		ds.open();
		try {
			MediaType mt = new MediaType();
			EditText etId = (EditText) findViewById(R.id.editTextId);
			// An existing record is reloaded and updated; a new one is appended at the next order
			// and marked deletable.
			if (!etId.getText().toString().isEmpty()) {
				mt = ds.get(Long.valueOf(etId.getText().toString()));
			} else {
				mt.setOrder(ds.getNextOrder());
				// custom mediatype
				mt.setDeletable(true);
			}
			
			CheckBox forceText = (CheckBox) findViewById(R.id.forceText);
			if (forceText.isChecked()) {
				mt.setForceText(true);
			} else {
				mt.setForceText(false);
			}

			EditText name = (EditText) findViewById(R.id.editTextName);
			// An empty name aborts with a toast and false: nothing is written, the finally block
			// still closes the source, and the screen stays open.
			if (name.getText().toString().isEmpty()) {
				Toast.makeText(this, getResources().getString(R.string.toast_mediatype_name_empty), Toast.LENGTH_LONG).show();
				return false;
			}
			mt.setName(name.getText().toString());
			
			mt.setProductType(selectedProductType);
			// Logo rule: a product type chosen with drawable "nothing" gives that type's logo,
			// while drawable "wiiu" gives "wiiu"; without a product type the logo is left as it
			// was.
			if (selectedProductType != null) {
				if (selectedDrawable == null || selectedDrawable.equals("nothing")) {
					mt.setResourceLogoName(selectedProductType.getResourceLogoName());
				} else {
					mt.setResourceLogoName(selectedDrawable);
				}
			}
			mt.setContentType(selectedContentType);
			ds.addOrUpdate(mt);
			
			// in case we modified the mediatype we have to set it on all loaded entries
			// which have this mediatype
			DvdListContent content = DvdListContent.getInstance(ds);
			for(Product p:content.getAllItems()) {
				if (p.getMediaType() != null) {
					if (p.getMediaType().getId() == mt.getId()) {
						// set the modified mediatype to update the fields immediately
						p.setMediaType(mt);
					}
				}
			}
		} finally {
			ds.close();
		}
		
		// Reached only after a successful write; the source is already closed here.
		finish();
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof ProductType) {
			selectedProductType = (ProductType) obj;
		} else if (obj instanceof ContentType) {
			selectedContentType = (ContentType) obj;
		} else if (obj instanceof String) {
			// Drawable entries are the plain names from drawableList.
			selectedDrawable = (String) obj;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Selects the entry equal to resourceName ignoring case, so "WiiU" selects "wiiu";
	 * selectedDrawable takes the given name even when no entry matches.
	 */
	private void loadDrawableSpinner(String resourceName) {
		DrawableArrayAdapter adapter = new DrawableArrayAdapter(this, R.layout.producttype_spinner_rowlayout, R.id.row_productTypeString, drawableList);
		drawableSpinner.setAdapter(adapter);
		
		if (resourceName != null) {
			// check position
			Log.d("loadDrawableSpinner", resourceName);
			selectedDrawable = resourceName;
			for (int i=0;i<drawableList.size();i++) {
				Log.d("loadDrawableSpinner", String.valueOf(i) + " = " + drawableList.get(i));
				if (drawableList.get(i).equalsIgnoreCase(resourceName)) {
					drawableSpinner.setSelection(i);
				}
			}
		}
	}
	
	/**
	 * Selecting by ordinal works because the adapter holds values() in declaration order, so
	 * ordinal and position agree; null shows OTHER but leaves selectedProductType as it was.
	 */
	private void loadProductTypeSpinnerData(ProductType type) {
		List<ProductType> list = Arrays.asList(ProductType.values());
		ProductTypeAdapter adapter = new ProductTypeAdapter(this, R.layout.producttype_spinner_rowlayout, R.id.row_productTypeString, list);
		productTypeSpinner.setAdapter(adapter);
		if (type != null) {
			selectedProductType = type;
			productTypeSpinner.setSelection(type.ordinal());
		} else {
			productTypeSpinner.setSelection(ProductType.OTHER.ordinal());
		}
	}
	
	/**
	 * Same ordinal-to-position rule as the product type spinner; null shows UNSPECIFIED without
	 * changing selectedContentType.
	 */
	private void loadContentTypeSpinner(ContentType contentType) {
		List<ContentType> list = Arrays.asList(ContentType.values());
		ContentTypeAdapter adapter = new ContentTypeAdapter(this, R.layout.contenttype_spinner_layout, R.id.row_contentTypeString, list);
		contentTypeSpinner.setAdapter(adapter);
		if (contentType != null) {
			selectedContentType = contentType;
			contentTypeSpinner.setSelection(contentType.ordinal());
		} else {
			contentTypeSpinner.setSelection(ContentType.UNSPECIFIED.ordinal());
		}
	}
}
