/*
 * Stores shelves in the SHELF table and reads them back through the SHELFINFO view, which also
 * supplies an item count per shelf. Writes go to the table and reads come from the view; getAll
 * and search turn each row into a Shelf through fillData, so its column positions must follow the
 * columns array. addOrUpdate and delete tell the Android BackupManager that data changed. delete
 * also detaches media and full-text rows from the removed shelf.
 */
package ch.garrilin.barcodedvddb.db;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ch.garrilin.barcodedvddb.model.Shelf;

import java.util.ArrayList;
import java.util.List;

public class ShelfDataSource extends AbstractDataSource<Long, Shelf> {

    private static final String TABLE_NAME = "SHELF";
    private static final String VIEW_NAME = "SHELFINFO";

    /**
     * Read order is ID, NAME, ITEMCOUNT; fillData reads positions 0, 1 and 2, so any reordering
     * here must be matched there.
     */
    private static final String[] columns = {
            "ID",
            "NAME",
            "ITEMCOUNT"
    };
    
    private Context context;

    public ShelfDataSource(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public boolean addOrUpdate(Shelf entry) {
        boolean inserted = false;
        ContentValues values = new ContentValues();

        // get the modification timestamp
        values.put("TS", System.currentTimeMillis());

        // get the shelf name
        values.put("NAME", entry.getName());

        try {
            // An existing row is updated only when the id is positive and the view lookup is not
            // null. A positive id with no row is inserted under that id, and an id of 0 or below
            // lets the database assign one. Example: id 7 absent from SHELFINFO inserts a row with
            // ID 7 and returns true; an update returns false.
            if (entry.getId() > 0 && get(entry.getId()) != null) {
                // update
                database.update(TABLE_NAME, values, "ID=?", new String[]{entry.getId() + ""});
            } else {
                // insert
                if (entry.getId() > 0) {
                    values.put("ID", entry.getId());
                }
                // insertOrThrow raises SQLException on a constraint failure such as a duplicate
                // ID; the finally block still signals the backup before the exception leaves the
                // method.
                database.insertOrThrow(TABLE_NAME, null, values);
                inserted = true;
            }
        } finally {
            BackupManager bm = new BackupManager(context);
            bm.dataChanged();
        }

        return inserted;
    }

    @Override
    public Shelf get(Long id) {
        return super.get(id, VIEW_NAME, columns);
    }

    @Override
    public void delete(Long id) {
        // Remove the shelf relation in MEDIA
        ContentValues values = new ContentValues();
        values.putNull("SHELF_ID");
        // The same values object, holding only a null SHELF_ID, is reused for the FTS_FULLINFO
        // update below, so media on this shelf end up with no shelf in both tables.
        database.update("MEDIA", values, "SHELF_ID=?", new String[]{id + ""});

        // Delete in table
        super.delete(id, TABLE_NAME);

        // Remove the shelf relation in FTS_FULLINFO
        database.update("FTS_FULLINFO", values, "SHELF_ID=?", new String[]{id + ""});

        BackupManager bm = new BackupManager(context);
        bm.dataChanged();
    }

    @Override
    public List<Shelf> getAll() {
        Cursor cursor = null;

        try {
            // get all entries from db
            cursor = database.query(VIEW_NAME, columns, null, null, null, null, "NAME ASC");

            List<Shelf> shelfList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                // create new shelf objects and fill them with the cursor data
                shelfList.add(fillData(cursor));
            }

            return shelfList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public List<Shelf> search(String... queryArguments) {
        Cursor cursor = null;

        try {
            // get all matching entries from db
            cursor = database.query(VIEW_NAME, columns, "NAME LIKE ?", new String[]{"%" + queryArguments[0] + "%"}, null, null, "NAME ASC");

            List<Shelf> shelfList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                // create new shelf objects and fill them with the cursor data
                shelfList.add(fillData(cursor));
            }

            return shelfList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Shelf fillData(Cursor cursor) {
        Shelf shelf = new Shelf(cursor.getLong(0), cursor.getString(1));
        shelf.setItemCount(cursor.getInt(2));

        return shelf;
    }
}
