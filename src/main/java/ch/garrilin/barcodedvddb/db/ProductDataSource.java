/*
 * Stores Product objects in an SQLite database through the `database` handle inherited from the
 * parent class. Each write goes to MEDIA and is mirrored into the FTS_FULLINFO full-text table, so
 * search sees it. Reads select the `columns` array from MEDIA_INFO or FTS_FULLINFO, and fillData
 * decodes each row by column position. A row carries only a media type id, so callers swap in the
 * full MediaType from MediaTypeDataSource and attach tags from TagDataSource. addOrUpdate and
 * delete also notify Android's BackupManager.
 */
package ch.garrilin.barcodedvddb.db;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;

import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.model.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProductDataSource extends AbstractDataSource<String, Product> {

	/**
	 * Column order matters: fillData reads the cursor by position (0 is EAN, 18 SHELF_NAME, 20 to
	 * 23 the loaner, 24 MAXLOANDAYS, 30 PRIZE), so adding or reordering a name here shifts every
	 * index there.
	 */
	private static final String[] columns = {
			"EAN",
			"TITLE",
			"DISCTYPE",
			"SHELF_ID",
			"LOAN_ID",
			"LOANDATE",
			"TS",
			"TMDB_ID",
			"IMDB_ID",
			"TMDB_QUERY_TS",
      "TVSERIES_OR_COLLECTION",
      "FORCE_QUERY_TMDB",
      "THETVDB_ID",
      "THETVDB_SEASON_NUMBER",
      "ISTVSHOW",
      "GOOGLE_BOOK_ID",
      "DONTQUERY",
      "GALLERY_IMAGE_URL",
      "SHELF_NAME",
      "PERSON_ID",
      "PERSON_FIRSTNAME",
      "PERSON_SECONDNAME",
      "PERSON_MAIL",
      "PERSON_PHONE",
      "MAXLOANDAYS",
      "NOTES",
      "MUSICBRAINZ_RELEASE_ID",
      "RATING",
      "CREATED",
      "PURCHASED",
      "PRIZE"
  };

	/**
	 * Kept so helper data sources and BackupManager can be created after construction.
	 */
	private Context context;

	public ProductDataSource(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Tries an insert first; when it throws, as on an existing EAN, it updates the MEDIA and
	 * FTS_FULLINFO rows instead. Returns true only after a successful insert. Most unset fields
	 * are written as NULL, but TITLE, TMDB_QUERY_TS and PRIZE are left out when unset, so an
	 * update keeps their stored values.
	 */
	@Override
	public boolean addOrUpdate(Product entry) {
	  ContentValues values = new ContentValues();
    long now = System.currentTimeMillis();
	  // A product with no creation time gets the current time.
	  if (entry.getCreated() == null) {
      values.put("CREATED", now);
    } else {
      values.put("CREATED", entry.getCreated().getTime());
    }
    values.put("TS", now);
		values.put("EAN", entry.getEanNumber());

		if (entry.getTitle() != null) {
			values.put("TITLE", entry.getTitle());
		}
		if (entry.getMediaType() != null) {
			values.put("DISCTYPE", entry.getMediaType().getId());
		} else {
			// Without a media type the row is filed under the id derived from ProductType.OTHER,
			// the same fallback moveProductsToMedia uses.
			values.put("DISCTYPE", ProductType.OTHER.ordinal()+2);
		}
		// A shelf is stored only if its name is not the empty string; a null name still counts as
		// a shelf.
		if (entry.getShelf() != null && (entry.getShelf().getName() == null || ! entry.getShelf().getName().equals(""))) {
			values.put("SHELF_ID", entry.getShelf().getId());
		} else {
			values.putNull("SHELF_ID");
		}
		// Same rule for the loaner, judged by the first name.
		if (entry.getLoaner() != null && (entry.getLoaner().getFirstName() == null || ! entry.getLoaner().getFirstName().equals(""))) {
      // check if it's a new loaner -> set loanDate
      Product currentEntry = get(entry.getEan());
      // LOAN_ID and LOANDATE are written only when no product or no loaner is stored, or the
      // loaner id differs, so saving again with the same loaner keeps the original loan date.
      if (currentEntry == null
          || (currentEntry != null && currentEntry.getLoaner() == null)
          || (currentEntry != null && currentEntry.getLoaner() != null && (currentEntry.getLoaner().getId() != entry.getLoaner().getId()))) {
        // new loaner => set new loan date
        values.put("LOAN_ID", entry.getLoaner().getId());
        values.put("LOANDATE", System.currentTimeMillis());
      }
		} else {
			// Removing the loaner clears both loan columns together, so no stale loan date is left
			// behind.
			values.putNull("LOAN_ID");
			values.putNull("LOANDATE");
		}
    if (entry.getTmdbId() != null) {
      values.put("TMDB_ID", entry.getTmdbId());
    } else {
      values.putNull("TMDB_ID");
    }
    if (entry.getImdbId() != null) {
      values.put("IMDB_ID", entry.getImdbId());
    } else {
      values.putNull("IMDB_ID");
    }

    if (entry.getTmdbQueryTimestamp() != null) {
      values.put("TMDB_QUERY_TS", entry.getTmdbQueryTimestamp().getTime());
    }

    // Boolean flags are stored as 1 or 0.
    if (entry.isTvSeriesOrCollection()) {
      values.put("TVSERIES_OR_COLLECTION", 1);
    } else {
      values.put("TVSERIES_OR_COLLECTION", 0);
    }

    if (entry.isTmdbForceQuery()) {
      values.put("FORCE_QUERY_TMDB", 1);
    } else {
      values.put("FORCE_QUERY_TMDB", 0);
    }

    if (entry.getTheTvDbId() != null) {
      values.put("THETVDB_ID", entry.getTheTvDbId());
    } else {
      values.putNull("THETVDB_ID");
    }
    if (entry.getTheTvDbSeasonNumber() != null) {
      values.put("THETVDB_SEASON_NUMBER", entry.getTheTvDbSeasonNumber());
    } else {
      values.putNull("THETVDB_SEASON_NUMBER");
    }


    if (entry.isTvShow()) {
      values.put("ISTVSHOW", 1);
    } else {
      values.put("ISTVSHOW", 0);
    }

    if (entry.getBookId() != null) {
      values.put("GOOGLE_BOOK_ID", entry.getBookId());
    } else {
      values.putNull("GOOGLE_BOOK_ID");
    }

    if (entry.isDontQuery()) {
      values.put("DONTQUERY", 1);
    } else {
      values.put("DONTQUERY", 0);
    }

    if (entry.getGalleryImageUrl() != null) {
      values.put("GALLERY_IMAGE_URL", entry.getGalleryImageUrl());
    } else {
      values.putNull("GALLERY_IMAGE_URL");
    }

    // An empty notes string is stored as NULL, so it reads back as unset rather than as empty
    // text.
    if (entry.getNotes() != null && ! entry.getNotes().isEmpty()) {
      values.put("NOTES", entry.getNotes());
    } else {
      values.putNull("NOTES");
    }

    if (entry.getMusicBrainzReleaseId() != null) {
      values.put("MUSICBRAINZ_RELEASE_ID", entry.getMusicBrainzReleaseId());
    }  else {
      values.putNull("MUSICBRAINZ_RELEASE_ID");
    }

    // A rating of zero or below means unrated and is stored as NULL.
    if (entry.getRating() > 0) {
      values.put("RATING", entry.getRating());
    }  else {
      values.putNull("RATING");
    }

    if (entry.getPurchased() != null) {
      values.put("PURCHASED", entry.getPurchased().getTime());
    }  else {
      values.putNull("PURCHASED");
    }

    // A prize of zero or below is not written at all, so it cannot clear a prize already stored.
    if (entry.getPrize() > 0.0) {
      values.put("PRIZE", entry.getPrize());
    }


		boolean retValue = false;

		try {
		  database.insertOrThrow("MEDIA", null, values);
		  // The full-text row is copied from FULLINFO right after the MEDIA insert, so the product
		  // is searchable at once. If this copy throws, the update branch runs on the row that was
		  // just inserted, and the method returns false.
		  database.execSQL("INSERT INTO FTS_FULLINFO SELECT DISTINCT * FROM FULLINFO WHERE EAN=" + entry.getEanNumber());
		  retValue = true;
		} catch (SQLException e) {
		  // Dropping CREATED keeps the existing row's original creation time.
		  values.remove("CREATED");
		  // catches primary key constraint violations
		  database.update("MEDIA", values, "EAN=?", new String [] {entry.getEan()});
		  // The full-text copy gets the same values, so search results match MEDIA.
		  database.update("FTS_FULLINFO", values, "EAN=?", new String [] {entry.getEanNumber()+""});
		}  finally {
      // Runs on both paths, so a backup is requested after any save attempt.
      BackupManager bm = new BackupManager(context);
      bm.dataChanged();
		}

    return retValue;
	}

	/**
	 * Returns null when no row has this EAN. The row gives only a media type id, so the full
	 * MediaType is looked up separately and tags are attached, each through a data source opened
	 * and closed here.
	 */
	@Override
	public Product get(String ean) {
	  Product p = null;
		Cursor cursor = null;
		try {
		  Log.d("ProductDataSource.get(ean)", "ean=" + ean);
			cursor = database.query("MEDIA_INFO", columns, "EAN = ?", new String [] {ean}, null, null, null);
			if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        p = fillData(cursor);
        MediaTypeDataSource mtds = new MediaTypeDataSource(context);
        mtds.open();
        p.setMediaType(mtds.get(p.getMediaType().getId()));
        mtds.close();

        TagDataSource tds = new TagDataSource(context);
        tds.open();
        p.setTags(tds.getRelatedTags(ean));
        tds.close();
      }
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    return p;
	}

	/**
	 * Matches the full-text entry by the EAN read as a number. A non-numeric ean makes
	 * Long.parseLong throw after the MEDIA row has already been deleted.
	 */
	@Override
	public void delete(String ean) {
	  database.delete("MEDIA", "EAN=?", new String [] {ean});
	  database.execSQL("DELETE FROM FTS_FULLINFO WHERE FTS_FULLINFO MATCH '" + Long.parseLong(ean) + "'");
    BackupManager bm = new BackupManager(context);
    bm.dataChanged();
	}

  /**
   * Loads all media types and tag links into maps once, before the query, so each row is completed
   * by map lookups instead of a call to get() per row. Results are ordered by TITLE.
   */
  @Override
  public List<Product> getAll() {
    MediaTypeDataSource mtds = new MediaTypeDataSource(context);
    mtds.open();
    List<MediaType> mtList = mtds.getAll();
    mtds.close();

    Map<Long,MediaType> mtMap = new HashMap<Long,MediaType>(mtList.size());
    for (MediaType mt : mtList) {
      mtMap.put(mt.getId(), mt);
    }

    TagDataSource tds = new TagDataSource(context);
    tds.open();
    Map<String, List<Tag>> tagMap = tds.getAllRelatedTags();
    tds.close();

    Cursor cursor = null;
    try {
      cursor = database.query("MEDIA_INFO", columns, null, null, null, null, "TITLE ASC");
      List<Product> list = new ArrayList<Product>(cursor.getCount());
      while (cursor.moveToNext()) {
        list.add(fillData(cursor, mtMap, tagMap));
      }
      return list;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Each EAN from UNRELATED_MOVIES goes through get(), which opens its own helper sources for
   * every product. An EAN with no MEDIA_INFO row adds null to the list.
   */
  public List<Product> getTmdbUnrelatedMovieList() {
    Cursor cursor = null;
    try {
      cursor = database.query("UNRELATED_MOVIES", new String [] {"EAN"}, null, null, null, null, null);
      List<Product> list = new ArrayList<Product>(cursor.getCount());
      while (cursor.moveToNext()) {
        Product p = get(cursor.getString(0));
        list.add(p);
      }
      return list;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns four sets in a fixed order that callers index by: padded EANs, TMDB ids, TheTVDB ids,
   * then cast profile paths. One cursor variable is reused and closed after each query, and the
   * finally block closes the last one.
   */
  public List<Set<String>> getRelatedImageIdLists() {
    List<Set<String>> list = new ArrayList<Set<String>>();
    Cursor cursor = null;
    try {
      cursor = database.query("RELATED_EAN_IDS", new String [] {"EAN"}, null, null, null, null, null);

      Set<String> set = new HashSet<String>(cursor.getCount());
      while (cursor.moveToNext()) {
        StringBuilder sb = new StringBuilder();
        sb.append(cursor.getLong(0));
        // EANs come back as numbers, so leading zeros are restored up to 13 digits; for example
        // 123456789012 (12 digits) becomes 0123456789012.
        if (sb.length() < 13) {
          for (int i=sb.length(); i<13; i++) {
            sb.insert(0, '0');
          }
        }
        set.add(sb.toString());
      }
      list.add(set);
      cursor.close();

      cursor = database.query("RELATED_TMDB_IDS", new String [] {"TMDB_ID"}, null, null, null, null, null);
      set = new HashSet<String>(cursor.getCount());
      while (cursor.moveToNext()) {
        set.add(Long.toString(cursor.getLong(0)));
      }
      list.add(set);
      cursor.close();

      cursor = database.query("RELATED_THETVDB_IDS", new String [] {"THETVDB_ID"}, null, null, null, null, null);
      set = new HashSet<String>(cursor.getCount());
      while (cursor.moveToNext()) {
        set.add(Long.toString(cursor.getLong(0)));
      }
      list.add(set);
      cursor.close();

      cursor = database.query("RELATED_CAST_IDS", new String [] {"PROFILEPATH"}, null, null, null, null, null);
      set = new HashSet<String>(cursor.getCount());
      while (cursor.moveToNext()) {
        set.add(cursor.getString(0));
      }
      list.add(set);

      return list;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Same pattern as getTmdbUnrelatedMovieList, reading from UNRELATED_BOOKS.
   */
  public List<Product> getUnrelatedBookList() {
    Cursor cursor = null;
    try {
      cursor = database.query("UNRELATED_BOOKS", new String [] {"EAN"}, null, null, null, null, null);
      List<Product> list = new ArrayList<Product>(cursor.getCount());
      while (cursor.moveToNext()) {
        Product p = get(cursor.getString(0));
        list.add(p);
      }
      return list;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Same pattern again, reading from UNRELATED_TVSHOWS.
   */
  public List<Product> getTheTvDbUnrelatedList() {
    Cursor cursor = null;
    try {
      cursor = database.query("UNRELATED_TVSHOWS", new String [] {"EAN"}, null, null, null, null, null);
      List<Product> list = new ArrayList<Product>(cursor.getCount());
      while (cursor.moveToNext()) {
        Product p = get(cursor.getString(0));
        list.add(p);
      }
      return list;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }


  /**
   * Only the first argument is used; appendWildcard turns it into a MATCH pattern for
   * FTS_FULLINFO. Rows pass through a HashSet to drop duplicates as Product's equals defines them,
   * so the returned order is the set's iteration order.
   */
  @Override
  public List<Product> search(String... queryArguments) {
    MediaTypeDataSource mtds = new MediaTypeDataSource(context);
    mtds.open();
    List<MediaType> mtList = mtds.getAll();
    mtds.close();

    Map<Long,MediaType> mtMap = new HashMap<Long,MediaType>(mtList.size());
    for (MediaType mt : mtList) {
      mtMap.put(mt.getId(), mt);
    }

    TagDataSource tds = new TagDataSource(context);
    tds.open();
    Map<String, List<Tag>> tagMap = tds.getAllRelatedTags();
    tds.close();

    Cursor cursor = null;
    try {
      long start = System.currentTimeMillis();
      cursor = database.query("FTS_FULLINFO", columns, "FTS_FULLINFO MATCH ?", new String[] {appendWildcard(queryArguments[0])}, null, null, "TITLE ASC");
      Set<Product> set = new HashSet<Product>(cursor.getCount());
      while (cursor.moveToNext()) {
        set.add(fillData(cursor, mtMap, tagMap));
      }
      List<Product> list = new ArrayList<Product>(set.size());
      list.addAll(set);
      long duration = System.currentTimeMillis() - start;
      Log.d("ProductDataSource", "Duration " + duration + "millis");
      return list;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * A person id of zero or below clears the loan on every listed EAN. Otherwise each product gets
   * this loaner and the current time as loan date, even if it is already loaned to the same
   * person.
   */
  public void loanProductsToPerson(List<Long> eanNumbers, Person person) {
    ContentValues values = new ContentValues();
    if (person.getId() <= 0) {
      values.putNull("LOAN_ID");
      values.putNull("LOANDATE");
    } else {
      values.put("LOAN_ID", person.getId());
      values.put("LOANDATE", System.currentTimeMillis());
    }
    for (Long ean : eanNumbers) {
      database.update("MEDIA", values, "EAN=?", new String [] {"" + ean});
      // The full-text row is updated as well, so searches reflect the change; the other bulk
      // updates pair the two tables the same way.
      database.update("FTS_FULLINFO", values, "EAN=" + ean, null);
    }
  }

  /**
   * A null media type moves the products to the ProductType.OTHER fallback id, as in addOrUpdate.
   */
  public void moveProductsToMedia(List<Long> eanNumbers, MediaType mt) {
    ContentValues values = new ContentValues();
    if (mt == null) {
      values.put("DISCTYPE", ProductType.OTHER.ordinal() + 2);
    } else {
      values.put("DISCTYPE", mt.getId());
    }
    for (Long ean : eanNumbers) {
      database.update("MEDIA", values, "EAN=?", new String [] {"" + ean});
      database.update("FTS_FULLINFO", values, "EAN=" + ean, null);
    }
  }

  /**
   * Writes the rating as given, including zero, whereas addOrUpdate stores zero as NULL.
   */
  public void rateProducts(List<Long> eanNumbers, short rating) {
    ContentValues values = new ContentValues();
    values.put("RATING", rating);
    for (Long ean : eanNumbers) {
      database.update("MEDIA", values, "EAN=?", new String [] {"" + ean});
      database.update("FTS_FULLINFO", values, "EAN=" + ean, null);
    }
  }

  /**
   * Re-files every product that has the old media type id; a null new id uses the OTHER fallback.
   */
  public void moveProductsToMedia(long currentMediaTypeId, Long newMediaTypeId) {
    ContentValues values = new ContentValues();
    if (newMediaTypeId == null) {
      values.put("DISCTYPE", ProductType.OTHER.ordinal() + 2);
    } else {
      values.put("DISCTYPE", newMediaTypeId);
    }
    database.update("MEDIA", values, "DISCTYPE=?", new String [] {"" + currentMediaTypeId});
    database.update("FTS_FULLINFO", values, "DISCTYPE=?", new String [] {"" + currentMediaTypeId});

  }

  /**
   * Only a negative shelf id clears the shelf; an id of zero is written as it is.
   */
  public void moveProductsToShelf(List<Long> eanNumbers, Shelf shelf) {
    ContentValues values = new ContentValues();
    if (shelf.getId() < 0) {
      values.putNull("SHELF_ID");
    } else {
      values.put("SHELF_ID", shelf.getId());
    }
    for (Long ean : eanNumbers) {
      database.update("MEDIA", values, "EAN=?", new String [] {"" + ean});
      database.update("FTS_FULLINFO", values, "EAN=" + ean, null);
    }
  }

  /**
   * Private EANs start at 2000000000001. If MAX_PRIVATE_EAN reports 2000000000005, the next one is
   * 2000000000006; if it reports less than 2000000000000, or no row, the start value is returned.
   */
  public long getNextPrivateEan() {
    Cursor cursor = null;
    try {
      cursor = database.query("MAX_PRIVATE_EAN", new String [] {"MAX_EAN"}, null, null, null, null, null);
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        Long max = cursor.getLong(0);
        if (max >= 2000000000000L) {
          return max +1;
        }
      }
      return 2000000000001L;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Replaces the id-only MediaType with the cached one, so an id missing from mtMap leaves the
   * product with a null type. A null tagMap leaves the tags unset.
   */
  private Product fillData(Cursor cursor, Map<Long,MediaType> mtMap, Map<String, List<Tag>> tagMap) {
    Product p = fillData(cursor);
    if (p.getMediaType() != null) {
      p.setMediaType(mtMap.get(p.getMediaType().getId()));
    }
    if (tagMap != null) {
      p.setTags(tagMap.get(p.getEan()));
    }
    return p;
  }

  /**
   * Builds a Product from the current row by column position. Its MediaType holds only the id
   * until a caller replaces it.
   */
  @Override
  public Product fillData(Cursor cursor) {
    MediaType mt = new MediaType();
    mt.setId(cursor.getInt(2));
    Product product = new Product(cursor.getLong(0), cursor.getString(1), mt);

    Long shelfId = cursor.isNull(3) ? null : cursor.getLong(3);
    if (shelfId != null) {
      Shelf shelf = new Shelf(shelfId, cursor.getString(18));
      product.setShelf(shelf);
    }

    Long personId = cursor.getLong(4);
    // Only a positive LOAN_ID produces a loaner; otherwise the product is marked as not loaned and
    // has no dates.
    if (personId != null && personId > 0) {
      Person loaner = new Person(personId,cursor.getString(20), cursor.getString(21), cursor.getString(22), cursor.getString(23));
      product.setLoaner(loaner);
      product.setLoaned(true);

      Long maxLoanDays = cursor.getLong(24);
      Long loanDate = cursor.getLong(5);
      if (loanDate != null) {
        product.setLoanDate(new Date(loanDate));
        // The due date is the loan date plus MAXLOANDAYS whole days in milliseconds; 14 days adds
        // 14 × 86,400,000 = 1,209,600,000 ms.
        product.setLoanDueDate(new Date(loanDate + maxLoanDays * 24 * 60 * 60 * 1000));
      } else {
        product.setLoanDate(null);
        product.setLoanDueDate(null);
      }
    } else {
      product.setLoaned(false);
      product.setLoanDate(null);
      product.setLoanDueDate(null);
    }
    if (! cursor.isNull(7)) {
      product.setTmdbId(cursor.getLong(7));
    }
    if (! cursor.isNull(8)) {
      product.setImdbId(cursor.getString(8));
    }

    if (cursor.isNull(9)) {
      product.setTmdbQueryTimestamp(null);
    } else {
      product.setTmdbQueryTimestamp(new Date(cursor.getLong(9)));
    }

    if (cursor.getInt(10) == 0) {
      product.setTvSeriesOrCollection(false);
    } else {
      product.setTvSeriesOrCollection(true);
    }

    if (cursor.getInt(11) == 0) {
      product.setTmdbForceQuery(false);
    } else {
      product.setTmdbForceQuery(true);
    }

    if (! cursor.isNull(12)) {
      product.setTheTvDbId(cursor.getLong(12));
    }
    if (! cursor.isNull(13)) {
      product.setTheTvDbSeasonNumber(cursor.getInt(13));
    }
    if (cursor.getInt(14) == 0) {
      product.setTvShow(false);
    } else {
      product.setTvShow(true);
    }
    if (! cursor.isNull(15)) {
      product.setBookId(cursor.getString(15));
    }
    // DONTQUERY is true only for exactly 1, while the other flags treat any nonzero value as true.
    if (cursor.getInt(16) == 1) {
      product.setDontQuery(true);
    } else {
      product.setDontQuery(false);
    }
    if (! cursor.isNull(17)) {
      product.setGalleryImageUrl(cursor.getString(17));
    }
    if (! cursor.isNull(25)) {
      product.setNotes(cursor.getString(25));
    }
    if (! cursor.isNull(26)) {
      product.setMusicBrainzReleaseId(cursor.getString(26));
    }
    if (! cursor.isNull(27)) {
      product.setRating(cursor.getShort(27));
    }
    if (! cursor.isNull(28)) {
      product.setCreated(new Date(cursor.getLong(28)));
    }
    if (! cursor.isNull(29)) {
      product.setPurchased(new Date(cursor.getLong(29)));
    }
    if (! cursor.isNull(30)) {
      product.setPrize(cursor.getFloat(30));
    }
    return product;
  }

  /**
   * Wraps each space-separated word in asterisks for the full-text MATCH, so "star wars" becomes
   * "*star* *wars*". A null or empty query is returned unchanged.
   */
  private String appendWildcard(String query) {
    if (!TextUtils.isEmpty(query)) {
      // The raw key is processed to allow wildcard matching.
      StringBuilder builder = new StringBuilder();
      String[] splits = TextUtils.split(query, " ");
      for (String split : splits) {
        builder.append("*");
        builder.append(split);
        builder.append("*");
        builder.append(" ");
      }
      query = builder.toString().trim();
    }
    return query;
  }
}
