/*
 * Shows the dialog fragment for deleting unused images over an empty layout, and the activity adds
 * no other behaviour. The fragment is tagged with the dialog's title string, and all further
 * interaction happens in that dialog.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.dialog.DeleteUnusedImageDialogFragment;

public class DeleteUnusedImagesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		
		// On recreation the system restores the dialog fragment itself.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getFragmentManager();
			DeleteUnusedImageDialogFragment deleteFragment = new DeleteUnusedImageDialogFragment();
			deleteFragment.show(fragmentManager, getResources().getString(R.string.dialog_delete_unused_images));
		}
	}
}
