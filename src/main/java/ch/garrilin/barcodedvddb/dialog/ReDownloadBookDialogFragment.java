package ch.garrilin.barcodedvddb.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.task.GoogleBooksSingleDownloadTask;
import ch.garrilin.barcodedvddb.util.NetworkUtil;

/**
 * Asks whether the Google Books details of the product with the "ean" argument should be
 * downloaded again. The product's book id and query flag are reset, then
 * GoogleBooksSingleDownloadTask looks the book up and restarts the activity when one was found.
 */
public class ReDownloadBookDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Captured once for the data source and the task.
		final Activity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_renew_book)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences sharedPref = PreferenceManager
										.getDefaultSharedPreferences(activity);
								boolean downloadCover = sharedPref.getBoolean(
										"key_enable_picture_and_title_download",
										true);

								// Both the general download switch (default on) and the Google
								// Books switch (default off) must be enabled.
								if (!(downloadCover && sharedPref.getBoolean(
										"key_books_enable", false))) {
									Toast.makeText(
											activity,
											activity.getResources()
													.getString(
															R.string.books_download_not_activated),
											Toast.LENGTH_LONG).show();
								} else {
									boolean wlanOnly = sharedPref.getBoolean(
											"key_only_wifi", false);

									// Needs any network, and Wi-Fi when the Wi-Fi-only setting is
									// on.
									if (!NetworkUtil.isNetworkAvailable(activity)
											|| (wlanOnly && !NetworkUtil.isWifiConnected(activity))) {
										Toast.makeText(
												activity,
												activity.getResources()
														.getString(
																R.string.network_not_available),
												Toast.LENGTH_LONG).show();
									} else {
										String ean = getArguments().getString("ean");

										// reset the book data so the task queries again
										ProductDataSource ds = new ProductDataSource(
												activity);
										ds.open();
										Product p = ds.get(ean);
										p.setBookId(null);
										p.setDontQuery(false);

										// store without title, then restore it
										String title = p.getTitle();
										p.setTitle(null);
										ds.addOrUpdate(p);
										p.setTitle(title);
										ds.close();

										new GoogleBooksSingleDownloadTask(activity)
												.execute(ean);
									}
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
