/*
 * Shows a directory chooser starting at the stored storage location ("key_storage_location",
 * default the mbms folder on external storage). When a directory is picked, a temporary .lock file
 * in the old directory shows whether the new path is the same place. If it is not,
 * MoveStorageDialog gets both paths; otherwise the activity finishes. The lock is removed in every
 * case.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.dialog.MoveStorageDialog;

import java.io.File;
import java.io.IOException;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class StorageDirChooserActivity extends Activity implements DirectoryChooserFragment.OnFragmentInteractionListener {
	private DirectoryChooserFragment mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		mDialog = DirectoryChooserFragment.newInstance("mbms", sharedPref.getString("key_storage_location", Environment.getExternalStorageDirectory().getAbsolutePath() + "/mbms/"));
		mDialog.show(getFragmentManager(), null);
	}
	
	@Override
	public void onSelectDirectory(String path) {
		// need to move everything from the old directory
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String oldPath = sharedPref.getString("key_storage_location", Environment.getExternalStorageDirectory().getAbsolutePath() + "/mbms/");
		File oldDir = new File(oldPath);
		File newDir = new File(path);
		
		// create .lock in the old directory
		File lock = new File(oldDir, ".lock");
		try {
			lock.createNewFile();
		} catch (IOException e1) {
			// If the lock cannot be created, the error is only printed; the check below then finds
			// no lock and offers a move.
			e1.printStackTrace();
		} 		

		try {
			// a .lock in the new directory means it is the same as the old one
			File f = new File(newDir, ".lock");
			if (! f.exists()) {
				DialogFragment df = new MoveStorageDialog();
				Bundle args = new Bundle();
				args.putString("old_path", oldPath);
				args.putString("new_path", path);
				df.setArguments(args);
				
				df.show(getFragmentManager(), "moveStorageFragment");
			}	else {
				finish();
			}
		} finally {
			// Runs before the dialog does its work, since show only schedules the dialog, so the
			// lock is never left behind.
			lock.delete();
		}
	}

	@Override
	public void onCancelChooser() {
		finish();
	}

}
