package ch.garrilin.barcodedvddb.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.CanDeleteFragment;

/**
 * Asks whether the checked entries of the target fragment should be deleted. The target fragment
 * must implement CanDeleteFragment; yes calls delete(), no calls cancelDelete().
 */
public class GenericDeleteDialogFragment extends DialogFragment {

	public GenericDeleteDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CanDeleteFragment target = (CanDeleteFragment) getTargetFragment();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_delete_entry)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								target.delete();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								target.cancelDelete();
							}
						});

		return builder.create();
	}
}
