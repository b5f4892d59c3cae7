package ch.garrilin.barcodedvddb.db;

import android.content.Context;
import android.database.Cursor;

import ch.garrilin.barcodedvddb.model.Model;

import java.util.List;

/**
 * Reads the view LASTUPDATED, the newest TS of PERSON, SHELF and MEDIA, for the backup agent. It
 * holds no entries, so the overrides do nothing and keep package-private access.
 */
public class BackupDataSource extends AbstractDataSource<Long, Model> {

	private static final String VIEW_NAME = "LASTUPDATED";
	private static final String[] columns = { "TS" };

	public BackupDataSource(Context context) {
		super(context);
	}

	/**
	 * Null when no table has a timestamp yet.
	 */
	public Long getLastUpdatedTimestamp() {
		Cursor cursor = null;
		try {
			cursor = database.query(VIEW_NAME, columns, null, null, null, null, null);
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getLong(0);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	boolean addOrUpdate(Model entry) {
		return false;
	}

	@Override
	Model get(Long id) {
		return null;
	}

	@Override
	void delete(Long id) {

	}

	@Override
	List<Model> getAll() {
		return null;
	}

	@Override
	List<Model> search(String... queryArguments) {
		return null;
	}

	@Override
	Model fillData(Cursor cursor) {
		return null;
	}
}
