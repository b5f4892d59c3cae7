/*
 * Stores tags in the LABEL table, reads them with item counts through the TAGINFO view, and keeps
 * the links between tags and media, keyed by EAN, in MEDIA_LABEL. Besides add, get, list, search
 * and delete, it offers per-item relation helpers and keeps the FTS_FULLINFO full-text table in
 * line. deleteTagRelation drops an item's full-text rows, and updateFtsFullinfo copies them in
 * again from FULLINFO. addOrUpdate and delete notify the Android BackupManager; the relation
 * helpers do not.
 */
package ch.garrilin.barcodedvddb.db;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import ch.garrilin.barcodedvddb.model.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagDataSource extends AbstractDataSource<Long, Tag> {

    private static final String TABLE_NAME = "LABEL";
    private static final String VIEW_NAME = "TAGINFO";

    /**
     * fillData reads these by position 0, 1 and 2, so the order must stay in step with it.
     */
    private static final String[] columns = {
            "ID",
            "LABEL",
            "ITEMCOUNT"
    };
    
    private Context context;

    public TagDataSource(Context context) {
        super(context);
        this.context = context;
    }

    public void saveTagRelation(Tag entry, String ean) {
        ContentValues values = new ContentValues();

        values.put("LABEL_ID", entry.getId());
        values.put("EAN", ean);

        Log.d("TagDataSource", values.get("LABEL_ID") + " " + values.get("EAN"));

        // insert, unlike insertOrThrow, returns -1 on failure instead of throwing, so a failed
        // relation insert shows up only in the log and the call returns normally.
        database.insert("MEDIA_LABEL", null, values);
    }

    public void deleteTagRelation(String ean) {
        // Removes every tag link of this item at once, so any link that should stay has to be
        // saved again through saveTagRelation.
        database.delete("MEDIA_LABEL", "EAN=?", new String[]{ean});

        // Delete the FTS
        database.execSQL("DELETE FROM FTS_FULLINFO WHERE FTS_FULLINFO MATCH '" + Long.parseLong(ean) + "'");
    }

    public void updateFtsFullinfo(String ean) {
        // Copies the item's current rows from FULLINFO into FTS_FULLINFO, with DISTINCT collapsing
        // identical rows. Rows already in FTS_FULLINFO for this EAN are kept, and the insert adds
        // to them.
        database.execSQL("INSERT INTO FTS_FULLINFO SELECT DISTINCT * FROM FULLINFO WHERE EAN = " + Long.parseLong(ean));
    }

    @Override
    public boolean addOrUpdate(Tag entry) {
        boolean inserted = false;
        ContentValues values = new ContentValues();

        // get the tag name
        values.put("LABEL", entry.getName());

        try {
            // Updates only when the id is positive and TAGINFO has that row; otherwise inserts,
            // keeping a positive id and letting the database assign one for 0 or below. Returns
            // true only on insert.
            if (entry.getId() > 0 && get(entry.getId()) != null) {
                // update
                database.update(TABLE_NAME, values, "ID=?", new String[]{entry.getId() + ""});
            } else {
                // insert
                if (entry.getId() > 0) {
                    values.put("ID", entry.getId());
                }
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
    public Tag get(Long id) {
        return super.get(id, VIEW_NAME, columns);
    }

    /**
     * Gets the relations regarding to the given EAN.
     *
     * @param ean The media EAN
     * @return A list of tags
     */
    public List<Tag> getRelatedTags(String ean) {
        Cursor cursor = null;

        try {
            // get all entries from db
            String[] columnsRelations = {
                    "LABEL_ID",
                    "EAN",
            };

            cursor = database.query("MEDIA_LABEL", columnsRelations, "EAN=?", new String[]{ean}, null, null, null);

            List<Tag> relatedTags = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                // Each link costs one get on TAGINFO, so every tag returned also carries its item
                // count.
                relatedTags.add(get(cursor.getLong(0)));
            }

            // Sort them by name
            Collections.sort(relatedTags, new Comparator<Tag>() {
                @Override
                public int compare(Tag lhs, Tag rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });

            return relatedTags;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gets all relations for all items.
     *
     * @return A map with EAN as key and a list of relations for the respective item
     */
    public Map<String, List<Tag>> getAllRelatedTags() {
        Map<String, List<Tag>> relationMap = new HashMap<>();

        Cursor cursor = null;

        try {
            // The join yields one row per link, sorted by EAN, holding the tag id and name. Item
            // counts are not fetched, so these Tags use the two-argument constructor.
            String query = "SELECT LABEL.ID, LABEL.LABEL, MEDIA_LABEL.EAN FROM MEDIA_LABEL INNER JOIN LABEL ON MEDIA_LABEL.LABEL_ID = LABEL.ID ORDER BY MEDIA_LABEL.EAN ASC";
            cursor = database.rawQuery(query, null);

            while (cursor.moveToNext()) {
                // Pad the EAN to 13 digits with leading zeros
                StringBuilder key = new StringBuilder(cursor.getString(2));
                // The stored value can be shorter than 13 characters; padding makes every key 13
                // characters long, e.g. "123456789012" becomes "0123456789012". Longer values are
                // kept unchanged.
                while (key.length() < 13) {
                    key.insert(0, "0");
                }

                List<Tag> existList = relationMap.get(key.toString());

                if (existList == null) {
                    existList = new ArrayList<>(3);
                }

                existList.add(new Tag(cursor.getLong(0), cursor.getString(1)));
                // Putting the list back matters only on the first row for an EAN; later rows add
                // to the list that is already in the map.
                relationMap.put(key.toString(), existList);
            }

            return relationMap;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void delete(Long id) {
        // Delete all relations belonging to this label id
        database.delete("MEDIA_LABEL", "LABEL_ID=?", new String[]{id + ""});

        // Then delete the label
        super.delete(id, TABLE_NAME);

        // Remove the relation in FTS_FULLINFO
        database.delete("FTS_FULLINFO", "LABEL_ID=?", new String[]{id + ""});

        BackupManager bm = new BackupManager(context);
        bm.dataChanged();
    }

    @Override
    public List<Tag> getAll() {
        Cursor cursor = null;

        try {
            // get all entries from db
            cursor = database.query(VIEW_NAME, columns, null, null, null, null, "LABEL ASC");

            List<Tag> tagList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                // create new tag objects and fill them with the cursor data
                tagList.add(fillData(cursor));
            }

            return tagList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public List<Tag> search(String... queryArguments) {
        Cursor cursor = null;

        try {
            // get all matching entries from db
            cursor = database.query(VIEW_NAME, columns, "LABEL LIKE ?", new String[]{"%" + queryArguments[0] + "%"}, null, null, "LABEL ASC");

            List<Tag> tagList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                // create new tag objects and fill them with the cursor data
                tagList.add(fillData(cursor));
            }

            return tagList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Tag fillData(Cursor cursor) {
        return new Tag(cursor.getLong(0), cursor.getString(1), cursor.getInt(2));
    }
}
