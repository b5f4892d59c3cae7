/*
 * Robolectric tests that drive the list tabs, the editor, the EAN selection screen and the
 * settings against stub web services. A scanned barcode starts a download service, and the stored
 * product takes the media type of the selected tab. The editor's two buttons look up a title for a
 * typed EAN, or list the EANs for a typed title in SelectEanActivity and hand the picked one back.
 * The settings screen checks each title source and marks it online or offline. Preferences set
 * with setPref and stub answers carry over between the later steps of one test, so those steps
 * depend on the order of the earlier ones.
 */
package ch.garrilin.barcodedvddb.service;

import static ch.garrilin.barcodedvddb.service.Online.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.EditActivity;
import ch.garrilin.barcodedvddb.activity.SelectEanActivity;
import ch.garrilin.barcodedvddb.activity.SettingsActivity;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import stubs.web.StubServices;

/** Scanning, the title and EAN lookups of the editor, the online check of the title sources. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndLookupTest {

	/**
	 * Runs after every test and puts the ean.bz stub back with answerError(..., 0), so an error
	 * answer such as the 503 of onlineCheckOfTitleSources does not reach later tests.
	 */
	@After
	public void servicesBack() {
		settle();
		StubServices.answerError("www.ean.bz", 0);
	}

	/**
	 * Selecting tab 1 makes scans carry the DVD media type id, which scanAddsProduct asserts on
	 * the started service and the stored product.
	 */
	private static ListTabActivity dvdTab() {
		ListTabActivity a = Robolectric.buildActivity(ListTabActivity.class).setup().get();
		a.getActionBar().getTabAt(1).select(); // tab 0 shows all media types
		return a;
	}

	/** The scanned EAN is downloaded in the media type of the current tab. */
	@Test
	public void scanAddsProduct() {
		startApp("key_tmdb_enable");
		installScanner();
		ListTabActivity a = dvdTab();
		clickMenu(a, R.id.item_scan);
		scanned(a, FILM, "EAN_13");
		// peekNextStartedService leaves the intent queued, so runStartedServices still runs it;
		// exactly one service must run.
		Intent service = shadowOf(app()).peekNextStartedService();
		assertEquals(DVD, service.getLongExtra("mediaType", 0));
		assertEquals(1, TestSupport.runStartedServices());
		assertEquals("Midnight Orchard", product(FILM).getTitle());
		assertEquals(Long.valueOf(910001), product(FILM).getTmdbId());
		assertEquals(DVD, product(FILM).getMediaType().getId());
	}

	/** Bulk scan re-opens the scanner and pads UPC-A codes; a known EAN is shown, without bulk scan in the editor. */
	@Test
	public void bulkScan() {
		startApp("key_enable_bulkscan");
		installScanner();
		download(FILM, DVD);
		ListTabActivity a = dvdTab();
		clickMenu(a, R.id.item_scan);
		scanned(a, "409999100002", "UPC_A");
		// getNextStartedService consumes the intent; the 12-digit UPC-A "409999100002" is sent as
		// the 13-digit "0409999100002" with one leading zero.
		assertEquals("0409999100002", shadowOf(app()).getNextStartedService().getStringExtra("ean"));
		scanned(a, FILM, "EAN_13");
		assertEquals(a.getString(R.string.toast_medialist_already_exists, "Midnight Orchard"), ShadowToast.getTextOfLatestToast());
		// FILM was already stored by download above, so bulk scan only raises the toast; neither
		// an activity nor a service is started.
		assertNull(shadowOf(a).getNextStartedActivity()); // neither editor nor scanner
		assertNull(shadowOf(app()).getNextStartedService());

		setPref("key_enable_bulkscan", false);
		// A new screen is built after bulk scan is turned off; the same known EAN now opens the
		// editor with the EAN instead of showing the toast.
		ListTabActivity b = dvdTab();
		clickMenu(b, R.id.item_scan);
		scanned(b, FILM, "EAN_13");
		Intent editor = shadowOf(b).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(FILM, editor.getStringExtra("ean"));
	}

	private static EditActivity editor() {
		return Robolectric.buildActivity(EditActivity.class,
				new Intent(app(), EditActivity.class).putExtra("mediatypeActivatedPosition", 1)).setup().get();
	}

	/** The editor's button fills in the title for the typed EAN (ean.bz, else ean-search.org). */
	@Test
	public void titleForTypedEan() {
		startApp();
		TestSupport.runAsyncTasksInline();
		EditActivity a = editor();
		EditText ean = (EditText) a.findViewById(R.id.editTextEan);
		EditText title = (EditText) a.findViewById(R.id.editTextTitle);
		View button = a.findViewById(R.id.buttonAutoUpdateTitle);
		ean.setText(FILM);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// The lookup finishes asynchronously, so the test waits for any text before comparing; the
		// title comes back with " (DVD)" appended.
		TestSupport.idleUntil("title", () -> title.getText().length() > 0);
		assertEquals("Midnight Orchard (DVD)", title.getText().toString());

		setPref("key_use_title_downloader_ean_bz", false);
		// With ean.bz turned off, this title can only come from ean-search.org.
		ean.setText(FILM_2);
		button.performClick();
		TestSupport.idleUntil("title", () -> title.getText().toString().startsWith("Harbour"));

		// Neither source knows UNKNOWN, so the only outcome is the toast that names the EAN.
		ean.setText(UNKNOWN);
		button.performClick();
		TestSupport.idleUntil("toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.toast_task_no_title_found, UNKNOWN), ShadowToast.getTextOfLatestToast());
	}

	/** A typed title lists the matching EANs with their covers; the picked EAN goes into the editor. */
	@Test
	public void eanForTypedTitle() {
		startApp();
		EditActivity edit = editor();
		((EditText) edit.findViewById(R.id.editTextTitle)).setText("Tidewater Station");
		edit.findViewById(R.id.buttonAutoUpdateEan).performClick();
		Intent select = shadowOf(edit).getNextStartedActivity();
		SelectEanActivity s = Robolectric.buildActivity(SelectEanActivity.class, select).setup().get();
		ListView list = (ListView) s.findViewById(android.R.id.list);
		TestSupport.idleUntil("EANs", () -> list.getAdapter().getCount() == 2);
		// Two services run, and afterwards both listed EANs have a cover file.
		assertEquals(2, TestSupport.runStartedServices());
		assertTrue(cover(SERIES_S1).exists() && cover("4099991000096").exists());
		// A ListView has no child views until it is measured and laid out; 480x800 leaves room for
		// both rows, so getChildAt(1) exists.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("Tidewater Station - Season 2", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText());
		TestSupport.idleUntil("cover shown", () -> showsImage((ImageView) list.getChildAt(1).findViewById(R.id.cover)));

		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The picked EAN is passed to the editor through receiveResult, with the request intent
		// that started the selection screen.
		shadowOf(edit).receiveResult(select, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals("4099991000096", ((EditText) edit.findViewById(R.id.editTextEan)).getText().toString());
		// Once an EAN is picked, the cover of the other listed EAN is deleted, while the picked
		// one is kept.
		TestSupport.idleUntil("unpicked cover deleted", () -> !cover(SERIES_S1).exists());
		assertTrue(cover("4099991000096").exists());

		// an "&" is part of the title: only the product with both words is listed
		edit = editor();
		((EditText) edit.findViewById(R.id.editTextTitle)).setText("Lanterns & Harbour");
		edit.findViewById(R.id.buttonAutoUpdateEan).performClick();
		s = Robolectric.buildActivity(SelectEanActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		ListView found = (ListView) s.findViewById(android.R.id.list);
		TestSupport.idleUntil("EANs", () -> found.getAdapter().getCount() > 0);
		assertEquals(1, found.getAdapter().getCount());
	}

	/** The settings show whether each title source is online; a source answering an error is offline. */
	@Test
	public void onlineCheckOfTitleSources() {
		startApp();
		// Set before the settings screen is built, so its check sees ean.bz answering 503.
		StubServices.answerError("www.ean.bz", 503);
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
		Preference eanBz = f.findPreference("key_use_title_downloader_ean_bz");
		Preference eanSearch = f.findPreference("key_use_title_downloader_ean_search_org");
		String online = a.getString(R.string.title_downloader_online);
		// Waits until ean-search.org shows the online text and ean.bz has any summary at all; only
		// then is ean.bz's summary checked against the offline text.
		TestSupport.idleUntil("check", () -> online.equals(String.valueOf(eanSearch.getSummary()))
				&& eanBz.getSummary() != null);
		assertEquals(a.getString(R.string.title_downloader_offline), eanBz.getSummary());
	}
}
