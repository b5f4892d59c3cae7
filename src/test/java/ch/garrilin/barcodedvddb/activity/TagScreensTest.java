/*
 * Exercises the tag screens through the helpers of OrganizeScreensSupport. setUp starts the app,
 * opens the tag and product data sources, and builds two tags, two products and three tag links,
 * so the first tag holds both films and the second holds one. The tests drive the tag list, edit
 * and details activities with clicks, typed text, dialog answers and scans. They check both the
 * screens and the database through the data sources, and tagsOf flattens a product's tags into one
 * string for compact assertions.
 */
package ch.garrilin.barcodedvddb.activity;

import static ch.garrilin.barcodedvddb.activity.OrganizeScreensSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.fragment.TagDetailsFragment;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Tag;

/** Tags. */
@RunWith(RobolectricTestRunner.class)
public class TagScreensTest {

	/**
	 * EAN of the product carrying both tags; the other product carries only the first tag.
	 */
	private static final String FILM = "4006381333931";

	private MainActivity main;
	private TagDataSource tags;
	private ProductDataSource products;

	@Before
	public void setUp() {
		main = startApp();
		tags = open(new TagDataSource(main));
		products = open(new ProductDataSource(main));
		// A new Tag is created with id 0, and the data source assigns ids. The tests rely on
		// Classics and Favourites getting 1 and 2 in insertion order, and a third tag getting 3.
		tags.addOrUpdate(new Tag(0, "Classics"));
		tags.addOrUpdate(new Tag(0, "Favourites"));
		// Products are stored under the numeric EAN, while tag relations and lookups take the EAN
		// as a string.
		products.addOrUpdate(new Product(Long.parseLong(FILM), "Alien", mediaType(2)));
		products.addOrUpdate(new Product(4006381333948L, "Brazil", mediaType(2)));
		// Classics gets both products and Favourites only FILM; this gives the counts and tag sets
		// the tests assert.
		tags.saveTagRelation(tags.get(1L), FILM);
		tags.saveTagRelation(tags.get(1L), "4006381333948");
		tags.saveTagRelation(tags.get(2L), FILM);
	}

	private TagDetailActivity openDetails(int row) {
		// The list is ordered by name in these tests. Row 0 is Classics, or Boxed sets once that
		// is added, and row 1 is Favourites.
		return openRow(main, R.drawable.main_background_tag, TagListActivity.class, row, TagDetailActivity.class).get();
	}

	private String tagsOf(String ean) {
		StringBuilder sb = new StringBuilder();
		// Each name is followed by a semicolon. An untagged product gives the empty string, and
		// one tagged only with Favourites gives "Favourites;".
		for (Tag t : tags.getRelatedTags(ean)) {
			sb.append(t.getName()).append(';');
		}
		return sb.toString();
	}

	/** "no" keeps the tags and ends the selection; "yes" deletes the tag and leaves its products untagged. */
	@Test
	public void tagListDeleteFreesProducts() {
		TagListActivity a = openFromGrid(main, R.drawable.main_background_tag, TagListActivity.class);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		assertEquals("Classics", row(list, 0, R.id.row_name));
		// The item count column shows how many products carry the tag: 2 for Classics.
		assertEquals("2", row(list, 0, R.id.row_itemcount));

		// Both rows are checked before delete. Answering no must keep both tags and clear the
		// selection.
		clickAction(checkRows(list, 0, 1), R.id.itemTagDelete);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list.getCount());
		assertEquals(0, list.getCheckedItemCount());
		assertEquals(2, tags.getAll().size());

		// This time only Classics is deleted. Brazil had no other tag and ends untagged, while
		// Alien keeps Favourites.
		clickAction(checkRows(list, 0), R.id.itemTagDelete);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		assertEquals("Favourites", row(list, 0, R.id.row_name));
		assertNull(tags.get(1L));
		assertEquals("", tagsOf("4006381333948"));
		assertEquals("Favourites;", tagsOf(FILM));
	}

	/** Adding a tag (an empty name is refused), then renaming it from its details. */
	@Test
	public void addAndRenameTag() {
		TagListActivity list = openFromGrid(main, R.drawable.main_background_tag, TagListActivity.class);
		clickOption(list, R.string.menu_add_tag);
		TagEditActivity add = start(TagEditActivity.class, next(list, TagEditActivity.class));
		// A name of only spaces is refused with a toast, and the editor stays open.
		type(add, R.id.editTagName, "  ");
		clickOption(add, R.string.edit_button_save);
		assertEquals(add.getString(R.string.toast_tag_name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		type(add, R.id.editTagName, "Boxed sets");
		clickOption(add, R.string.edit_button_save);
		assertTrue(add.isFinishing());
		// The added tag gets id 3, after the two from setUp.
		assertEquals("Boxed sets", tags.get(3L).getName());

		// Boxed sets sorts before Classics, so it is row 0.
		TagDetailActivity details = openDetails(0);
		assertEquals("Boxed sets", text(details, R.id.tagNameValue));
		clickOption(details, R.string.menu_tag_edit);
		TagEditActivity edit = start(TagEditActivity.class, next(details, TagEditActivity.class));
		assertEquals("Boxed sets", text(edit, R.id.editTagName));
		type(edit, R.id.editTagName, "Box sets");
		clickOption(edit, R.string.edit_button_save);
		assertEquals(edit.getString(R.string.toast_tag_updated, "Box sets"), ShadowToast.getTextOfLatestToast());
		assertEquals("Box sets", tags.get(3L).getName());
		settle(TagDetailsFragment.class);
	}

	/** The details show the tagged products; a product opens its page. */
	@Test
	public void tagDetailsShowProducts() {
		TagDetailActivity details = openDetails(0);
		settle(TagDetailsFragment.class);
		ListView rows = (ListView) details.findViewById(R.id.detailsProductList);
		assertEquals(2, rows.getCount());
		assertEquals("Alien", row(rows, 0, R.id.row_label));
		assertEquals("Brazil", row(rows, 1, R.id.row_label));
		// Tapping the first product row starts the product details, with that product's EAN as the
		// ean extra.
		rows.performItemClick(null, 0, 0);
		assertEquals(FILM, next(details, DVDDetailActivity.class).getStringExtra("ean"));
	}

	/** The details are left before their products have been reloaded. */
	@Test
	public void detailsLeftWhileReloading() {
		assertEquals(java.util.Collections.emptyList(), leaveDetailsWhileReloading(main, R.drawable.main_background_tag,
				TagListActivity.class, TagDetailActivity.class, TagDetailsFragment.class));
	}

	/** The shown tag is deleted in the tags list; shown again, and reloaded after a download, the details stay as they were. */
	@Test
	public void detailsOfTagDeletedElsewhere() {
		ActivityController<TagDetailActivity> details = openRow(main, R.drawable.main_background_tag, TagListActivity.class, 0,
				TagDetailActivity.class);
		settle(TagDetailsFragment.class);
		// Pausing and stopping keeps the details activity alive, so it can be restarted after its
		// tag is deleted from the list.
		details.pause().stop();
		TagListActivity list = openFromGrid(main, R.drawable.main_background_tag, TagListActivity.class);
		clickAction(checkRows((ListView) list.findViewById(android.R.id.list), 0), R.id.itemTagDelete);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		openFromGrid(main, R.drawable.main_background_tag, TagListActivity.class);

		details.restart().resume();
		// A download-service broadcast with result 1 makes the resumed details reload. The name
		// still reads Classics, so a deleted tag leaves the shown data as it was.
		main.sendBroadcast(new Intent("ch.garrilin.barcodedvddb.notification.downloadservice").putExtra("result", 1));
		idle();
		settle(TagDetailsFragment.class);
		assertEquals("Classics", text(details.get(), R.id.tagNameValue));
	}

	/** A scanned known product keeps only this tag, without a download; an unknown short code becomes a
	 * padded, tagged placeholder and its download starts. */
	@Test
	public void scanSetsTag() {
		installScanner();
		// Row 1 is Favourites.
		TagDetailActivity details = openDetails(1);
		clickOption(details, R.string.menu_tag_manage_items);
		// Brazil is known and tagged Classics. Scanning it leaves Favourites as its only tag, with
		// a toast and no download, since its data already exists.
		scanned(details, "4006381333948", "EAN_13");
		assertEquals("Favourites;", tagsOf("4006381333948"));
		assertEquals(details.getString(R.string.toast_product_moved_to_tag, "Brazil", "Favourites"),
				ShadowToast.getTextOfLatestToast());
		assertNull(startedDownload());

		clickOption(details, R.string.menu_tag_manage_items);
		// The 8-digit code is padded with leading zeros to 13 digits: 12345670 becomes
		// 0000012345670. It is stored as a placeholder titled _EAN_ plus that code, with media
		// type id 17, and its download starts.
		scanned(details, "12345670", "EAN_8");
		Product placeholder = products.get("0000012345670");
		assertEquals("_EAN_0000012345670", placeholder.getTitle());
		assertEquals(17L, placeholder.getMediaType().getId());
		assertEquals("Favourites;", tagsOf("0000012345670"));
		assertEquals("0000012345670", startedDownload());
		settle(TagDetailsFragment.class);
	}
}
