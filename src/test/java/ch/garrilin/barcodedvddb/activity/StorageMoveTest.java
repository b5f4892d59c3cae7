/*
 * Drives the storage-folder move end to end under Robolectric. setUp starts a fresh app process
 * and the stubbed web services, then waits until the launcher activity has created the images
 * folder and hidden its splash. It then writes two cover files, one of them a folder deeper.
 * openChooser goes from the settings list to the folder chooser activity, and the tests work
 * through its dialog with find and ok. One test picks a sibling folder, confirms the move and runs
 * the started service, then checks the preference, the files, the removed old root and the done
 * notification; the other confirms the folder in use and checks that nothing happened.
 */
package ch.garrilin.barcodedvddb.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import stubs.web.StubServices;

/** Moving the storage folder from the settings, through the folder chooser, the move dialog and the service. */
@RunWith(RobolectricTestRunner.class)
public class StorageMoveTest {

	/**
	 * Written into both cover files in setUp and compared byte for byte after the move, so a copy
	 * that loses or alters data fails.
	 */
	private static final byte[] COVER = { 7, 7, 7 };

	private Application app;
	private File root;
	private File target;

	@Before
	public void setUp() throws IOException {
		TestSupport.newProcess();
		// the settings screen checks whether the title sites are online
		StubServices.start();
		app = RuntimeEnvironment.getApplication();
		// The app sets up root on start. target sits beside it, so after the chooser goes up one
		// level it is listed as a choice.
		root = new File(Environment.getExternalStorageDirectory(), "mbms");
		target = new File(Environment.getExternalStorageDirectory(), "moved");
		// Created before the app starts so the folder is there when the chooser lists its parent.
		target.mkdirs();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The cover files below are written inside root/images, so the test blocks until start-up
		// has made that folder and the splash is gone.
		TestSupport.idleUntil("start-up", () -> new File(root, "images").isDirectory()
				&& main.findViewById(R.id.splash_background).getVisibility() == View.GONE);
		Files.write(new File(root, "images/4099991000010.jpg").toPath(), COVER);
		// A nested folder checks that the move copies subfolders, not only top-level files.
		new File(root, "images/tmdb/910001").mkdirs();
		Files.write(new File(root, "images/tmdb/910001/poster.jpg").toPath(), COVER);
	}

	/** Opens the settings and taps the storage location, which opens the folder chooser. */
	private StorageDirChooserActivity openChooser() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Finds the row whose adapter item is the storage-location preference and clicks it
		// through the list, as a tap would.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == fragment.findPreference(SettingsFragment.KEY_PREF_STORAGE_LOCATION)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
		// Robolectric only records the started intent, so the chooser activity is built from it by
		// hand.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		return Robolectric.buildActivity(StorageDirChooserActivity.class, chooser).setup().get();
	}

	/** The first view of the class (and with the text, if given) in the tree. */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		// Depth-first search that returns the first match in child order. The text check casts to
		// Button, so a non-null text is only meaningful when the type searched for is a Button.
		if (type.isInstance(v) && (text == null || text.contentEquals(((Button) v).getText()))) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void ok(AlertDialog dialog) {
		// The main looper is idled after the click so whatever the dialog's handler queued has run
		// before the caller's next assertion.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void moveStorageToChosenFolder() throws IOException {
		StorageDirChooserActivity a = openChooser();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		View content = chooser.getWindow().getDecorView();
		// Up moves the chooser from root to its parent, the external storage folder, where the
		// moved folder sits.
		find(content, Button.class, "Up").performClick();
		ListView folders = find(content, ListView.class, null);
		// Adapter items are compared as folder names; the row named moved is selected before the
		// dialog is confirmed.
		for (int i = 0; i < folders.getCount(); i++) {
			if ("moved".equals(folders.getAdapter().getItem(i))) {
				folders.performItemClick(null, i, i);
			}
		}
		ok(chooser);

		AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
		// Both paths appear in the confirmation message with a trailing slash.
		assertEquals(app.getString(R.string.dialog_move_storage, root.getPath() + "/", target.getPath() + "/"),
				shadowOf(move).getMessage().toString());
		ok(move);
		assertTrue(a.isFinishing());
		// The move runs in a service; runStartedServices runs what was started, and the count
		// requires exactly one.
		assertEquals(1, TestSupport.runStartedServices());

		// The stored preference keeps the trailing slash, while getAppDataRootDir must resolve to
		// the target folder itself.
		assertEquals(target.getPath() + "/", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(SettingsFragment.KEY_PREF_STORAGE_LOCATION, null));
		assertEquals(target, SettingsFragment.getAppDataRootDir(app));
		assertArrayEquals(COVER, Files.readAllBytes(new File(target, "images/4099991000010.jpg").toPath()));
		assertArrayEquals(COVER, Files.readAllBytes(new File(target, "images/tmdb/910001/poster.jpg").toPath()));
		// The new folder gets a .nomedia file and the old root must be gone, so the move removes
		// the source after copying.
		assertTrue(new File(target, ".nomedia").exists());
		assertFalse(root.exists());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The completion notification is looked up by its fixed id; its text lines must be the
		// done message alone.
		Notification done = shadowOf(nm).getNotification(32246555);
		assertEquals(Arrays.asList(app.getString(R.string.notification_move_storage_done)),
				Arrays.asList(done.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
	}

	/** Choosing the folder in use closes the chooser without asking or moving anything. */
	@Test
	public void choosingTheSameFolderMovesNothing() {
		StorageDirChooserActivity a = openChooser();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ok(chooser);
		assertTrue(a.isFinishing());
		// The latest dialog is still the chooser, so no move confirmation was shown.
		assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(a).getNextStartedService());
		// No lock file in root and the cover still in place show that no move began.
		assertFalse(new File(root, ".lock").exists());
		assertTrue(new File(root, "images/4099991000010.jpg").exists());
	}
}
