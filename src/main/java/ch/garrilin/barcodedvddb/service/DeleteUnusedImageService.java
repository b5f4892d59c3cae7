/*
 * Finds image files under the configured storage location whose names are not in the sets returned
 * by ProductDataSource.getRelatedImageIdLists, sums their size, deletes them while showing a
 * progress notification, and then broadcasts that it finished. onHandleIntent first calls
 * countUnusedImageFileSize. Only when that total is above zero does it create the notification
 * objects and onePercent, which delete reads as shared instance state, and then run
 * deleteUnusedImages. Counting and deleting walk the same four locations in the same list index
 * order: cover images, tmdb folders, thetvdb folders and tmdb cast pictures.
 */
package ch.garrilin.barcodedvddb.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.ProductDataSource;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteUnusedImageService extends IntentService {
    /**
     * Broadcast action sent by publishResult; receivers find RESULT_FINISHED under the RESULT
     * extra.
     */
    public final static String NOTIFICATION = "ch.garrilin.barcodedvddb.notification.deleteunusedimageservice";
    public final static String RESULT = "result";

    public final static int RESULT_FINISHED = 234;

    private final static int ONE_HUNDRED = 100;

    /**
     * One id is used for every notify call here, so each update replaces the single notification
     * instead of adding another.
     */
    private static int NOTIFICATION_ID = 345356;

    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    private Notification.InboxStyle inboxStyle;

    /**
     * fileSize is the byte total found before deleting, onePercent is fileSize / 100 and serves as
     * the progress divisor, and calculatedSize adds up the bytes of files already deleted.
     */
    private long fileSize, onePercent, calculatedSize;

    public DeleteUnusedImageService() {
        super(DeleteUnusedImageService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(DeleteUnusedImageService.class.getSimpleName(), "called onHandleIntent");

        // Counting runs before any notification exists; with nothing to remove, no notification is
        // shown and only the finished broadcast goes out.
        fileSize = countUnusedImageFileSize(this);
        if (fileSize > 0) {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new Notification.Builder(this);
            mBuilder.setContentTitle(getResources().getString(R.string.notification_delete_unused_images))
                    .setSmallIcon(R.drawable.ic_mbms_header);
            inboxStyle = new Notification.InboxStyle();
            inboxStyle.setBigContentTitle(getResources().getString(R.string.notification_delete_unused_images));
            mBuilder.setStyle(inboxStyle);
            // The notification is posted first with setProgress(0, 0, false), which shows no bar,
            // before it switches to a 0-of-100 bar below.
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

            // onePercent must be set before deleteUnusedImages because delete divides
            // calculatedSize by it. Example: 250000 bytes gives 2500, so 50000 deleted bytes show
            // as 20; below 100 bytes the division yields 0, which is raised to 1 to avoid dividing
            // by zero.
            onePercent = fileSize / ONE_HUNDRED;
            if (onePercent == 0)
                onePercent = 1;
            mBuilder.setProgress(ONE_HUNDRED, 0, false);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

            deleteUnusedImages();

            // A fresh builder without setProgress replaces the progress notification with the done
            // message, and the summary text is set to null.
            mBuilder = new Notification.Builder(this);
            mBuilder.setContentTitle(getResources().getString(R.string.notification_delete_unused_images))
                    .setSmallIcon(R.drawable.ic_mbms_header);
            inboxStyle = new Notification.InboxStyle();
            inboxStyle.addLine(getText(R.string.notification_delete_unused_images_done));
            inboxStyle.setSummaryText(null);
            mBuilder.setStyle(inboxStyle);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        // Sent whether or not anything was deleted.
        publishResult();
    }

    /**
     * Deletes what countUnusedImageFileSize counted by reading the same preference and id sets
     * again; the data source is closed before any file is touched.
     */
    private void deleteUnusedImages() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The storage root comes from the key_storage_location preference and defaults to an mbms
        // folder on external storage.
        final File storageLocation = new File(sharedPref.getString("key_storage_location", Environment.getExternalStorageDirectory().getAbsolutePath() + "/mbms/"));
        final ProductDataSource pds = new ProductDataSource(this);

        pds.open();
        final List<Set<String>> list = pds.getRelatedImageIdLists();

        pds.close();

        final int size = list.size();
        for (int i = 0; i < size; i++) {
            // Each index picks one folder and its matching rule; indexes above 3 are ignored, and
            // a shorter list skips the later folders.
            switch (i) {
                case 0: {
                    final File eanImageDir = new File(storageLocation, "images");
                    // delete all local cover images that are not assigned to items anymore

                    final String[] eanFileList = eanImageDir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            // Only names made of digits with a jpg or JPG extension are
                            // candidates, so other files in images are left alone.
                            return filename.matches("[0-9]+\\.(jpg|JPG)");
                        }
                    });

                    final Set<String> set = list.get(i);
                    final Set<String> filesToDelete = new HashSet<>();

                    if (eanFileList != null) {
                        for (String file : eanFileList) {
                            // The id is the part before the first dot, so 123.jpg is looked up as
                            // 123.
                            if (!set.contains(file.split("\\.")[0])) {
                                filesToDelete.add(file);
                            }
                        }
                    }

                    deleteFiles(eanImageDir, filesToDelete);
                    break;
                }

                case 1: {
                    final File tmdbDir = new File(storageLocation, "images/tmdb/");

                    final String[] fileList = tmdbDir.list();
                    final Set<String> set = list.get(i);
                    final Set<String> dirToDelete = new HashSet<String>();

                    dirToDelete.add(tmdbDir.getAbsolutePath());

                    if (fileList != null) {
                        for (String dir : fileList) {
                            // The cast folder holds the pictures handled by index 3, so it is not
                            // removed here even though its name is not an id.
                            if (!set.contains(dir) && !dir.equals("cast")) {
                                dirToDelete.add(dir);
                            }
                        }
                    }

                    deleteFiles(tmdbDir, dirToDelete);

                    break;
                }

                case 2: {
                    final File thetvdbDir = new File(storageLocation, "images/thetvdb/");
                    final String[] fileList = thetvdbDir.list();
                    final Set<String> set = list.get(i);
                    final Set<String> dirToDelete = new HashSet<String>();

                    dirToDelete.add(thetvdbDir.getAbsolutePath());

                    if (fileList != null) {
                        for (String dir : fileList) {
                            if (!set.contains(dir)) {
                                dirToDelete.add(dir);
                            }
                        }
                    }
                    deleteFiles(thetvdbDir, dirToDelete);

                    break;
                }

                case 3: {
                    final File tmdbDir = new File(storageLocation, "images/tmdb/cast/");
                    final String[] fileList = tmdbDir.list();
                    final Set<String> set = list.get(i);
                    Log.d("CastSet", set.toString());
                    final Set<String> fileToDelete = new HashSet<>();

                    if (fileList != null) {
                        for (String file : fileList) {
                            // Cast ids are held with a leading slash, so a file named abc.jpg is
                            // looked up as /abc.jpg.
                            if (!set.contains("/" + file)) {
                                fileToDelete.add(file);
                            }
                        }
                    }

                    deleteFiles(tmdbDir, fileToDelete);

                    break;
                }
            }
        }
    }


    /**
     * Resolves each name against basePath and hands the absolute path to delete; a null base or a
     * null set does nothing.
     */
    private final void deleteFiles(File basePath, Set<String> files) {
        if (basePath != null && files != null) {
            for (String file : files) {
                delete((new File(basePath, file)).getAbsolutePath());
            }
        }
    }

    /**
     * Removes one file, or a directory with its contents, adds each removed file's length to
     * calculatedSize and moves the progress bar. The notification is posted once per call, so each
     * nested directory posts its own update.
     */
    private final void delete(final String path) {
        final File current = new File(path);
        int currentSize;

        if (current.isDirectory()) {
            final File[] files = current.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        delete(child.getAbsolutePath());
                    } else {
                        Log.d("DeleteUnusedImages", "delete file " + child.getAbsolutePath());
                        // The length is read before delete, because a removed file reports 0.
                        calculatedSize += child.length();
                        currentSize = (int) (calculatedSize / onePercent);
                        // inboxStyle is already attached to mBuilder, so the next build shows this
                        // path as the summary.
                        inboxStyle.setSummaryText(child.getAbsolutePath());
                        mBuilder.setProgress(ONE_HUNDRED, currentSize, false);
                        child.delete();
                    }
                }
            }

            // The directory itself is deleted last, after its children.
            current.delete();
        } else {
            Log.d("DeleteUnusedImages", "delete current file " + current.getAbsolutePath());
            calculatedSize += current.length();
            currentSize = (int) (calculatedSize / onePercent);
            inboxStyle.setSummaryText(current.getAbsolutePath());
            mBuilder.setProgress(ONE_HUNDRED, currentSize, false);
            current.delete();
        }
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Returns the bytes that deleteUnusedImages would free, or 0 for a null context, and removes
     * nothing. It is static and synchronized on the class, so it can be called from outside the
     * service with any Context.
     */
    public final synchronized static long countUnusedImageFileSize(Context context) {
        if (context != null) {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            final File storageLocation = new File(sharedPref.getString("key_storage_location", Environment.getExternalStorageDirectory().getAbsolutePath() + "/mbms/"));
            final ProductDataSource pds = new ProductDataSource(context);
            long size = 0;

            pds.open();
            final List<Set<String>> list = pds.getRelatedImageIdLists();

            pds.close();

            for (int i = 0; i < list.size(); i++) {
                switch (i) {
                    case 0: {
                        final File eanImageDir = new File(storageLocation, "images");
                        // count all local cover images that are not assigned to items anymore

                        final String[] eanFileList = eanImageDir.list(
                                new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String filename) {
                                        return filename.matches("[0-9]+\\.(jpg|JPG)");
                                    }
                                }
                        );
                        final Set<String> set = list.get(i);

                        if (eanFileList != null) {
                            for (String file : eanFileList) {
                                if (!set.contains(file.split("\\.")[0])) {
                                    // Cover images are plain files, so their own length is added.
                                    size += new File(eanImageDir, file).length();
                                }
                            }
                        }
                        break;
                    }

                    case 1: {
                        final File tmdbDir = new File(storageLocation, "images/tmdb/");

                        final String[] fileList = tmdbDir.list();
                        final Set<String> set = list.get(i);

                        if (fileList != null) {
                            for (String dir : fileList) {
                                if (!set.contains(dir) && !dir.equals("cast")) {
                                    // Each tmdb entry is summed as a folder through countFileSize,
                                    // including everything below it.
                                    size += countFileSize(new File(tmdbDir, dir), "");
                                }
                            }
                        }
                        break;
                    }

                    case 2: {
                        final File thetvdbDir = new File(storageLocation, "images/thetvdb/");
                        final String[] fileList = thetvdbDir.list();
                        Log.d("images/thetvdb/ array", "array = " + fileList);
                        final Set<String> set = list.get(i);

                        if (fileList != null) {
                            for (String dir : fileList) {
                                Log.d("images/thetvdb/ fileList", dir);
                                if (!set.contains(dir)) {
                                    size += countFileSize(new File(thetvdbDir, dir), "");
                                }
                            }
                        }
                        break;
                    }

                    case 3: {
                        final File castDir = new File(storageLocation, "images/tmdb/cast/");
                        final String[] fileList = castDir.list();
                        final Set<String> set = list.get(i);

                        if (fileList != null) {
                            for (String dir : fileList) {
                                // Profile paths are stored with a leading slash, and the cast
                                // pictures are plain files, as in the deletion.
                                if (!set.contains("/" + dir)) {
                                    size += new File(castDir, dir).length();
                                }
                            }
                        }
                        break;
                    }
                }
            }
            return size;
        }
        return 0;
    }

    // sums up the sizes of all files below currentDir/relPathToCurrentDir
    private final static long countFileSize(File currentDir, String relPathToCurrentDir) {
        // Recursion keeps currentDir fixed and extends the relative part, so a subfolder named
        // posters becomes /posters and resolves to currentDir/posters. A path that does not exist
        // or cannot be listed, which includes a plain file, adds 0.
        final File f = new File(currentDir, relPathToCurrentDir);
        long size = 0;
        if (f.exists()) {
            final String[] content = f.list();
            if (content != null) {
                for (String str : content) {
                    File current = new File(f, str);
                    if (current.isDirectory()) {
                        size += countFileSize(currentDir, relPathToCurrentDir + File.separator + current.getName());
                    } else {
                        size += current.length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Sent through the application context with RESULT_FINISHED under RESULT.
     */
    private void publishResult() {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(RESULT, RESULT_FINISHED);
        getApplicationContext().sendBroadcast(intent);
    }
}
