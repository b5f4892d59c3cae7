/*
 * Base class for table-backed data sources. Every subclass instance shares one static
 * SQLiteDbConnector, created on the first construction. open() stores a writable database in the
 * instance field, so it must run before the protected get and delete helpers. Those helpers match
 * rows on the ID column, and get hands the first matching row to the subclass's fillData.
 * populateFtsTable rebuilds FTS_FULLINFO from FULLINFO, either on the caller's thread or on a new
 * one.
 */
package ch.garrilin.barcodedvddb.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ch.garrilin.barcodedvddb.model.Model;

import java.util.List;

public abstract class AbstractDataSource<X, E extends Model> {

	/**
	 * Static, so every data source uses the same connector; closeConnector nulls it, and the next
	 * constructor then creates a new one.
	 */
	private static      SQLiteDbConnector connector;
	protected           SQLiteDatabase    database;
	protected           Context           context;

	public AbstractDataSource(Context context) {
		if (connector == null) {
			// The application context is used because the static connector outlives any single
			// caller's context.
			connector = new SQLiteDbConnector(context.getApplicationContext());
		}
		this.context = context;
	}

	public final void open() throws SQLException {
		database = connector.getWritableDatabase();
	}

	public final void close() throws SQLException {
	}

	public static final void closeConnector() throws SQLException {
		if (connector == null) {
			return;
		}
		connector.close();
		connector = null;
	}

	protected final E get(X id, String tableName, String[] columns) {
		Cursor cursor = null;
		try {
			// The id becomes text by string concatenation, so a Long 42 is passed as "42".
			cursor = database.query(tableName, columns, "ID=?", new String[]{id + ""}, null, null, null);
			// No match gives null; with several matches, only the first row is mapped.
			if (cursor.getCount() <= 0) {
				return null;
			}
			cursor.moveToFirst();
			return fillData(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	protected final void delete(X id, String tableName) {
		database.delete(tableName, "ID=?", new String[]{id + ""});
	}

	abstract boolean addOrUpdate(E entry);

	abstract E get(X id);

	abstract void delete(X id);

	abstract List<E> getAll();

	abstract List<E> search(String... queryArguments);

	abstract E fillData(Cursor cursor);

	/**
	 * When runAsync is true, the thread is started and not joined, so this method returns before
	 * the table is rebuilt.
	 */
	protected static final void populateFtsTable(final Context context, boolean runAsync) {
		if (runAsync) {
			Thread t = new Thread() {
				@Override
				public void run() {
					updateFtsTable(context);
				}
			};
			t.start();
		} else {
			updateFtsTable(context);
		}

	}

	private static final void updateFtsTable(Context context) {
		SQLiteDatabase db = connector.getWritableDatabase();
		// Clearing first, then copying DISTINCT rows, makes the FTS table a full copy of FULLINFO
		// after each call.
		db.execSQL("DELETE FROM FTS_FULLINFO");
		db.execSQL("INSERT INTO FTS_FULLINFO SELECT DISTINCT * FROM FULLINFO");
	}
}
