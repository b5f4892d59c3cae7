/*
 * Robolectric tests open the settings screen the way a user does, from the last tile of the main
 * grid. They then tap preference rows by key and check what each tap stores in the default shared
 * preferences and which activity, service or dialog it starts. The storage size, the unused-image
 * size and the two title sources' online states are filled in in the background. The opening
 * helper therefore waits until all four summaries are set before a test goes on.
 */
package ch.garrilin.barcodedvddb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.adapter.ChangeLogAdapter;
import ch.garrilin.barcodedvddb.dialog.TmdbBulkImportDialogFragment;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.service.TmdbDownloadService;
import stubs.web.StubServices;

/** The settings screen and its side effects, and the changelog, started from the main grid. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	/**
	 * The same default preferences the screen writes to, so assertions read back what the taps
	 * stored.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The controller is kept so a test can drive the screen's lifecycle, as
	 * leftScreenHearsNoMoreSettings does when it pauses, stops and destroys it.
	 */
	private ActivityController<SettingsActivity> settingsScreen;
	private SettingsActivity settings;
	private PreferenceFragment fragment;

	@Before
	public void newProcess() {
		TestSupport.newProcess();
	}

	/** The user taps "Settings" on the main grid; the screen opens and its summaries are filled in. */
	private void openSettingsFromMainGrid() {
		StubServices.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.main_gridview);
		TestSupport.idleUntil("main grid", () -> grid.getAdapter() != null);
		// Settings is the last tile, so its position is the item count minus one.
		int position = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		settingsScreen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		settings = settingsScreen.get();
		// The preferences live in a PreferenceFragment placed in android.R.id.content; summary and
		// tap look them up through it.
		fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// the storage sizes and online states are worked out in the background
		TestSupport.idleUntil("summaries", () -> summary(SettingsFragment.KEY_PREF_STORAGE_SIZE) != null
				&& summary(SettingsFragment.KEY_PREF_STORAGE_DELETE_UNUSED) != null
				&& summary(SettingsFragment.KEY_PREF_USE_TITLE_DOWNLOADER_EAN_BZ) != null
				&& summary(SettingsFragment.KEY_PREF_USE_TITLE_DOWNLOADER_EAN_SEARCH_ORG) != null);
	}

	private String summary(String key) {
		CharSequence s = fragment.findPreference(key).getSummary();
		// A summary not yet set stays null, which is what the wait in openSettingsFromMainGrid
		// checks for.
		return s == null ? null : s.toString();
	}

	/** Taps the row of the preference in the settings list. */
	private void tap(String key) {
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The row is matched by identity with the Preference object, since the adapter's items
			// are the preferences themselves. A real row view is passed so the click goes through
			// as a user's would.
			if (adapter.getItem(i) == fragment.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				// Idling the main looper runs what the click posts, such as showing a dialog or
				// starting an activity, before the caller checks.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key whose preference is not in the list fails the test here instead of the tap
		// silently doing nothing.
		throw new AssertionError(key + " is not on the settings screen");
	}

	private Intent nextStartedActivity() {
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void settingsAreStoredWithTheirSideEffects() throws Exception {
		File root = new File(app.getCacheDir(), "mbms-settings");
		new File(root, "images").mkdirs();
		try (RandomAccessFile image = new RandomAccessFile(new File(root, "images/4000000000001.jpg"), "rw")) {
			// 1536 bytes are 1.5 × 1024, so both the storage size and the unused-image size read
			// "1.5 KB".
			image.setLength(1536);
		}
		// The storage location points at this directory before the screen opens, so its summary
		// shows the path and the sizes count only the one image.
		prefs.edit().putString(SettingsFragment.KEY_PREF_STORAGE_LOCATION, root.getPath()).commit();

		openSettingsFromMainGrid();
		assertEquals(root.getPath(), summary(SettingsFragment.KEY_PREF_STORAGE_LOCATION));
		assertEquals("1.5 KB", summary(SettingsFragment.KEY_PREF_STORAGE_SIZE));
		// no product owns the cover, so it can be deleted
		assertEquals("1.5 KB", summary(SettingsFragment.KEY_PREF_STORAGE_DELETE_UNUSED));
		assertEquals(app.getString(R.string.title_downloader_online), summary(SettingsFragment.KEY_PREF_USE_TITLE_DOWNLOADER_EAN_BZ));
		assertEquals(app.getString(R.string.title_downloader_online), summary(SettingsFragment.KEY_PREF_USE_TITLE_DOWNLOADER_EAN_SEARCH_ORG));

		// grid view and slide-in menu: stored, and the main screen starts afresh in a new task
		for (String key : new String[] {SettingsFragment.KEY_PREF_SHOW_GRID_LAYOUT, SettingsFragment.KEY_PREF_USE_SLIDEIN_MENU}) {
			tap(key);
			assertTrue(prefs.getBoolean(key, false));
			Intent restart = nextStartedActivity();
			assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
			// The restart intent carries FLAG_ACTIVITY_CLEAR_TASK, so the main screen starts fresh
			// with the old task cleared.
			assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		}

		// TMDb on: the bulk import is offered; yes starts it
		tap(SettingsFragment.KEY_PREF_ENABLE_TMDB_DOWNLOAD);
		assertTrue(prefs.getBoolean(SettingsFragment.KEY_PREF_ENABLE_TMDB_DOWNLOAD, false));
		// The bulk import question is a TmdbBulkImportDialogFragment tagged with the
		// preference_enable_tmdb_download string; its positive button starts TmdbDownloadService.
		TmdbBulkImportDialogFragment ask = (TmdbBulkImportDialogFragment) settings.getFragmentManager()
				.findFragmentByTag(app.getString(R.string.preference_enable_tmdb_download));
		((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(TmdbDownloadService.class.getName(),
				shadowOf(settings).getNextStartedService().getComponent().getClassName());

		// a plain setting is just stored
		tap("key_allow_ean_edit");
		assertTrue(prefs.getBoolean("key_allow_ean_edit", false));

		// the storage entries open their screens; up leads back to the main screen
		tap(SettingsFragment.KEY_PREF_STORAGE_LOCATION);
		assertEquals(StorageDirChooserActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		tap(SettingsFragment.KEY_PREF_STORAGE_DELETE_UNUSED);
		assertEquals(DeleteUnusedImagesActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		settings.onNavigateUp();
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void switchingTmdbOffAsksNothing() {
		prefs.edit().putBoolean(SettingsFragment.KEY_PREF_ENABLE_TMDB_DOWNLOAD, true).commit();
		openSettingsFromMainGrid();
		tap(SettingsFragment.KEY_PREF_ENABLE_TMDB_DOWNLOAD);
		assertFalse(prefs.getBoolean(SettingsFragment.KEY_PREF_ENABLE_TMDB_DOWNLOAD, true));
		// Turning TMDb off leaves no import question in the fragment manager, and nothing is
		// started.
		assertNull(settings.getFragmentManager().findFragmentByTag(app.getString(R.string.preference_enable_tmdb_download)));
		assertNull(nextStartedActivity());
	}

	/** After the screen is left, a setting stored elsewhere (as a backup restore does) reaches it no more. */
	@Test
	public void leftScreenHearsNoMoreSettings() {
		openSettingsFromMainGrid();
		// After destroy, the commit below must go through with no screen left to update; only the
		// written value is checked.
		settingsScreen.pause().stop().destroy();
		prefs.edit().putBoolean("key_show_dvd", false).commit();
		assertFalse(prefs.getBoolean("key_show_dvd", true));
	}

	@Test
	public void titleSourcesShowOfflineWithoutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, both title sources show the offline text instead of the online
		// one.
		shadowOf(cm).setActiveNetworkInfo(null);
		openSettingsFromMainGrid();
		assertEquals(app.getString(R.string.title_downloader_offline), summary(SettingsFragment.KEY_PREF_USE_TITLE_DOWNLOADER_EAN_BZ));
		assertEquals(app.getString(R.string.title_downloader_offline), summary(SettingsFragment.KEY_PREF_USE_TITLE_DOWNLOADER_EAN_SEARCH_ORG));
	}

	@Test
	public void changelogListsEveryVersionNewestFirst() {
		openSettingsFromMainGrid();
		tap(SettingsFragment.KEY_PREF_CHANGELOG);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ListView list = dialog.getListView();
		assertTrue(list.getAdapter() instanceof ChangeLogAdapter);
		// Each adapter item is one version of the changelog, the newest at position 0.
		assertEquals(17, list.getAdapter().getCount());

		// v1.21.3 has bug fixes only, v1.21.0 both kinds
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("v1.21.3", ((TextView) newest.findViewById(R.id.version)).getText().toString());
		// A version with no feature strings hides its features block.
		assertEquals(View.GONE, newest.findViewById(R.id.features).getVisibility());
		LinearLayout fixes = (LinearLayout) newest.findViewById(R.id.bugfixes);
		assertEquals(app.getString(R.string.changelog_bugfixes), ((TextView) fixes.getChildAt(0)).getText().toString());
		// Child 0 of the bug-fix block is its heading, so the block holds one view per string of
		// the version's bug-fix array, plus one.
		assertEquals(app.getResources().getStringArray(R.array.b_1_21_3).length + 1, fixes.getChildCount());
		// Passing the first row as convertView checks that the adapter rebinds a recycled row.
		// Position 3's version and features must replace what v1.21.3 left there.
		View both = list.getAdapter().getView(3, newest, list);
		assertEquals("v1.21.0", ((TextView) both.findViewById(R.id.version)).getText().toString());
		assertEquals(app.getResources().getStringArray(R.array.f_1_21_0).length + 1,
				((LinearLayout) both.findViewById(R.id.features)).getChildCount());
	}
}
