/*
 * Moves every file under the current storage folder, read from shared preferences, into the folder
 * given as the NEW_PATH extra, then saves that folder as the new storage location. onHandleIntent
 * first posts a notification, then calls countFiles to get the total. It then calls moveDir, which
 * copies each file, deletes the source and calls incrementProgress to advance the bar. The
 * notification objects, the file total, the running count and the nesting counter are fields
 * shared by these calls, so countFiles must run before moveDir.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MoveStorageLocationService extends IntentService {
	
	public static final String NEW_PATH = "new_path";
	
	public static final String OLD_PATH = "old_path";

	private static final int NOTIFICATION_ID = 32246555;

	// maximum nesting depth of directories that are moved
	private static final int MAX_MOVE_DIR_COUNT = 15;
	
	private NotificationManager mNotifyManager;
	private Notification.Builder mBuilder;
	private Notification.InboxStyle inboxStyle;
	private int countFiles;
	private int count;
	
	/**
	 * Each moveDir call increments it on entry, and the caller decrements it after each nested
	 * call returns, so it tracks the current nesting depth; it is reset to 0 before each move.
	 */
	private int moveDirCount = 0;

	public MoveStorageLocationService() {
		super(MoveStorageLocationService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(this);
		// When no location has been saved yet, the old root is the mbms folder on external
		// storage.
		String oldPath =  sharedPref.getString("key_storage_location", Environment.getExternalStorageDirectory().getAbsolutePath() + "/mbms/");
		String newPath = intent.getStringExtra(NEW_PATH);
		
		Log.d("MoveStorageLocationService", "oldPath = " + oldPath);
		Log.d("MoveStorageLocationService", "newPath = " + newPath);
		
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(MoveStorageLocationService.this);
        mBuilder.setContentTitle(getResources().getString(R.string.notification_move_storage)).setSmallIcon(R.drawable.ic_mbms_header);
        inboxStyle = new Notification.InboxStyle();
        inboxStyle.setBigContentTitle(getResources().getString(R.string.notification_move_storage));
        inboxStyle.addLine(getString(R.string.notification_move_storage_from, oldPath));
        inboxStyle.addLine(getString(R.string.notification_move_storage_to, newPath));
        mBuilder.setStyle(inboxStyle);
        // A maximum of 0 shows no bar; incrementProgress later sets the real total.
        mBuilder.setProgress(0, 0, false);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        
        countFiles = countFiles(oldPath, "");		
		Log.d("MoveStorageLocationService", "countFiles = " + countFiles);

		// move all files recursively
		try {
			moveDirCount = 0;
			moveDir(oldPath, newPath, "");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		// Only the root folder itself is removed here; File.delete on a directory succeeds only
		// once it is empty, so this relies on moveDir having deleted everything below it.
		File old = new File(oldPath);
		old.delete();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("key_storage_location", newPath);
		// commit writes synchronously, so the new path is stored before the done notification
		// appears.
		editor.commit();

		// A fresh builder drops the progress bar and the from/to lines, and the same notification
		// id makes it replace the progress notification with the done message.
		mBuilder = new Notification.Builder(MoveStorageLocationService.this);
        mBuilder.setContentTitle(getResources().getString(R.string.notification_move_storage)).setSmallIcon(R.drawable.ic_mbms_header);
        inboxStyle = new Notification.InboxStyle();
        inboxStyle.addLine(getString(R.string.notification_move_storage_done));
        mBuilder.setStyle(inboxStyle);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
		
	}

	/**
	 * Counts non-directory entries below basePath + path, recursing into subfolders with path
	 * extended by the folder name and a separator. list returns null for a missing or
	 * non-directory path, which gives 0. Example: two files plus a subfolder holding three files
	 * gives 5.
	 */
	private int countFiles(String basePath, String path) {
		File f = new File(basePath + path);
		int count = 0;
		String[] list = f.list();
		if (list != null) {
			for (String name : list) {
				File fp = new File(f, name);
				if (fp.isDirectory()) {
					int c = countFiles(basePath, path + fp.getName() + File.separator);
					count += c;
					Log.d("MoveStorageLocationService", "count of " + fp.getName() + " = " + c);
				} else {
					count++;
				}
			}
			return count;
		}
		return count;
	}
	
	/**
	 * Copies the contents of oldPath/oldFolder to newPath/oldFolder and deletes each source;
	 * oldFolder is a relative path, "" for the root. Past MAX_MOVE_DIR_COUNT levels the call
	 * returns without touching anything. A FileNotFoundException from opening a file stream ends
	 * this call and propagates to the caller.
	 */
	public void moveDir(String oldPath, String newPath, String oldFolder) throws FileNotFoundException {
		moveDirCount++;
		
		if (moveDirCount <= MAX_MOVE_DIR_COUNT) {
			
			File oldFolderFile = new File(oldPath, oldFolder);
			File newFolderFile = new File(newPath, oldFolder);
		
			// One 5 KiB buffer is reused for every file copied in this folder.
			byte[] bin = new byte[5 * 1024];
	
			for (File file : oldFolderFile.listFiles()) {
	
				File oldF = new File(oldFolderFile, file.getName());
				File newF = new File(newFolderFile, file.getName());
				
				if (oldF.getName().startsWith("0"))
					Log.d("MoveStorageLocationService", "file = " + oldF.getAbsolutePath());
					
	
				if (oldF.isDirectory()) {
					// The target folder must exist before files inside it can be opened for
					// writing.
					newF.mkdirs();
					try {
						// The relative path grows by one level, e.g. "" becomes "/sub", then
						// "/sub/inner"; File(parent, child) resolves a leading separator under
						// parent.
						moveDir(oldPath, newPath, oldFolder + File.separator + oldF.getName());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// Undoes the increment made by the nested call, so sibling folders are counted
					// at the same depth.
					moveDirCount--;
					// Removes the source folder once its contents have been moved.
					oldF.delete();
				} else {
	
					FileInputStream fis = new FileInputStream(oldF);
					FileOutputStream fos = new FileOutputStream(newF);
					
					// Starting at 0 makes the first write a no-op; each later pass writes the
					// chunk read before it, and -1 from read ends the loop after the final chunk.
					int read = 0;
					
					try {
						while (read != -1) {
							try {
								fos.write(bin, 0, read);
								read = fis.read(bin, 0, 5 * 1024);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} finally {
						if (fis != null) {
							try {
				                fis.close();
				            } catch (IOException e) {
				                e.printStackTrace();
				            }
				        }
						
						if (fos != null) {
							try {
				                fos.close();
				            } catch (IOException e) {
				                e.printStackTrace();
				            }
				        }
						
						// Deleting the source and advancing progress sit in finally, so they run
						// after both streams are closed.
						oldF.delete();
						
						incrementProgress(oldFolder + File.separator + oldF.getName());
					}
				}
			}
		}
	}
	
	/**
	 * Example: with 40 files counted, the tenth call shows 10 of 40 and puts that file's relative
	 * path in the summary line.
	 */
	private void incrementProgress(String filename) {
		count++;
		mBuilder.setProgress(countFiles, count, false);
		inboxStyle.setSummaryText(filename);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
