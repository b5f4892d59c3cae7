package ch.garrilin.barcodedvddb.tabs;

import static ch.garrilin.barcodedvddb.tabs.ProductTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Bundle;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.db.*;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.*;

/** The long-press actions (dvdmenu) on the checked products of a tab. */
@RunWith(RobolectricTestRunner.class)
public class ProductBulkActionsTest {

	private static final String ALIEN = "4006381333931", BRAZIL = "4006381333932";

	/** Alien (with the tags) and Brazil on the DVD tab; the list is opened with the intent. */
	private static ListTabActivity twoDvds(Intent intent, Tag... alienTags) throws Exception {
		save(product(ALIEN, "Alien", DVD), alienTags);
		save(product(BRAZIL, "Brazil", DVD));
		return openList(intent);
	}

	private static ShadowAlertDialog dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void choose(int item) {
		dialog().clickOnItem(item);
		idle();
	}

	private static int searchHits(String query) {
		ProductDataSource ds = new ProductDataSource(app());
		ds.open();
		return ds.search(query).size();
	}

	/** No keeps the product; yes removes the row, its search entry, tag relations and cover file. */
	@Test
	public void deleteRemovesRowSearchEntryTagsAndCover() throws Exception {
		seed();
		AbsListView list = shown(twoDvds(new Intent(), tag("Classic")), 0, "Alien,Brazil");
		File cover = new File(SettingsFragment.getAppDataRootDir(app()), "/images/" + ALIEN + ".jpg");
		cover.getParentFile().mkdirs();
		assertTrue(cover.createNewFile());

		bulk(list, R.id.itemDeleteDisc, 0);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Alien", stored(ALIEN).getTitle());
		bulk(list, R.id.itemDeleteDisc, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(stored(ALIEN));
		assertEquals(0, searchHits("alien"));
		assertEquals(1, searchHits("brazil"));
		assertFalse(cover.exists());
		TagDataSource tds = new TagDataSource(app());
		tds.open();
		assertTrue(tds.getRelatedTags(ALIEN).isEmpty());
		assertEquals("Items deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("Brazil", titles(list));
	}

	/** In the grid layout: the same action bar deletes the checked cell. */
	@Test
	public void deleteInGrid() throws Exception {
		seed();
		pref("key_show_grid_layout");
		ListTabActivity a = twoDvds(new Intent());
		bulk(shown(a, 0, "Alien,Brazil"), R.id.itemDeleteDisc, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(stored(BRAZIL));
		shown(a, 0, "Alien");
	}

	/** To a shelf, then to "No shelf". */
	@Test
	public void moveToShelfAndBack() throws Exception {
		seed();
		AbsListView list = shown(twoDvds(new Intent()), 0, "Alien,Brazil");
		shelf("Attic");
		bulk(list, R.id.itemMoveToShelf, 0, 1);
		choose(1);
		assertEquals("Attic", stored(ALIEN).getShelf().getName());
		assertEquals("Attic", stored(BRAZIL).getShelf().getName());
		assertEquals("Attic", rowText(list, 0, R.id.row_shelf));

		bulk(list, R.id.itemMoveToShelf, 0);
		assertEquals("No shelf", dialog().getItems()[0]);
		choose(0);
		assertNull(stored(ALIEN).getShelf());
		assertEquals("Attic", stored(BRAZIL).getShelf().getName());
	}

	/** From the DVD tab to Blu-ray; the product leaves the DVD tab and shows on the Blu-ray tab. */
	@Test
	public void moveToOtherMediaType() throws Exception {
		seed();
		ListTabActivity a = twoDvds(new Intent());
		bulk(shown(a, 1, "Alien,Brazil"), R.id.itemMoveToMediaType, 0);
		assertEquals("Blu-ray", dialog().getItems()[1]);
		choose(1);
		assertEquals(BD, stored(ALIEN).getMediaType().getId());
		shown(a, 1, "Brazil");
		shown(a, 2, "Alien");
	}

	/**
	 * The chosen tags replace the product's tags, also for the search. In the list of a tag's
	 * products a product stays while it keeps that tag.
	 */
	@Test
	public void setTagsReplacesTags() throws Exception {
		seed();
		Tag classic = tag("Classic");
		tag("Horror");
		AbsListView list = shown(twoDvds(new Intent().putExtra(ListTabActivity.TAGLIST, new long[] {classic.getId()}),
				classic), 0, "Alien");
		bulk(list, R.id.itemMoveToTag, 0);
		dialog().clickOnItem(0);
		dialog().clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Classic,Horror", tagNames(stored(ALIEN)));
		assertEquals("Alien", titles(list));

		bulk(list, R.id.itemMoveToTag, 0);
		dialog().clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Horror", tagNames(stored(ALIEN)));
		assertEquals("", titles(list));
		assertEquals(1, searchHits("horror"));
		assertEquals(0, searchHits("classic"));
	}

	/** 4.5 stars for both checked products, stored as 9 half stars, shown as 4 stars and a half. */
	@Test
	public void rateCheckedProducts() throws Exception {
		seed();
		AbsListView list = shown(twoDvds(new Intent()), 0, "Alien,Brazil");
		bulk(list, R.id.itemRating, 0, 1);
		((RatingBar) ((ViewGroup) dialog().getView()).getChildAt(0)).setRating(4.5f);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(9, stored(ALIEN).getRating());
		assertEquals(9, stored(BRAZIL).getRating());
		assertEquals(5, ((ViewGroup) row(list, 0).findViewById(R.id.userRatingBox)).getChildCount());
	}

	/** Loaned to a person (due after the person's loan days), then returned: the "loaned" filter drops it. */
	@Test
	public void loanToPersonAndReturn() throws Exception {
		seed();
		ListTabActivity a = twoDvds(new Intent());
		AbsListView list = shown(a, 0, "Alien,Brazil");
		person("Ann", "Lee", 14);
		bulk(list, R.id.itemLoanDisc, 0);
		assertEquals("Returned (not loaned)", dialog().getItems()[0]);
		choose(1);
		Product alien = stored(ALIEN);
		assertEquals("Ann", alien.getLoaner().getFirstName());
		assertEquals(14 * 86400000L, alien.getLoanDueDate().getTime() - alien.getLoanDate().getTime());
		assertTrue(Math.abs(alien.getLoanDate().getTime() - System.currentTimeMillis()) < 60000);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.loan_timer_box).getVisibility());

		bulk(list, R.id.itemLoanDisc, 0);
		choose(0);
		assertNull(stored(ALIEN).getLoaner());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.loan_timer_box).getVisibility());
		click(menu(a), R.id.item_loaned);
		shown(a, 0, "");
	}

	/**
	 * When the process ended in the background with the dialog open: the screen comes
	 * back from its saved state without the dialog, whose list and action mode are gone.
	 */
	@Test
	public void dialogClosedWhenScreenRestored() throws Exception {
		seed();
		save(product(ALIEN, "Alien", DVD));
		shelf("Attic");
		person("Ann", "Lee", 14);
		tag("Classic");
		for (int item : new int[] {R.id.itemMoveToShelf, R.id.itemMoveToMediaType, R.id.itemMoveToTag,
				R.id.itemRating, R.id.itemLoanDisc}) {
			ActivityController<ListTabActivity> c = Robolectric.buildActivity(ListTabActivity.class, new Intent()).setup();
			bulk(shown(c.get(), 0, "Alien"), item, 0);
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			Bundle state = new Bundle();
			c.pause().saveInstanceState(state).stop().destroy();
			TestSupport.newProcess();
			shown(Robolectric.buildActivity(ListTabActivity.class, new Intent()).setup(state).get(), 0, "Alien");
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
	}
}
