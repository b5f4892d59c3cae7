/*
 * Maps MediaType objects to MEDIATYPE rows, keyed by a Long ID. Deletion is soft: delete writes a
 * timestamp to DELETED. get(Long) and getAll hide soft-deleted rows; get(String) does not check
 * for them. addOrUpdate picks update or insert by the sign of the ID. fillData reads columns by
 * position and turns a stored logo resource name into a drawable ID through the context.
 */
package ch.garrilin.barcodedvddb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import ch.garrilin.barcodedvddb.model.ContentType;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.ProductType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaTypeDataSource extends AbstractDataSource<Long, MediaType>{

	private static final String     TABLE_NAME = "MEDIATYPE";
	/**
	 * The order must match the indexes fillData reads: 3 is LOGORESOURCENAME, 10 is DELETED.
	 */
	private static final String[]  COLUMNS    = {
		"ID", "NAME", "ORDERVALUE", "LOGORESOURCENAME",
		"LOGOFILE", "PRODUCTTYPE",
		"ACTIVATED", "CONTENTTYPE", 
		"ISDELETABLE", "FORCETEXT", "DELETED"
	};

	public MediaTypeDataSource(Context context) {
		super(context);
	}
	
	public int getNextOrder() {
		// Order values 1, 2 and 5 give 6. An aggregate without GROUP BY returns one row even on an
		// empty table, where the expression is NULL.
		String query = "SELECT MAX(ORDERVALUE) + 1 AS NEXTORDERVALUE FROM " + TABLE_NAME;
		int retValue = 0;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(query, null);
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				retValue = cursor.getInt(0);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return retValue;
	}

	@Override
	public boolean addOrUpdate(MediaType entry) {
		boolean retValue = false;
		ContentValues values = new ContentValues();
		values.put("ORDERVALUE", entry.getOrder());
		values.put("NAME", entry.getName());		
		// Enums are stored by ordinal, so reordering ContentType or ProductType constants changes
		// how existing rows read back.
		values.put("CONTENTTYPE", entry.getContentType().ordinal());
		if(entry.isActivated()) {
			values.put("ACTIVATED", 1);
		} else {
			values.put("ACTIVATED", 0);
		}
		if(entry.isDeletable()) {
			values.put("ISDELETABLE", 1);
		} else {
			values.put("ISDELETABLE", 0);
		}
		if(entry.isForceText()) {
			values.put("FORCETEXT", 1);
		} else {
			values.put("FORCETEXT", 0);
		}

		if(entry.getProductType() != null) {
			values.put("PRODUCTTYPE", entry.getProductType().ordinal());
		} else {
			values.putNull("PRODUCTTYPE");
		}
		if(entry.getFileLogo() != null) {
			values.put("LOGOFILE", entry.getFileLogo().getAbsolutePath());
		} else {
			values.putNull("LOGOFILE");
		}
		if(entry.getResourceLogoName() != null) {
			values.put("LOGORESOURCENAME", entry.getResourceLogoName());
		} else {
			values.putNull("LOGORESOURCENAME");
		}
		// Every save clears DELETED, so saving a soft-deleted type makes it visible again.
		values.putNull("DELETED");

		// A positive id means update. If no row matched, the type is inserted under that ID (an
		// import keeps the ids its products refer to). This branch always returns false.
		if(entry.getId() > 0) {
			values.put("ID", entry.getId());
			int count = database.update(TABLE_NAME, values, 
					"ID=?", new String[]{entry.getId() + ""});
			Log.d("MTDS", "Updated " + count + " with ID: " + entry.toString());
			if (count == 0) {
				database.insert(TABLE_NAME, null, values);
				Log.d("MTDS", "Insert: " + entry.toString());
			}
		} else {
			// ID is not put in the values here, so SQLite assigns one; the new ID is not written
			// back to entry.
			try {
				database.insertOrThrow(TABLE_NAME, null, values);
				Log.d("MTDS", "Insert: " + entry.toString());
			}
			catch (SQLException e) {
				// Here the ID is 0 or negative, so with ID 0 the update targets and writes ID 0.
				values.put("ID", entry.getId());
				Log.d("MTDS", "Updated after Exception: " + entry.toString());
				database.update(TABLE_NAME, values, 
						"ID=?", new String[]{entry.getId() + ""});
				Log.d("MTDS", "Updated after Exception done: " + entry.toString());
			}

			// True after either the insert or the fallback update.
			retValue = true;
		}
		return retValue;
	}

	@Override
	public MediaType get(Long id) {
		MediaType mt = super.get(id, TABLE_NAME, COLUMNS);
		// A soft-deleted type is reported as null, the same as a missing one.
		if(mt != null && mt.isDeleted()) {
			mt = null;
		}
		return mt;
	}

	/**
	 * Matches on NAME without excluding DELETED rows, and returns the first row if names repeat.
	 */
	public MediaType get(String name) {
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, COLUMNS, "NAME=?",
					new String[]{name + ""}, null, null, null);
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				return fillData(cursor);
			} else {
				return null;
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void delete(Long id) {
		// Goes through get(Long), so a type that is already soft-deleted or not deletable is left
		// untouched.
		MediaType mt = get(id);
		if(mt != null && mt.isDeletable()) {
			// soft delete: only mark the row as deleted
			ContentValues values = new ContentValues();
			// A timestamp in milliseconds; any non-null value marks the row deleted.
			values.put("DELETED", System.currentTimeMillis());
			database.update(TABLE_NAME, values,
					"ID = ?", new String[]{id+""});		
		}
	}

	@Override
	public List<MediaType> getAll() {
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, COLUMNS, 
					"DELETED IS NULL",
					null, null, null, "ORDERVALUE ASC");
			List<MediaType> list = new ArrayList<>(cursor.getCount());
			while(cursor.moveToNext()) {
				MediaType mt = fillData(cursor);
				if(mt != null && !mt.isDeleted()) {
					list.add(mt);			
				}
			}
			return list;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public List<MediaType> search(String... queryArguments) {
		return null;
	}

	@Override
	public MediaType fillData(Cursor cursor) {
		MediaType mt = new MediaType();
		mt.setId(cursor.getLong(0));
		mt.setName(cursor.getString(1));
		mt.setOrder(cursor.getInt(2));
		if(!cursor.isNull(3)) {
			mt.setResourceLogoName(cursor.getString(3));
			// getIdentifier returns 0 when no drawable has that name.
			mt.setResourceLogoId(context.getResources().getIdentifier(cursor.getString(3), "drawable", context.getPackageName()));
		}
		if(!cursor.isNull(4)) {
			mt.setFileLogo(new File(cursor.getString(4)));
		}
		if(!cursor.isNull(5)) {
			mt.setProductType(ProductType.valueOf(cursor.getInt(5)));
		}
		// Only a stored 1 sets these flags; any other value leaves the object's own default.
		if(cursor.getInt(6) == 1) {
			mt.setActivated(true);
		}
		// CONTENTTYPE is read without a null check, unlike the optional columns above.
		mt.setContentType(ContentType.valueOf(cursor.getInt(7)));

		if(cursor.getInt(8) == 1) {
			mt.setDeletable(true);
		}
		if(cursor.getInt(9) == 1) {
			mt.setForceText(true);
		}
		if(!cursor.isNull(10)) {
			mt.setDeleted(true);
		}
		return mt;
	}
}
