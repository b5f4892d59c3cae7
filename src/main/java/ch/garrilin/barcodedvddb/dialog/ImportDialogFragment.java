/*
 * Builds a yes/no dialog confirming the import of the checked CSV files and passes the answer to
 * the fragment set with setTargetFragment. The target is cast once while the dialog is built, so a
 * target lacking CanImportFragment fails there with a ClassCastException, not on a button press.
 */
package ch.garrilin.barcodedvddb.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.CanImportFragment;

/**
 * Asks whether the checked CSV files should be imported. The target fragment must implement
 * CanImportFragment; yes calls runImport(), no calls cancelRunImport().
 */
public class ImportDialogFragment extends DialogFragment {

	/**
	 * Android recreates dialog fragments through this no-argument constructor, so no state is kept
	 * in fields.
	 */
	public ImportDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CanImportFragment target = (CanImportFragment) getTargetFragment();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_import_entry)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								target.runImport();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								target.cancelRunImport();
							}
						});

		return builder.create();
	}
}
