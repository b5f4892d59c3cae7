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
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.MainActivity;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.PersonListContent;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfContent;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.db.TagContent;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.fragment.DVDListFragment;
import ch.garrilin.barcodedvddb.fragment.PositionAwareFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.model.Tag;
import ch.garrilin.barcodedvddb.task.AsyncDataLoader;

/** Set-up shared by the product screen tests: the first start, data stored as the app stores it, menus, rows. */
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
		set(MainActivity.class, "firstRun", true);
		set(AsyncDataLoader.class, "isRefreshNecessary", true);
		set(AsyncDataLoader.class, "isSearchRefreshNecessary", true);
		set(ListTabActivity.class, "currentTab", 0);
		((SparseIntArray) get(ListTabActivity.class, "titleCount")).clear();
		set(DvdListContent.class, "instance", null);
		((List<?>) get(DvdListContent.class, "ITEMS")).clear();
		((Map<?, ?>) get(DvdListContent.class, "ITEM_MAP")).clear();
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
		return ((TextView) row(list, position).findViewById(viewId)).getText().toString();
	}

	public static String titles(AbsListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			sb.append(i == 0 ? "" : ",").append(rowText(list, i, R.id.row_label));
		}
		return sb.toString();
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

	private static Object get(Class<?> c, String name) throws Exception {
		return get(null, c, name);
	}

	private static Object get(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
