/*
 * Stores UpgradeConfig rows (ID, NAME, VALUE) in the UPGRADECONFIG table through the database
 * handle inherited from AbstractDataSource. addOrUpdate checks with get whether a row exists to
 * choose between update and insert. getAll and search turn each cursor row into an object through
 * fillData, and get and delete hand off to the base-class helpers.
 */
package ch.garrilin.barcodedvddb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ch.garrilin.barcodedvddb.model.UpgradeConfig;

import java.util.ArrayList;
import java.util.List;

public class UpgradeConfigDataSource extends AbstractDataSource<Long, UpgradeConfig> {

	private static final String TABLE_NAME = "UPGRADECONFIG";
	/**
	 * fillData reads by position, so this order must stay ID, NAME, VALUE.
	 */
	private static final String[] columns = { "ID", "NAME", "VALUE" };
	
	public UpgradeConfigDataSource(Context context) {
		super(context);
	}

	@Override
	public boolean addOrUpdate(UpgradeConfig entry) {
		
		boolean retValue = false;
		
		ContentValues values = new ContentValues();
		values.put("VALUE", entry.getValue());
		values.put("NAME", entry.getName());
		
		// An update needs a positive id with an existing row. Id 5 with no row is inserted with ID
		// 5 kept; id 0 lets the database assign one.
		if(entry.getId() > 0 && get(entry.getId()) != null) {
			database.update(TABLE_NAME, values, "ID=?", new String[] { entry.getId() + "" });
		} else {
			if(entry.getId() > 0) {
				values.put("ID", entry.getId());
			}
			database.insertOrThrow(TABLE_NAME, null, values);
			retValue = true;
		}
		
		return retValue;
	}

	@Override
	public UpgradeConfig get(Long id) {
		return super.get(id, TABLE_NAME, columns);
	}

	@Override
	public void delete(Long id) {
		super.delete(id, TABLE_NAME);
	}

	@Override
	public List<UpgradeConfig> getAll() {
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, columns, null, null, null, null, null);
			List<UpgradeConfig> list = new ArrayList<UpgradeConfig>(cursor.getCount());
			
			while (cursor.moveToNext()) {
				list.add(fillData(cursor));
			}
					
			return list;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public List<UpgradeConfig> search(String... queryArguments) {
		Cursor cursor = null;
		try {
			// Only the first argument is used, as a substring match sorted by name; calling with
			// no arguments throws ArrayIndexOutOfBoundsException.
			cursor = database.query(TABLE_NAME, columns,
										"NAME LIKE ?",
										new String[] { "%" + queryArguments[0] + "%" },
										null,
										null,
										"NAME ASC"
			);
			List<UpgradeConfig> list = new ArrayList<UpgradeConfig>(cursor.getCount());
			
			while (cursor.moveToNext()) {
				list.add(fillData(cursor));
			}
					
			return list;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public UpgradeConfig fillData(Cursor cursor) {
		return new UpgradeConfig(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
	}
	
}
