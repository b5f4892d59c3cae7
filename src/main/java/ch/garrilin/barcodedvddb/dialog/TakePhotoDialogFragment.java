package ch.garrilin.barcodedvddb.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;

import java.io.File;

/**
 * Asks whether a photo should be taken as the cover of the product with the "ean" argument. Yes
 * starts the camera app, which writes the photo straight to the cover file
 * (images/<ean>.jpg below the app data root); DVDDetailActivity shows it when it resumes.
 */
public class TakePhotoDialogFragment extends DialogFragment {

	public TakePhotoDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_take_photo_message)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								File coverFile = new File(SettingsFragment.getAppDataRootDir(getActivity()),
										SettingsFragment.IMAGE_PATH + getArguments().getString("ean") + ".jpg");
								// The camera app cannot create the images folder itself.
								coverFile.getParentFile().mkdirs();

								Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(coverFile));
								// Request code 0 is not acted on in onActivityResult; onResume
								// refreshes the cover.
								getActivity().startActivityForResult(takePictureIntent, 0);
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
