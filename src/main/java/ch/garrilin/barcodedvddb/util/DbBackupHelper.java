package ch.garrilin.barcodedvddb.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.service.CsvImportService;
import ch.garrilin.barcodedvddb.task.AsyncCsvExportTask;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Backup agent that writes the database as CSV and the numbered cover images as a zip into the
 * backup directory, then lets FileBackupHelper back up those files; restore reverses the steps.
 */
public class DbBackupHelper extends BackupAgentHelper {
    // Directory and file for the database backup
    public static final String BACKUP_DATA_FILE = "backup/mbms.data.backup";
    /**
     * The leading slash matters because this path is appended straight to an absolute directory
     * path as a string.
     */
    public static final String BACKUP_IMAGES_FILE = "/backup/mbms.images.backup";
    public static final String RESTORE_IMAGES_FILE = "/backup/mbms.images.restore";

    /**
     * Shared by backup and restore so the backup files are not written and read at the same time.
     */
    public static final Object BACKUP_LOCK = new Object();

    /**
     * Set by notifyBackupDone from the export task; onBackup polls it.
     */
    private boolean done = false;

    // A key to uniquely identify the set of backup data
    private static final String BACKUP_ALL_KEY = "mbms_data";


    /**
     * The function that will be called when a new target (BackupAgent) needs to be created.
     */
    @Override
    public void onCreate() {

        // Allocate a helper and add it to the backup agent. FileBackupHelper reads and writes the
        // names it is given inside getFilesDir(), so the storage's backup files are copied there.
        FileBackupHelper helper = new FileBackupHelper(this,
                new File(BACKUP_DATA_FILE).getName(),
                new File(BACKUP_IMAGES_FILE).getName());

        // Backup data is stored under this key, so backups made under a different key are not
        // handed to this helper on restore.
        addHelper(BACKUP_ALL_KEY, helper);
    }

    /**
     * This is the function to call on backup
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {

        // Reset so a completion flag left from an earlier backup does not end the wait below at
        // once.
        done = false;

        File rootDir = SettingsFragment.getAppDataRootDir(getApplicationContext());
        // Start zipping the files. This will compress the files and store them as
        // a single file that afterwards gets backed up
        File imagesDir = new File(rootDir, "/images/");

        FilenameFilter altFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only names made of digits plus ".jpg" are zipped: "12345.jpg" matches,
                // "cover.jpg" and "12345.JPG" do not.
                return name.matches("[0-9]+\\.jpg");
            }
        };

        // listFiles returns null if the images directory does not exist.
        File[] files = imagesDir.listFiles(altFilter);
        File backupDir = new File(rootDir, "/backup/");
        backupDir.mkdir();

        File imagesBackupFile = new File(rootDir.getAbsolutePath() + BACKUP_IMAGES_FILE);
        // Zipping and the CSV export both happen under the lock, so a restore cannot read
        // half-written files.
        synchronized (BACKUP_LOCK) {
            // Zip the files
            ZipFileCreator zipFileCreator = new ZipFileCreator(files, imagesBackupFile);
            zipFileCreator.zip();
            // Backup the database content to file
            AsyncCsvExportTask backupExportTask = new AsyncCsvExportTask(getApplicationContext(), false, this, null);
            backupExportTask.execute("/",
                    DbBackupHelper.BACKUP_DATA_FILE, "false");
            // Now lock here, do not continue until the backup has finished
            while (!done) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {

                }
            }
            File backupDataFile = new File(rootDir, BACKUP_DATA_FILE);
            FileUtil.copyFile(backupDataFile, new File(getFilesDir(), backupDataFile.getName()));
            FileUtil.copyFile(imagesBackupFile, new File(getFilesDir(), imagesBackupFile.getName()));
        }
        synchronized (BACKUP_LOCK) {
            // Hands the finished files to FileBackupHelper; the lock keeps them unchanged while
            // they are read.
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {

        // The method super.onRestore() restores the backup files; hold the lock until it is complete
        Log.i("DbBackupHelper", "Restore start");
        synchronized (BACKUP_LOCK) {
            Log.i("DbBackupHelper", "super.onRestore() start");
            // Writes the restored files back; the CSV import and unzip below run only after the
            // lock is released.
            super.onRestore(data, appVersionCode, newState);
            Log.i("DbBackupHelper", "super.onRestore() ended");
        }
        File rootDir = SettingsFragment.getAppDataRootDir(getApplicationContext());
        File backupDbFile = new File(rootDir, BACKUP_DATA_FILE);
        File imagesBackupFile = new File(rootDir.getAbsolutePath() + BACKUP_IMAGES_FILE);
        // Back from getFilesDir() to the storage's backup folder, where the import and unzip read them.
        FileUtil.copyFile(new File(getFilesDir(), backupDbFile.getName()), backupDbFile);
        FileUtil.copyFile(new File(getFilesDir(), imagesBackupFile.getName()), imagesBackupFile);
        Log.i("DbBackupHelper", "Now restore data file: " + backupDbFile.getAbsolutePath());
        // Now import the database contents

        Intent serviceIntent = new Intent(getApplicationContext(), CsvImportService.class);
        // The import service reads the files listed in the "fileList" extra and runs apart from
        // this method, so it may overlap the unzip below.
        serviceIntent.putExtra("fileList", new String[]{backupDbFile.getAbsolutePath()});
        startService(serviceIntent);

        Log.i("DbBackupHelper", "restore images start");

        Unzip.unzip(imagesBackupFile);
        Log.i("DbBackupHelper", "restore images ended");
    }

    /**
     * Ends the wait loop in onBackup.
     */
    public void notifyBackupDone() {
        done = true;
    }
}
