/*
 * Drives the Import/Export screen under Robolectric. Each test starts from fresh static state and
 * a launched MainActivity, whose start-up creates the importexport folder. Tests then write or
 * export CSV files into that folder and check the list rows, the files on disk, the database rows
 * and the posted notifications. Exports run either from the options menu or through
 * AsyncCsvExportTask directly. Imports run CsvImportService on the test thread through
 * TestSupport.runService. Two tests hold the monitor of CsvContent's instance while an export or
 * the screen's teardown starts, then use awaitListing to wait for the background file listing
 * without draining the main queue.
 */
package ch.garrilin.barcodedvddb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.db.AbstractDataSource;
import ch.garrilin.barcodedvddb.db.CsvContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.fragment.CsvListFragment;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.model.Tag;
import ch.garrilin.barcodedvddb.service.CsvImportService;
import ch.garrilin.barcodedvddb.task.AsyncCsvExportTask;
import stubs.web.StubServices;

/** CSV export, the list of CSV files and the import, from the Import/Export screen. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/**
	 * Id under which the import service posts its summary; the export's summary is read under id 1
	 * instead.
	 */
	private static final int IMPORT_NOTIFICATION = 222234443;

	private Application app;
	/**
	 * setUp waits until start-up has made this a directory, so write() can put files in it
	 * straight away.
	 */
	private File csvDir;

	@Before
	public void setUp() {
		// Must come before any activity is built, or flags and caches left by the previous test
		// would change the start-up path.
		TestSupport.newProcess();
		app = RuntimeEnvironment.getApplication();
		// A launcher intent makes MainActivity run its full start-up. Waiting for the splash to
		// hide also means the seeded media types exist before seedCollection reads them by id.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		csvDir = new File(SettingsFragment.getAppDataRootDir(app), "importexport");
		TestSupport.idleUntil("start-up", () -> csvDir.isDirectory()
				&& main.findViewById(R.id.splash_background).getVisibility() == View.GONE);
	}

	/**
	 * files is the number of rows the list must reach. The list is filled asynchronously, so the
	 * wait fails after 20 s if the count never matches.
	 */
	private ImportExportActivity openScreen(int files) {
		final ImportExportActivity a = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
		TestSupport.idleUntil("csv list", () -> list(a).getCount() == files);
		return a;
	}

	private static ListView list(ImportExportActivity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** Checks the row, taps the item of the contextual action bar this opens and answers yes. */
	private static void checkAndClick(ImportExportActivity a, int row, int itemId) {
		ListView lv = list(a);
		lv.setItemChecked(row, true);
		// ListView keeps the contextual action mode that checking a row opens only in this private
		// field, so it is read by reflection. performIdentifierAction returns true only when an
		// item with that id was found and handled.
		ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
		assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
		clickYes();
	}

	private static void clickYes() {
		// The confirmation dialog may be shown from posted work, so it is awaited before the
		// positive button is tapped. The idle afterwards runs whatever the click posts.
		TestSupport.idleUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File write(String name, String... lines) throws IOException {
		File f = new File(csvDir, name);
		// Rows are joined with "\n", with a trailing newline, and written as UTF-8, replacing any
		// file of that name.
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String rowText(ListView lv, int row, int id) {
		// Passing null as convertView inflates a fresh row each time, so the text does not depend
		// on the list having been laid out.
		TextView t = (TextView) lv.getAdapter().getView(row, null, lv).findViewById(id);
		// A hidden count yields null, which lets tests tell "no rows of this kind" apart from a
		// count.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString().trim() : null;
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static List<CharSequence> lines(Notification n) {
		return Arrays.asList(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	private void downloadsOff() {
		// Turns off the per-product lookups, so imports store only the file's rows.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("key_enable_picture_and_title_download", false).commit();
	}

	/**
	 * Seeds one shelf, one person, two tags, a film of media type 2 with shelf and loaner tagged
	 * with both tags, and a book of media type 6. The book has every optional field set, so each
	 * export column gets a value: notes, rating 4, purchase date 1500000000000 ms and price 12.5.
	 */
	private void seedCollection() {
		ShelfDataSource shelves = new ShelfDataSource(app);
		shelves.open();
		shelves.addOrUpdate(new Shelf(1, "Living room"));
		PersonDataSource persons = new PersonDataSource(app);
		persons.open();
		persons.addOrUpdate(new Person(1, "Ann", "Lee", "ann@example.org", "555", 14));
		TagDataSource tags = new TagDataSource(app);
		tags.open();
		tags.addOrUpdate(new Tag(1, "Favourite"));
		tags.addOrUpdate(new Tag(2, "Gift"));
		MediaTypeDataSource mts = new MediaTypeDataSource(app);
		mts.open();
		ProductDataSource products = new ProductDataSource(app);
		products.open();
		Product film = new Product(4099991000010L, "Midnight Orchard", mts.get(2L), new Shelf(1, "Living room"),
				new Person(1, "Ann", "Lee", null, null, 14));
		film.setTmdbId(910001L);
		film.setImdbId("tt9910001");
		products.addOrUpdate(film);
		Product book = new Product(9783999990019L, "A Field Guide to Quiet Rivers", mts.get(6L));
		book.setBookId("qRvStUbAAAAJ");
		book.setNotes("signed");
		book.setRating((short) 4);
		book.setPurchased(new Date(1500000000000L));
		book.setPrize(12.5f);
		products.addOrUpdate(book);
		tags.saveTagRelation(new Tag(1, "Favourite"), "4099991000010");
		tags.saveTagRelation(new Tag(2, "Gift"), "4099991000010");
	}

	/** The export menu item asks, then writes the whole collection to importexport/ and lists the file (after a turn of the device). */
	@Test
	public void exportFromMenu() throws IOException {
		seedCollection();
		// recreate() rebuilds the activity, so the export has to work after a configuration
		// change.
		ImportExportActivity a = Robolectric.buildActivity(ImportExportActivity.class).setup().recreate().get();
		// An empty Menu from a PopupMenu is filled by onCreateOptionsMenu, giving the same items
		// the action bar would hold.
		Menu menu = new PopupMenu(a, list(a)).getMenu();
		a.onCreateOptionsMenu(menu);
		assertTrue(menu.performIdentifierAction(R.id.item_exportlist_csv, 0));
		clickYes();
		TestSupport.idleUntil("export", () -> list(a).getCount() == 1);

		File[] files = csvDir.listFiles();
		assertEquals(1, files.length);
		// The name carries 14 digits between "mbms." and ".csv".
		assertTrue(files[0].getName(), files[0].getName().matches("mbms\\.[0-9]{14}\\.csv"));
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertEquals("VERSION;2", lines.get(0));
		assertTrue(lines.get(2), lines.get(2).startsWith("MEDIATYPE;2;DVD;DVD;MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE;dvd_white;"));
		assertTrue(lines.contains("SHELF;1;Living room"));
		assertTrue(lines.contains("TAG;2;Gift"));
		assertTrue(lines.contains("TAG_RELATION;4099991000010;1,2"));
		assertTrue(lines.contains("PERSON;1;Ann;Lee;ann@example.org;555;14"));
		// Unset ids are written as -1 and unset texts as empty fields, so a product without book
		// data ends in five empty fields.
		assertTrue(lines.contains("PRODUCT;4099991000010;Midnight Orchard;2;1;1;910001;-1;tt9910001;0;0;-1;-1;;;;;"));
		assertTrue(lines.contains("PRODUCT;9783999990019;A Field Guide to Quiet Rivers;6;-1;-1;-1;-1;-1;0;0;-1;-1;qRvStUbAAAAJ;signed;4;1500000000000;12.5"));
		// The rows are VERSION, the 41 seeded media types, one shelf, two tags, one tag relation,
		// one person and two products: 49 in all.
		assertEquals(1 + 41 + 1 + 2 + 1 + 1 + 2, lines.size());

		Notification n = notification(1);
		assertEquals(a.getString(R.string.notification_export_summary), n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
		assertTrue(lines(n).contains(a.getString(R.string.notification_export_person, 1)));
		assertTrue(lines(n).contains("DVD: 1"));
		// The tag column shows how many TAG rows the file has, here the two seeded tags.
		assertEquals("2", rowText(list(a), 0, R.id.csv_count_tag));
	}

	/** The list counts the rows of each file (old files by product type); deleting removes the checked file. */
	@Test
	public void listAndDeleteFiles() throws IOException {
		// The media type row defines id 2 as DVD, so both products that refer to 2 are counted as
		// "DVD: 2".
		write("mbms.20150102030405.csv", "VERSION;2", "MEDIATYPE;2;DVD;DVD;MOVIES;dvd_white;1;false;false;true",
				"SHELF;1;Attic", "SHELF;2;Cellar", "PERSON;1;Ann;Lee;;;14", "TAG;1;Gift", "TAG_RELATION;1;1",
				"PRODUCT;4099991000010;Midnight Orchard;2;1;-1", "PRODUCT;4099991000027;Harbour;2;-1;-1", "NOTE;x");
		// This older style names the product type instead of a media type id; it is counted under
		// the book label. With no SHELF row, the shelf count is hidden and rowText returns null.
		File old = write("mbms.old.csv", "PRODUCT;9783999990019;A Field Guide;BOOK;-1;-1");
		ImportExportActivity a = openScreen(2);
		ListView lv = list(a);

		// names in descending order: "mbms.old" before "mbms.2015..."
		assertEquals("mbms.old.csv", rowText(lv, 0, R.id.csv_timestamp));
		assertEquals(a.getString(R.string.disctype_book) + ": 1", rowText(lv, 0, R.id.csv_count_product));
		assertNull(rowText(lv, 0, R.id.csv_count_shelf));
		assertEquals("2", rowText(lv, 1, R.id.csv_count_shelf));
		assertEquals("1", rowText(lv, 1, R.id.csv_count_person));
		assertEquals("1", rowText(lv, 1, R.id.csv_count_tag_related));
		assertEquals("DVD: 2", rowText(lv, 1, R.id.csv_count_product));

		// Row 0 is mbms.old.csv. Deleting it must remove both the file and its row.
		checkAndClick(a, 0, R.id.itemDeleteFile);
		assertFalse(old.exists());
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(1, csvDir.list().length);
	}

	/**
	 * An export's end refreshes the shown list; while the files are read the list keeps the rows it
	 * was told of (a list laid out with a changed count throws), then shows the new file; no file stays open.
	 */
	@Test
	public void refreshAfterExportWhileListShown() throws IOException {
		write("mbms.20150102030405.csv", "SHELF;1;Attic");
		ImportExportActivity a = openScreen(1);
		ListView lv = list(a);
		// From here on, the export task runs inside execute(), on the main thread, within the
		// synchronized block.
		TestSupport.runAsyncTasksInline();
		// the files' store is busy until the export has ended
		synchronized (CsvContent.getInstance()) {
			Menu menu = new PopupMenu(a, lv).getMenu();
			a.onCreateOptionsMenu(menu);
			assertTrue(menu.performIdentifierAction(R.id.item_exportlist_csv, 0));
			clickYes();
		}
		awaitListing();
		// The ListView's count must still match its adapter's while the reading runs.
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		TestSupport.idleUntil("new file", () -> lv.getCount() == 2);
		// No descriptor of this process may still point below the folder once the refreshed list
		// shows both files.
		assertEquals(Collections.emptyList(), openFilesIn(csvDir));
	}

	/** The screen is left while its files are still being read. */
	@Test
	public void screenLeftWhileListing() throws IOException {
		write("mbms.20150102030405.csv", "SHELF;1;Attic");
		// The activity is destroyed before the listing can finish. The listing's later end, and
		// what it posts to the main looper, must not throw on any thread.
		assertEquals(Collections.emptyList(), TestSupport.crashesDuring(() -> {
			synchronized (CsvContent.getInstance()) {
				Robolectric.buildActivity(ImportExportActivity.class).setup().pause().stop().destroy();
			}
			awaitListing();
			shadowOf(Looper.getMainLooper()).idle();
		}));
	}

	/** Waits, without running the screen's queue, until the list's reading of the files has ended. */
	private static void awaitListing() {
		long end = System.currentTimeMillis() + 20000;
		// Any frame whose class name starts with CsvListFragment's name counts, inner and
		// anonymous classes included. The main looper is not idled here, so results the listing
		// posts stay queued until the test idles.
		while (Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(e -> e.getClassName().startsWith(CsvListFragment.class.getName()))) {
			// Fails once 20 s have passed with such a frame still present.
			assertTrue("listing still running", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The files below the folder that this process holds open. */
	private static List<String> openFilesIn(File dir) throws IOException {
		List<String> open = new ArrayList<>();
		// The canonical path matches the form the kernel gives for link targets. The prefix test
		// takes in the folder itself and every file below it.
		String path = dir.getCanonicalPath();
		// Each entry of /proc/self/fd is a symbolic link to what that descriptor has open, so this
		// works only on Linux.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					Path target = Files.readSymbolicLink(fd);
					if (target.toString().startsWith(path)) {
						open.add(target.toString());
					}
				} catch (IOException closedMeanwhile) {
					// the descriptor of the directory listing itself, or one closed since
				}
			}
		}
		return open;
	}

	/**
	 * Importing the checked file stores its rows, then looks each product up as the download
	 * service does (covers and details from the stand-in web services), for products of each content type.
	 */
	@Test
	public void importCheckedFileAndLookUp() throws IOException {
		// StubServices.start() answers the lookup requests the import makes, and the four
		// preferences switch on each lookup.
		StubServices.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_tmdb_enable", true)
				.putBoolean("key_thetvdb_enable", true).putBoolean("key_books_enable", true)
				.putBoolean("key_musicbrainz_enable", true).commit();
		// Type names instead of media type ids, one for each kind of content. The first product
		// refers to shelf 7, which the file itself defines.
		write("mbms.20160101000000.csv", "SHELF;7;Attic",
				"PRODUCT;4099991000010;Midnight Orchard;DVD;7;-1",
				"PRODUCT;4099991000041;Tidewater Station;BD;-1;-1",
				"PRODUCT;9783999990019;A Field Guide to Quiet Rivers;BOOK;-1;-1",
				"PRODUCT;4099991000058;Lanterns Over Water;CD;-1;-1",
				"PRODUCT;4099991000072;Some Game;GAME;-1;-1",
				"PRODUCT;4099991000089;Something;OTHER;-1;-1");
		ImportExportActivity a = openScreen(1);
		checkAndClick(a, 0, R.id.itemImport);
		// Exactly one service, the import, must have been started by the confirmed action.
		assertEquals(1, TestSupport.runStartedServices());

		ProductDataSource products = new ProductDataSource(app);
		products.open();
		Product film = products.get("4099991000010");
		assertEquals(2L, film.getMediaType().getId());
		assertEquals("Attic", film.getShelf().getName());
		assertEquals(Long.valueOf(910001L), film.getTmdbId());
		assertEquals(Long.valueOf(700001L), products.get("4099991000041").getTheTvDbId());
		// each product gets its own lookup's result, not the one before it
		assertEquals("qRvStUbAAAAJ", products.get("9783999990019").getBookId());
		assertEquals("3e878960-a636-4455-b686-16e8b9eddcfc", products.get("4099991000058").getMusicBrainzReleaseId());
		assertNull(products.get("4099991000058").getTheTvDbId());
		// GAME maps to media type 7 and OTHER to 17.
		assertEquals(7L, products.get("4099991000072").getMediaType().getId());
		assertEquals(17L, products.get("4099991000089").getMediaType().getId());
		// The film's cover ends up under images/ with the EAN as its file name.
		assertTrue(new File(SettingsFragment.getAppDataRootDir(app), "images/4099991000010.jpg").isFile());

		Notification n = notification(IMPORT_NOTIFICATION);
		assertEquals(a.getString(R.string.notification_import_summary), n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
		// The done count covers all six products.
		assertTrue(lines(n).contains(a.getString(R.string.notification_import_product_done, 6)));
	}

	private List<String> export(String name) throws IOException {
		TestSupport.runAsyncTasksInline();
		// Runs inline, so the file is complete when execute() returns. The idle then delivers what
		// the task posts.
		new AsyncCsvExportTask(app, false, null, null).execute("/importexport/", name, "false");
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = new ArrayList<>(Files.readAllLines(new File(csvDir, name).toPath()));
		// Sorting makes the comparison independent of the order in which the export writes its
		// rows.
		Collections.sort(lines);
		return lines;
	}

	private void runImport(File... files) {
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = files[i].getAbsolutePath();
		}
		// Started directly, without the screen. "fileList" takes absolute paths, and
		// "showNotification" makes the service post the summary the tests read.
		TestSupport.runService(new Intent(app, CsvImportService.class).putExtra("showNotification", true)
				.putExtra("fileList", paths));
	}

	/**
	 * Export, then import into an empty database (lookups off), gives the same rows, ids included; a semicolon
	 * or line break in a text leaves its row whole.
	 */
	@Test
	public void exportThenImportGivesSameRows() throws IOException {
		downloadsOff();
		seedCollection();
		ShelfDataSource shelves = new ShelfDataSource(app);
		shelves.open();
		// A semicolon in a name and, below, a semicolon and line break in notes test that such
		// text does not split a row.
		shelves.addOrUpdate(new Shelf(1, "Living room; left"));
		ProductDataSource products = new ProductDataSource(app);
		products.open();
		Product book = products.get("9783999990019");
		book.setNotes("signed;\nfirst edition");
		products.addOrUpdate(book);
		List<String> before = export("before.csv");
		// The shared connection is closed first, so deleteDatabase can remove the file and the
		// next data source opens a new, empty database.
		AbstractDataSource.closeConnector();
		assertTrue(app.deleteDatabase("barcodeDvd.db"));

		runImport(new File(csvDir, "before.csv"));
		// The second export must match the first line for line, ids included.
		assertEquals(before, export("after.csv"));
		products = new ProductDataSource(app);
		products.open();
		// The asserts show the export wrote ";" and the line break as ", ", so that is what comes
		// back.
		assertEquals("signed, first edition", products.get("9783999990019").getNotes());
		assertEquals(4, products.get("9783999990019").getRating());
		assertEquals("Living room, left", products.get("4099991000010").getShelf().getName());
	}

	/** A version 1 file maps product types to the stored media types; a missing file is reported. */
	@Test
	public void versionOneFileAndMissingFile() throws IOException {
		downloadsOff();
		// A version 1 row carries more fields than a later one. The asserts show the type BD,
		// shelf 3, person 2, the IMDb id and the last field coming back as media type 3, the
		// shelf, the loaner and a series or collection flag.
		File v1 = write("v1.csv", "SHELF;3;Attic", "PERSON;2;Bo;;;;7",
				"PRODUCT;4099991000027;Harbour of Paper Lanterns;BD;3;2;-1;-1;tt9910002;1");
		// gone.csv does not exist, so the import must still take v1.csv and report the missing
		// file in its summary.
		runImport(v1, new File(csvDir, "gone.csv"));

		ProductDataSource products = new ProductDataSource(app);
		products.open();
		Product p = products.get("4099991000027");
		assertEquals(3L, p.getMediaType().getId());
		assertEquals("Attic", p.getShelf().getName());
		assertEquals("Bo", p.getLoaner().getFirstName());
		assertEquals("tt9910002", p.getImdbId());
		assertTrue(p.isTvSeriesOrCollection());
		assertNotNull(p.getLoanDate());
		assertEquals(app.getString(R.string.notification_import_filedoesnotexists, "gone.csv"),
				notification(IMPORT_NOTIFICATION).extras.getString(Notification.EXTRA_SUMMARY_TEXT));
	}
}
