package ch.garrilin.barcodedvddb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.db.AbstractDataSource;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.model.MediaType;

/** Steps shared by the person, shelf, tag and media type screen tests, taken as a user does. */
final class OrganizeScreensSupport {

	/** The scanner app's action. */
	static final String SCAN = "com.google.zxing.client.android.SCAN";

	private OrganizeScreensSupport() {
	}

	/** In a new process, starts the app from the launcher and waits until it has set up the database. */
	static MainActivity startApp() {
		TestSupport.newProcess();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		TestSupport.idleUntil("first start", () -> PreferenceManager.getDefaultSharedPreferences(main)
				.contains("app.version"));
		return main;
	}

	/** Taps the main grid's cell with this background and starts the screen it opens. */
	static <T extends Activity> T openFromGrid(MainActivity main, int cell, Class<T> screen) {
		return turnableFromGrid(main, cell, screen).get();
	}

	/** As openFromGrid, but gives the screen's controller, so that the screen can be turned (recreated). */
	static <T extends Activity> ActivityController<T> turnableFromGrid(MainActivity main, int cell, Class<T> screen) {
		GridView grid = (GridView) main.findViewById(R.id.main_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItemId(i) == cell) {
				grid.performItemClick(null, i, cell);
			}
		}
		ActivityController<T> c = Robolectric.buildActivity(screen, next(main, screen)).setup();
		idle();
		return c;
	}

	/** Opens a list screen from the grid, taps its row and builds the details screen it starts. */
	static <T extends Activity> ActivityController<T> openRow(MainActivity main, int cell,
			Class<? extends Activity> listScreen, int row, Class<T> detailScreen) {
		Activity listed = openFromGrid(main, cell, listScreen);
		ListView list = (ListView) listed.findViewById(android.R.id.list);
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		ActivityController<T> c = Robolectric.buildActivity(detailScreen, next(listed, detailScreen)).setup();
		idle();
		return c;
	}

	/** The screen the activity started last, checked to be of the given class. */
	static Intent next(Activity from, Class<?> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return a;
	}

	/** Clicks the item titled so of the options menu (as onCreateOptionsMenu builds it); its android:onClick runs. */
	static void clickOption(Activity a, int title) {
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (a.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				invoke(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no menu item " + a.getString(title));
	}

	/** Long-presses the rows, which starts the list's action bar, and returns that action mode. */
	static ActionMode checkRows(AbsListView list, int... rows) {
		for (int row : rows) {
			list.setItemChecked(row, true);
		}
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertNotNull("no action bar", mode);
		return mode;
	}

	/** Clicks an item of the action bar. */
	static void clickAction(ActionMode mode, int id) {
		invoke(mode.getMenu().findItem(id));
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the dialog shown last. */
	static void answerDialog(int button) {
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private static void invoke(MenuItem item) {
		assertNotNull(item);
		ReflectionHelpers.callInstanceMethod(item, "invoke");
		idle();
	}

	/** Installs a barcode scanner app, as zxing's IntentIntegrator looks for it. */
	static void installScanner() {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android",
				"com.google.zxing.client.android.CaptureActivity");
		IntentFilter filter = new IntentFilter(SCAN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
	}

	/** Checks that the scanner was started and hands its result back to the activity. */
	static void scanned(Activity a, String code, String format) {
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(SCAN, scan == null ? null : scan.getAction());
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
		idle();
	}

	/** The EAN of the product download the app started last, or null. */
	static String startedDownload() {
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return service == null ? null : service.getStringExtra("ean");
	}

	/** Waits until no thread runs code of the class (the details screens load their products on own threads). */
	static void settle(Class<?> owner) {
		TestSupport.idleUntil("threads of " + owner.getSimpleName(), () -> Thread.getAllStackTraces().values().stream()
				.flatMap(Arrays::stream).noneMatch(e -> e.getClassName().startsWith(owner.getName())));
		idle();
	}

	/**
	 * Opens the first row's details screen while a products reload holds the shared products' lock (a slow
	 * reload), and leaves the screen before the screen's own reloads run; returns the crashes meanwhile.
	 */
	static java.util.List<Throwable> leaveDetailsWhileReloading(MainActivity main, int cell,
			Class<? extends Activity> listScreen, Class<? extends Activity> detailScreen, Class<?> fragment) {
		return TestSupport.crashesDuring(() -> {
			synchronized (DvdListContent.class) {
				openRow(main, cell, listScreen, 0, detailScreen).pause().stop().destroy();
			}
			settle(fragment);
		});
	}

	/** Types the text into the edit field. */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The text of a view in the list's row as the list shows it. */
	static String row(ListView list, int row, int id) {
		return text(list.getAdapter().getView(row, null, list), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static <T extends AbstractDataSource<?, ?>> T open(T dataSource) {
		dataSource.open();
		return dataSource;
	}

	static MediaType mediaType(long id) {
		MediaType mt = new MediaType();
		mt.setId(id);
		return mt;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
