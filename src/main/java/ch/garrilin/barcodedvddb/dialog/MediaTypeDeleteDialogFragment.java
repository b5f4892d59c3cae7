package ch.garrilin.barcodedvddb.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;

import ch.garrilin.barcodedvddb.R;

/**
 * Asks whether the checked media types should be deleted. Yes hands over to the hosting activity
 * (MediaTypeListActivity), which reads the checked positions and deletes; the action mode is
 * finished after both answers.
 */
@SuppressLint("ValidFragment")
public class MediaTypeDeleteDialogFragment extends DialogFragment {

	private ActionMode mode;

	public MediaTypeDeleteDialogFragment() {
	}

	/**
	 * The action mode is passed in directly, the arguments bundle cannot carry it.
	 */
	public MediaTypeDeleteDialogFragment(ActionMode mode) {
		this();
		this.mode = mode;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_delete_entry)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The listener reads the checked positions, so the mode is
								// finished only after it returns.
								((DeleteDialogListener) getActivity()).deleteDialogDelete(
										MediaTypeDeleteDialogFragment.this, mode);
								mode.finish();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								mode.finish();
							}
						});

		return builder.create();
	}

	public interface DeleteDialogListener {
		public void deleteDialogDelete(MediaTypeDeleteDialogFragment fragment,
				ActionMode mode);
	}
}
