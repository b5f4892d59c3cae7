/*
 * Stores Google Books volumes in GOOGLE_BOOKS, one row per string book ID. addOrUpdate flattens a
 * Book and its VolumeInfo into columns and joins list fields with commas. After every write it
 * rebuilds the full-text table synchronously. fillData reverses the mapping by column position.
 * delete removes the row and clears the matching GOOGLE_BOOK_ID in FTS_FULLINFO.
 */
package ch.garrilin.barcodedvddb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ch.garrilin.barcodedvddb.googlebooks.model.Book;
import ch.garrilin.barcodedvddb.googlebooks.model.ImageLink;
import ch.garrilin.barcodedvddb.googlebooks.model.VolumeInfo;

import java.util.Arrays;
import java.util.List;

public class BooksDataSource extends AbstractDataSource<String, Book>{

	private static final String       TABLE_NAME = "GOOGLE_BOOKS";
	/**
	 * The position of each name must match the index fillData reads: 0 is ID, 3 is AUTHORS, 17 is
	 * INFOLINK.
	 */
	private static final String[]     columns    = {"ID", "TITLE",
			"SUBTITLE", "AUTHORS",
			"PUBLISHER", "PUBLISHED_DATE", "PAGECOUNT", "MAINCATEGORY",
			"CATEGORIES", "RATING",
			"RATING_COUNT", "LANGUAGE", "IMAGE_S", "IMAGE_M"
				 , "IMAGE_L", "IMAGE_XL", "DESCRIPTION", "INFOLINK"};

	public BooksDataSource(Context context) {
		super(context);
	}

	@Override
	public boolean addOrUpdate(Book entry) {
		VolumeInfo info = entry.getVolumeInfo();
		ContentValues values = new ContentValues();

		//FTS table
		ContentValues ftsValues = new ContentValues();

		values.put("ID", entry.getId());

		values.put("TITLE", info.getTitle());

		values.put("SUBTITLE", info.getSubtitle());
		ftsValues.put("GOOGLE_BOOKS_SUBTITLE", info.getSubtitle());
		// With no author list, AUTHORS is left out of the values, so an update keeps the stored
		// authors.
		if(info.getAuthors() != null) {
			String authors = getListAsString(info.getAuthors());
			values.put("AUTHORS", authors);
			ftsValues.put("GOOGLE_BOOKS_AUTHORS", authors);
		}

		values.put("PUBLISHER", info.getPublisher());
		ftsValues.put("GOOGLE_BOOKS_PUBLISHER", info.getPublisher());

		values.put("PUBLISHED_DATE", info.getPublishedDate());
		values.put("PAGECOUNT", info.getPageCount());
		values.put("MAINCATEGORY", info.getMainCategory());
		// An empty category list is skipped as well; otherwise it would be stored as "".
		if(info.getCategories() != null && !info.getCategories().isEmpty()) {
			values.put("CATEGORIES", getListAsString(info.getCategories()));
		}
		values.put("RATING", info.getAverageRating());
		values.put("RATING_COUNT", info.getRatingCount());
		values.put("LANGUAGE", info.getLanguage());
		if(info.getImageLinks() != null) {
			values.put("IMAGE_S", info.getImageLinks().getSmall());
			values.put("IMAGE_M", info.getImageLinks().getMedium());
			values.put("IMAGE_L", info.getImageLinks().getLarge());
			values.put("IMAGE_XL", info.getImageLinks().getExtraLarge());
		}
		values.put("DESCRIPTION", info.getDescription());
		if(info.getInfoLink() != null) {
			values.put("INFOLINK", info.getInfoLink());			
		}

		// Stays false when the row already existed and was updated, so callers can tell a new book
		// from an existing one.
		boolean retValue = false;
		try {
			try {
				// insertOrThrow throws on a constraint conflict such as an existing ID, and any
				// exception here falls through to an update by ID.
				database.insertOrThrow(TABLE_NAME, null, values);
				retValue = true;
			} catch(Exception e) {
				database.update(TABLE_NAME, values,
						"ID=?", new String[]{entry.getId() + ""});
			}
		} finally {
			// This is in finally, so the FTS rebuild runs even if the update throws. It runs
			// synchronously, so searches see the change once this method returns.
			populateFtsTable(context, false);
		}		

		return retValue;
	}

	@Override
	public Book get(String id) {
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, columns, "ID = ?",
					new String[]{id}, null, null, null);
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
	public void delete(String id) {
		super.delete(id, TABLE_NAME);
		ContentValues values = new ContentValues();
		values.putNull("GOOGLE_BOOK_ID");
		database.update("FTS_FULLINFO", values,
				"GOOGLE_BOOK_ID=?", new String[]{id.toString()});
	}

	@Override
	public List<Book> getAll() {
		return null;
	}

	@Override
	public List<Book> search(String... queryArguments) {
		return null;
	}

	@Override
	public Book fillData(Cursor cursor) {
		Book b = new Book();
		VolumeInfo i = new VolumeInfo();
		b.setVolumeInfo(i);
		// Each index follows the order of the columns array.
		b.setId(cursor.getString(0));
		i.setTitle(cursor.getString(1));
		i.setSubtitle(cursor.getString(2));
		i.setAuthors(getStringAsList(cursor.getString(3)));
		i.setPublisher(cursor.getString(4));
		i.setPublishedDate(cursor.getString(5));
		i.setPageCount(cursor.getInt(6));
		i.setMainCategory(cursor.getString(7));
		i.setCategories(getStringAsList(cursor.getString(8)));
		i.setAverageRating(cursor.getDouble(9));
		i.setRatingCount(cursor.getLong(10));
		i.setLanguage(cursor.getString(11));
		// An ImageLink object is attached even when all four image columns are null.
		ImageLink imageLinks = new ImageLink();
		
		imageLinks.setSmall(cursor.getString(12));
		imageLinks.setMedium(cursor.getString(13));
		imageLinks.setLarge(cursor.getString(14));
		imageLinks.setExtraLarge(cursor.getString(15));
		i.setImageLinks(imageLinks);
		i.setDescription(cursor.getString(16));
		i.setInfoLink(cursor.getString(17));
		return b;
	}

	/**
	 * Joins with a bare comma, so ["A","B"] becomes "A,B" and an empty list becomes "". A name
	 * that itself contains a comma is read back as two entries.
	 */
	private static String getListAsString(List<String> list) {
		StringBuilder sb = new StringBuilder();
		boolean firstDone = false;
		for(String tok: list) {
			if(!firstDone) {
				firstDone = true;
			} else {
				sb.append(",");
			}
			sb.append(tok);
		}

		return sb.toString();
	}

	/**
	 * Null gives null. "A,B" gives a fixed-size list ["A","B"] that rejects add and remove, and ""
	 * gives a list with one empty string.
	 */
	private static List<String> getStringAsList(String s) {
		List<String> retList = null;
		if(s != null) {
			String[] tokens = s.split(",");
			retList = Arrays.asList(tokens);
		}
		return retList;
	} 

}
