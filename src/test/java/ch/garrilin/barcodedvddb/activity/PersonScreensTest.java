/*
 * Exercises the person list, details and edit screens and lending by scan with Robolectric, from
 * an app started fresh for each test. setUp stores two persons and two products, one loaned to the
 * first person, so every test sees Ann at row 0 with one overdue loan and Bob at row 1 with none.
 * Screens are opened through OrganizeScreensSupport, which turns a grid tap, row click or menu
 * click into the next activity; contact picking and scanning are answered by feeding results back
 * into the activity. Tests that leave PersonDetailsFragment threads running wait for them with
 * settle before ending.
 */
package ch.garrilin.barcodedvddb.activity;

import static ch.garrilin.barcodedvddb.activity.OrganizeScreensSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.fragment.PersonDetailsFragment;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;

/** Persons and loans. */
@RunWith(RobolectricTestRunner.class)
public class PersonScreensTest {

	private MainActivity main;
	private PersonDataSource persons;
	private ProductDataSource products;

	@Before
	public void setUp() {
		// startApp waits for the database set-up, so the inserts below land in prepared tables.
		main = startApp();
		persons = open(new PersonDataSource(main));
		products = open(new ProductDataSource(main));
		// Ann (id 1) lends for no days, so her loan is overdue at once; Bob (id 2) has no loans
		persons.addOrUpdate(new Person(0, "Ann", "Lee", "ann@example.com", "555 1234", 0));
		// Bob has no surname, mail or phone and a 30-day loan limit.
		persons.addOrUpdate(new Person(0, "Bob", null, null, null, 30));
		// mediaType(2) builds a MediaType carrying only the id, enough for the product to
		// reference the stored type.
		Product p = new Product(4006381333931L, "Alien", mediaType(2));
		// Loaning the product to Ann gives her row a loan count of 1, while Brazil stays unloaned.
		p.setLoaner(persons.get(1L));
		products.addOrUpdate(p);
		products.addOrUpdate(new Product(4006381333948L, "Brazil", mediaType(2)));
	}

	private PersonDetailActivity openDetails(int row) {
		// Opens the person list from the grid, clicks the given row and builds the details screen
		// that click starts.
		return openRow(main, R.drawable.main_background_persons, PersonListActivity.class, row, PersonDetailActivity.class).get();
	}

	/** Rows show names and loan counts (red only when overdue); only a person without loans is deleted. */
	@Test
	public void personListDeletesOnlyPersonsWithoutLoans() {
		PersonListActivity a = openFromGrid(main, R.drawable.main_background_persons, PersonListActivity.class);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Row views are built from the adapter, so their text and colour can be read without a
		// layout pass.
		TextView ann = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_itemcount);
		TextView bob = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.row_itemcount);
		assertEquals("Ann Lee", row(list, 0, R.id.row_name));
		assertEquals("1", ann.getText().toString());
		// Red because Ann's 0-day limit makes her loan overdue; Bob's zero count stays black.
		assertEquals(Color.RED, ann.getCurrentTextColor());
		assertEquals("0", bob.getText().toString());
		assertEquals(Color.BLACK, bob.getCurrentTextColor());
		// The adapter's section index has one section per initial, A and B for Ann and Bob.
		assertArrayEquals(new Object[] { "A", "B" }, ((SectionIndexer) list.getAdapter()).getSections());

		// Both rows are selected for deletion; only Bob, who has no loans, is removed, and the
		// toast explains why Ann remains.
		clickAction(checkRows(list, 0, 1), R.id.itemPersonDelete);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		assertNotNull(persons.get(1L));
		assertNull(persons.get(2L));
		assertEquals(a.getString(R.string.toast_delete_person_without_loaned_items), ShadowToast.getTextOfLatestToast());
	}

	/** The screen is turned while the delete question is open; the answer still deletes and ends the selection. */
	@Test
	public void deleteAnsweredAfterScreenTurned() {
		// The controller is kept so the screen can be recreated while the question is open.
		ActivityController<PersonListActivity> c = turnableFromGrid(main, R.drawable.main_background_persons, PersonListActivity.class);
		clickAction(checkRows((ListView) c.get().findViewById(android.R.id.list), 1), R.id.itemPersonDelete);
		// Recreating replaces the activity; the answer must still act on the new activity's list,
		// leaving one row and no checked items.
		c.recreate();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		ListView list = (ListView) c.get().findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		assertEquals(0, list.getCheckedItemCount());
		assertNull(persons.get(2L));
	}

	/** A new person picked from the contacts app (its result fed back) and saved. */
	@Test
	public void addPersonPickedFromContacts() {
		// Registers PickedContact under the contacts authority so the picked data Uri can be
		// queried.
		Robolectric.setupContentProvider(PickedContact.class, ContactsContract.AUTHORITY);
		PersonListActivity list = openFromGrid(main, R.drawable.main_background_persons, PersonListActivity.class);
		clickOption(list, R.string.menu_add_person);
		PersonEditActivity edit = start(PersonEditActivity.class, next(list, PersonEditActivity.class));
		edit.findViewById(R.id.buttonPickContact).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		// The contact picker is asked for phone entries, not whole contacts.
		assertEquals(Phone.CONTENT_TYPE, pick.getType());
		// The id in the Uri does not matter, since PickedContact answers every query with the same
		// row.
		shadowOf(edit).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/7")));
		// The name field is filled from the provider's display name.
		assertEquals("Cleo Marsh", text(edit, R.id.editPersonName));
		type(edit, R.id.editPersonMail, "cleo@example.com");
		type(edit, R.id.editPersonMaxLoanDays, "21");
		clickOption(edit, R.string.edit_button_save);
		assertTrue(edit.isFinishing());
		// Cleo is the third person stored, so she gets id 3.
		Person cleo = persons.get(3L);
		assertEquals("Cleo Marsh", cleo.toString());
		assertEquals("555 0199", cleo.getPhoneNumber());
		assertEquals("cleo@example.com", cleo.geteMailAddress());
		assertEquals(21, cleo.getMaxLoanDays());
	}

	/** Editing from the details screen; an empty name is refused, empty loan days become 365. */
	@Test
	public void editPersonFromDetails() {
		PersonDetailActivity details = openDetails(1);
		clickOption(details, R.string.menu_person_edit);
		PersonEditActivity edit = start(PersonEditActivity.class, next(details, PersonEditActivity.class));
		assertEquals("Bob", text(edit, R.id.editPersonName));
		// A blank name of one space counts as empty and is refused.
		type(edit, R.id.editPersonName, " ");
		clickOption(edit, R.string.edit_button_save);
		assertEquals(edit.getString(R.string.toast_person_name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		type(edit, R.id.editPersonName, "Bob Stone");
		// An empty loan-days field is saved as 365.
		type(edit, R.id.editPersonMaxLoanDays, "");
		clickOption(edit, R.string.edit_button_save);
		assertTrue(edit.isFinishing());
		assertEquals(edit.getString(R.string.toast_person_updated, "Bob Stone"), ShadowToast.getTextOfLatestToast());
		Person bob = persons.get(2L);
		assertEquals("Bob Stone", bob.toString());
		assertEquals(365, bob.getMaxLoanDays());
		// Waits for the details fragment's threads so they do not outlast the test.
		settle(PersonDetailsFragment.class);
	}

	/** The details show the person and the products loaned to them; a product opens its page. */
	@Test
	public void personDetailsShowLoanedProducts() {
		PersonDetailActivity details = openDetails(0);
		// The details load on their own threads; settle waits until they are done before reading
		// the fields.
		settle(PersonDetailsFragment.class);
		assertEquals("Ann Lee", text(details, R.id.personNameValue));
		// Ann's limit of 0 days is shown as is.
		assertEquals("0", text(details, R.id.personMaxLoanDaysValue));
		ListView loans = (ListView) details.findViewById(R.id.detailsProductList);
		assertEquals(1, loans.getCount());
		assertEquals("Alien", row(loans, 0, R.id.row_label));

		loans.performItemClick(null, 0, 0);
		// Tapping the loaned product starts the product details, which receive its EAN as the
		// "ean" extra.
		assertEquals("4006381333931", next(details, DVDDetailActivity.class).getStringExtra("ean"));
	}

	/** The details are left before their products have been reloaded. */
	@Test
	public void detailsLeftWhileReloading() {
		// The helper holds the shared products' lock while the details open and close, then
		// returns every crash seen; an empty list means none occurred.
		assertEquals(java.util.Collections.emptyList(), leaveDetailsWhileReloading(main, R.drawable.main_background_persons,
				PersonListActivity.class, PersonDetailActivity.class, PersonDetailsFragment.class));
	}

	/** An unknown short code becomes a padded placeholder loaned to the person and downloaded; in bulk
	 * mode the scanner opens again, and a known product is loaned without a download. */
	@Test
	public void scanLoansProductsToPerson() {
		// Without an installed scanner the scan intent could not be resolved.
		installScanner();
		PersonDetailActivity details = openDetails(0);
		clickOption(details, R.string.menu_person_loan_media);
		// An 8-digit code is padded with leading zeros to 13 digits, 12345678 giving
		// 0000012345678, and stored under a title made from that padded code.
		scanned(details, "12345678", "EAN_8");
		Product placeholder = products.get("0000012345678");
		assertEquals("_EAN_0000012345678", placeholder.getTitle());
		assertEquals(1L, placeholder.getLoaner().getId());
		assertEquals(17L, placeholder.getMediaType().getId());
		assertEquals("0000012345678", startedDownload());
		assertEquals(details.getString(R.string.toast_media_loaned_to_person, "_EAN_0000012345678", "Ann Lee"),
				ShadowToast.getTextOfLatestToast());
		// Without bulk mode the scanner is not started again after a scan.
		assertNull(shadowOf(details).getNextStartedActivity());

		// commit writes the preference at once, so the next scan already sees bulk mode.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("key_enable_bulkscan", true).commit();
		clickOption(details, R.string.menu_person_loan_media);
		scanned(details, "4006381333948", "EAN_13");
		assertEquals(1L, products.get("4006381333948").getLoaner().getId());
		// The known product is loaned without starting a download.
		assertNull(startedDownload());
		// In bulk mode the scanner is started again right after the scan.
		assertEquals(SCAN, shadowOf(details).getNextStartedActivity().getAction());
		settle(PersonDetailsFragment.class);
	}

	/** The contacts app's data row of the picked phone number. */
	public static class PickedContact extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers every query with one row of display name and number, whatever the Uri,
			// projection or selection; the other operations change nothing.
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME, Phone.NUMBER });
			c.addRow(new Object[] { "Cleo Marsh", "555 0199" });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
