package ch.garrilin.barcodedvddb.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.DVDDetailFragment;
import ch.garrilin.barcodedvddb.util.DownloadUtil;

/**
 * Asks whether the cover of the product with the "ean" argument should be downloaded again.
 * DownloadUtil checks the download preferences and the network itself; the new cover goes into
 * the cover view of the target DVDDetailFragment.
 */
public class ReDownloadCoverDialogFragment extends DialogFragment {

	public ReDownloadCoverDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_renew_cover)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Bundle args = getArguments();
								DownloadUtil.downloadCover(getActivity(),
										args.getString("ean"),
										((DVDDetailFragment) getTargetFragment()).getDvdCover(),
										args.getBoolean("isBook"));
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
