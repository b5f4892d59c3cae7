/*
 * Robolectric tests drive EditActivity as a user would. Each test builds the editor from an
 * intent: an empty one for a new product, or one carrying "ean" or started from a list or details
 * screen for an edit. It then types into fields, picks spinner rows, and sets tags and dates
 * through their dialogs. Finally it saves from the options menu and reads the product back with
 * ProductTestSupport's stored. Saving is asynchronous, so the helpers wait for the editor to
 * finish, or for a toast and the closed progress dialog when a save is refused.
 */
package ch.garrilin.barcodedvddb.activity;

import static ch.garrilin.barcodedvddb.tabs.ProductTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ch.garrilin.barcodedvddb.*;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.tabs.*;

/** Adding and editing a product by hand in EditActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProductEditTest {

	/**
	 * A 13-digit EAN used for the product under test; tests append a digit to get 14 digits, or
	 * swap it for another to change the EAN.
	 */
	private static final String EAN = "4006381333931";

	private static EditActivity editor(Intent intent) {
		// setup() runs create, start and resume; the idle afterwards lets work posted during those
		// steps finish before fields are read.
		EditActivity e = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		idle();
		return e;
	}

	private static void type(EditActivity e, int id, String text) {
		((EditText) e.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ProductTestSupport.text(a.findViewById(android.R.id.content), id);
	}

	private static Spinner spinner(EditActivity e, int id) {
		return (Spinner) e.findViewById(id);
	}

	/** Taps the tags button, toggles the tags at the positions and saves the dialog. */
	private static void toggleTags(EditActivity e, int... positions) {
		e.findViewById(R.id.buttonEditTags).performClick();
		// The tags dialog is the latest AlertDialog. Positions index its rows in tag order, so
		// here 0 is Classic and 1 is Horror, and clicking a checked row unchecks it.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = d.getListView();
		for (int i = 0; i < rows.getCount(); i++) {
			rows.getAdapter().getView(i, null, rows); // rows on screen take the checks
		}
		for (int p : positions) {
			shadowOf(d).clickOnItem(p);
		}
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private static void saveForm(EditActivity e) {
		click(menu(e), R.id.menu_save);
		// The save runs in the background; waiting for isFinishing means the product is stored
		// before the test reads it back.
		TestSupport.idleUntil("editor closed", e::isFinishing);
	}

	/** Add from the list's menu on the DVD tab: every field is stored, the download starts, the list shows it. */
	@Test
	public void addByHandWithEveryField() throws Exception {
		seed();
		shelf("Attic");
		person("Ann", "Lee", 14);
		tag("Classic");
		tag("Horror");
		save(product("4006381333932", "Brazil", DVD));
		ListTabActivity list = openList(new Intent());
		// Navigation item 1 is the DVD tab, which is why the new form's type row reads DVD.
		list.getActionBar().setSelectedNavigationItem(1);
		click(menu(list), R.id.item_addmanually);
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		EditActivity e = editor(add);
		assertEquals("DVD", text(e, R.id.row_productTypeString));

		type(e, R.id.editTextEan, EAN);
		type(e, R.id.editTextTitle, "Alien");
		type(e, R.id.editTextNotes, "director's cut");
		type(e, R.id.editTextPrize, "9.5");
		// Position 0 of the shelf and loaner spinners means none, as editFromDetails shows by
		// clearing the loaner with it. Position 1 is therefore the only shelf, Attic, and the only
		// person, Ann.
		spinner(e, R.id.spinnerShelf).setSelection(1);
		spinner(e, R.id.spinnerLoaner).setSelection(1);
		idle();
		assertEquals("Attic", ((TextView) spinner(e, R.id.spinnerShelf).getSelectedView()).getText());
		// The product stores twice the star value, so 3.5 stars becomes the rating 7 checked
		// below.
		e.onRatingChanged((RatingBar) e.findViewById(R.id.ratingBar), 3.5f, true);
		toggleTags(e, 1);
		assertEquals("Horror", text(e, R.id.details_tags));
		e.findViewById(R.id.details_purchased).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 1 is February and the field reads Feb 3,
		// 2020.
		date.updateDate(2020, 1, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Feb 3, 2020", text(e, R.id.details_purchased));
		saveForm(e);

		Product p = stored(EAN);
		assertEquals("Alien", p.getTitle());
		assertEquals(DVD, p.getMediaType().getId());
		assertEquals("director's cut", p.getNotes());
		assertEquals(9.5f, p.getPrize(), 0.001);
		assertEquals("Attic", p.getShelf().getName());
		assertEquals("Ann", p.getLoaner().getFirstName());
		assertEquals(7, p.getRating());
		assertEquals("Horror", tagNames(p));
		assertEquals("2020-02-03", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(p.getPurchased()));
		// Besides storing the product, the save starts MbmsDownloadService with the new EAN as its
		// "ean" extra.
		Intent download = shadowOf(e).getNextStartedService();
		assertEquals(MbmsDownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals(EAN, download.getStringExtra("ean"));

		// Hands the list a cancelled result for the add request, as when the editor returns. Tab 1
		// then lists both titles, and Alien's row shows the loan timer because a loaner was set.
		shadowOf(list).receiveResult(add, Activity.RESULT_CANCELED, null);
		assertTrue(rowText(shown(list, 1, "Alien,Brazil"), 0, R.id.loan_days_timer).endsWith(" days left"));
	}

	/** An empty EAN: the dialog's yes saves under the next private EAN (2000000000001, ...), no stays in the form. */
	@Test
	public void emptyEanGetsPrivateEan() throws Exception {
		seed();
		// Each pass saves a product without EAN: answering no keeps the form open, answering yes
		// closes it. The two products take the first two private EANs in order.
		for (String title : new String[] {"Home video", "Holiday"}) {
			EditActivity e = editor(new Intent());
			type(e, R.id.editTextTitle, title);
			click(menu(e), R.id.menu_save);
			press(DialogInterface.BUTTON_NEGATIVE);
			assertFalse(e.isFinishing());
			click(menu(e), R.id.menu_save);
			press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(e.isFinishing());
		}
		assertEquals("Home video", stored("2000000000001").getTitle());
		assertEquals("Holiday", stored("2000000000002").getTitle());
	}

	/** Taps save and waits for the message; the saving ends with the form still open. */
	private static void refused(EditActivity e, String message) throws Exception {
		click(menu(e), R.id.menu_save);
		Dialog saving = ShadowDialog.getLatestDialog();
		// The latest dialog after tapping save is the one shown while saving; the save counts as
		// refused only once the toast shows the message and that dialog is gone.
		TestSupport.idleUntil(message, () -> message.equals(ShadowToast.getTextOfLatestToast()) && !saving.isShowing());
		// The short pause gives a late finish time to happen before the check that the form is
		// still open.
		Thread.sleep(100);
		assertFalse(e.isFinishing());
	}

	/** A missing title or an EAN of more than 13 digits is refused with a message; the form keeps the input. */
	@Test
	public void refusesEmptyTitleAndLongEan() throws Exception {
		seed();
		EditActivity e = editor(new Intent());
		type(e, R.id.editTextEan, EAN);
		refused(e, "Please enter a title");
		// The title check refuses the save, so nothing is stored under the EAN yet.
		assertNull(stored(EAN));
		// Appending a digit gives 14 digits, and the title is filled in so that only the EAN
		// length can be refused.
		type(e, R.id.editTextEan, EAN + "0");
		type(e, R.id.editTextTitle, "Alien");
		refused(e, "The EAN must not be longer than 13 digits");
		type(e, R.id.editTextEan, EAN);
		saveForm(e);
		assertEquals("Alien", stored(EAN).getTitle());
	}

	/** The purchase date dialog outlives a turn of the device; the date picked then is stored. */
	@Test
	public void purchaseDateAfterRotation() throws Exception {
		seed();
		ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, new Intent()).setup();
		idle();
		c.get().findViewById(R.id.details_purchased).performClick();
		idle();
		// recreate() replaces the activity as a configuration change does. The latest dialog
		// afterwards is the date picker shown for the new instance, and its date must reach the
		// new form e.
		EditActivity e = c.recreate().get();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2020, 1, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Feb 3, 2020", text(e, R.id.details_purchased));
		type(e, R.id.editTextEan, EAN);
		type(e, R.id.editTextTitle, "Alien");
		saveForm(e);
		assertEquals("2020-02-03", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(stored(EAN).getPurchased()));
	}

	/**
	 * From a row's details the menu's edit: the form shows the stored fields; a new title, an
	 * unchecked tag and "not loaned" are stored and the row shows them.
	 */
	@Test
	public void editFromDetails() throws Exception {
		seed();
		Product p = product(EAN, "Alien", BD);
		p.setShelf(shelf("Attic"));
		p.setLoaner(person("Ann", "Lee", 14));
		p.setNotes("director's cut");
		p.setPrize(9.5f);
		p.setRating((short) 7);
		save(p, tag("Classic"), tag("Horror"));
		ListTabActivity list = openList(new Intent());
		AbsListView rows = shown(list, 0, "Alien");
		// Tapping the first row starts DVDDetailActivity. Robolectric does not run started
		// activities, so the test builds it from the captured intent, as it does for the editor.
		rows.performItemClick(row(rows, 0), 0, 0);
		DVDDetailActivity details = Robolectric.buildActivity(DVDDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		idle();
		click(menu(details), R.id.itemEditEntry);
		EditActivity e = editor(shadowOf(details).getNextStartedActivityForResult().intent);

		// Without key_allow_ean_edit the EAN field is disabled while editing;
		// changedEanReplacesOldRow sets that preference to change it.
		assertFalse(e.findViewById(R.id.editTextEan).isEnabled());
		assertEquals("Alien", text(e, R.id.editTextTitle));
		assertEquals("director's cut", text(e, R.id.editTextNotes));
		assertEquals("9.5", text(e, R.id.editTextPrize));
		assertEquals("Blu-ray", text(e, R.id.row_productTypeString));
		assertEquals("Attic", spinner(e, R.id.spinnerShelf).getSelectedItem().toString());
		assertEquals("Ann Lee", spinner(e, R.id.spinnerLoaner).getSelectedItem().toString());
		// The stored rating 7 shows as 3.5 stars, the inverse of the doubling on save.
		assertEquals(3.5f, ((RatingBar) e.findViewById(R.id.ratingBar)).getRating(), 0.001);
		assertEquals("Classic\nHorror", text(e, R.id.details_tags));

		type(e, R.id.editTextTitle, "Aliens");
		// Position 1 unchecks Horror, and spinner position 0 clears the loaner. Shelf and rating
		// are left as loaded and must survive the save unchanged.
		toggleTags(e, 1);
		spinner(e, R.id.spinnerLoaner).setSelection(0);
		idle();
		saveForm(e);
		Product edited = stored(EAN);
		assertEquals("Aliens", edited.getTitle());
		assertEquals("Classic", tagNames(edited));
		assertNull(edited.getLoaner());
		assertEquals("Attic", edited.getShelf().getName());
		assertEquals(7, edited.getRating());
		// The row fetched before the edit now shows the new title and hides the loan timer, since
		// no loaner is set.
		assertEquals("Aliens", rowText(rows, 0, R.id.row_label));
		assertEquals(View.GONE, row(rows, 0).findViewById(R.id.loan_timer_box).getVisibility());
	}

	/** With the preference key_allow_ean_edit the EAN can change; the old EAN's row is then gone. */
	@Test
	public void changedEanReplacesOldRow() throws Exception {
		seed();
		pref("key_allow_ean_edit");
		save(product(EAN, "Alien", BD), tag("Classic"));
		// An intent whose "ean" extra names a stored product opens that product for editing.
		EditActivity e = editor(new Intent().putExtra("ean", EAN));
		type(e, R.id.editTextEan, "4006381333939");
		saveForm(e);
		// No product is left under the old EAN, and the tags move with the product to the new one.
		assertNull(stored(EAN));
		assertEquals("Alien", stored("4006381333939").getTitle());
		assertEquals("Classic", tagNames(stored("4006381333939")));
	}
}
