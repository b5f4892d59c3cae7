/*
 * Robolectric tests of the shelf screens: the shelves list opened from the main grid's shelf tile,
 * the shelf details with their product list, and the shelf edit form. setUp opens the shelf and
 * product data sources and stores two shelves and three products, so each test starts from the
 * same data. Tests act through the screens with OrganizeScreensSupport helpers and check both what
 * the screens show and what the data sources return. Before the details fragment's views are read,
 * settle waits on ShelfDetailsFragment.
 */
package ch.garrilin.barcodedvddb.activity;

import static ch.garrilin.barcodedvddb.activity.OrganizeScreensSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.fragment.ShelfDetailsFragment;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.tabs.ProductTestSupport;
import stubs.web.StubServices;

/** Shelves. */
@RunWith(RobolectricTestRunner.class)
public class ShelfScreensTest {

	private MainActivity main;
	private ShelfDataSource shelves;
	private ProductDataSource products;

	@Before
	public void setUp() {
		main = startApp();
		shelves = open(new ShelfDataSource(main));
		products = open(new ProductDataSource(main));
		// Shelves are added with id 0 and get ids 1 and 2 in order, as the get calls rely on.
		// Attic (id 1) holds Alien and Brazil; Basement (id 2) holds Casablanca.
		shelves.addOrUpdate(new Shelf(0, "Attic"));
		shelves.addOrUpdate(new Shelf(0, "Basement"));
		products.addOrUpdate(new Product(4006381333931L, "Alien", mediaType(2), shelves.get(1L)));
		products.addOrUpdate(new Product(4006381333948L, "Brazil", mediaType(2), shelves.get(1L)));
		products.addOrUpdate(new Product(4006381333955L, "Casablanca", mediaType(2), shelves.get(2L)));
	}

	private ActivityController<ShelfDetailActivity> openDetails(int row) {
		// row is the position in the shelves list: Attic first, Basement second, and a shelf added
		// later, such as Garage, third.
		return openRow(main, R.drawable.main_background_shelf, ShelfListActivity.class, row, ShelfDetailActivity.class);
	}

	/** Rows show names and counts; deleting a shelf keeps its products (on no shelf, still found and listed). */
	@Test
	public void shelfListDeleteFreesProducts() {
		AbsListView media = ProductTestSupport.shown(ProductTestSupport.openList(new Intent()), 0, "Alien,Brazil,Casablanca");
		assertEquals("Attic", ProductTestSupport.rowText(media, 0, R.id.row_shelf));
		ShelfListActivity a = openFromGrid(main, R.drawable.main_background_shelf, ShelfListActivity.class);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		assertEquals("Attic", row(list, 0, R.id.row_name));
		assertEquals("2", row(list, 0, R.id.row_itemcount));

		// The shelf is deleted through the action mode on a checked row, then confirmed in the
		// dialog.
		clickAction(checkRows(list, 0), R.id.itemShelfDelete);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		assertEquals("Basement", row(list, 0, R.id.row_name));
		// The shelf is gone but its products remain: Alien has no shelf, Casablanca keeps
		// Basement, and search still finds Alien. In the media list Alien's shelf column is empty.
		assertNull(shelves.get(1L));
		assertNull(products.get("4006381333931").getShelf());
		assertEquals(2L, products.get("4006381333955").getShelf().getId());
		assertEquals("Alien", products.search("Alien").get(0).getTitle());
		media = ProductTestSupport.shown(ProductTestSupport.openList(new Intent()), 0, "Alien,Brazil,Casablanca");
		assertEquals("", ProductTestSupport.rowText(media, 0, R.id.row_shelf));
		assertEquals("Basement", ProductTestSupport.rowText(media, 2, R.id.row_shelf));
	}

	/** Adding a shelf (an empty name is refused), then renaming it from its details. */
	@Test
	public void addAndRenameShelf() {
		ShelfListActivity list = openFromGrid(main, R.drawable.main_background_shelf, ShelfListActivity.class);
		clickOption(list, R.string.menu_add_shelf);
		ShelfEditActivity add = start(ShelfEditActivity.class, next(list, ShelfEditActivity.class));
		// Saving with an empty name shows the toast and keeps the form open; with a name the form
		// closes and the shelf gets the next id, 3.
		clickOption(add, R.string.edit_button_save);
		assertEquals(add.getString(R.string.toast_shelf_name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		type(add, R.id.editShelfName, "Garage");
		clickOption(add, R.string.edit_button_save);
		assertTrue(add.isFinishing());
		assertEquals("Garage", shelves.get(3L).getName());

		ActivityController<ShelfDetailActivity> details = openDetails(2);
		assertEquals("Garage", text(details.get(), R.id.shelfNameValue));
		clickOption(details.get(), R.string.menu_shelf_edit);
		ShelfEditActivity edit = start(ShelfEditActivity.class, next(details.get(), ShelfEditActivity.class));
		assertEquals("Garage", text(edit, R.id.editShelfName));
		type(edit, R.id.editShelfName, "Cellar");
		clickOption(edit, R.string.edit_button_save);
		assertEquals(edit.getString(R.string.toast_shelf_updated, "Cellar"), ShadowToast.getTextOfLatestToast());
		assertEquals("Cellar", shelves.get(3L).getName());
		// Pausing and resuming the details reloads them, so the new name shows without reopening
		// the screen.
		details.pause().resume();
		assertEquals("Cellar", text(details.get(), R.id.shelfNameValue));
		settle(ShelfDetailsFragment.class);
	}

	/** The details show the shelf's products; a product opens its page. */
	@Test
	public void shelfDetailsShowProducts() {
		ShelfDetailActivity details = openDetails(0).get();
		settle(ShelfDetailsFragment.class);
		ListView rows = (ListView) details.findViewById(R.id.detailsProductList);
		assertEquals(2, rows.getCount());
		assertEquals("Alien", row(rows, 0, R.id.row_label));
		assertEquals("Brazil", row(rows, 1, R.id.row_label));
		// Row 1 is Brazil, whose EAN travels as the "ean" extra of the DVDDetailActivity intent.
		rows.performItemClick(null, 1, 1);
		assertEquals("4006381333948", next(details, DVDDetailActivity.class).getStringExtra("ean"));
	}

	/** The details are left before their products have been reloaded. */
	@Test
	public void detailsLeftWhileReloading() {
		assertEquals(java.util.Collections.emptyList(), leaveDetailsWhileReloading(main, R.drawable.main_background_shelf,
				ShelfListActivity.class, ShelfDetailActivity.class, ShelfDetailsFragment.class));
	}

	/** The shown shelf is deleted in the shelves list; shown again and again, the details stay as they were. */
	@Test
	public void detailsOfShelfDeletedElsewhere() {
		ActivityController<ShelfDetailActivity> details = openDetails(0);
		settle(ShelfDetailsFragment.class);
		// The details are stopped, not destroyed, so the same instance comes back after the shelf
		// is deleted in the list.
		details.pause().stop();
		ShelfListActivity list = openFromGrid(main, R.drawable.main_background_shelf, ShelfListActivity.class);
		clickAction(checkRows((ListView) list.findViewById(android.R.id.list), 0), R.id.itemShelfDelete);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		openFromGrid(main, R.drawable.main_background_shelf, ShelfListActivity.class);

		// Restarting, then pausing and resuming again, must keep showing the name loaded before
		// the delete.
		details.restart().resume().pause().resume();
		settle(ShelfDetailsFragment.class);
		assertEquals("Attic", text(details.get(), R.id.shelfNameValue));
	}

	/** A scanned unknown code is put on the shelf; its title comes from the web and the screen shows it. */
	@Test
	public void scanPutsNewProductOnShelf() {
		// StubServices is started so the title lookup after the scan can be answered.
		StubServices.start();
		installScanner();
		// Row 1 is Basement, id 2, so the scanned product must land on shelf 2.
		ActivityController<ShelfDetailActivity> details = openDetails(1);
		ShelfDetailActivity first = details.get();
		clickOption(first, R.string.menu_shelf_add_media);
		scanned(first, "4099991000010", "EAN_13");
		Product p = products.get("4099991000010");
		assertEquals(2L, p.getShelf().getId());
		assertEquals(17L, p.getMediaType().getId());
		// When the toast shows, the product still has the title made from its EAN; the title from
		// the web comes later.
		assertTrue(ShadowToast.showedToast(first.getString(R.string.toast_media_added_to_shelf, "_EAN_4099991000010", "Basement")));

		// the title arrives, then the cover download reloads the screen
		TestSupport.idleUntil("title", () -> "Midnight Orchard (DVD)".equals(products.get("4099991000010").getTitle()));
		// The cover download replaces the details activity, so the wait is for details.get() to
		// return a new instance. The list then holds Casablanca and the new product in row 1.
		TestSupport.idleUntil("reload", () -> details.get() != first);
		settle(ShelfDetailsFragment.class);
		ListView rows = (ListView) details.get().findViewById(R.id.detailsProductList);
		assertEquals(2, rows.getCount());
		assertEquals("Midnight Orchard (DVD)", row(rows, 1, R.id.row_label));
	}
}
