/*
 * Saves Person records in the PERSON table and reads them back through PERSONINFO, whose ITEMCOUNT
 * and MINLOANDATE columns come only from that source. fillData turns one row, in the order of
 * columns, into a Person and works out whether the person has overdue items. addOrUpdate and
 * delete tell Android's BackupManager that data changed.
 */
package ch.garrilin.barcodedvddb.db;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import ch.garrilin.barcodedvddb.model.Person;

import java.util.ArrayList;
import java.util.List;

public class PersonDataSource extends AbstractDataSource<Long, Person> {
	/**
	 * Kept for the BackupManager calls after writes.
	 */
	private Context context;
    /**
     * fillData reads by index, so this order must match it: ITEMCOUNT is 5, MAXLOANDAYS 6 and
     * MINLOANDATE 7.
     */
    private static final String[] columns = {
    	"ID",
    	"FIRSTNAME", 
    	"SECONDNAME",
    	"MAIL", 
    	"PHONE",
    	"ITEMCOUNT",
    	"MAXLOANDAYS",
    	"MINLOANDATE",
    };
	
	public PersonDataSource(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Inserts when the id is 0 or negative, or when get finds no row for a positive id; otherwise
	 * it updates the row with that id. Only the insert path returns true. TS gets the current time
	 * on both paths, and the finally block signals the backup even when the database call throws.
	 */
	public boolean addOrUpdate(Person entry) {
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("TS", System.currentTimeMillis());
		values.put("FIRSTNAME", entry.getFirstName());
		if (entry.getSecondName() == null) {
			values.putNull("SECONDNAME");			
		} else {
			values.put("SECONDNAME", entry.getSecondName());
		}
		if (entry.geteMailAddress() == null) {
			values.putNull("MAIL");		
		} else {
			values.put("MAIL", entry.geteMailAddress());
		}
		if (entry.getPhoneNumber() == null) {
			values.putNull("PHONE");			
		} else {
			values.put("PHONE", entry.getPhoneNumber());
		}
		values.put("MAXLOANDAYS", entry.getMaxLoanDays());
		// A positive id is kept on insert too, like for shelves and tags.
		if (entry.getId() > 0) {
			values.put("ID", entry.getId()); 
		}
		try {
			if (entry.getId() <= 0 || get(entry.getId()) == null) { // Insert
				database.insert("PERSON", null, values);
				result = true;
			} else { // Update
				database.update("PERSON", values, "ID = ?", 
					new String[] {"" + entry.getId()});
			}
		} finally {
			BackupManager bm = new BackupManager(context);
			bm.dataChanged();
		}
		return result;
	}
	
	/**
	 * Returns null when no row has this id; otherwise the first matching row goes through
	 * fillData.
	 */
	public Person get(Long id) {
		Cursor cursor = null;
		try {
    		cursor = database.query("PERSONINFO", columns, "ID=?", 
    				new String[] { "" + id }, null, null, null);
    		if (cursor.getCount() > 0) {
    			cursor.moveToFirst();
    			return fillData(cursor);
    		} else {
    			return null;
    		}
		} finally {
	    	if (cursor != null) {
	    		cursor.close();
	    	}			
		}
		
	}
	
	public void delete(Long id) {
		database.delete("PERSON", "ID=?", new String[] { "" + id });
		BackupManager bm = new BackupManager(context);
		bm.dataChanged();
	}

	/**
	 * The list is sized to the row count up front and sorted by first name, then second name.
	 */
	public List<Person> getAll() {
		Cursor cursor = null;
		try {
    		cursor = database.query("PERSONINFO", columns, null, null, null, null, 
    				"FIRSTNAME, SECONDNAME ASC");
    		List<Person> list = new ArrayList<Person>(cursor.getCount());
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
	
	/**
	 * Only queryArguments[0] is used, wrapped in % so it matches anywhere in either name; "ar"
	 * finds any first or second name containing "ar". Results sort by second name, then first. An
	 * empty argument array throws ArrayIndexOutOfBoundsException.
	 */
	public List<Person> search(String... queryArguments) {
		Cursor cursor = null;
		try {
    		cursor = database.query("PERSONINFO", columns,
    				"FIRSTNAME LIKE ? OR SECONDNAME LIKE ?", 
    				new String [] {"%" + queryArguments[0] + "%", "%" + queryArguments[0] + "%"}, 
    				null, null, "SECONDNAME, FIRSTNAME ASC");
    		List<Person> list = new ArrayList<Person>(cursor.getCount());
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
	public Person fillData(Cursor cursor) {
		Person person = new Person(
			cursor.getLong(0),
			cursor.getString(1), 
			cursor.getString(2),
			cursor.getString(3),
			cursor.getString(4));
		person.setLoanedItemCount(cursor.getInt(5));
		person.setMaxLoanDays(cursor.getInt(6));
		long firstLoanDate = cursor.getLong(7);
		long firstLoanDue = firstLoanDate + person.getMaxLoanDays() * DateUtils.DAY_IN_MILLIS;
		// A person without loans has no earliest loan date (NULL) and is never overdue.
		if (!cursor.isNull(7) && firstLoanDue < System.currentTimeMillis()) {
			person.setHasOverdueItems(true);
		} else {
			person.setHasOverdueItems(false);
		}
		return person;
	}


}
