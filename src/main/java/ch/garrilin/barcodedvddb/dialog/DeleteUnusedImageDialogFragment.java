package ch.garrilin.barcodedvddb.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.service.DeleteUnusedImageService;

/**
 * The only content of DeleteUnusedImagesActivity. Yes starts DeleteUnusedImageService; whatever
 * the answer, the hosting activity closes with the dialog.
 */
public class DeleteUnusedImageDialogFragment extends DialogFragment {

	public DeleteUnusedImageDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.dialog_delete_unused_images)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								activity.startService(new Intent(activity,
										DeleteUnusedImageService.class));
								activity.finish();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								activity.finish();
							}
						});

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back or a touch outside the dialog leaves the empty host activity as well.
		getActivity().finish();
	}
}
