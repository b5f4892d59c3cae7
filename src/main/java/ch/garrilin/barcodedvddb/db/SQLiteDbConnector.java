/*
 * Defines the SQLite schema for a local media catalogue and carries older database files forward
 * to the current layout. Android's SQLiteOpenHelper calls onCreate for a new file and onUpgrade
 * when the stored version is below DB_VERSION. Both run the CREATE strings held in the constants
 * below. Tables hold the owned items, shelves, borrowers and labels, plus cached metadata from
 * TMDB, TheTVDB, Google Books and MusicBrainz; views join these for reading. The FTS_FULLINFO
 * full-text table is filled by copying the distinct rows of the FULLINFO view. onUpgrade applies
 * its version steps cumulatively and defers rebuilding views and refilling the full-text table to
 * the end, using two flags.
 */
package ch.garrilin.barcodedvddb.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteDbConnector extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. All steps in
	 * onUpgrade sit inside an "oldVersion < 152" guard, so a step for a higher version also needs
	 * that guard raised.
	 */
	public static final int DB_VERSION = 152;
	/**
	 * SQLiteOpenHelper opens or creates a file of this name in the app's private database
	 * directory.
	 */
	private static final String DB_NAME = "barcodeDvd.db";

	/**
	 * EAN is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid and stores barcodes as 64-bit
	 * integers rather than text. The column order here is repeated in MEDIA_INFO, FULLINFO and
	 * FTS_FIELDS.
	 */
	private static final String CREATE_TABLE_MEDIA = "CREATE TABLE IF NOT EXISTS MEDIA (EAN INTEGER PRIMARY KEY, TITLE TEXT, DISCTYPE INTEGER, SHELF_ID INTEGER, LOAN_ID INTEGER, LOANDATE INTEGER, TS INTEGER, TMDB_ID INTEGER, IMDB_ID TEXT, TMDB_QUERY_TS INTEGER, TVSERIES_OR_COLLECTION INTEGER, FORCE_QUERY_TMDB INTEGER, THETVDB_ID INTEGER, THETVDB_SEASON_NUMBER INTEGER, ISTVSHOW INTEGER, GOOGLE_BOOK_ID TEXT, DONTQUERY INTEGER, GALLERY_IMAGE_URL TEXT, NOTES TEXT, MUSICBRAINZ_RELEASE_ID TEXT, RATING NUMBER, CREATED INTEGER, PURCHASED INTEGER, PRIZE NUMBER, FOREIGN KEY(SHELF_ID) REFERENCES SHELF(ID), FOREIGN KEY(LOAN_ID) REFERENCES PERSON(ID))";

	/**
	 * AUTOINCREMENT keeps SQLite from reusing the ID of a deleted shelf. TS feeds the LASTUPDATED
	 * view.
	 */
	private static final String CREATE_TABLE_SHELF = "CREATE TABLE IF NOT EXISTS SHELF (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, TS INTEGER)";

	/**
	 * The composite key allows one name per genre ID for each language, so a genre stored in two
	 * languages takes two rows.
	 */
	private static final String CREATE_TABLE_GENRE = "CREATE TABLE IF NOT EXISTS GENRE (ID INTEGER, LANGUAGE TEXT, NAME TEXT, PRIMARY KEY (ID, LANGUAGE))";

	private static final String CREATE_TABLE_PERSON = "CREATE TABLE IF NOT EXISTS PERSON (ID INTEGER PRIMARY KEY AUTOINCREMENT, FIRSTNAME TEXT, SECONDNAME TEXT, MAIL TEXT, PHONE TEXT, MAXLOANDAYS INTEGER, TS INTEGER)";

	/**
	 * Cached movie details, reached from MEDIA.TMDB_ID by FULLINFO and the UNRELATED_MOVIES view.
	 */
	private static final String CREATE_TABLE_TMDB_MOVIE = "CREATE TABLE IF NOT EXISTS TMDB_MOVIE (ID INTEGER, BUDGET INTEGER, HOMEPAGE TEXT, OVERVIEW TEXT, RELEASE_DATE TEXT, REVENUE INTEGER, RUNTIME INTEGER, TAGLINE TEXT, VOTE_AVERAGE DOUBLE, VOTE_COUNT INTEGER, BACKDROP_PATH TEXT, POSTER_PATH TEXT, TITLE TEXT)";

	/**
	 * Link table between a TMDB movie and its genres; the key stops the same pair from being
	 * stored twice.
	 */
	private static final String CREATE_TABLE_TMDB_GENRE = "CREATE TABLE IF NOT EXISTS TMDB_GENRE (TMDB_ID INTEGER, GENRE_ID INTEGER, PRIMARY KEY (TMDB_ID, GENRE_ID))";

	private static final String CREATE_TABLE_TMDB_IMAGE = "CREATE TABLE IF NOT EXISTS TMDB_IMAGE (ID INTEGER PRIMARY KEY AUTOINCREMENT, TMDB_ID INTEGER, FILE_PATH TEXT, WIDTH INTEGER, HEIGHT INTEGER, TRANSLATION TEXT, ASPECT_RATIO DOUBLE, VOTE_AVERAGE DOUBLE, VOTE_COUNT INTEGER)";

	/**
	 * Links an item's EAN to a TheTVDB series and season. Here EAN is TEXT, whereas MEDIA stores
	 * it as INTEGER.
	 */
	private static final String CREATE_TABLE_THETVDB_SEASONS = "CREATE TABLE IF NOT EXISTS THETVDB_SEASONS (EAN TEXT, THETVDB_ID INTEGER, SEASON_NUMBER INTEGER, PRIMARY KEY (EAN, THETVDB_ID, SEASON_NUMBER))";

	private static final String CREATE_TABLE_THETVDB_SERIES = "CREATE TABLE IF NOT EXISTS THETVDB_SERIES (ID INTEGER PRIMARY KEY, ACTORS TEXT, GENRES TEXT, IMDB_ID TEXT, LANGUAGE TEXT, OVERVIEW TEXT, RATING DOUBLE, RATING_COUNT INTEGER, RUNTIME INTEGER, SERIES_ID INTEGER, SERIES_NAME TEXT, BANNER TEXT, FANART TEXT, POSTER TEXT )";

	private static final String CREATE_TABLE_THETVDB_EPISODES = "CREATE TABLE IF NOT EXISTS THETVDB_EPISODES (ID INTEGER PRIMARY KEY, EPISODE_NUMBER INTEGER, LANGUAGE TEXT, OVERVIEW TEXT, RATING DOUBLE, RATING_COUNT INTEGER, SEASON_NUMBER INTEGER, IMAGEFILENAME TEXT, SEASON_ID INTEGER, SERIES_ID INTEGER, DVD_CHAPTER TEXT, DVD_DISC_ID TEXT, DVD_SEASON TEXT, DVD_EPISODE_NUMBER TEXT, IMDB_ID TEXT, EPISODE_NAME TEXT )";

	private static final String CREATE_TABLE_THETVDB_GENRE = "CREATE TABLE IF NOT EXISTS THETVDB_GENRE (THETVDB_ID INTEGER, GENRE_ID INTEGER, PRIMARY KEY (THETVDB_ID, GENRE_ID))";

	private static final String CREATE_TABLE_GOOGLE_BOOKS = "CREATE TABLE IF NOT EXISTS GOOGLE_BOOKS (ID TEXT PRIMARY KEY, TITLE TEXT, SUBTITLE TEXT, AUTHORS TEXT, PUBLISHER TEXT, PUBLISHED_DATE TEXT, PAGECOUNT INTEGER, MAINCATEGORY TEXT, CATEGORIES TEXT, RATING DOUBLE, RATING_COUNT INTEGER, LANGUAGE TEXT, IMAGE_S TEXT, IMAGE_M TEXT, IMAGE_L TEXT, IMAGE_XL TEXT, DESCRIPTION TEXT, INFOLINK TEXT )";

	private static final String CREATE_TABLE_ACTOR = "CREATE TABLE IF NOT EXISTS ACTOR (ID INTEGER, NAME TEXT, PROFILEPATH TEXT, PRIMARY KEY (ID))";

	/**
	 * CHARACTER is part of the key, so one actor can hold several roles in the same movie.
	 */
	private static final String CREATE_TABLE_TMDB_ACTOR = "CREATE TABLE IF NOT EXISTS TMDB_ACTOR (TMDB_ID INTEGER, ACTOR_ID INTEGER, CHARACTER TEXT, ACTOR_ORDER INTEGER, PRIMARY KEY (TMDB_ID, ACTOR_ID, CHARACTER))";

	/**
	 * MEDIA.DISCTYPE refers to ID here. CONTENTTYPE is the value that the UNRELATED_* views filter
	 * on.
	 */
	private static final String CREATE_TABLE_MEDIATYPE = "CREATE TABLE IF NOT EXISTS MEDIATYPE (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, ORDERVALUE INTEGER, LOGORESOURCENAME TEXT, LOGOFILE TEXT, PRODUCTTYPE INTEGER, ACTIVATED INTEGER, CONTENTTYPE INTEGER, ISDELETABLE INTEGER, FORCETEXT INTEGER, DELETED INTEGER)";

	private static final String CREATE_TABLE_LABEL = "CREATE TABLE IF NOT EXISTS LABEL (ID INTEGER PRIMARY KEY AUTOINCREMENT, LABEL TEXT)";
	/**
	 * The composite key lets an item carry a label only once; the upgrade step for 145 rebuilds
	 * older tables into this shape.
	 */
	private static final String CREATE_TABLE_MEDIA_LABEL = "CREATE TABLE IF NOT EXISTS MEDIA_LABEL (EAN INTEGER, LABEL_ID INTEGER, PRIMARY KEY(EAN, LABEL_ID))";

	private static final String CREATE_TABLE_MUSICBRAINZ_RELEASE = "CREATE TABLE IF NOT EXISTS MUSICBRAINZ_RELEASE (ID TEXT PRIMARY KEY, TITLE TEXT, ASIN TEXT, TRACKCOUNT INTEGER, DISCCOUNT INTEGER )";
	private static final String CREATE_TABLE_MUSICBRAINZ_LABEL = "CREATE TABLE IF NOT EXISTS MUSICBRAINZ_LABEL (ID TEXT, RELEASE_ID TEXT, NAME TEXT )";
	private static final String CREATE_TABLE_MUSICBRAINZ_ARTIST = "CREATE TABLE IF NOT EXISTS MUSICBRAINZ_ARTIST (ID TEXT PRIMARY KEY, NAME TEXT, SORTNAME TEXT )";
	private static final String CREATE_TABLE_MUSICBRAINZ_RELEASE_ARTIST = "CREATE TABLE IF NOT EXISTS MUSICBRAINZ_RELEASE_ARTIST (RELEASE_ID TEXT, ARTIST_ID TEXT, PRIMARY KEY(RELEASE_ID, ARTIST_ID) )";
	private static final String CREATE_TABLE_MUSICBRAINZ_TRACK = "CREATE TABLE IF NOT EXISTS MUSICBRAINZ_TRACK (ID TEXT PRIMARY KEY, RELEASE_ID TEXT, TITLE TEXT, LENGTH INTEGER, NUMBER INTEGER, MEDIUM_ID INTEGER )";
	/**
	 * Unlike the other MusicBrainz tables, the key combines the medium ID with its release.
	 */
	private static final String CREATE_TABLE_MUSICBRAINZ_MEDIUM = "CREATE TABLE IF NOT EXISTS MUSICBRAINZ_MEDIUM (ID NUMBER, RELEASE_ID TEXT, DISCCOUNT NUMBER, TRACKCOUNT NUMBER, TRACKOFFSET NUMBER, PRIMARY KEY(ID, RELEASE_ID) )";
	private static final String CREATE_TABLE_TMDB_VIDEO = "CREATE TABLE IF NOT EXISTS TMDB_VIDEO (TMDB_ID TEXT, ID TEXT, NAME TEXT, KEY TEXT, SITE TEXT, SIZE INTEGER, TYPE TEXT, LANGUAGE TEXT, PRIMARY KEY(TMDB_ID, ID))";

	/**
	 * FTS_FIELDS is referenced before its declaration. Java allows this because the reference is
	 * qualified and the field is a compile-time constant, which is inlined. An fts3 table has
	 * untyped columns, and all of them are indexed for MATCH queries.
	 */
	private static final String CREATE_TABLE_FTS_FULLINFO = "CREATE VIRTUAL TABLE IF NOT EXISTS FTS_FULLINFO USING fts3( " + SQLiteDbConnector.FTS_FIELDS
			+ "); ";

	/**
	 * Only onUpgrade creates this table, in the step for 35; onCreate does not, so new installs
	 * have no UPGRADECONFIG.
	 */
	private static final String CREATE_TABLE_UPGRADECONFIG = "CREATE TABLE IF NOT EXISTS UPGRADECONFIG (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, VALUE TEXT)";

	/**
	 * The LEFT JOINs keep items that have no shelf or borrower, with NULL in those columns.
	 * PERSON_ID is taken from MEDIA.LOAN_ID, so it can be non-null even when no PERSON row
	 * matches; FULLINFO uses PERSON.ID instead.
	 */
	private static final String CREATE_VIEW_MEDIA_INFO = "CREATE VIEW IF NOT EXISTS MEDIA_INFO AS SELECT MEDIA.EAN, MEDIA.TITLE, MEDIA.DISCTYPE, MEDIA.SHELF_ID, MEDIA.LOAN_ID, MEDIA.LOANDATE, MEDIA.TS, MEDIA.TMDB_ID, MEDIA.IMDB_ID, MEDIA.TMDB_QUERY_TS, MEDIA.TVSERIES_OR_COLLECTION, MEDIA.FORCE_QUERY_TMDB, MEDIA.THETVDB_ID, MEDIA.THETVDB_SEASON_NUMBER, MEDIA.ISTVSHOW, MEDIA.GOOGLE_BOOK_ID, MEDIA.DONTQUERY, MEDIA.GALLERY_IMAGE_URL, MEDIA.NOTES, MEDIA.MUSICBRAINZ_RELEASE_ID, MEDIA.RATING, MEDIA.CREATED, MEDIA.PURCHASED, MEDIA.PRIZE, SHELF.NAME AS SHELF_NAME, MEDIA.LOAN_ID AS PERSON_ID, PERSON.FIRSTNAME AS PERSON_FIRSTNAME, PERSON.SECONDNAME AS PERSON_SECONDNAME, PERSON.MAIL AS PERSON_MAIL, PERSON.PHONE AS PERSON_PHONE, PERSON.MAXLOANDAYS FROM MEDIA LEFT JOIN SHELF ON MEDIA.SHELF_ID = SHELF.ID LEFT JOIN PERSON ON MEDIA.LOAN_ID = PERSON.ID";
	/**
	 * COUNT(MEDIA.EAN) counts only joined items, so a person who has borrowed nothing gets 0.
	 * MINLOANDATE is the oldest open loan, or NULL if there is none.
	 */
	private static final String CREATE_VIEW_PERSONINFO = "CREATE VIEW IF NOT EXISTS PERSONINFO AS SELECT PERSON.ID, PERSON.FIRSTNAME, PERSON.SECONDNAME, PERSON.PHONE, PERSON.MAIL, COUNT(MEDIA.EAN) AS ITEMCOUNT, PERSON.MAXLOANDAYS, MIN(MEDIA.LOANDATE) AS MINLOANDATE FROM PERSON LEFT JOIN MEDIA ON PERSON.ID = MEDIA.LOAN_ID GROUP BY PERSON.ID, PERSON.FIRSTNAME, PERSON.SECONDNAME, PERSON.PHONE, PERSON.MAIL, PERSON.MAXLOANDAYS";
	/**
	 * Gives an item count per shelf; an empty shelf still appears, with 0.
	 */
	private static final String CREATE_VIEW_SHELFINFO = "CREATE VIEW IF NOT EXISTS SHELFINFO AS SELECT SHELF.ID, SHELF.NAME, COUNT(MEDIA.EAN) AS ITEMCOUNT FROM SHELF LEFT JOIN MEDIA ON SHELF.ID = MEDIA.SHELF_ID GROUP BY SHELF.ID, SHELF.NAME";

	/**
	 * MAX ignores NULLs, so the result is the newest stamp across the three tables. For example,
	 * PERSON 100, SHELF with no rows and MEDIA 250 give 250. The result is NULL only when all
	 * three tables lack stamps.
	 */
	private static final String CREATE_VIEW_LASTUPDATED = "CREATE VIEW IF NOT EXISTS LASTUPDATED AS SELECT MAX(TS) AS TS FROM (SELECT MAX(TS) AS TS FROM PERSON UNION SELECT MAX(TS) AS TS FROM SHELF UNION SELECT MAX(TS) AS TS FROM MEDIA)";

	/**
	 * No language filter is applied, so a movie whose genre is stored in two languages yields two
	 * rows for that genre.
	 */
	private static final String CREATE_VIEW_GENRE_VIEW = "CREATE VIEW IF NOT EXISTS GENRE_VIEW AS SELECT GENRE.ID, GENRE.NAME, GENRE.LANGUAGE, TMDB_GENRE.TMDB_ID FROM TMDB_GENRE INNER JOIN GENRE ON TMDB_GENRE.GENRE_ID = GENRE.ID";

	private static final String CREATE_VIEW_THETVDB_GENRE_VIEW = "CREATE VIEW IF NOT EXISTS THETVDB_GENRE_VIEW AS SELECT GENRE.ID, GENRE.NAME, GENRE.LANGUAGE, THETVDB_GENRE.THETVDB_ID FROM THETVDB_GENRE INNER JOIN GENRE ON THETVDB_GENRE.GENRE_ID = GENRE.ID";

	private static final String CREATE_VIEW_TMDB_ACTOR_VIEW = "CREATE VIEW IF NOT EXISTS TMDB_ACTOR_VIEW AS SELECT TMDB_ACTOR.ACTOR_ID, TMDB_ACTOR.CHARACTER, ACTOR.NAME, TMDB_ACTOR.TMDB_ID, ACTOR.PROFILEPATH, TMDB_ACTOR.ACTOR_ORDER FROM TMDB_ACTOR INNER JOIN ACTOR ON TMDB_ACTOR.ACTOR_ID = ACTOR.ID";
	/**
	 * Every LEFT JOIN can multiply the rows for one item. For example, an item with 3 genre rows,
	 * 10 actors and 2 labels appears 3×10×2 = 60 times. The 48 selected columns must line up in
	 * count and order with FTS_FIELDS, because updateFtsTable copies rows by position.
	 */
	private static final String CREATE_VIEW_FULLINFO = "CREATE VIEW IF NOT EXISTS FULLINFO AS SELECT MEDIA.EAN, MEDIA.TITLE, MEDIA.DISCTYPE, MEDIA.SHELF_ID, MEDIA.LOAN_ID, MEDIA.LOANDATE, MEDIA.TS, MEDIA.TMDB_ID, MEDIA.IMDB_ID, MEDIA.TMDB_QUERY_TS, MEDIA.TVSERIES_OR_COLLECTION, MEDIA.FORCE_QUERY_TMDB, MEDIA.THETVDB_ID, MEDIA.THETVDB_SEASON_NUMBER, MEDIA.ISTVSHOW, MEDIA.GOOGLE_BOOK_ID, MEDIA.DONTQUERY, MEDIA.GALLERY_IMAGE_URL, MEDIA.NOTES, MEDIA.MUSICBRAINZ_RELEASE_ID, MEDIA.RATING, MEDIA.CREATED, MEDIA.PURCHASED, MEDIA.PRIZE, SHELF.NAME AS SHELF_NAME, PERSON.ID AS PERSON_ID, PERSON.FIRSTNAME AS PERSON_FIRSTNAME, PERSON.SECONDNAME AS PERSON_SECONDNAME, PERSON.MAIL AS PERSON_MAIL, PERSON.PHONE AS PERSON_PHONE, PERSON.MAXLOANDAYS, THETVDB_SERIES.ACTORS AS THETVDB_SERIES_ACTORS, THETVDB_SERIES.GENRES AS THETVDB_SERIES_GENRES, GENRE_VIEW.ID AS GENRE_ID, GENRE_VIEW.NAME AS GENRE_NAME, TMDB_ACTOR.ACTOR_ID, ACTOR.NAME AS ACTOR_NAME, TMDB_ACTOR.CHARACTER AS TMDB_ACTOR_CHARACTER, GOOGLE_BOOKS.AUTHORS AS GOOGLE_BOOKS_AUTHORS, GOOGLE_BOOKS.PUBLISHER AS GOOGLE_BOOKS_PUBLISHER, LABEL.ID AS LABEL_ID, LABEL.LABEL AS LABEL, MUSICBRAINZ_RELEASE.TITLE AS MB_RELEASE_TITLE, MUSICBRAINZ_RELEASE.ASIN AS MB_ASIN, MUSICBRAINZ_TRACK.TITLE AS MB_TRACK_TITLE, MUSICBRAINZ_TRACK.NUMBER AS MB_TRACK_NUMBER, MUSICBRAINZ_LABEL.NAME AS MB_LABEL_NAME, MUSICBRAINZ_ARTIST.NAME AS MB_ARTIST_NAME FROM MEDIA LEFT JOIN SHELF ON MEDIA.SHELF_ID = SHELF.ID LEFT JOIN PERSON ON MEDIA.LOAN_ID = PERSON.ID LEFT JOIN GENRE_VIEW ON GENRE_VIEW.TMDB_ID = MEDIA.TMDB_ID LEFT JOIN THETVDB_SERIES ON MEDIA.THETVDB_ID = THETVDB_SERIES.ID LEFT JOIN TMDB_MOVIE ON MEDIA.TMDB_ID = TMDB_MOVIE.ID LEFT JOIN TMDB_ACTOR ON TMDB_MOVIE.ID = TMDB_ACTOR.TMDB_ID LEFT JOIN ACTOR ON TMDB_ACTOR.ACTOR_ID = ACTOR.ID LEFT JOIN GOOGLE_BOOKS ON MEDIA.GOOGLE_BOOK_ID = GOOGLE_BOOKS.ID LEFT JOIN MEDIA_LABEL ON MEDIA.EAN = MEDIA_LABEL.EAN LEFT JOIN LABEL ON MEDIA_LABEL.LABEL_ID = LABEL.ID LEFT JOIN MUSICBRAINZ_RELEASE ON MEDIA.MUSICBRAINZ_RELEASE_ID = MUSICBRAINZ_RELEASE.ID LEFT JOIN MUSICBRAINZ_LABEL ON MUSICBRAINZ_RELEASE.ID = MUSICBRAINZ_LABEL.RELEASE_ID LEFT JOIN MUSICBRAINZ_TRACK ON MUSICBRAINZ_RELEASE.ID = MUSICBRAINZ_TRACK.RELEASE_ID LEFT JOIN MUSICBRAINZ_RELEASE_ARTIST ON MUSICBRAINZ_RELEASE.ID = MUSICBRAINZ_RELEASE_ARTIST.RELEASE_ID LEFT JOIN MUSICBRAINZ_ARTIST ON MUSICBRAINZ_RELEASE_ARTIST.ARTIST_ID = MUSICBRAINZ_ARTIST.ID ";

	/**
	 * An item qualifies when it has no cached TMDB movie, its type's CONTENTTYPE is 1, 3, 4 or 5,
	 * and it has no TheTVDB link or its TVSERIES_OR_COLLECTION flag is 0. Because the CONTENTTYPE
	 * test fails on NULL, items whose DISCTYPE has no MEDIATYPE row are never listed.
	 */
	private static final String CREATE_VIEW_UNRELATED_MOVIES = "CREATE VIEW IF NOT EXISTS UNRELATED_MOVIES AS SELECT MEDIA.EAN FROM MEDIA LEFT JOIN TMDB_MOVIE ON MEDIA.TMDB_ID = TMDB_MOVIE.ID LEFT JOIN MEDIATYPE ON MEDIA.DISCTYPE = MEDIATYPE.ID WHERE (MEDIA.TMDB_ID IS NULL OR TMDB_MOVIE.ID IS NULL) AND MEDIATYPE.CONTENTTYPE IN (1,3,4,5) AND (MEDIA.THETVDB_ID IS NULL OR TVSERIES_OR_COLLECTION = 0)";
	/**
	 * This mirrors UNRELATED_MOVIES for TheTVDB, using content types 2 to 5. An item with a
	 * TMDB_ID is listed only when TVSERIES_OR_COLLECTION is 1.
	 */
	private static final String CREATE_VIEW_UNRELATED_TVSHOWS = "CREATE VIEW IF NOT EXISTS UNRELATED_TVSHOWS AS SELECT MEDIA.EAN FROM MEDIA LEFT JOIN THETVDB_SERIES ON MEDIA.THETVDB_ID = THETVDB_SERIES.ID LEFT JOIN MEDIATYPE ON MEDIA.DISCTYPE = MEDIATYPE.ID WHERE (MEDIA.THETVDB_ID IS NULL OR THETVDB_SERIES.ID IS NULL) AND MEDIATYPE.CONTENTTYPE IN (2,3,4,5) AND (MEDIA.TMDB_ID IS NULL OR TVSERIES_OR_COLLECTION = 1)";
	/**
	 * Lists items whose type has CONTENTTYPE 6 and that have no Google Books ID or no cached
	 * GOOGLE_BOOKS row for it.
	 */
	private static final String CREATE_VIEW_UNRELATED_BOOKS = "CREATE VIEW IF NOT EXISTS UNRELATED_BOOKS AS SELECT MEDIA.EAN FROM MEDIA LEFT JOIN GOOGLE_BOOKS ON MEDIA.GOOGLE_BOOK_ID = GOOGLE_BOOKS.ID LEFT JOIN MEDIATYPE ON MEDIA.DISCTYPE = MEDIATYPE.ID WHERE (MEDIA.GOOGLE_BOOK_ID IS NULL OR GOOGLE_BOOKS.ID IS NULL) AND MEDIATYPE.CONTENTTYPE = 6";
	/**
	 * EAN has integer affinity, so SQLite converts the quoted bounds to numbers and the range test
	 * is numeric. Only 13-digit values starting with 2 count. MAX returns NULL when no EAN falls
	 * in the range.
	 */
	private static final String CREATE_VIEW_MAX_PRIVATE_EAN = "CREATE VIEW IF NOT EXISTS MAX_PRIVATE_EAN AS SELECT MAX(EAN) AS MAX_EAN FROM MEDIA WHERE EAN >= '2000000000000' AND EAN <= '2999999999999'";

	/**
	 * Gives the number of items per label; a label on no item shows 0.
	 */
	private static final String CREATE_VIEW_TAGINFO = "CREATE VIEW IF NOT EXISTS TAGINFO AS SELECT LABEL.ID, LABEL.LABEL, COUNT(MEDIA_LABEL.EAN) AS ITEMCOUNT FROM LABEL LEFT JOIN MEDIA_LABEL ON LABEL.ID = MEDIA_LABEL.LABEL_ID GROUP BY LABEL.ID, LABEL.LABEL";

	private static final String CREATE_VIEW_RELATED_EAN_IDS = "CREATE VIEW IF NOT EXISTS RELATED_EAN_IDS AS SELECT EAN FROM MEDIA WHERE EAN IS NOT NULL";
	private static final String CREATE_VIEW_RELATED_TMDB_IDS = "CREATE VIEW IF NOT EXISTS RELATED_TMDB_IDS AS SELECT TMDB_ID FROM MEDIA WHERE TMDB_ID IS NOT NULL";
	private static final String CREATE_VIEW_RELATED_THETVDB_IDS = "CREATE VIEW IF NOT EXISTS RELATED_THETVDB_IDS AS SELECT THETVDB_ID FROM MEDIA WHERE THETVDB_ID IS NOT NULL";
	/**
	 * Despite the view's name, it returns distinct PROFILEPATH values of actors appearing in
	 * movies linked from MEDIA. It does not return actor IDs.
	 */
	private static final String CREATE_VIEW_RELATED_CAST_IDS = "CREATE VIEW IF NOT EXISTS RELATED_CAST_IDS AS SELECT DISTINCT ACTOR.PROFILEPATH FROM TMDB_ACTOR INNER JOIN MEDIA ON TMDB_ACTOR.TMDB_ID = MEDIA.TMDB_ID INNER JOIN ACTOR ON TMDB_ACTOR.ACTOR_ID = ACTOR.ID WHERE MEDIA.TMDB_ID IS NOT NULL";

	/**
	 * There are 48 names, in the same order as the FULLINFO select list. Adding a column to one of
	 * them means changing the other and rebuilding both.
	 */
	public static final String FTS_FIELDS = "EAN, TITLE, DISCTYPE, SHELF_ID, LOAN_ID, LOANDATE, TS, TMDB_ID, IMDB_ID, TMDB_QUERY_TS, TVSERIES_OR_COLLECTION, FORCE_QUERY_TMDB, THETVDB_ID, THETVDB_SEASON_NUMBER, ISTVSHOW, GOOGLE_BOOK_ID, DONTQUERY, GALLERY_IMAGE_URL, NOTES, MUSICBRAINZ_RELEASE_ID, RATING, CREATED, PURCHASED, PRIZE, SHELF_NAME, PERSON_ID, PERSON_FIRSTNAME, PERSON_SECONDNAME, PERSON_MAIL, PERSON_PHONE, MAXLOANDAYS, THETVDB_SERIES_ACTORS, THETVDB_SERIES_GENRES, GENRE_ID, GENRE_NAME, ACTOR_ID, ACTOR_NAME, TMDB_ACTOR_CHARACTER, GOOGLE_BOOKS_AUTHORS, GOOGLE_BOOKS_PUBLISHER, LABEL_ID, LABEL, MB_RELEASE_TITLE, MB_ASIN, MB_TRACK_TITLE, MB_TRACK_NUMBER, MB_LABEL_NAME, MB_ARTIST_NAME ";

	/**
	 * A null cursor factory gives the default cursors. Passing DB_VERSION is what makes the helper
	 * call onCreate or onUpgrade the first time a readable or writable database is requested.
	 */
	public SQLiteDbConnector(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * This runs only for a new file. Every table is created first and the views last, so the
	 * tables the views join already exist. FTS_FULLINFO starts empty because no refill happens
	 * here.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_MEDIA);
		database.execSQL(CREATE_TABLE_SHELF);
		database.execSQL(CREATE_TABLE_GENRE);
		database.execSQL(CREATE_TABLE_PERSON);
		database.execSQL(CREATE_TABLE_TMDB_MOVIE);
		database.execSQL(CREATE_TABLE_TMDB_GENRE);
		database.execSQL(CREATE_TABLE_TMDB_IMAGE);
		database.execSQL(CREATE_TABLE_THETVDB_SEASONS);
		database.execSQL(CREATE_TABLE_THETVDB_SERIES);
		database.execSQL(CREATE_TABLE_THETVDB_EPISODES);
		database.execSQL(CREATE_TABLE_THETVDB_GENRE);
		database.execSQL(CREATE_TABLE_GOOGLE_BOOKS);
		database.execSQL(CREATE_TABLE_ACTOR);
		database.execSQL(CREATE_TABLE_TMDB_ACTOR);
		database.execSQL(CREATE_TABLE_FTS_FULLINFO);
		database.execSQL(CREATE_TABLE_MEDIATYPE);
		database.execSQL(CREATE_TABLE_LABEL);
		database.execSQL(CREATE_TABLE_MEDIA_LABEL);
		database.execSQL(CREATE_TABLE_MUSICBRAINZ_RELEASE);
		database.execSQL(CREATE_TABLE_MUSICBRAINZ_LABEL);
		database.execSQL(CREATE_TABLE_MUSICBRAINZ_ARTIST);
		database.execSQL(CREATE_TABLE_MUSICBRAINZ_RELEASE_ARTIST);
		database.execSQL(CREATE_TABLE_MUSICBRAINZ_TRACK);
		database.execSQL(CREATE_TABLE_MUSICBRAINZ_MEDIUM);
		database.execSQL(CREATE_TABLE_TMDB_VIDEO);

		createViews(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps that drop views or the full-text table set these flags. Acting on them once, after
		// every step, builds the views against the final columns and fills FTS_FULLINFO only once.
		boolean ftsUpdateNeeded = false;
		boolean dbViewUpdateNeeded = false;

		// The steps are cumulative. A database at version 120 runs, in order, every block with a
		// threshold above 120 (123, 124, 125 and so on) and skips those at or below it. Any start
		// below 151 reaches the step for 151, which sets both flags unless one of its statements
		// throws.
		if (oldVersion < 152) {
			/* create table defs */
			if (oldVersion < 9) {
				// For very old files, this creates every current table and view that does not
				// exist yet. Later steps then run on top of the current layout.
				onCreate(db);
			}

			/* upgrade table defs */
			if (oldVersion < 10) {
				// The old LOAN table is dropped without copying its rows into PERSON.
				db.execSQL("DROP TABLE IF EXISTS LOAN");
				db.execSQL(CREATE_TABLE_PERSON);
			}
			if (oldVersion < 12) {
				// SHELF is recreated empty; MEDIA.SHELF_ID values are left unchanged.
				db.execSQL("DROP TABLE IF EXISTS SHELF");
				db.execSQL(CREATE_TABLE_SHELF);
			}
			if (oldVersion < 16) {
				db.execSQL(CREATE_VIEW_PERSONINFO);
			}
			if (oldVersion < 17) {
				db.execSQL(CREATE_VIEW_SHELFINFO);
			}
			if (oldVersion < 18) {
				db.execSQL("DROP VIEW IF EXISTS PERSONINFO");
				// If the ALTER throws, for example because the column already exists, the UPDATE
				// in the same try is skipped as well. Existing persons otherwise get a 30-day
				// limit.
				try {
					db.execSQL("ALTER TABLE PERSON ADD MAXLOANDAYS INTEGER");
					db.execSQL("UPDATE PERSON SET MAXLOANDAYS = 30");
				} catch (Exception exc) {
				}
				try {
					db.execSQL("ALTER TABLE DVDENTRY ADD LOANDATE INTEGER");
				} catch (Exception exc) {
				}

				db.execSQL(CREATE_VIEW_PERSONINFO);
			}
			if (oldVersion < 19) {
				db.execSQL("DROP VIEW IF EXISTS PERSONINFO");
			}
			if (oldVersion < 20) {
				db.execSQL("ALTER TABLE PERSON ADD TS INTEGER");
				db.execSQL("ALTER TABLE SHELF ADD TS INTEGER");
				db.execSQL("ALTER TABLE DVDENTRY ADD TS INTEGER");

				// A single timestamp in milliseconds stamps every existing row of the three
				// tables, so they all look equally recent to LASTUPDATED.
				long now = System.currentTimeMillis();
				db.execSQL("UPDATE PERSON SET TS = " + now);
				db.execSQL("UPDATE SHELF SET TS = " + now);
				db.execSQL("UPDATE DVDENTRY SET TS = " + now);
			}
			if (oldVersion < 21) {
				// Every disc type above 1 moves up by one, for example 2 becomes 3 and 5 becomes
				// 6, while 0 and 1 stay as they are.
				db.execSQL("UPDATE DVDENTRY SET DISCTYPE = DISCTYPE + 1 WHERE DISCTYPE > 1");
			}

			if (oldVersion < 22) {
				db.execSQL("DROP VIEW IF EXISTS DVD");
				db.execSQL(CREATE_TABLE_MEDIA);
				// Only these seven columns are copied. Every other MEDIA column starts as NULL,
				// and the later steps fill or reset them.
				db.execSQL("INSERT INTO MEDIA (EAN, TITLE, DISCTYPE, SHELF_ID, LOAN_ID, LOANDATE, TS) SELECT EAN, TITLE, DISCTYPE, SHELF_ID, LOAN_ID, LOANDATE, TS FROM DVDENTRY");
				db.execSQL("DROP TABLE IF EXISTS DVDENTRY");
				db.execSQL("DROP TABLE IF EXISTS CATEGORY");
				db.execSQL(CREATE_TABLE_GENRE);
				db.execSQL(CREATE_TABLE_TMDB_MOVIE);
				db.execSQL(CREATE_TABLE_TMDB_GENRE);
				db.execSQL(CREATE_TABLE_TMDB_IMAGE);
			}

			if (oldVersion < 23) {
				db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
				try {
					db.execSQL("ALTER TABLE MEDIA ADD TVSERIES_OR_COLLECTION INTEGER");
				} catch (Exception exc) {
				}
				// Every existing item starts with the flag at 0, including those where the ALTER
				// failed because the column already existed.
				db.execSQL("UPDATE MEDIA SET TVSERIES_OR_COLLECTION = 0");
			}
			if (oldVersion < 24) {
				db.execSQL("DROP VIEW IF EXISTS SHELFINFO");
			}
			if (oldVersion < 25) {
				db.execSQL("DROP VIEW IF EXISTS PERSONINFO");
			}
			if (oldVersion < 27) {
				db.execSQL("UPDATE MEDIA SET TMDB_ID = NULL, IMDB_ID = NULL, TMDB_QUERY_TS = NULL");
			}
			if (oldVersion < 29) {
				db.execSQL("DROP VIEW IF EXISTS GENRE_VIEW");
			}
			if (oldVersion < 30) {
				try {
					db.execSQL("ALTER TABLE TMDB_MOVIE ADD TITLE TEXT");
				} catch (Exception exc) {
				}
			}
			if (oldVersion < 31) {
				// The cached movie and genre rows are deleted and every item's TMDB link is
				// cleared, so no item points at a removed movie.
				db.execSQL("DELETE FROM TMDB_MOVIE");
				db.execSQL("DELETE FROM TMDB_GENRE");
				db.execSQL("UPDATE MEDIA SET TMDB_ID = NULL, IMDB_ID = NULL, TMDB_QUERY_TS = NULL");
			}
			if (oldVersion < 32) {
				try {
					db.execSQL("ALTER TABLE MEDIA ADD FORCE_QUERY_TMDB INTEGER");
				} catch (Exception exc) {
				}
				db.execSQL("UPDATE MEDIA SET FORCE_QUERY_TMDB = 0");
			}
			if (oldVersion < 33) {
				db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
			}
			if (oldVersion < 34) {
				db.execSQL("UPDATE MEDIA SET TMDB_QUERY_TS = NULL WHERE TMDB_ID IS NULL");
			}
			if (oldVersion < 35) {
				db.execSQL(CREATE_TABLE_UPGRADECONFIG);
				// A database below 35 also runs the step for 36, which deletes this row again at
				// once.
				db.execSQL("INSERT INTO UPGRADECONFIG (NAME, VALUE) VALUES ('tmdb.onetime.ask.bulkimport', 'true')");
			}
			if (oldVersion < 36) {
				db.execSQL("DELETE FROM UPGRADECONFIG");
			}
			if (oldVersion < 37) {
				// Loans that point at a person who no longer exists are cleared.
				db.execSQL("UPDATE MEDIA SET LOAN_ID = NULL WHERE LOAN_ID NOT IN (SELECT ID FROM PERSON)");
			}
			if (oldVersion < 38) {
				db.execSQL(CREATE_TABLE_THETVDB_SEASONS);
				db.execSQL(CREATE_TABLE_THETVDB_SERIES);
				db.execSQL(CREATE_TABLE_THETVDB_EPISODES);
				db.execSQL(CREATE_TABLE_THETVDB_GENRE);
			}
			if (oldVersion < 40) {
				db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
				// Both ALTERs share one try, so if the first fails the second is not attempted.
				try {
					db.execSQL("ALTER TABLE MEDIA ADD THETVDB_ID INTEGER");
					db.execSQL("ALTER TABLE MEDIA ADD THETVDB_SEASON_NUMBER INTEGER");
				} catch (Exception e) {
					// alright.
				}
			}
			if (oldVersion < 41) {
				db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
				try {
					db.execSQL("ALTER TABLE MEDIA ADD ISTVSHOW INTEGER");
					db.execSQL("UPDATE MEDIA SET ISTVSHOW = 0");
				} catch (Exception e) {
					// alright.
				}
			}
			if (oldVersion < 46) {
				try {
					db.execSQL("ALTER TABLE THETVDB_EPISODES ADD EPISODE_NAME TEXT");
				} catch (Exception e) {
					// alright.
				}
			}
			if (oldVersion < 47) {
				// Cached TheTVDB series and episodes are discarded, and the tables are recreated
				// in the current shape.
				db.execSQL("DROP TABLE IF EXISTS THETVDB_SERIES");
				db.execSQL("DROP TABLE IF EXISTS THETVDB_EPISODES");
				db.execSQL(CREATE_TABLE_THETVDB_SERIES);
				db.execSQL(CREATE_TABLE_THETVDB_EPISODES);
			}
			if (oldVersion < 50) {
				db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
				try {
					db.execSQL("ALTER TABLE MEDIA ADD GOOGLE_BOOK_ID TEXT");
				} catch (Exception e) {
					// alright.
				}
				db.execSQL(CREATE_TABLE_GOOGLE_BOOKS);
			}
			if (oldVersion < 52) {
				try {
					db.execSQL("ALTER TABLE GOOGLE_BOOKS ADD DESCRIPTION TEXT");
				} catch (Exception e) {
					// alright.
				}
			}
			if (oldVersion < 53) {
				try {
					db.execSQL("ALTER TABLE GOOGLE_BOOKS ADD INFOLINK TEXT");
				} catch (Exception e) {
					// alright.
				}
			}
			if (oldVersion < 54) {
				try {
					db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
					db.execSQL("ALTER TABLE MEDIA ADD DONTQUERY INTEGER");
					db.execSQL("UPDATE MEDIA SET DONTQUERY = 0");
				} catch (Exception e) {
					// alright.
				}
			}
			if (oldVersion < 55) {
				try {
					db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
					db.execSQL("ALTER TABLE MEDIA ADD ISTVSHOW INTEGER");
				} catch (Exception e) {
					// alright.
				}
				try {
					// Only rows that are still NULL become 0; values already set are kept.
					db.execSQL("UPDATE MEDIA SET ISTVSHOW = 0 WHERE ISTVSHOW IS NULL");
				} catch (Exception e) {
					// alright.
				}
			}
			if (oldVersion < 57) {
				try {
					db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
				} catch (Exception e) {
					// skipped if does not exist
				}
				try {
					db.execSQL("ALTER TABLE MEDIA ADD GALLERY_IMAGE_URL TEXT");
				} catch (Exception e) {
					// alright.
				}
				try {
					db.execSQL("ALTER TABLE MEDIA_WISHLIST ADD GALLERY_IMAGE_URL TEXT");
				} catch (Exception e) {
					// alright.
				}
			}
			if (oldVersion < 64) {
				try {
					// Both actor tables are recreated empty, so the cached cast is lost.
					db.execSQL("DROP TABLE IF EXISTS ACTOR");
				} catch (Exception e) {
				}
				try {
					db.execSQL("DROP TABLE IF EXISTS TMDB_ACTOR");
				} catch (Exception e) {
				}
				db.execSQL(CREATE_TABLE_ACTOR);
				db.execSQL(CREATE_TABLE_TMDB_ACTOR);
			}
			if (oldVersion < 67) {
				db.execSQL("DROP VIEW IF EXISTS FULLINFO");
			}
			if (oldVersion < 74) {
				Log.w("SQLiteDbConnector", "drop table and recreat them");
				// FTS_FULLINFO is recreated from the current FTS_FIELDS. The dropped views return
				// only through createViews at the end, which the later steps trigger.
				db.execSQL("DROP TABLE IF EXISTS FTS_FULLINFO");
				db.execSQL(CREATE_TABLE_FTS_FULLINFO);
				db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
				db.execSQL("DROP VIEW IF EXISTS FULLINFO");

				ftsUpdateNeeded = true;
			}
			if (oldVersion < 80) {
				try {
					db.execSQL("ALTER TABLE ACTOR ADD PROFILEPATH TEXT");
				} catch (Exception e) {
				}
				try {
					db.execSQL("ALTER TABLE TMDB_ACTOR ADD ACTOR_ORDER INTEGER");
				} catch (Exception e) {
				}
				db.execSQL("DROP VIEW IF EXISTS TMDB_ACTOR_VIEW");
			}
			if (oldVersion < 82) {
				db.execSQL("DROP TABLE IF EXISTS ACTOR");
				db.execSQL(CREATE_TABLE_ACTOR);
			}
			if (oldVersion < 83) {
				db.execSQL("UPDATE MEDIA SET FORCE_QUERY_TMDB = 1 WHERE ISTVSHOW = 0 AND GOOGLE_BOOK_ID IS NULL");
			}
			if (oldVersion < 85) {
				Log.w("SQLiteDbConnector", "drop table and recreat them");
				db.execSQL("DROP TABLE IF EXISTS FTS_FULLINFO");
				db.execSQL(CREATE_TABLE_FTS_FULLINFO);
				db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
				db.execSQL("DROP VIEW IF EXISTS FULLINFO");
			}
			if (oldVersion < 86) {
				Log.w("SQLiteDbConnector", "drop table and recreat them");
				db.execSQL("DROP TABLE IF EXISTS FTS_FULLINFO");
				db.execSQL(CREATE_TABLE_FTS_FULLINFO);
			}
			if (oldVersion < 89) {
				db.execSQL("DROP TABLE IF EXISTS FTS_FULLINFO");
				db.execSQL(CREATE_TABLE_FTS_FULLINFO);
				db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
				db.execSQL("DROP VIEW IF EXISTS FULLINFO");
			}
			if (oldVersion < 90) {
				// These renumberings chain. A database below 90 with DISCTYPE 6 becomes 7 here,
				// then 8 at 95, 12 at 97, 14 at 98 and 15 at 100.
				db.execSQL("UPDATE MEDIA SET DISCTYPE = DISCTYPE + 1 WHERE DISCTYPE = 6");
			}
			if (oldVersion < 95) {
				db.execSQL("UPDATE MEDIA SET DISCTYPE = DISCTYPE + 1 WHERE DISCTYPE = 7");
			}
			if (oldVersion < 96) {
				try {
					// MEDIATYPE is recreated empty here and again at 99, 107 and 112; nothing in
					// these steps refills it.
					db.execSQL("DROP TABLE IF EXISTS MEDIATYPE");
				} catch (Exception e) {
				}
				try {
					db.execSQL(CREATE_TABLE_MEDIATYPE);
				} catch (Exception e) {
				}
			}
			if (oldVersion < 97) {
				db.execSQL("UPDATE MEDIA SET DISCTYPE = 12 WHERE DISCTYPE = 8");
			}
			if (oldVersion < 98) {
				db.execSQL("UPDATE MEDIA SET DISCTYPE = 14 WHERE DISCTYPE = 12");
			}
			if (oldVersion < 99) {
				try {
					db.execSQL("DROP TABLE IF EXISTS MEDIATYPE");
				} catch (Exception e) {
				}
				try {
					db.execSQL(CREATE_TABLE_MEDIATYPE);
				} catch (Exception e) {
				}
			}
			if (oldVersion < 100) {
				db.execSQL("UPDATE MEDIA SET DISCTYPE = 15 WHERE DISCTYPE = 14");
			}
			if (oldVersion < 107) {
				try {
					db.execSQL("DROP TABLE IF EXISTS MEDIATYPE");
				} catch (Exception e) {
				}
				try {
					db.execSQL(CREATE_TABLE_MEDIATYPE);
				} catch (Exception e) {
				}
			}
			if (oldVersion < 112) {
				try {
					db.execSQL("DROP TABLE IF EXISTS MEDIATYPE");
				} catch (Exception e) {
				}
				try {
					db.execSQL(CREATE_TABLE_MEDIATYPE);
				} catch (Exception e) {
				}
				ftsUpdateNeeded = true;
			}
			if (oldVersion < 113) {
				try {
					// A database below 112 has just recreated MEDIATYPE with DELETED included, so
					// this ALTER throws and is ignored. Only a database at exactly 112 gains the
					// column here.
					db.execSQL("ALTER TABLE MEDIATYPE ADD DELETED INTEGER");
				} catch (Exception e) {
				}
			}

			if (oldVersion < 115) {
				try {
					db.execSQL("UPDATE MEDIATYPE SET LOGORESOURCENAME = 'ps2_white' WHERE LOGORESOURCENAME = 'ps2'");
				} catch (Exception e) {
				}
			}

			if (oldVersion < 118) {
				try {
					db.execSQL("DROP VIEW IF EXISTS PERSONINFO");
				} catch (Exception e) {
				}
			}

			if (oldVersion < 123) {
				// Used when the query gives no row. An aggregate SELECT always returns one row, so
				// the query result replaces this value.
				int nextOrder = 41;
				Cursor cursor = null;
				try {
					// MAX plus one gives the next free sort position. For example, a highest
					// ORDERVALUE of 40 yields 41. On an empty table MAX is NULL, and what getInt
					// returns for NULL is up to the cursor implementation.
					cursor = db.rawQuery("SELECT MAX(ORDERVALUE) + 1 AS NEXTORDERVALUE FROM MEDIATYPE", null);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						nextOrder = cursor.getInt(0);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				if (nextOrder > -1) {
					// CONTENTTYPE is not set, so it stays NULL, and the UNRELATED_* views never
					// list items of this type.
					db.execSQL("INSERT INTO MEDIATYPE (NAME, ORDERVALUE, LOGORESOURCENAME, LOGOFILE, PRODUCTTYPE, ACTIVATED, ISDELETABLE, FORCETEXT, DELETED) VALUES ('LaserDisc', " + nextOrder + ", 'laserdisc_white', null, 16, 0, 0, 0, null)");
				}
			}

			if (oldVersion < 124) {
				db.execSQL("UPDATE MEDIATYPE SET LOGORESOURCENAME='laserdisc_white' WHERE LOGORESOURCENAME='laserdisc'");
			}
			
			if (oldVersion < 125) {
				db.execSQL("ALTER TABLE MEDIA ADD NOTES TEXT");
				db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
				// The label tables come with the NOTES column; both feed FULLINFO, which the later
				// steps rebuild.
				db.execSQL(CREATE_TABLE_LABEL);
				db.execSQL(CREATE_TABLE_MEDIA_LABEL);
				ftsUpdateNeeded = true;
			}
			
			if (oldVersion < 127) {
				try {
					// The wishlist table, which the step for 57 altered, is removed. The drop and
					// the full-text rebuild share one try, so a failure skips the flags.
					db.execSQL("DROP TABLE IF EXISTS MEDIA_WISHLIST");
					
					db.execSQL("DROP VIEW IF EXISTS FULLINFO");
					db.execSQL("DROP TABLE IF EXISTS FTS_FULLINFO");
					db.execSQL(CREATE_TABLE_FTS_FULLINFO);
					dbViewUpdateNeeded = true;
					ftsUpdateNeeded = true;
				} catch (Exception e) {
				}
			}
			
			if (oldVersion < 131) {
				try {
					db.execSQL("DROP TABLE IF EXISTS FTS_FULLINFO");
					db.execSQL("DROP VIEW IF EXISTS FULLINFO");
					db.execSQL(CREATE_TABLE_FTS_FULLINFO);
					dbViewUpdateNeeded = true;
					ftsUpdateNeeded = true;
				} catch (Exception e) {
				}
			}
			
			if (oldVersion < 134) {
				try {
					// A failure is logged and the upgrade continues with the MusicBrainz tables.
					db.execSQL("ALTER TABLE MEDIA ADD MUSICBRAINZ_RELEASE_ID TEXT");
				} catch (Exception e) {
					Log.d("SQL", "Cannot table MEDIA");
					e.printStackTrace();
				}

				try {
					// Each MusicBrainz table is dropped and recreated on its own, so one failure
					// does not stop the others; cached release data is discarded.
					db.execSQL("DROP TABLE IF EXISTS MUSICBRAINZ_RELEASE");
				} catch (Exception e) {
				}
				try {
					db.execSQL(CREATE_TABLE_MUSICBRAINZ_RELEASE);
				} catch (Exception e) {
					Log.d("SQL", "Cannot create MUSICBRAINZ_RELEASE");
					e.printStackTrace();
				}

				try {
					db.execSQL("DROP TABLE IF EXISTS MUSICBRAINZ_LABEL");
				} catch (Exception e) {
				}
				try {
					db.execSQL(CREATE_TABLE_MUSICBRAINZ_LABEL);
				} catch (Exception e) {
					Log.d("SQL", "Cannot create MUSICBRAINZ_LABEL");
					e.printStackTrace();
				}

				try {
					db.execSQL("DROP TABLE IF EXISTS MUSICBRAINZ_ARTIST");
				} catch (Exception e) {
				}
				try {
					db.execSQL(CREATE_TABLE_MUSICBRAINZ_ARTIST);
				} catch (Exception e) {
					Log.d("SQL", "Cannot create MUSICBRAINZ_ARTIST");
					e.printStackTrace();
				}

				try {
					db.execSQL("DROP TABLE IF EXISTS MUSICBRAINZ_RELEASE_ARTIST");
				} catch (Exception e) {
				}
				try {
					db.execSQL(CREATE_TABLE_MUSICBRAINZ_RELEASE_ARTIST);
				} catch (Exception e) {
					Log.d("SQL", "Cannot create MUSICBRAINZ_RELEASE_ARTIST");
					e.printStackTrace();
				}

				try {
					db.execSQL("DROP TABLE IF EXISTS MUSICBRAINZ_TRACK");
				} catch (Exception e) {
				}
				try {
					db.execSQL(CREATE_TABLE_MUSICBRAINZ_TRACK);
				} catch (Exception e) {
					Log.d("SQL", "Cannot create MUSICBRAINZ_TRACK");
					e.printStackTrace();
				}

				try {
					db.execSQL("DROP TABLE IF EXISTS FTS_FULLINFO");
					db.execSQL("DROP VIEW IF EXISTS FULLINFO");
					db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
					db.execSQL(CREATE_TABLE_FTS_FULLINFO);
					dbViewUpdateNeeded = true;
					ftsUpdateNeeded = true;
				} catch (Exception e) {
				}
			}
			
			if (oldVersion < 135) {
				// createViews only creates views that are missing. Setting the flag here makes
				// sure any view dropped earlier is back after the upgrade.
				dbViewUpdateNeeded = true;
			}
			
			if (oldVersion < 138) {
				// Medium and track data are discarded and recreated in the current shape.
				db.execSQL("DROP TABLE IF EXISTS MUSICBRAINZ_MEDIUM");
				db.execSQL(CREATE_TABLE_MUSICBRAINZ_MEDIUM);
				
				db.execSQL("DROP TABLE IF EXISTS MUSICBRAINZ_TRACK");
				db.execSQL(CREATE_TABLE_MUSICBRAINZ_TRACK);
			}
			
			if (oldVersion < 139) {
				db.execSQL("ALTER TABLE MEDIA ADD RATING NUMBER");
				db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
				db.execSQL("DROP VIEW IF EXISTS FULLINFO");
				db.execSQL("DROP TABLE IF EXISTS FTS_FULLINFO");
				db.execSQL(CREATE_TABLE_FTS_FULLINFO);
				dbViewUpdateNeeded = true;
				ftsUpdateNeeded = true;
			}
			
			if (oldVersion < 140) {
				db.execSQL("DROP VIEW IF EXISTS RELATED_CAST_IDS");
				dbViewUpdateNeeded = true;
			}
			
			if (oldVersion < 145) {
				try {
					db.execSQL("DROP VIEW IF EXISTS FULLINFO");
					db.execSQL("DROP VIEW IF EXISTS TAGINFO");
					// Renaming, recreating and copying is how the table gets its composite key.
					// DISTINCT collapses duplicates so the copy satisfies the key; for example
					// (123,4), (123,4) and (123,5) become (123,4) and (123,5). SELECT * copies by
					// position.
					db.execSQL("ALTER TABLE MEDIA_LABEL RENAME TO TMP_MEDIA_LABEL");
					db.execSQL(CREATE_TABLE_MEDIA_LABEL);
					db.execSQL("INSERT INTO MEDIA_LABEL SELECT DISTINCT * FROM TMP_MEDIA_LABEL");
					db.execSQL("DROP TABLE IF EXISTS TMP_MEDIA_LABEL");
				} catch (Exception e) {
					e.printStackTrace();
				}
				dbViewUpdateNeeded = true;
				ftsUpdateNeeded = true;
			}
			
			if (oldVersion < 149) {
				try {
					// Every stored rating is doubled, for example 3.5 becomes 7; NULL ratings stay
					// NULL. The full-text refill picks up the new values.
					db.execSQL("UPDATE MEDIA SET RATING = (RATING * 2)");
				} catch (Exception e) {
					e.printStackTrace();
				}
				ftsUpdateNeeded = true;
			}
			
			if (oldVersion < 150) {
				try {
					// The three ALTERs share one try, so if CREATED already exists the other two
					// are not attempted.
					db.execSQL("ALTER TABLE MEDIA ADD CREATED INTEGER");
					db.execSQL("ALTER TABLE MEDIA ADD PURCHASED INTEGER");
					db.execSQL("ALTER TABLE MEDIA ADD PRIZE NUMBER");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (oldVersion < 151) {
				try {
					// The views and FTS_FULLINFO are rebuilt from the current definitions, which
					// include CREATED, PURCHASED and PRIZE.
					db.execSQL("DROP VIEW IF EXISTS MEDIA_INFO");
					db.execSQL("DROP VIEW IF EXISTS FULLINFO");
					db.execSQL("DROP TABLE IF EXISTS FTS_FULLINFO");
					db.execSQL(CREATE_TABLE_FTS_FULLINFO);
					dbViewUpdateNeeded = true;
					ftsUpdateNeeded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (oldVersion < 152) {
				// IF NOT EXISTS leaves an existing TMDB_VIDEO table untouched.
				db.execSQL(CREATE_TABLE_TMDB_VIDEO);
			}
			
			// The views must be recreated before the refill, because updateFtsTable reads
			// FULLINFO, which an earlier step may have dropped.
			if (dbViewUpdateNeeded) {
				createViews(db);
			}
			
			if (ftsUpdateNeeded) {
				updateFtsTable(db);
			}

		}
	}

	/**
	 * Replaces the whole index content rather than updating it. DISTINCT removes only rows that
	 * are identical in all 48 columns. An item with two actors therefore keeps two rows with the
	 * same EAN. Rows are inserted by position, relying on FULLINFO and FTS_FIELDS sharing the same
	 * column order.
	 */
	private void updateFtsTable(SQLiteDatabase db) {
		Log.d("SQLiteDbConnector", "Update FTS table");
		db.execSQL("DELETE FROM FTS_FULLINFO");
		db.execSQL("INSERT INTO FTS_FULLINFO SELECT DISTINCT * FROM FULLINFO");
	}

	/**
	 * Every statement uses IF NOT EXISTS, so a view that was not dropped keeps its old definition.
	 * Changing a view definition therefore needs a matching DROP VIEW step in onUpgrade.
	 * GENRE_VIEW is created before FULLINFO, which joins it.
	 */
	private void createViews(SQLiteDatabase db) {
		db.execSQL(CREATE_VIEW_MEDIA_INFO);
		db.execSQL(CREATE_VIEW_PERSONINFO);
		db.execSQL(CREATE_VIEW_SHELFINFO);
		db.execSQL(CREATE_VIEW_LASTUPDATED);
		db.execSQL(CREATE_VIEW_GENRE_VIEW);
		db.execSQL(CREATE_VIEW_THETVDB_GENRE_VIEW);
		db.execSQL(CREATE_VIEW_FULLINFO);
		db.execSQL(CREATE_VIEW_TMDB_ACTOR_VIEW);
		db.execSQL(CREATE_VIEW_UNRELATED_MOVIES);
		db.execSQL(CREATE_VIEW_UNRELATED_TVSHOWS);
		db.execSQL(CREATE_VIEW_UNRELATED_BOOKS);
		db.execSQL(CREATE_VIEW_MAX_PRIVATE_EAN);
		db.execSQL(CREATE_VIEW_TAGINFO);
		db.execSQL(CREATE_VIEW_RELATED_EAN_IDS);
		db.execSQL(CREATE_VIEW_RELATED_TMDB_IDS);
		db.execSQL(CREATE_VIEW_RELATED_THETVDB_IDS);
		db.execSQL(CREATE_VIEW_RELATED_CAST_IDS);
	}
}
