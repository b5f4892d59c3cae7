/*
 * Checks the storage part of the settings against a known set of image files: the size of
 * everything below the storage folder, the size of the images nothing refers to, and deleting
 * those. setUp starts the app, waits until the images folder exists, stores one film with a TMDb
 * id and one actor linked to that id, and then writes eleven-hundred-byte-step files whose sizes
 * make each expected total a plain sum. Both tests open the settings through openSettings, which
 * must run before summary is called.
 */
package ch.garrilin.barcodedvddb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.DeleteUnusedImagesActivity;
import ch.garrilin.barcodedvddb.activity.MainActivity;
import ch.garrilin.barcodedvddb.activity.SettingsActivity;
import ch.garrilin.barcodedvddb.adapter.CsvArrayAdapter;
import ch.garrilin.barcodedvddb.db.AbstractDataSource;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.Product;
import stubs.web.StubServices;

/**
 * The settings show the size of the storage and of the images no product refers to any
 * more; the delete entry removes exactly those.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteUnusedImagesTest {

	/** Images a product refers to: its cover, its TMDb folder and the picture of its film's cast. */
	private static final String[] USED = { "4099991000010.jpg", "tmdb/910001/p.jpg", "tmdb/cast/pUsed.jpg" };
	/**
	 * No stored product refers to any of these: the cover's EAN, the TMDb id 999 and the TheTVDB
	 * id are never added, and no actor row names pOld.jpg.
	 */
	private static final String[] UNUSED = { "4099991000027.jpg", "tmdb/999/p.jpg", "thetvdb/700001/b.jpg",
			"tmdb/cast/pOld.jpg" };

	/**
	 * The images folder below the app data root; each written path is relative to it.
	 */
	private Application app;
	private File images;
	/**
	 * Set by openSettings; summary reads fragment, so it fails until openSettings has run.
	 */
	private SettingsActivity settings;
	private PreferenceFragment fragment;

	@Before
	public void setUp() throws IOException {
		TestSupport.newProcess();
		StubServices.start();
		app = RuntimeEnvironment.getApplication();
		images = new File(SettingsFragment.getAppDataRootDir(app), "images");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Files can only be written once the images folder exists, and the products are added only
		// after the splash is gone.
		TestSupport.idleUntil("start-up", () -> images.isDirectory()
				&& main.findViewById(R.id.splash_background).getVisibility() == View.GONE);

		MediaTypeDataSource mts = new MediaTypeDataSource(app);
		mts.open();
		ProductDataSource products = new ProductDataSource(app);
		products.open();
		Product film = new Product(4099991000010L, "Midnight Orchard", mts.get(2L));
		film.setTmdbId(910001L);
		products.addOrUpdate(film);
		// The data sources' own database helper, taken from AbstractDataSource's static field, so
		// the actor rows go into the same database the app reads.
		SQLiteOpenHelper db = ReflectionHelpers.getStaticField(AbstractDataSource.class, "connector");
		// The profile path '/pUsed.jpg' matches the file tmdb/cast/pUsed.jpg, and the TMDB_ACTOR
		// row ties this actor to TMDb id 910001, the film's id, so this cast picture counts as
		// used.
		db.getWritableDatabase().execSQL("INSERT INTO ACTOR (ID, NAME, PROFILEPATH) VALUES (1, 'Ada', '/pUsed.jpg')");
		db.getWritableDatabase().execSQL("INSERT INTO TMDB_ACTOR (TMDB_ID, ACTOR_ID, CHARACTER, ACTOR_ORDER) VALUES (910001, 1, 'Lena', 0)");

		// sizes 100, 200, ... bytes; cover.jpg is no numbered cover and never counts as unused
		int size = 100;
		// The order fixes the sizes: USED gets 100, 200 and 300 bytes, UNUSED 400 to 700, and
		// cover.jpg 800.
		for (String name : concat(USED, UNUSED, new String[] { "cover.jpg" })) {
			File f = new File(images, name);
			// Creates subfolders such as tmdb/910001 and tmdb/cast before the write.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[size]);
			size += 100;
		}
	}

	private static String[] concat(String[]... arrays) {
		return Arrays.stream(arrays).flatMap(Arrays::stream).toArray(String[]::new);
	}

	/**
	 * Gives null while the fragment has not yet set a summary, which is the condition openSettings
	 * waits on.
	 */
	private String summary(String key) {
		CharSequence s = fragment.findPreference(key).getSummary();
		return s == null ? null : s.toString();
	}

	private void openSettings() {
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// The two size summaries are not there straight after setup, so the looper is idled until
		// both are set.
		TestSupport.idleUntil("sizes", () -> summary(SettingsFragment.KEY_PREF_STORAGE_SIZE) != null
				&& summary(SettingsFragment.KEY_PREF_STORAGE_DELETE_UNUSED) != null);
	}

	/** All files below the storage folder count for its size; the unused images for the reclaimable size. */
	@Test
	public void settingsShowStorageAndUnusedSizes() {
		openSettings();
		// All eight files, cover.jpg included: 3600 bytes.
		assertEquals(CsvArrayAdapter.humanReadableByteCount(100 + 200 + 300 + 400 + 500 + 600 + 700 + 800),
				summary(SettingsFragment.KEY_PREF_STORAGE_SIZE));
		// Only the four UNUSED files: 400 + 500 + 600 + 700 = 2200 bytes.
		assertEquals(CsvArrayAdapter.humanReadableByteCount(400 + 500 + 600 + 700),
				summary(SettingsFragment.KEY_PREF_STORAGE_DELETE_UNUSED));
	}

	/** The settings entry asks, deletes only the images no product refers to, and the size goes to 0. */
	@Test
	public void deleteUnusedImagesFromSettings() {
		openSettings();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Finds the preference's row by identity in the list adapter and clicks it, as a tap
		// would.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == fragment.findPreference(SettingsFragment.KEY_PREF_STORAGE_DELETE_UNUSED)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
		// The click starts an activity; its intent is used to build DeleteUnusedImagesActivity.
		Intent started = shadowOf(settings).getNextStartedActivity();
		// a turn of the device keeps the one question
		DeleteUnusedImagesActivity a = Robolectric.buildActivity(DeleteUnusedImagesActivity.class, started).setup().recreate().get();
		// Exactly one fragment after recreate, so the confirmation dialog is not shown twice.
		assertEquals(1, a.getFragmentManager().getFragments().size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the button's click handling run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// The confirmation starts one service, which runs here.
		assertEquals(1, TestSupport.runStartedServices());

		for (String name : USED) {
			assertTrue(name, new File(images, name).exists());
		}
		for (String name : UNUSED) {
			assertFalse(name, new File(images, name).exists());
		}
		// The folder left empty by removing tmdb/999/p.jpg is gone as well.
		assertFalse(new File(images, "tmdb/999").exists());
		assertTrue(new File(images, "cover.jpg").exists());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(345356);
		// The notification under this id carries a single text line, the done message.
		assertEquals(Arrays.asList(app.getString(R.string.notification_delete_unused_images_done)),
				Arrays.asList(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		// the service's broadcast makes the open settings count again
		String none = CsvArrayAdapter.humanReadableByteCount(0);
		// Polls until the still-open settings show 0 bytes for the unused images.
		TestSupport.idleUntil("new size", () -> none.equals(summary(SettingsFragment.KEY_PREF_STORAGE_DELETE_UNUSED)));
	}
}
