/*
 * Drives the media type list and edit screens through Robolectric as a user would, starting each
 * test from a freshly started app and checking results in the media type and product tables opened
 * in setUp. Screens are reached with OrganizeScreensSupport's helpers: a grid tap, row click or
 * options menu click starts an intent, and start or loaded builds that intent into the next
 * activity. The tests cover the per-row tab switch and its listener, saving a dragged order,
 * deleting own and predefined types, and adding and editing a type.
 */
package ch.garrilin.barcodedvddb.activity;

import static ch.garrilin.barcodedvddb.activity.OrganizeScreensSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.model.ContentType;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.util.DynamicListView;

/** Media types. */
@RunWith(RobolectricTestRunner.class)
public class MediaTypeScreensTest {

	/**
	 * Id of the predefined type the tests lean on; the delete test expects it to survive deletion
	 * with a toast, because it is predefined.
	 */
	private static final long DVD = 2;
	/**
	 * Id that products of a deleted own type move to, derived from OTHER's position in ProductType
	 * plus two, so it follows any reordering of that enum.
	 */
	private static final long OTHER = ProductType.OTHER.ordinal() + 2;

	private MainActivity main;
	private MediaTypeDataSource types;
	private ProductDataSource products;

	@Before
	public void setUp() {
		// startApp waits until the first start has set up the database, so the data sources opened
		// next already see the predefined types.
		main = startApp();
		types = open(new MediaTypeDataSource(main));
		products = open(new ProductDataSource(main));
	}

	private MediaTypeListActivity openList() {
		return loaded(openFromGrid(main, R.drawable.main_background_category, MediaTypeListActivity.class));
	}

	private static MediaTypeListActivity loaded(MediaTypeListActivity a) {
		// Waits until the list view has laid out at least one row, so tests can read and tap its
		// children right after opening.
		TestSupport.idleUntil("media types", () -> rows(a).getChildCount() > 0);
		return a;
	}

	private static DynamicListView rows(MediaTypeListActivity a) {
		return (DynamicListView) a.findViewById(R.id.listview);
	}

	/**
	 * Linear search for the adapter position of the type with this id; the loop has no bound of
	 * its own, so the id must be in the list.
	 */
	private static int rowOf(DynamicListView list, long id) {
		int i = 0;
		while (((MediaType) list.getItemAtPosition(i)).getId() != id) {
			i++;
		}
		return i;
	}

	/** A row's switch turns its tab off and on, stores it and tells the tab screens. */
	@Test
	public void switchTurnsTabOnAndOff() {
		// One-element array so the listener lambda can count the notifications it receives.
		int[] told = { 0 };
		MediaTypeListActivity.registerOnTabChangeListener(() -> told[0]++);
		DynamicListView list = rows(openList());
		// Builds the DVD row's view from the adapter instead of reading a visible child, so the
		// row is found by id whatever its position.
		Switch tab = (Switch) list.getAdapter().getView(rowOf(list, DVD), null, list).findViewById(R.id.switchbutton);
		assertTrue(tab.isChecked());
		tab.performClick();
		assertFalse(types.get(DVD).isActivated());
		// Each toggle notifies the listener exactly once, so the count follows the clicks: 1 after
		// the first, 2 after the second.
		assertEquals(1, told[0]);
		tab.performClick();
		assertTrue(types.get(DVD).isActivated());
		assertEquals(2, told[0]);
	}

	/** Saving the order without a move stores nothing; a long-press drag followed by save stores it. */
	@Test
	public void dragAndSaveStoresOrder() {
		List<MediaType> all = types.getAll();
		MediaType last = all.get(all.size() - 1);
		// An order of 100 lies far from any list position, so a save that did store would renumber
		// it; the first save must leave it at 100.
		last.setOrder(100);
		types.addOrUpdate(last);

		MediaTypeListActivity a = openList();
		clickOption(a, R.string.menu_sort_mediatype);
		// The sort option starts a second list screen, the one offering the save-order option;
		// next reads that intent from the first screen.
		MediaTypeListActivity order = loaded(start(MediaTypeListActivity.class, next(a, MediaTypeListActivity.class)));
		clickOption(order, R.string.menu_save_list_order);
		assertEquals(order.getString(R.string.toast_mediatype_list_order_notupdated), ShadowToast.getTextOfLatestToast());
		assertEquals(100, types.get(last.getId()).getOrder());

		// A fresh ordering screen is opened, since the first one was only used for the save
		// without a move.
		clickOption(a, R.string.menu_sort_mediatype);
		order = loaded(start(MediaTypeListActivity.class, next(a, MediaTypeListActivity.class)));
		DynamicListView list = rows(order);
		long second = ((MediaType) list.getItemAtPosition(1)).getId();
		long third = ((MediaType) list.getItemAtPosition(2)).getId();
		// hold the second row, then drag it down by three quarters of a row and let go
		View held = list.getChildAt(1);
		// Touches a quarter of the row's width in and at the row's vertical middle, in the list's
		// coordinates.
		float x = held.getWidth() / 4f;
		float y = held.getTop() + held.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// Advancing the clock a second while the finger is down lets the long press register
		// before the move arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A move of three quarters of a row height, for example 36 px for a 48 px row, is enough
		// to swap rows 1 and 2, as the next assertion checks.
		touch(list, MotionEvent.ACTION_MOVE, x, y + held.getHeight() * 0.75f);
		touch(list, MotionEvent.ACTION_UP, x, y + held.getHeight() * 0.75f);
		assertEquals(third, ((MediaType) list.getItemAtPosition(1)).getId());
		clickOption(order, R.string.menu_save_list_order);
		assertEquals(order.getString(R.string.toast_mediatype_list_order_saved), ShadowToast.getTextOfLatestToast());
		// Saved orders follow list positions: the rows now at positions 1 and 2 get 1 and 2, and
		// the last type, which sorted last because of its order 100, ends at all.size() - 1.
		assertEquals(1, types.get(third).getOrder());
		assertEquals(2, types.get(second).getOrder());
		assertEquals(all.size() - 1, types.get(last.getId()).getOrder());
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time 0 and the current uptime as event time; idling after each event lets the
		// handlers posted by it run before the next event.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		idle();
	}

	/** Deleting an own and a predefined type: the own type goes and its products move to "Other";
	 * the predefined type stays with its products, with a toast. */
	@Test
	public void deleteMovesProductsToOther() {
		MediaType own = new MediaType();
		own.setName("Box sets");
		own.setProductType(ProductType.DVD);
		own.setOrder(types.getNextOrder());
		own.setDeletable(true);
		types.addOrUpdate(own);
		// Re-read by name to get the id the database assigned on insert.
		own = types.get("Box sets");
		// One product on the own type and one on the predefined type, to see where each ends up
		// after deletion.
		products.addOrUpdate(new Product(4006381333931L, "Alien", own));
		products.addOrUpdate(new Product(4006381333948L, "Brazil", types.get(DVD)));

		DynamicListView list = rows(openList());
		int count = list.getCount();
		// Both rows are checked in one selection, so a single delete handles a deletable and a
		// predefined type together.
		clickAction(checkRows(list, rowOf(list, DVD), rowOf(list, own.getId())), R.id.itemDeleteMediaType);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// Only one row disappears, since the predefined type is kept.
		assertEquals(count - 1, list.getCount());
		assertNull(types.get(own.getId()));
		assertEquals(OTHER, products.get("4006381333931").getMediaType().getId());
		assertEquals(DVD, products.get("4006381333948").getMediaType().getId());
		// The toast names the predefined type that could not be deleted.
		assertEquals(main.getString(R.string.toast_cannot_delete_predefined_mediatype, types.get(DVD).getName()),
				ShadowToast.getTextOfLatestToast());
	}

	/** Adding a type (name required; product type, content type, logo), editing it from its row (rename,
	 * text instead of logo); "All" can't be edited. */
	@Test
	public void addAndEditMediaType() {
		MediaTypeListActivity a = openList();
		clickOption(a, R.string.menu_add_mediatype);
		MediaTypeEditActivity add = start(MediaTypeEditActivity.class, next(a, MediaTypeEditActivity.class));
		// Saving without a name keeps the screen open and shows the empty-name toast.
		clickOption(add, R.string.edit_button_save);
		assertEquals(add.getString(R.string.toast_mediatype_name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		type(add, R.id.editTextName, "Box sets");
		select(add, R.id.spinnerProductType, ProductType.BD.ordinal());
		select(add, R.id.spinnerContentType, ContentType.MOVIES_AND_TVSHOWS.ordinal());
		select(add, R.id.spinnerDrawable, 3); // bluray3d
		clickOption(add, R.string.edit_button_save);
		assertTrue(add.isFinishing());
		MediaType box = types.get("Box sets");
		assertEquals(ProductType.BD, box.getProductType());
		assertEquals(ContentType.MOVIES_AND_TVSHOWS, box.getContentType());
		assertEquals("bluray3d", box.getResourceLogoName());
		// Types added through the edit screen come out deletable.
		assertTrue(box.isDeletable());

		MediaTypeListActivity b = openList();
		DynamicListView list = rows(b);
		// Position 0 is the "All" row, which answers with a toast instead of starting the edit
		// screen.
		list.performItemClick(null, 0, 0);
		assertEquals(a.getString(R.string.mediatype_all_not_editable), ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, rowOf(list, box.getId()), 0);
		MediaTypeEditActivity edit = start(MediaTypeEditActivity.class, next(b, MediaTypeEditActivity.class));
		assertEquals("Box sets", text(edit, R.id.editTextName));
		// The edit screen restores the logo chosen at position 3.
		assertEquals(3, ((Spinner) edit.findViewById(R.id.spinnerDrawable)).getSelectedItemPosition());
		type(edit, R.id.editTextName, "Boxes");
		edit.findViewById(R.id.forceText).performClick();
		clickOption(edit, R.string.edit_button_save);
		// Re-read by id, since the rename changes the name the type would be found by.
		box = types.get(box.getId());
		assertEquals("Boxes", box.getName());
		assertTrue(box.isForceText());
	}

	private static void select(MediaTypeEditActivity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// Idles the main looper for 100 ms so the spinner's selection callbacks have run before
		// the save reads the selection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
