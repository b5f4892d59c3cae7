/*
 * Hosts the EAN selection list and tracks the cover download tasks registered with it. Going up
 * deletes the cover JPEG of every EAN still in the list fragment on a background thread, then
 * finishes at once. Tasks must be registered through addTask to be affected by onDestroy, which
 * cancels every task still held and empties the set.
 */
package ch.garrilin.barcodedvddb.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.EanLoaderListFragment;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.EanItem;
import ch.garrilin.barcodedvddb.task.AsyncCoverDownloadTask;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectEanActivity extends FragmentActivity {
	/**
	 * A HashSet, so registering the same task twice keeps one entry; removeTask drops a task that
	 * no longer needs cancelling.
	 */
	private Set<AsyncCoverDownloadTask> tasks = new HashSet<AsyncCoverDownloadTask>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ean_select);
	}

	@Override
	public boolean onNavigateUp() {
		// delete all currently found covers on exit
		EanLoaderListFragment fragment = (EanLoaderListFragment) getSupportFragmentManager().findFragmentById(R.id.ean_list);
		final List<EanItem> eanList = fragment.getEanList();
		if (eanList != null && !eanList.isEmpty()) {
			// Deletion runs on its own thread, so finish below does not wait for it, and the
			// thread may outlive the activity.
			Thread t = new Thread() {
				@Override
				public void run() {
					// Each cover is looked up as images/<ean>.jpg under the app data root, e.g.
					// EAN 4006381333931 maps to images/4006381333931.jpg.
					File dir = new File(SettingsFragment.getAppDataRootDir(getApplicationContext()), "/images/");
					for (EanItem item : eanList) {
						try {
							File f = new File(dir, item.getEan()+".jpg");
							f.delete();
							Log.d("EanLoaderListFragment", "Deleted " + item.getEan() + ".jpg");
						} catch (Exception e) {
							Log.d("EanLoaderListFragment", "Could not delete file " + item.getEan() + ".jpg");
						}
					}
				}
			};
			t.start();
		}
		finish();
		return true;
	}
	
	public void addTask(AsyncCoverDownloadTask task) {
		tasks.add(task);
	}
	
	public void removeTask(AsyncCoverDownloadTask task) {
		tasks.remove(task);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each task still registered is cancelled with interruption allowed; clearing afterwards
		// releases the references.
		for (AsyncCoverDownloadTask task : tasks) {
			task.cancel(true);
		}
		tasks.clear();
	}

}
