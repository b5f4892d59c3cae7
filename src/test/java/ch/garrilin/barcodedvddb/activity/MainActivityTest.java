/*
 * Checks the start screen. The tests cover its grid of seven screens, the first start that seeds
 * the database, the upgrade path chosen by the stored "app.version" preference, and the slide-in
 * menu mode. Each test first resets static state, then starts MainActivity as a launcher would and
 * waits until the splash is hidden or the activity finishes.
 */
package ch.garrilin.barcodedvddb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		TestSupport.newProcess();
	}

	private MainActivity start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		final MainActivity a = c.get();
		// In slide-in mode the activity forwards to another screen and finishes instead of hiding
		// its splash, so either condition ends the wait.
		TestSupport.idleUntil("start-up", () -> a.isFinishing()
				|| a.findViewById(R.id.splash_background).getVisibility() == View.GONE);
		return a;
	}

	private static Class<?> startedBy(Activity a) {
		// Each call takes one intent off the activity's queue of started activities, so repeated
		// calls see successive starts.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : classOf(next);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The grid shows seven cells and each opens its screen. */
	@Test
	public void gridCellsOpenTheirScreens() {
		MainActivity a = start();
		GridView grid = (GridView) a.findViewById(R.id.main_gridview);
		Class<?>[] expected = { ListTabActivity.class, PersonListActivity.class, ShelfListActivity.class,
				MediaTypeListActivity.class, TagListActivity.class, ImportExportActivity.class,
				SettingsActivity.class };
		assertEquals(expected.length, grid.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			// Each click must start the cell's screen, in grid order.
			grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
			assertEquals(expected[i], startedBy(a));
		}
		assertFalse(a.isFinishing());
	}

	/** A first start creates the database, seeds the media types and stores the version. */
	@Test
	public void firstStartSeedsDatabase() {
		MainActivity a = start();
		// The latest dialog is the start-up progress dialog. It must be closed once start-up is
		// done.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.isShowing());
		assertEquals("1.21.3", PreferenceManager.getDefaultSharedPreferences(a).getString("app.version", null));
		MediaTypeDataSource ds = new MediaTypeDataSource(a);
		ds.open();
		// 41 media types are seeded; id 1 carries the name of the "all" tab.
		assertEquals(41, ds.getAll().size());
		assertEquals(a.getString(R.string.tab_all), ds.get(1L).getName());
	}

	/** An older stored version runs the upgrade with its own message; the same version starts straight away. */
	@Test
	public void upgradeAndPlainStart() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("app.version", "1.20.0").commit();
		MainActivity a = start();
		// The message names the new version, and the stored version is updated afterwards.
		assertEquals(a.getString(R.string.running_update_message, "1.21.3"),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals("1.21.3", PreferenceManager.getDefaultSharedPreferences(a).getString("app.version", null));

		// Clears the recorded dialogs, so the second start, with the version now current, must
		// show none.
		ShadowDialog.reset();
		start();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** With the slide-in menu the start opens the last screen; its menu opens, picks a screen, and back leaves. */
	@Test
	public void slideInMenu() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("key_use_slidein_menu", true).commit();
		MainActivity main = start();
		assertEquals(ListTabActivity.class, startedBy(main));
		// After forwarding, the start screen finishes.
		assertTrue(main.isFinishing());

		ShelfListActivity shelves = Robolectric.buildActivity(ShelfListActivity.class).setup().get();
		GridView menu = (GridView) shelves.findViewById(R.id.main_gridview);
		assertFalse(menu.isShown());
		// Navigating up opens the slide-in grid.
		shelves.onNavigateUp();
		assertTrue(menu.isShown());
		// the tag cell: the menu closes and the tag list opens after the close animation
		menu.performItemClick(null, 4, menu.getAdapter().getItemId(4));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(TagListActivity.class, startedBy(shelves));
		assertFalse(menu.isShown());

		shelves.onNavigateUp();
		// Back with the menu open finishes the screen.
		shelves.onBackPressed();
		assertTrue(shelves.isFinishing());
	}
}
