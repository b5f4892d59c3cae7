package ch.garrilin.barcodedvddb.tabs;

import static ch.garrilin.barcodedvddb.tabs.ProductTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.*;
import android.content.pm.*;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ch.garrilin.barcodedvddb.*;
import ch.garrilin.barcodedvddb.activity.*;
import ch.garrilin.barcodedvddb.db.BooksDataSource;
import ch.garrilin.barcodedvddb.googlebooks.model.*;
import ch.garrilin.barcodedvddb.model.*;

/** Browsing, filtering and searching the product tabs. */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

	private static String subtitle(ListTabActivity a) {
		return String.valueOf(a.getActionBar().getSubtitle());
	}

	private static int imageRes(View row, int imageViewId) {
		return shadowOf(((ImageView) row.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
	}

	/** Products saved with a loan of Ann (14 days), started that many days ago (-1: not loaned). */
	private static void loaned(Person ann, int[] daysAgo, Product... products) {
		for (int i = 0; i < products.length; i++) {
			products[i].setLoaner(daysAgo[i] < 0 ? null : ann);
			save(products[i]);
			if (daysAgo[i] >= 0) {
				loanedDaysAgo(products[i].getEan(), daysAgo[i]);
			}
		}
	}

	/**
	 * Products on the start screen; tabs per media type (one without product type and
	 * logo, as a CSV import stores it, by name), sorted by title; a row opens the details.
	 */
	@Test
	public void browseTabsFromStartScreen() throws Exception {
		MainActivity main = seed();
		typeWithoutProductType("Laser");
		save(product("4006381333931", "Brazil", DVD));
		save(product("4006381333932", "Alien", DVD));
		save(product("4006381333933", "Casino", BD));
		GridView grid = (GridView) main.findViewById(R.id.main_gridview);
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		ListTabActivity a = openList(shadowOf(main).getNextStartedActivity());

		assertEquals(8, a.getActionBar().getTabCount());
		assertEquals("Laser", a.getActionBar().getTabAt(7).getText());
		shown(a, 0, "Alien,Brazil,Casino");
		assertEquals("3 items", subtitle(a));
		a.getActionBar().setSelectedNavigationItem(1);
		TestSupport.idleUntil("DVD tab", () -> "DVD: 2 items".equals(subtitle(a)));
		AbsListView dvd = shown(a, 1, "Alien,Brazil");
		shown(a, 2, "Casino");

		dvd.performItemClick(row(dvd, 0), 0, 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(DVDDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("4006381333932", details.getStringExtra("ean"));
	}

	/** After the screen is turned, the kept tabs build their rows (list, then grid) for the new screen, not the closed one. */
	@Test
	public void rowsAfterTurningScreen() throws Exception {
		seed();
		save(product("4006381333931", "Alien", DVD));
		for (boolean grid : new boolean[] {false, true}) {
			android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
					.putBoolean("key_show_grid_layout", grid).commit();
			org.robolectric.android.controller.ActivityController<ListTabActivity> c =
					org.robolectric.Robolectric.buildActivity(ListTabActivity.class, new Intent()).setup();
			shown(c.get(), 0, "Alien");
			c.recreate();
			Context rows = row(shown(c.get(), 0, "Alien"), 0).getContext();
			assertFalse(rows instanceof android.app.Activity && ((android.app.Activity) rows).isDestroyed());
		}
	}

	/** The grid layout; an overdue cell is faded and alarms; a cell opens the details. */
	@Test
	public void gridLayoutShowsLoanStatusAndOpensDetails() throws Exception {
		seed();
		pref("key_show_grid_layout");
		loaned(person("Ann", "Lee", 14), new int[] {17}, product("4006381333931", "Alien", DVD));
		ListTabActivity a = openList(new Intent());
		AbsListView grid = shown(a, 0, "Alien");
		assertTrue(grid instanceof GridView);
		View cell = row(grid, 0);
		assertEquals("3 days overdue", rowText(grid, 0, R.id.loan_days_timer));
		assertEquals(R.drawable.loan_alarm_red, imageRes(cell, R.id.loan_days_alarm_image));
		assertEquals(0.2f, cell.findViewById(R.id.row_image).getAlpha(), 0.001);

		grid.performItemClick(cell, 0, 0);
		assertEquals("4006381333931", shadowOf(a).getNextStartedActivity().getStringExtra("ean"));
	}

	/** List rows show the days left of a loan, or the days overdue with the red alarm. */
	@Test
	public void listRowsShowLoanDaysLeftAndOverdue() throws Exception {
		seed();
		loaned(person("Ann", "Lee", 14), new int[] {4, 15, -1}, product("4006381333931", "Alien", DVD),
				product("4006381333932", "Brazil", DVD), product("4006381333933", "Casino", DVD));
		AbsListView list = shown(openList(new Intent()), 0, "Alien,Brazil,Casino");
		assertEquals("9 days left", rowText(list, 0, R.id.loan_days_timer));
		assertEquals(R.drawable.loan_alarm, imageRes(row(list, 0), R.id.loan_days_alarm_image));
		assertEquals("1 day overdue", rowText(list, 1, R.id.loan_days_timer));
		assertEquals(R.drawable.loan_alarm_red, imageRes(row(list, 1), R.id.loan_days_alarm_image));
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.loan_timer_box).getVisibility());
	}

	/**
	 * With the book authors shown: a row scrolled to another product shows that product's
	 * title at once, and an author lookup that ends later leaves it so.
	 */
	@Test
	public void recycledRowShowsItsOwnTitleWhileAuthorsAreLookedUp() throws Exception {
		seed();
		pref("key_show_book_author");
		VolumeInfo info = new VolumeInfo();
		info.setAuthors(Arrays.asList("Mara Ellison"));
		Book book = new Book();
		book.setId("qRvStUbAAAAJ");
		book.setVolumeInfo(info);
		BooksDataSource books = new BooksDataSource(app());
		books.open();
		books.addOrUpdate(book);
		Product rivers = product("9783999990019", "Quiet Rivers", 6);
		rivers.setBookId("qRvStUbAAAAJ");
		save(rivers);
		save(product("4006381333931", "Alien", DVD));
		ListTabActivity a = openList(new Intent());
		TestSupport.idleUntil("two rows", () -> tab(a, 0) != null && tab(a, 0).getCount() == 2);
		AbsListView list = tab(a, 0);
		TestSupport.runAsyncTasksInline();

		View row = list.getAdapter().getView(1, null, list);
		list.getAdapter().getView(0, row, list);
		idle();
		assertEquals("Alien", text(row, R.id.row_label));
		list.getAdapter().getView(1, row, list);
		assertEquals("Quiet Rivers", text(row, R.id.row_label));
		idle();
		assertEquals("Mara Ellison: Quiet Rivers", text(row, R.id.row_label));
	}

	/** Each filter of the list menu (failed titles, loaned, overdue, rating), cleared in between. */
	@Test
	public void filtersFromMenu() throws Exception {
		seed();
		Product alien = product("4006381333931", "Alien", DVD);
		alien.setRating((short) 7);
		loaned(person("Ann", "Lee", 14), new int[] {-1, -1, 0, 20}, alien,
				product("4006381333932", ".EAN4006381333932", DVD), product("4006381333933", "Casino", DVD),
				product("4006381333934", "Dune", BD));
		ListTabActivity a = openList(new Intent());
		String all = ".EAN4006381333932,Alien,Casino,Dune";
		shown(a, 0, all);

		Menu menu = menu(a);
		click(menu, R.id.item_showfailedtitles);
		shown(a, 0, ".EAN4006381333932");
		assertEquals("1 item (without title)", subtitle(a));
		click(menu, R.id.item_clearfilter);
		shown(a, 0, all);
		click(menu, R.id.item_loaned);
		shown(a, 0, "Casino,Dune");
		click(menu, R.id.item_clearfilter);
		click(menu, R.id.item_onlyoverdue);
		shown(a, 0, "Dune");
		click(menu, R.id.item_clearfilter);
		click(menu, R.id.item_rating_threehalf);
		shown(a, 0, "Alien");
		assertEquals("1 item Rating: 3.5 stars", subtitle(a));
		click(menu, R.id.item_clearfilter);
		shown(a, 0, all);
	}

	/**
	 * The products of a shelf, of a person (overdue only) and of a tag, with the intents that
	 * "show items" on a shelf's, a person's and a tag's screen start.
	 */
	@Test
	public void itemsOfChosenShelfPersonTag() throws Exception {
		seed();
		Shelf attic = shelf("Attic");
		Tag classic = tag("Classic");
		Product alien = product("4006381333931", "Alien", DVD);
		alien.setShelf(attic);
		Product brazil = product("4006381333932", "Brazil", DVD), casino = product("4006381333933", "Casino", BD);
		loaned(person("Ann", "Lee", 14), new int[] {-1, 0, 15}, alien, brazil, casino);
		save(brazil, classic);
		save(casino, classic);

		ListTabActivity a = openList(new Intent().putExtra(ListTabActivity.SHELFLIST, new long[] {attic.getId()}));
		shown(a, 0, "Alien");
		assertTrue(subtitle(a), subtitle(a).endsWith(" - Shelf: Attic"));
		a = openList(new Intent().putExtra(ListTabActivity.PERSONLIST, new long[] {brazil.getLoaner().getId()})
				.putExtra(ListTabActivity.ONLY_OVERDUE, true));
		shown(a, 0, "Casino");
		assertTrue(subtitle(a), subtitle(a).endsWith("(overdue) - Loaned to: Ann Lee"));
		a = openList(new Intent().putExtra(ListTabActivity.TAGLIST, new long[] {classic.getId()}));
		shown(a, 0, "Brazil,Casino");
		assertTrue(subtitle(a), subtitle(a).endsWith(" - Tag: Classic"));
	}

	/** The search view starts a search; it finds words (and their starts) of titles, notes, tags and shelf. */
	@Test
	public void searchOverTitleNotesTagsAndShelf() throws Exception {
		seed();
		Product alien = product("4006381333931", "Alien", DVD), brazil = product("4006381333932", "Brazil", DVD);
		alien.setNotes("director's cut");
		brazil.setShelf(shelf("Attic"));
		save(alien, tag("Classic"));
		save(brazil);
		save(product("4006381333933", "Casino", BD));
		ListTabActivity a = openList(new Intent());

		SearchView search = (SearchView) menu(a).findItem(R.id.item_search).getActionView();
		// what the system's search service reads from the manifest (Robolectric's search manager has none)
		ActivityInfo info = a.getPackageManager().getActivityInfo(a.getComponentName(), PackageManager.GET_META_DATA);
		search.setSearchableInfo((SearchableInfo) SearchableInfo.class
				.getMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class).invoke(null, a, info, 0));
		search.setQuery("directo", true);
		Intent searchIntent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, searchIntent.getAction());
		shown(openList(searchIntent), 0, "Alien");
		for (String[] q : new String[][] {{"classic", "Alien"}, {"atti", "Brazil"}, {"casi", "Casino"}}) {
			ListTabActivity found = openList(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q[0]));
			shown(found, 0, q[1]);
			assertTrue(subtitle(found), subtitle(found).endsWith(" - '" + q[0] + "'"));
		}
	}
}
