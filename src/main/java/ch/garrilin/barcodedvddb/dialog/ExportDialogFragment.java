/*
 * Builds a yes/no dialog confirming a CSV export and passes the answer to the fragment set with
 * setTargetFragment. The target is cast once while the dialog is built, so a target lacking
 * CanExportFragment fails there with a ClassCastException, not on a button press.
 */
package ch.garrilin.barcodedvddb.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.CanExportFragment;

/**
 * Asks whether the whole catalogue should be exported as CSV. The target fragment must implement
 * CanExportFragment; yes calls runExport(), no calls cancelRunExport().
 */
public class ExportDialogFragment extends DialogFragment {

	/**
	 * Android recreates dialog fragments through this no-argument constructor, so no state is kept
	 * in fields.
	 */
	public ExportDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CanExportFragment target = (CanExportFragment) getTargetFragment();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_export)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								target.runExport();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								target.cancelRunExport();
							}
						});

		return builder.create();
	}
}
