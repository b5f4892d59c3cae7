/*
 * Tests the app's backup agents under Robolectric, each test starting from a fresh process with
 * the main activity fully started. The database test fills several tables and the images folder,
 * then runs a backup on a worker thread. It then wipes the database, the storage root and the
 * files folder, writes the two backed-up files back, and hands them to a new agent's onRestore
 * before checking rows and covers. The preferences test feeds the entities one backup wrote
 * straight into a restore. The unzip test checks where Unzip puts zipped covers.
 */
package ch.garrilin.barcodedvddb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.util.ReflectionHelpers;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.MainActivity;
import ch.garrilin.barcodedvddb.db.AbstractDataSource;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.model.Tag;

/**
 * The declared backup agent (DbBackupHelper) called as the Android backup service calls it. Under
 * Robolectric FileBackupHelper's native part copies nothing, so the test plays its part as Android does: a
 * backup sends getFilesDir()/name for each registered name, and a restore writes what it receives there.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * Written as covers before a backup and compared byte by byte after restore or unzip; only
	 * equality matters.
	 */
	private static final byte[] COVER = { 1, 2, 3, 4, 5 };

	private Application app;
	/**
	 * The storage root from SettingsFragment; images/, importexport/ and backup/ are resolved
	 * beneath it.
	 */
	private File root;

	@Before
	public void setUp() {
		TestSupport.newProcess();
		app = RuntimeEnvironment.getApplication();
		root = SettingsFragment.getAppDataRootDir(app);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Both conditions must hold: the importexport folder shows start-up has set up storage,
		// and the hidden splash shows the database is ready, so the tests can write into images/
		// without creating it.
		TestSupport.idleUntil("start-up", () -> new File(root, "importexport").isDirectory()
				&& main.findViewById(R.id.splash_background).getVisibility() == View.GONE);
	}

	private static String[] registeredFiles(DbBackupHelper agent) {
		// Reads the agent's private dispatcher by reflection and asserts it has exactly one
		// helper, "mbms_data"; that helper's file list holds the backed-up names, the data file
		// first and the zip second, as the test below uses them.
		Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
		assertEquals("[mbms_data]", helpers.keySet().toString());
		return ReflectionHelpers.getField(helpers.get("mbms_data"), "mFiles");
	}

	private static ParcelFileDescriptor newState() throws IOException {
		// A fresh temporary file each call, so every state descriptor starts empty.
		return ParcelFileDescriptor.open(File.createTempFile("state", null), ParcelFileDescriptor.MODE_READ_WRITE);
	}

	/** The framework calls onBackup on a binder thread; it waits for the export, whose end is posted to the main thread. */
	private static void backup(final DbBackupHelper agent) throws Exception {
		final ParcelFileDescriptor state = newState();
		// A one-element array lets the lambda hand its exception back to the test thread, where it
		// is rethrown once the thread has ended.
		final Exception[] failure = { null };
		Thread t = new Thread(() -> {
			try {
				agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		t.start();
		// The main looper is idled while waiting; a plain join would never let the posted end of
		// the export run.
		TestSupport.idleUntil("backup", () -> !t.isAlive());
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	private static void deleteTree(File dir) throws IOException {
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			// Reverse order puts each path before its parent, so every directory is already empty
			// when it is deleted; failed deletions are ignored.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** Backup, then a restore on a new install (no database, no storage folder) brings data and covers back. */
	@Test
	public void backupThenRestoreOnEmptyApp() throws Exception {
		ShelfDataSource shelves = new ShelfDataSource(app);
		shelves.open();
		shelves.addOrUpdate(new Shelf(4, "Hall"));
		PersonDataSource persons = new PersonDataSource(app);
		persons.open();
		// Ids come out as 1, 2 and 3 in insert order, as Person(3, "Bo") below relies on; deleting
		// id 2 removes Cy and leaves the two persons counted after restore.
		persons.addOrUpdate(new Person(0, "Ann", "Lee", null, null, 14));
		persons.addOrUpdate(new Person(0, "Cy", null, null, null, 14));
		persons.addOrUpdate(new Person(0, "Bo", null, null, null, 7));
		persons.delete(2L);
		MediaTypeDataSource mts = new MediaTypeDataSource(app);
		mts.open();
		ProductDataSource products = new ProductDataSource(app);
		products.open();
		products.addOrUpdate(new Product(4099991000010L, "Midnight Orchard", mts.get(14L), new Shelf(4, "Hall"),
				new Person(3, "Bo", null, null, null, 7)));
		TagDataSource tags = new TagDataSource(app);
		tags.open();
		tags.addOrUpdate(new Tag(3, "Gift"));
		tags.saveTagRelation(new Tag(3, "Gift"), "4099991000010");
		File images = new File(root, "images");
		Files.write(new File(images, "4099991000010.jpg").toPath(), COVER);
		// A cover whose name matches no product; the assert after restore shows it does not come
		// back.
		Files.write(new File(images, "poster.jpg").toPath(), COVER);

		DbBackupHelper agent = BackupAgentController.of(new DbBackupHelper()).create().get();
		String[] files = registeredFiles(agent);
		backup(agent);
		byte[] data = Files.readAllBytes(new File(app.getFilesDir(), files[0]).toPath());
		byte[] zip = Files.readAllBytes(new File(app.getFilesDir(), files[1]).toPath());
		assertTrue(new String(data).startsWith("VERSION;2\n"));

		// The shared connection is closed before the database file is deleted, so the data sources
		// opened after the restore start a new connection.
		AbstractDataSource.closeConnector();
		assertTrue(app.deleteDatabase("barcodeDvd.db"));
		deleteTree(root);
		deleteTree(app.getFilesDir());
		TestSupport.newProcess();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("key_enable_picture_and_title_download", false).commit();
		app.getFilesDir().mkdirs();
		// The received files are placed where FileBackupHelper's native part would write them
		// before onRestore runs.
		Files.write(new File(app.getFilesDir(), files[0]).toPath(), data);
		Files.write(new File(app.getFilesDir(), files[1]).toPath(), zip);

		DbBackupHelper restoring = BackupAgentController.of(new DbBackupHelper()).create().get();
		// Each entity key is the helper key, a colon and the file name; this is the form the
		// dispatcher splits to route data to its helper.
		restoring.onRestore(BackupDataInputBuilder.newBuilder()
				.addEntity(BackupDataEntity.create("mbms_data:" + files[0], data))
				.addEntity(BackupDataEntity.create("mbms_data:" + files[1], zip)).build(), 1213, newState());
		// The restore leaves its work to a started service; exactly one is expected, and it is run
		// here before anything is checked.
		assertEquals(1, TestSupport.runStartedServices());

		assertArrayEquals(COVER, Files.readAllBytes(new File(images, "4099991000010.jpg").toPath()));
		assertFalse(new File(images, "poster.jpg").exists());
		products = new ProductDataSource(app);
		products.open();
		Product p = products.get("4099991000010");
		assertEquals("Midnight Orchard", p.getTitle());
		assertEquals("VHS", p.getMediaType().getName());
		assertEquals("Hall", p.getShelf().getName());
		assertEquals("Bo", p.getLoaner().getFirstName());
		tags = new TagDataSource(app);
		tags.open();
		assertEquals("Gift", tags.getRelatedTags("4099991000010").get(0).getName());
		persons = new PersonDataSource(app);
		persons.open();
		// Ann and Bo remain; the deleted person must not return with the restore.
		assertEquals(2, persons.getAll().size());
		mts = new MediaTypeDataSource(app);
		mts.open();
		// The whole media type list is checked, not only the type in use, to show that the restore
		// rebuilds the full table.
		assertEquals(41, mts.getAll().size());
		assertEquals("Wii", mts.get(29L).getName());
	}

	/** The preferences agent backs up a new app (no timestamp yet, no old state); a restore brings back every preference. */
	@Test
	public void preferencesBackupThenRestore() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_only_wifi", false).commit();
		MbmsBackupHelper agent = BackupAgentController.of(new MbmsBackupHelper()).create().get();
		BackupDataOutput out = BackupDataOutputFactory.newInstance();
		// Both state files are empty, as on a first backup.
		agent.onBackup(newState(), out, newState());

		// Changed after the backup, so only the restore can bring back false; the default of true
		// in the read below keeps a missing key from passing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_only_wifi", true).commit();
		BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
		for (BackupDataEntity e : shadowOf(out).getEntities()) {
			in.addEntity(e);
		}
		agent.onRestore(in.build(), 1213, newState());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_only_wifi", true));
	}

	/** The zipped covers go back to images/ beside the zip's folder, replacing older files. */
	@Test
	public void unzipRestoresBesideTheBackupFolder() throws IOException {
		// The zip sits in backup/, so Unzip should write to the sibling images/ folder and not to
		// backup/images.
		File zip = new File(root, "backup/x.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			out.putNextEntry(new ZipEntry("123.jpg"));
			out.write(COVER);
		}
		File old = new File(root, "images/123.jpg");
		// A one-byte older file that the unzip must overwrite.
		Files.write(old.toPath(), new byte[] { 9 });

		Unzip.unzip(zip);
		assertArrayEquals(COVER, Files.readAllBytes(old.toPath()));
		// list() returns null when backup/images does not exist, showing that nothing was unpacked
		// beside the zip.
		assertNull(new File(root, "backup/images").list());
	}
}
