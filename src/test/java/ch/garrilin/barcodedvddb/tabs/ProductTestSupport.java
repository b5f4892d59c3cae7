package ch.garrilin.barcodedvddb.tabs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.*;
import android.widget.*;

import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.*;

import ch.garrilin.barcodedvddb.*;
import ch.garrilin.barcodedvddb.activity.MainActivity;
import ch.garrilin.barcodedvddb.db.*;
import ch.garrilin.barcodedvddb.fragment.*;
import ch.garrilin.barcodedvddb.model.*;
import ch.garrilin.barcodedvddb.task.AsyncDataLoader;

/** Set-up of the product screen tests: first start, data stored as the app stores it, menus, rows. */
public final class ProductTestSupport {

	/** Media type ids of the first start: 1 "all", then one per ProductType (2 DVD, 3 Blu-ray, ...). */
	public static final long DVD = 2, BD = 3;

	private ProductTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's caches are statics, kept by Robolectric from test to test; then MainActivity's first start. */
	public static MainActivity seed() throws Exception {
		// Loads that an earlier test's screens still have queued end first, so none refills the caches below.
		java.util.concurrent.FutureTask<Void> queued = new java.util.concurrent.FutureTask<>(() -> null);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(queued);
		queued.get(20, java.util.concurrent.TimeUnit.SECONDS);
		set(MainActivity.class, "firstRun", true);
		set(AsyncDataLoader.class, "isRefreshNecessary", true);
		set(AsyncDataLoader.class, "isSearchRefreshNecessary", true);
		set(ListTabActivity.class, "currentTab", 0);
		((SparseIntArray) get(null, ListTabActivity.class, "titleCount")).clear();
		set(DvdListContent.class, "instance", null);
		((List<?>) get(null, DvdListContent.class, "ITEMS")).clear();
		((Map<?, ?>) get(null, DvdListContent.class, "ITEM_MAP")).clear();
		PersonListContent.getInstance().removeAllItems();
		ShelfContent.getInstance().removeAllItems();
		TagContent.getInstance().removeAllItems();
		PositionAwareFragment.POSITION_MAP.clear();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idleUntil("first start", () -> PreferenceManager.getDefaultSharedPreferences(main)
				.contains("app.version"));
		return main;
	}

	public static void pref(String key) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, true).commit();
	}

	/** Stores an activated media type without product type or logo, as a CSV import stores one; returns its id. */
	public static long typeWithoutProductType(String name) {
		MediaType type = new MediaType();
		type.setName(name);
		type.setOrder(99);
		type.setActivated(true);
		MediaTypeDataSource types = new MediaTypeDataSource(app());
		types.open();
		types.addOrUpdate(type);
		return types.get(name).getId();
	}

	public static Product product(String ean, String title, long mediaTypeId) {
		MediaType mt = new MediaType();
		mt.setId(mediaTypeId);
		return new Product(Long.parseLong(ean), title, mt);
	}

	/** Stores the product as the app does (MEDIA row with its search entry), then its tags. */
	public static void save(Product p, Tag... tags) {
		ProductDataSource ds = new ProductDataSource(app());
		ds.open();
		ds.addOrUpdate(p);
		TagDataSource tds = new TagDataSource(app());
		tds.open();
		if (tags.length > 0) {
			tds.deleteTagRelation(p.getEan());
			for (Tag t : tags) {
				tds.saveTagRelation(t, p.getEan());
			}
			tds.updateFtsFullinfo(p.getEan());
		}
	}

	public static Product stored(String ean) {
		ProductDataSource ds = new ProductDataSource(app());
		ds.open();
		return ds.get(ean);
	}

	/** Shelves, persons and tags are listed by name: create them in that order. */
	public static Shelf shelf(String name) {
		ShelfDataSource ds = new ShelfDataSource(app());
		ds.open();
		ds.addOrUpdate(new Shelf(0, name));
		List<Shelf> all = ds.getAll();
		return all.get(all.size() - 1);
	}

	public static Person person(String first, String second, int maxLoanDays) {
		PersonDataSource ds = new PersonDataSource(app());
		ds.open();
		ds.addOrUpdate(new Person(0, first, second, null, null, maxLoanDays));
		List<Person> all = ds.getAll();
		return all.get(all.size() - 1);
	}

	public static Tag tag(String name) {
		TagDataSource ds = new TagDataSource(app());
		ds.open();
		ds.addOrUpdate(new Tag(0, name));
		List<Tag> all = ds.getAll();
		return all.get(all.size() - 1);
	}

	/** Time passes: the product's loan started that many days (and an hour) ago. */
	public static void loanedDaysAgo(String ean, int days) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("barcodeDvd.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE MEDIA SET LOANDATE=? WHERE EAN=?",
				new Object[] {System.currentTimeMillis() - days * 86400000L - 3600000L, Long.parseLong(ean)});
		db.close();
	}

	public static ListTabActivity openList(Intent intent) {
		ListTabActivity a = Robolectric.buildActivity(ListTabActivity.class, intent).setup().get();
		TestSupport.idleUntil("tab 0", () -> tab(a, 0) != null);
		return a;
	}

	/** Waits until the tab shows the titles; returns its list (or grid). */
	public static AbsListView shown(ListTabActivity a, int tab, String titles) {
		TestSupport.idleUntil("tab " + tab + " showing " + titles,
				() -> tab(a, tab) != null && titles.equals(titles(tab(a, tab))));
		return tab(a, tab);
	}

	/** The list or grid of the tab, null while its page is not built. */
	public static AbsListView tab(ListTabActivity a, int position) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getView() != null && f.getArguments().getInt("position") == position) {
				return f instanceof DVDListFragment ? ((DVDListFragment) f).getListView()
						: (AbsListView) f.getView().findViewById(R.id.grid_fragment_layout);
			}
		}
		return null;
	}

	/** The row (or grid cell) the list shows at the position. */
	public static View row(AbsListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	public static String rowText(AbsListView list, int position, int viewId) {
		return text(row(list, position), viewId);
	}

	public static String titles(AbsListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			sb.append(i == 0 ? "" : ",").append(rowText(list, i, R.id.row_label));
		}
		return sb.toString();
	}

	public static String tagNames(Product p) {
		StringBuilder sb = new StringBuilder();
		for (Tag t : p.getTags()) {
			sb.append(sb.length() > 0 ? "," : "").append(t.getName());
		}
		return sb.toString();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A button of the latest alert dialog (its handler runs on the main looper). */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** The options menu as the action bar builds it (activity and fragment items, android:onClick wired). */
	public static Menu menu(Activity a) {
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	public static void click(Menu menu, int itemId) {
		if (!menu.performIdentifierAction(itemId, 0)) {
			throw new AssertionError("no menu item " + itemId);
		}
		idle();
	}

	/** Long-press checks of the rows (contextual action bar), then a tap on its item. */
	public static void bulk(AbsListView list, int itemId, int... positions) throws Exception {
		for (int p : positions) {
			list.setItemChecked(p, true);
		}
		click(((ActionMode) get(list, AbsListView.class, "mChoiceActionMode")).getMenu(), itemId);
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Object get(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
