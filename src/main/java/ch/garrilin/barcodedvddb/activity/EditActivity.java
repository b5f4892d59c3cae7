package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.MediaTypeDropDownArrayAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.dialog.EmptyEANDialogFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.model.Tag;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.task.AsyncManualTitleDownloader;
import ch.garrilin.barcodedvddb.util.NetworkUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity to either add a new VHS/DVD/Blu-Ray or edit an existing entry.
 * 
 */
public class EditActivity extends Activity implements AdapterView.OnItemSelectedListener,
		RatingBar.OnRatingBarChangeListener, android.view.View.OnClickListener {

	/**
	 * Request code that identifies results coming back from SelectEanActivity.
	 */
	private static final int EAN_SELECT_REQUEST_CODE = 3321;

	private Spinner shelfSpinner;

	private Spinner productTypeSpinner;

	private Spinner loanSpinner;

	private RatingBar ratingBar;

	private Integer selectedRating = 0;

	private Shelf selectedShelf;

	private Person selectedPerson;

	private Set<Tag> selectedTags = new HashSet<Tag>();

	private long selectedDate = -1;

	/** the edited product */
	private Product entry;

	/**
	 * Edit or add?
	 */
	private boolean update;

	/** The selected media type */
	private MediaType selectedMediaType;

	private List<Tag> tagList;

	/**
	 * Called to initialize all views and the action bar.
	 * 
	 * @param savedInstanceState
	 *            Information about the saved state.
	 * @see Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		this.shelfSpinner = (Spinner) findViewById(R.id.spinnerShelf);
		this.shelfSpinner.setOnItemSelectedListener(this);

		this.loanSpinner = (Spinner) findViewById(R.id.spinnerLoaner);
		this.loanSpinner.setOnItemSelectedListener(this);

		this.productTypeSpinner = (Spinner) findViewById(R.id.spinnerProductType);
		this.productTypeSpinner.setOnItemSelectedListener(this);

		this.ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		this.ratingBar.setOnRatingBarChangeListener(this);

		String ean = getIntent().getStringExtra("ean");
		final int mediatypeActivatedPosition = getIntent().getIntExtra(
				"mediatypeActivatedPosition", -1);

		TagDataSource tds = new TagDataSource(this);
		tds.open();
		this.tagList = tds.getAll();
		tds.close();

		final Button autoUpdateButton = (Button) findViewById(R.id.buttonAutoUpdateTitle);
		final Button autoEanUpdateButton = (Button) findViewById(R.id.buttonAutoUpdateEan);
		autoUpdateButton.setVisibility(View.INVISIBLE);
		autoEanUpdateButton.setVisibility(View.INVISIBLE);
		final Button editTagsButton = (Button) findViewById(R.id.buttonEditTags);
		addTagEditButtonListener(editTagsButton, this.tagList);

		final EditText etEan = (EditText) findViewById(R.id.editTextEan);
		final EditText etTitle = (EditText) findViewById(R.id.editTextTitle);
		final EditText etNotes = (EditText) findViewById(R.id.editTextNotes);
		final EditText etPrize = (EditText) findViewById(R.id.editTextPrize);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean downloadTitle = sharedPref.getBoolean(
				"key_enable_picture_and_title_download", true);
		boolean wifiOnly = sharedPref.getBoolean("key_only_wifi", false);

		final TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The title-download button is offered once the EAN field holds more than one
				// character.
				if (s.length() > 1) {
					autoUpdateButton.setVisibility(View.VISIBLE);
				} else {
					autoUpdateButton.setVisibility(View.INVISIBLE);
				}
			}
		};

		// no EAN code given
		if (ean == null || ean.length() != 13) {

			etNotes.setText(null);
			reloadTags(null);
			// Lookup helpers are attached only when downloads are enabled, or, with the wifi-only
			// option set, while wifi is connected. With wifi-only set, the download option itself
			// is not consulted.
			if ((downloadTitle && !wifiOnly)
					|| (wifiOnly && NetworkUtil.isWifiConnected(this))) {
				etEan.addTextChangedListener(textWatcher);
				etTitle.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// The EAN-lookup button is offered only while a title is typed and the EAN
						// field is still empty.
						if (s.length() > 0 && etEan.getText().length() == 0) {
							autoEanUpdateButton.setVisibility(View.VISIBLE);
						} else {
							autoEanUpdateButton.setVisibility(View.INVISIBLE);
						}
					}
				});
			}

			// These calls only install click handlers; both buttons stay invisible until a
			// TextWatcher shows them.
			toggleButtonVisibility(autoUpdateButton);
			toggleEanButtonVisibility(autoEanUpdateButton);

			if (ean != null) {
				int length = ean.length();
				if (length < 13) {
					// Left-pads a short code with zeros to 13 digits, e.g. "4006381333" (10 chars)
					// becomes "0004006381333". A code longer than 13 is shown unchanged.
					for (int i = length; i < 13; i++) {
						StringBuilder sb = new StringBuilder("0");
						sb.append(ean);
						ean = sb.toString();
					}
				}
				etEan.setText(ean);
			}

			Log.d("mediaTypeActivatedPosition", "" + mediatypeActivatedPosition);
			// load before load shelf data to allow us to get the media type
			// object
			MediaTypeDataSource mtds = new MediaTypeDataSource(this);
			mtds.open();
			List<MediaType> list = mtds.getAll();
			mtds.close();
			MediaType mt = null;
			// i counts every activated media type, including the one with id 1, which can never be
			// chosen itself. With activated ids [1, 5, 9] and position 1, type 5 is picked.
			// Position -1 or one past the end leaves mt null, so the spinner falls back to its
			// default.
			int i = 0;
			for (MediaType mthelp : list) {
				if (mthelp.isActivated()) {
					if (mthelp.getId() != 1l && i == mediatypeActivatedPosition) {
						mt = mthelp;
						break;
					}
					i++;
				}
			}
			loadMediaTypeSpinnerData(mt);

			loadShelfSpinnerData(null);
			loadLoanerSpinnerData(null);
			loadRatingSpinnerData(0);
			return;
		}

		// EAN code was given
		etEan.setText(ean);

		boolean editEanAllowed = sharedPref.getBoolean("key_allow_ean_edit",
				false);
		// The EAN field of an existing code is read-only unless the user preference allows editing
		// it.
		etEan.setEnabled(editEanAllowed);

		if (editEanAllowed
				&& ((downloadTitle && !wifiOnly) || (wifiOnly && NetworkUtil
						.isWifiConnected(this)))) {
			etEan.addTextChangedListener(textWatcher);
		}
		ProductDataSource ds = new ProductDataSource(this);
		ds.open();
		this.entry = ds.get(ean);
		ds.close();

		// no entry with given ean code
		if (this.entry == null) {
			this.update = false;

			// load before load shelf data to allow us to get the media type
			// object
			MediaTypeDataSource mtds = new MediaTypeDataSource(this);
			mtds.open();
			List<MediaType> list = mtds.getAll();
			mtds.close();
			Log.d("mediaTypeActivatedPosition1", "" + mediatypeActivatedPosition);
			MediaType mt = null;
			// Same position lookup as in the short-EAN branch; i counts activated types, including
			// id 1.
			int i = 0;
			for (MediaType mthelp : list) {
				if (mthelp.isActivated()) {
					if (mthelp.getId() != 1l && i == mediatypeActivatedPosition) {
						mt = mthelp;
						break;
					}
					i++;
				}
			}
			loadMediaTypeSpinnerData(mt);
			loadShelfSpinnerData(null);
			loadLoanerSpinnerData(null);
			loadRatingSpinnerData(0);
			toggleButtonVisibility(autoUpdateButton);
			toggleEanButtonVisibility(autoEanUpdateButton);
		} else {
			this.update = true;

			// selectedTags is seeded from the stored tags so that the tag dialog opens with them
			// checked.
			if (this.entry.getTags() != null) {
				for (Tag t : this.entry.getTags()) {
					this.selectedTags.add(t);
				}
			}
			reloadTags(this.entry.getTags());

			etTitle.setText(this.entry.getTitle());
			if (this.entry.getNotes() != null) {
				etNotes.setText(this.entry.getNotes());
			} else {
				etNotes.setText(null);
			}
			// A price of zero or less leaves the field empty.
			if (this.entry.getPrize() > 0d) {
				etPrize.setText(Float.toString(this.entry.getPrize()));
			}

			loadMediaTypeSpinnerData(this.entry.getMediaType());
			loadShelfSpinnerData(this.entry.getShelf());
			loadLoanerSpinnerData(this.entry.getLoaner());
			loadRatingSpinnerData((int) this.entry.getRating());

			if (this.entry.getPurchased() != null) {
				this.selectedDate = this.entry.getPurchased().getTime();
				showPurchaseDate(this.selectedDate);
			}
		}
	}

	private void addTagEditButtonListener(Button editTagsButton,
			final List<Tag> tagList) {
		editTagsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Copy of the selection taken when the dialog opens; the dialog's own check state
				// is taken from this copy.
				final List<Tag> selectedList = new ArrayList<Tag>();
				selectedList.addAll(selectedTags);

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						v.getContext());

				final String tagArr[] = new String[tagList.size()];
				final boolean checkedItems[] = new boolean[tagList.size()];
				for (int i = 0; i < tagArr.length; i++) {
					tagArr[i] = tagList.get(i).getName();
					checkedItems[i] = false;
					if (selectedList != null) {
						for (Tag t : selectedList) {
							// Tags are matched by id, not by object equality, to decide which
							// boxes start checked.
							if (t.getId() == tagList.get(i).getId()) {
								checkedItems[i] = true;
								break;
							}
						}
					}
				}

				dialog.setMultiChoiceItems(tagArr, checkedItems,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// selectedTags changes as each box is toggled, so the changes stay
								// even when the dialog is closed without Save. Save only refreshes
								// the tag display.
								if (isChecked) {
									selectedTags.add(tagList.get(which));
								} else {
									selectedTags.remove(tagList.get(which));
								}
							}
						});
				dialog.setPositiveButton(R.string.edit_button_save,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								List<Tag> myTagList = new ArrayList<Tag>(
										selectedTags.size());
								myTagList.addAll(selectedTags);
								reloadTags(myTagList);
							}
						});
				dialog.show();

			}
		});
	}

	/**
	 * Toggles the visibility of the button that triggers the ean search based
	 * on a movie title.
	 * 
	 * @param autoEanUpdateButton
	 *            the button that triggers the ean search
	 */
	private void toggleEanButtonVisibility(final Button autoEanUpdateButton) {

		final Activity activity = this;
		autoEanUpdateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hidden on click; the title is handed to SelectEanActivity, whose chosen code
				// comes back in onActivityResult.
				autoEanUpdateButton.setVisibility(View.INVISIBLE);

				EditText etTitle = (EditText) activity
						.findViewById(R.id.editTextTitle);
				String title = etTitle.getText().toString();
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				Intent i = new Intent(activity, SelectEanActivity.class);
				i.putExtra("title", title);
				activity.startActivityForResult(i, EAN_SELECT_REQUEST_CODE);
			}
		});

	}

	/**
	 * Toggles the visibility of the button that triggers the search for a
	 * picture and a title for a given ean code.
	 * 
	 * @param autoUpdateButton
	 *            the button that triggers the title and picture search
	 */
	private void toggleButtonVisibility(final Button autoUpdateButton) {

		final Activity activity = this;
		autoUpdateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hidden while the download runs so it cannot be started twice; the typed EAN text
				// is passed to the downloader as it stands.
				autoUpdateButton.setVisibility(View.INVISIBLE);
				final EditText etTitle = (EditText) activity
						.findViewById(R.id.editTextTitle);
				final EditText etEan = (EditText) activity
						.findViewById(R.id.editTextEan);
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				String ean = etEan.getText().toString();
				AsyncManualTitleDownloader downloader = new AsyncManualTitleDownloader(
						etTitle, activity);
				downloader.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, ean);
			}
		});
	}

	/**
	 * Initialize the contents of the Activity's standard options menu.
	 * 
	 * @param menu
	 *            The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed;
	 * @see Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_edit, menu);
		return true;
	}

	/**
	 * triggers the necessary actions when an item was selected from the options
	 * menu.
	 * 
	 * @param item
	 *            The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to proceed,
	 *         true to consume it here.
	 * @see Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Saves all attributes from this activity.
	 * 
	 * @param item
	 *            selected menu item.
	 * @return always true.
	 */
	public boolean saveEntry(MenuItem item) {
		final EditText etEan = (EditText) findViewById(R.id.editTextEan);
		if (etEan != null && etEan.getText() != null
				&& etEan.getText().toString().isEmpty()) {
			DialogFragment emptyFragment = new EmptyEANDialogFragment();
			emptyFragment.show(getFragmentManager(),
					getResources().getString(R.string.menu_loan));
		} else {
			final ProgressDialog progressDialog = ProgressDialog.show(this,
					null, getString(R.string.save_product));
			new Thread() {

				@Override
				public void run() {
					boolean saved = save();
					progressDialog.dismiss();
					// The activity is finished only when save() stored the entry; rejected input
					// keeps the form open with its message.
					if (saved) {
						finish();
					}
				}
			}.start();
		}
		return true;
	}

	/**
	 * Shows a long toast on the UI thread, as save() runs on a worker thread.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(EditActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Stores the form's entry.
	 * 
	 * @return false when the input was rejected and nothing was stored.
	 */
	public boolean save() {
		String description;
		MediaType mediaType = null;

		final EditText etEan = (EditText) findViewById(R.id.editTextEan);
		final EditText etTitle = (EditText) findViewById(R.id.editTextTitle);
		final EditText etNotes = (EditText) findViewById(R.id.editTextNotes);
		final EditText etPrize = (EditText) findViewById(R.id.editTextPrize);

		description = getString(R.string.disctype_other);
		if (this.selectedMediaType != null) {
			mediaType = this.selectedMediaType;
			description = mediaType.getName();
		}

		final String title = etTitle.getText().toString();
		if (title == null || title.isEmpty()) {
			showToast(getString(R.string.toast_media_title_empty));
			return false;
		}
		else if (etEan.getText().length() > 13) {
			showToast(getString(R.string.toast_media_ean_invalid));
			return false;
		} 
		
		try {
			ProductDataSource dataSource = new ProductDataSource(this);
			dataSource.open();

			// An empty field gets the next private code from the data source, so the parse below
			// always has digits.
			if ((etEan != null && etEan.getText() == null)
					|| etEan.getText().toString().isEmpty()) {
				etEan.setText("" + dataSource.getNextPrivateEan());
			}
			long ean = Long.parseLong(etEan.getText().toString());
			if (this.entry == null) {
				this.entry = new Product(ean);
			} else {
				entry.setEan(ean);
			}

			this.entry.setTitle(title);

			this.entry.setMediaType(mediaType);
			this.entry.setNotes(etNotes.getText().toString());
			this.entry.setRating(selectedRating.shortValue());
			// selectedDate is -1 when no purchase date is set, and only positive values are
			// stored.
			if (this.selectedDate > 0) {
				this.entry.setPurchased(new Date(this.selectedDate));
			} else {
				this.entry.setPurchased(null);
			}
			// A blank or unparsable price is ignored here, so the entry keeps its previous price.
			// It does not reach the outer handler's "EAN not readable" toast.
			try {
				this.entry.setPrize(Float
						.parseFloat(etPrize.getText().toString()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (this.selectedShelf != null) {
				this.entry.setShelf(this.selectedShelf);
			}
			// The placeholder person with id -1 at spinner position 0 means "not loaned"; choosing
			// it clears the loaner and both loan dates.
			if (this.selectedPerson != null && this.selectedPerson.getId() != -1) {
				// A new loaner starts the loan now, as addOrUpdate stores it; the list shows the due date.
				if (this.entry.getLoaner() == null || this.entry.getLoaner().getId() != this.selectedPerson.getId()) {
					this.entry.setLoanDate(new Date());
					this.entry.setLoanDueDate(new Date(this.entry.getLoanDate().getTime() + this.selectedPerson.getMaxLoanDays() * DateUtils.DAY_IN_MILLIS));
				}
				this.entry.setLoaner(this.selectedPerson);
				this.entry.setLoaned(true);
			} else {
				this.entry.setLoaner(null);
				this.entry.setLoaned(false);
				this.entry.setLoanDate(null);
				this.entry.setLoanDueDate(null);
			}

			long start = System.currentTimeMillis();
			// Read before addOrUpdate so that current holds the stored state from before this save
			// and can be compared with the edited entry below.
			Product current = dataSource.get(this.entry.getEan());
			boolean newEntry;
			newEntry = dataSource.addOrUpdate(this.entry);
			Log.d("EditActivity",
					"newEntry = " + (System.currentTimeMillis() - start));

			String previousEan = getIntent().getStringExtra("ean");

			// previousEan is the code the activity was opened with. If the field now holds a
			// different code, the old record and its list item are removed so the product is not
			// listed twice.
			if (previousEan != null
					&& !previousEan.equals(etEan.getText().toString())) {
				// the ean was modified, so we delete the old entry
				dataSource.delete(previousEan);
				DvdListContent content = DvdListContent
						.getInstance(new MediaTypeDataSource(this));
				content.removeItem(previousEan);
				Log.d("EditActivit", "deleted old entry with ean " + previousEan);
				getIntent().putExtra("ean", ean);
			}
			dataSource.close();

			start = System.currentTimeMillis();
			DvdListContent content = DvdListContent
					.getInstance(new MediaTypeDataSource(this));

			Product contentEntry = content.getItem(this.entry.getEan());
			Log.d("EditActivity",
					"content = " + (System.currentTimeMillis() - start));
			// The download service runs for products that are new or not yet in the in-memory
			// list. Existing list items are patched in place instead.
			if (newEntry || contentEntry == null) {
				Intent serviceIntent = new Intent(this,
						MbmsDownloadService.class);

				serviceIntent.putExtra("ean", this.entry.getEan());
				if (this.entry.getMediaType() != null) {
					serviceIntent.putExtra("mediaType", this.entry
							.getMediaType().getId());
				}
				serviceIntent.putExtra("title", this.entry.getTitle());
				startService(serviceIntent);

				content.addItem(this.entry);
			} else {
				contentEntry.setTitle(this.entry.getTitle());
				contentEntry.setMediaType(this.entry.getMediaType());
				contentEntry.setShelf(this.entry.getShelf());
				contentEntry.setLoaner(this.entry.getLoaner());
				contentEntry.setLoaned(this.entry.isLoaned());
				contentEntry.setLoanDate(this.entry.getLoanDate());
				contentEntry.setLoanDueDate(this.entry.getLoanDueDate());
				contentEntry.setRating(this.entry.getRating());

				// For known products the download runs again only when the stored record differed
				// from the edited one.
				if (current != null && !current.equals(this.entry)) {
					Intent serviceIntent = new Intent(this,
							MbmsDownloadService.class);

					serviceIntent.putExtra("ean", this.entry.getEan());
					if (this.entry.getMediaType() != null) {
						serviceIntent.putExtra("mediaType", this.entry
								.getMediaType().getId());
					}
					serviceIntent.putExtra("title", this.entry.getTitle());
					startService(serviceIntent);
				}
			}
			
			String tmpEanText = etEan.getText().toString();
			StringBuilder sb = new StringBuilder();
			sb.append(tmpEanText);
			// Tag relations are keyed by the 13-digit zero-padded text. Long.parseLong above drops
			// leading zeros, so the field text is padded again, e.g. "123" becomes
			// "0000000000123".
			while(sb.length() < 13) {
				sb.insert(0, "0");
			}
			
			String eanText = sb.toString();

			Log.d("EditActivity", "1:" + System.currentTimeMillis());
			TagDataSource tds = new TagDataSource(this);
			tds.open();
			Log.d("EditActivity", "2:" + System.currentTimeMillis());
			// All tag relations of this code are removed before the selected set is written back.
			// The full-text row is refreshed only after both steps.
			tds.deleteTagRelation(eanText);
			Log.d("EditActivity", "3:" + System.currentTimeMillis());
			for (Tag t : this.selectedTags) {
				Log.d("EditActivity", "4:" + eanText + " " + System.currentTimeMillis());
				tds.saveTagRelation(t, eanText);
				Log.d("EditActivity", "5:" + eanText + " " + System.currentTimeMillis());
			}
			Log.d("EditActivity", "6:" + System.currentTimeMillis());
			tds.updateFtsFullinfo(eanText);
			Log.d("EditActivity", "7:" + System.currentTimeMillis());
			tds.close();

			if (this.update) {
				showToast(getString(R.string.toast_media_item_updated,
						description, etTitle.getText().toString()));
			} else {
				showToast(getString(R.string.toast_media_item_added, description,
						etTitle.getText().toString()));
			}
		} catch (NumberFormatException e) {
			showToast(getString(R.string.toast_ean_not_readable));
			return false;
		}
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// One handler serves all three spinners; the item's type decides which selection field it
		// updates.
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof Shelf) {
			this.selectedShelf = (Shelf) obj;
		} else if (obj instanceof Person) {
			this.selectedPerson = (Person) obj;
		} else if (obj instanceof MediaType) {
			this.selectedMediaType = (MediaType) obj;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Loads the data for the Shelf spinner. All available shelves will be added
	 * to the spinner and the current shelf will be marked selected if the given
	 * parameter is not null. If it is null the first one will be marked
	 * selected.
	 * 
	 * @param currentShelf
	 *            the current shelf
	 */
	private void loadShelfSpinnerData(Shelf currentShelf) {
		ShelfDataSource ds = new ShelfDataSource(this);
		ds.open();
		List<Shelf> list = ds.getAll();
		// Blank placeholder at index 0 stays selected when currentShelf is null or matches no
		// stored shelf.
		Shelf empty = new Shelf();
		empty.setName("");
		list.add(0, empty);

		// Creating adapter for spinner
		ArrayAdapter<Shelf> dataAdapter = new ArrayAdapter<Shelf>(this,
				android.R.layout.simple_spinner_item, list);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		this.shelfSpinner.setAdapter(dataAdapter);

		if (currentShelf != null) {
			for (int i = 0; i < list.size(); i++) {
				Shelf spinnerShelf = list.get(i);
				if (currentShelf.getId() == spinnerShelf.getId()) {
					this.shelfSpinner.setSelection(i);
					break;
				}
			}
		}
		ds.close();
	}

	/**
	 * Loads the data for the Loaner spinner. All available persons will be
	 * added to the spinner and the current loaner will be marked selected if
	 * the given parameter is not null. If it is null the first one will be
	 * marked selected.
	 * 
	 * @param currentPerson
	 *            the current person or null if the media is not loaned
	 */
	private void loadLoanerSpinnerData(Person currentPerson) {
		PersonDataSource ds = new PersonDataSource(this);
		ds.open();
		List<Person> list = ds.getAll();
		// Placeholder with id -1 at index 0 stands for "no loaner"; save() tests for this id.
		Person empty = new Person(-1);
		empty.setFirstName("");
		empty.setSecondName("");
		list.add(0, empty);

		// Creating adapter for spinner
		ArrayAdapter<Person> dataAdapter = new ArrayAdapter<Person>(this,
				android.R.layout.simple_spinner_item, list);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		this.loanSpinner.setAdapter(dataAdapter);

		if (currentPerson != null) {
			for (int i = 0; i < list.size(); i++) {
				Person spinnerPerson = list.get(i);
				if (currentPerson.getId() == spinnerPerson.getId()) {
					// selectedPerson is set here as well as by the spinner callback, so an
					// existing loaner is kept even before any selection event arrives.
					this.selectedPerson = currentPerson;
					this.loanSpinner.setSelection(i);
					break;
				}
			}
		}
		ds.close();
	}

	/**
	 * Loads the data for the media type spinner. All available media types
	 * except the one with id 1 will be added to the spinner and the given media
	 * type will be marked selected if the given parameter is not null. If it is
	 * null the media type with id 17 will be marked selected.
	 * 
	 * @param mt
	 *            a preselected media type
	 */
	private void loadMediaTypeSpinnerData(MediaType mt) {
		MediaTypeDataSource ds = new MediaTypeDataSource(this);
		ds.open();
		List<MediaType> list = ds.getAll();
		ds.close();
		int allIndex = -1;
		// The media type with id 1 is never offered in the spinner.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId() == 1l) {
				allIndex = i;
			}
		}
		if (allIndex > -1) {
			list.remove(allIndex);
		}
		// Creating adapter for spinner
		MediaTypeDropDownArrayAdapter dataAdapter = new MediaTypeDropDownArrayAdapter(
				this, R.layout.producttype_spinner_rowlayout,
				R.id.row_productTypeString, list);

		// attaching data adapter to spinner
		this.productTypeSpinner.setAdapter(dataAdapter);

		if (mt != null) {
			for (int i = 0; i < list.size(); i++) {
				MediaType m = list.get(i);
				if (m.getId() == mt.getId()) {
					this.productTypeSpinner.setSelection(i);
				}
			}
		} else {
			// Without a preselected type, the entry with id 17 is selected if present; otherwise
			// the spinner keeps position 0.
			for (int i = 0; i < list.size(); i++) {
				MediaType m = list.get(i);
				Log.d("spinner", m.getId() + " " + m.getName());
				if (m.getId() == 17l) {
					this.productTypeSpinner.setSelection(i);
				}
			}
		}
	}

	/**
	 * Sets the selected rating star number.
	 * 
	 * @param selectedRating
	 *            the selected number of stars.
	 */
	private void loadRatingSpinnerData(Integer selectedRating) {
		this.selectedRating = selectedRating;
		// Reverses the doubling in onRatingChanged, e.g. a stored 7 shows as 3.5 stars.
		this.ratingBar.setRating(selectedRating / 2f);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == EAN_SELECT_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// Only an OK result from the EAN selection fills the field with the returned "ean"
				// extra.
				final EditText etEan = (EditText) findViewById(R.id.editTextEan);
				etEan.setText(data.getStringExtra("ean"));
			}
		}
	}

	private void reloadTags(List<Tag> tagList) {
		TextView tags = (TextView) findViewById(R.id.details_tags);
		final StringBuilder sb = new StringBuilder();
		if (tagList != null) {
			// Sorts the given list in place by name and, for an existing entry, stores it as the
			// entry's tags.
			Collections.sort(tagList, new Comparator<Tag>() {

				@Override
				public int compare(Tag lhs, Tag rhs) {
					return lhs.getName().compareTo(rhs.getName());
				}
			});
			if (this.entry != null) {
				this.entry.setTags(tagList);
			}
			boolean first = true;
			for (Tag t : tagList) {
				if (first) {
					first = false;
				} else {
					sb.append("\n");
				}
				sb.append(t.getName());
			}
		}
		// An empty or null list hides the tag text instead of showing an empty block.
		if (sb.length() > 0) {
			tags.setText(sb.toString());
			tags.setVisibility(View.VISIBLE);
		} else {
			tags.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		if (fromUser) {
			Log.d("Rating", "onRatingChanged = " + rating);
			// The rating is stored in half-star steps, twice the star value, e.g. 3.5 stars is
			// saved as 7.
			this.selectedRating = (int) (2 * rating);
		}
	}

	/**
	 * Create a new DialogFragment for the DatePicker dialog.
	 * 
	 * @param v
	 *            Not used.
	 */
	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new DatePickerFragment();
		Bundle args = new Bundle();
		// -1 (no date) is passed through; the picker then opens on today's date.
		args.putLong(DatePickerFragment.DATE_IN_MILLIS, this.selectedDate);
		newFragment.setArguments(args);
		newFragment.show(getFragmentManager(), "datePicker");
	}

	/**
	 * Takes the date from a clicked DatePicker.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof DatePicker) {
			DatePicker dp = (DatePicker) v;
			// A DatePicker click copies its calendar view's date into selectedDate.
			this.selectedDate = dp.getCalendarView().getDate();
		}

	}

	/**
	 * Advanced DialogFragment that handles displaying alert windows with the
	 * appropriate date widget.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {
		public static final String DATE_IN_MILLIS = "date";
		private Action action = Action.CANCEL;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();

			Bundle args = getArguments();
			if (args != null) {
				long date = args.getLong(DATE_IN_MILLIS);
				// Only a positive stored time replaces today's date as the picker's start.
				if (date > 0) {
					c.setTimeInMillis(date);
				}
			}

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Create a new instance of DatePickerDialog and return it
			DatePickerDialog dpd = new DatePickerDialog(getActivity(), this,
					year, month, day);
			dpd.setCanceledOnTouchOutside(true);
			dpd.setCancelable(true);
			dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL,
					getString(R.string.cancel), this);
			dpd.setButton(DatePickerDialog.BUTTON_NEGATIVE,
					getString(R.string.delete), this);
			dpd.setButton(DatePickerDialog.BUTTON_POSITIVE,
					getString(android.R.string.ok), this);
			return dpd;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Do something with the date chosen by the user
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);

			// action records which dialog button was pressed. CANCEL leaves selectedDate
			// unchanged, DELETE resets it to -1, and SET stores the picked day.
			EditActivity activity = (EditActivity) getActivity();
			if (this.action == Action.SET) {
				activity.selectedDate = c.getTime().getTime();
			} else if (this.action == Action.DELETE) {
				activity.selectedDate = -1l;
			}
			activity.showPurchaseDate(activity.selectedDate);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DatePickerDialog.BUTTON_NEUTRAL:
				this.action = Action.CANCEL;
				break;
			case DatePickerDialog.BUTTON_NEGATIVE:
				this.action = Action.DELETE;
				break;
			case DatePickerDialog.BUTTON_POSITIVE:
				this.action = Action.SET;
				break;
			default:
			}
			// The dialog reports the date on closing only up to Android 4.4, so it is taken here.
			DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
			onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
		}
	}

	private enum Action {
		SET, CANCEL, DELETE;
	}

	public void showPurchaseDate(long purchaseDate) {
		TextView purchaseDetails = (TextView) findViewById(R.id.details_purchased);
		// -1 means no purchase date and clears the text.
		if (purchaseDate > -1) {
			String out = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM)
					.format(new Date(purchaseDate));
			purchaseDetails.setText(out);
		} else {
			purchaseDetails.setText("");
		}
	}

}
