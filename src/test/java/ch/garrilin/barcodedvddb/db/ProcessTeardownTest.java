package ch.garrilin.barcodedvddb.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessTeardownTest {

	/** The end of the process closes the shared connection; a later data source opens a new one. */
	@Test
	public void terminateClosesSharedConnection() {
		ShelfDataSource shelves = new ShelfDataSource(RuntimeEnvironment.getApplication());
		shelves.open();
		SQLiteDatabase db = shelves.database;
		assertTrue(db.isOpen());
		RuntimeEnvironment.getApplication().onTerminate();
		assertFalse(db.isOpen());
		TagDataSource tags = new TagDataSource(RuntimeEnvironment.getApplication());
		tags.open();
		assertTrue(tags.database.isOpen());
	}
}
