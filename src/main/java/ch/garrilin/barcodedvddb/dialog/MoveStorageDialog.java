/*
 * Asks the user to confirm moving the storage location from an old path to a new one; both paths
 * are read from the arguments and shown in the message. Confirming starts
 * MoveStorageLocationService with only the new path as an extra, then finishes the host activity.
 * Cancelling just closes the dialog.
 */
package ch.garrilin.barcodedvddb.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.service.MoveStorageLocationService;

public class MoveStorageDialog extends DialogFragment {

	public static final String NEW_PATH = "new_path";
	public static final String OLD_PATH = "old_path";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final String oldPath = (String) args.get(OLD_PATH);
		final String newPath = (String) args.get(NEW_PATH);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Captured as final so the click handler can start the service and finish this activity.
        final Activity activity = getActivity();
        builder.setMessage(getString(R.string.dialog_move_storage,oldPath,newPath)).setPositiveButton(
        		R.string.move_storage, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(activity,
								MoveStorageLocationService.class);
						i.putExtra(NEW_PATH, newPath);
						activity.startService(i);
						activity.finish();
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		return builder.create();
	}
}
