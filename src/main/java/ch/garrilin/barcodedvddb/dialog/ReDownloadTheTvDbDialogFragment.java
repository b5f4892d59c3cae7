/*
 * Asks whether to reset a product's TheTVDB link and, on yes, starts choosing the series again.
 * The yes handler first checks the preferences and the network, and shows a toast instead when
 * downloads are off or the connection does not qualify. Otherwise it clears the stored series data
 * for the product named by the "ean" argument, saves it, and opens TheTvDbSelectSeriesActivity
 * with the product's title and EAN. The no handler is empty.
 */
package ch.garrilin.barcodedvddb.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.details.TheTvDbSelectSeriesActivity;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.util.NetworkUtil;

public class ReDownloadTheTvDbDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Activity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_renew_thetvdb)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// check if thetvdb.com should be used, if
								// turned off pop up appears and the ui
								// structure is not yet in place
								SharedPreferences sharedPref = PreferenceManager
										.getDefaultSharedPreferences(getActivity());
								boolean downloadCover = sharedPref.getBoolean(
										"key_enable_picture_and_title_download",
										true);

								// Both the picture and title download switch and the TheTVDB
								// switch must be on. Their defaults are true and false, so with no
								// saved preferences this leads to the not-activated toast.
								if (!(downloadCover && sharedPref.getBoolean(
										"key_thetvdb_enable", false))) {
									Toast.makeText(
											getActivity(),
											getActivity().getResources()
													.getString(
															R.string.thetvdb_download_not_activated),
											Toast.LENGTH_LONG).show();
								} else {
									boolean wlanOnly = sharedPref.getBoolean(
											"key_only_wifi", false);

									// Requires a network, and also a Wi-Fi connection when
									// key_only_wifi is set.
									if (!downloadCover
											|| !NetworkUtil
													.isNetworkAvailable(getActivity())
											|| (wlanOnly &&

											(wlanOnly && !NetworkUtil.isWifiConnected(getActivity())))) {
										Toast.makeText(
												getActivity(),
												getActivity()
														.getResources()
														.getString(
																R.string.network_not_available),
												Toast.LENGTH_LONG).show();
									} else {
										// reset the thetvdb data and restart
										// the series selection
										ProductDataSource ds = new ProductDataSource(
												activity);
										ds.open();
										Product p = ds
												.get(getArguments().getString(
														"ean"));
										// Clears the TheTVDB id and sets both flags to false
										// before the record is saved again.
										p.setTheTvDbId(null);
										p.setTvShow(false);
										p.setDontQuery(false);

										// store without title, then restore it
										String title = p.getTitle();
										p.setTitle(null);
										ds.addOrUpdate(p);
										// The title is put back only on the in-memory product, so
										// that the series selection below receives it.
										p.setTitle(title);

										ds.close();

										Intent selectSeries = new Intent(
												getActivity(),
												TheTvDbSelectSeriesActivity.class);
										selectSeries.putExtra("title",
												p.getTitle());
										selectSeries
												.putExtra("ean", p.getEan());

										getActivity().startActivity(
												selectSeries);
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
