package ch.garrilin.barcodedvddb.tabs;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.MainActivity;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.PersonListContent;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfContent;
import ch.garrilin.barcodedvddb.db.TagContent;
import ch.garrilin.barcodedvddb.fragment.PositionAwareFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.task.AsyncDataLoader;

/** Shared set-up of the product screen tests (issue 3). */
public final class ProductTestSupport {

	private ProductTestSupport() {
	}

	/** The app keeps its caches in statics; Robolectric keeps them from test to test, a new process would not. */
	public static void resetStatics() throws Exception {
		set(MainActivity.class, "firstRun", true);
		set(AsyncDataLoader.class, "isRefreshNecessary", true);
		set(AsyncDataLoader.class, "isSearchRefreshNecessary", true);
		set(AsyncDataLoader.class, "lastQuery", null);
		set(ListTabActivity.class, "currentTab", 0);
		((SparseIntArray) get(ListTabActivity.class, "titleCount")).clear();
		DvdListContent.getInstance(new MediaTypeDataSource(RuntimeEnvironment.getApplication())).removeAllItems();
		PersonListContent.getInstance().removeAllItems();
		ShelfContent.getInstance().removeAllItems();
		TagContent.getInstance().removeAllItems();
		PositionAwareFragment.POSITION_MAP.clear();
	}

	/** Waits until MainActivity's first start has created the database and the media types. */
	public static void waitForSeeding(Activity main) {
		TestSupport.idleUntil("first start", () -> PreferenceManager.getDefaultSharedPreferences(main)
				.contains("app.version"));
	}

	public static Product addProduct(String ean, String title, long mediaTypeId, Shelf shelf) {
		ProductDataSource ds = new ProductDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		MediaType mt = new MediaType();
		mt.setId(mediaTypeId);
		Product p = new Product(Long.parseLong(ean), title, mt, shelf);
		ds.addOrUpdate(p);
		ds.close();
		return p;
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
