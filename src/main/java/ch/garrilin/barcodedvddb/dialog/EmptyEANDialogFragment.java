package ch.garrilin.barcodedvddb.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.EditActivity;

/**
 * Shown by EditActivity when the EAN field is empty. Yes saves the product with the next private
 * EAN (2xx range, filled in by EditActivity.save()) and closes the edit screen; no, or a title
 * the save refuses, returns to the form.
 */
public class EmptyEANDialogFragment extends DialogFragment {

	public EmptyEANDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_use_222_ean)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// save() writes the private EAN into the EAN field, so it runs on
								// the UI thread here. Like saveEntry, the screen closes once the
								// entry is stored.
								EditActivity activity = (EditActivity) getActivity();
								if (activity.save()) {
									activity.finish();
								}
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		return builder.create();
	}
}
