/*
 * Confirms that the user wants to pick a TMDb movie for a product by hand. On yes, it opens
 * TmdbSelectMovieActivity with the title and EAN of the product named by the "ean" argument. It
 * first requires the TMDb switch, the picture and title download switch and a usable network, and
 * shows a toast when any of them is missing. The stored product is only read, not changed.
 */
package ch.garrilin.barcodedvddb.dialog;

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
import ch.garrilin.barcodedvddb.details.TmdbSelectMovieActivity;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.util.NetworkUtil;

public class TmdbManualSelectDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.menu_tmdb_manual_select)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// check if themoviedb.org should be used, if
								// turned off pop up appears and the ui
								// structure is not yet in place
								SharedPreferences sharedPref = PreferenceManager
										.getDefaultSharedPreferences(getActivity());

								// The TMDb switch defaults to off, so it must be turned on before
								// any other check is made.
								if (!sharedPref.getBoolean("key_tmdb_enable",
										false)) {
									Toast.makeText(
											getActivity(),
											getActivity().getResources()
													.getString(
															R.string.tmdb_download_not_activated),
											Toast.LENGTH_LONG).show();
								} else {
									boolean downloadCover = sharedPref
											.getBoolean(
													"key_enable_picture_and_title_download",
													true);
									boolean wlanOnly = sharedPref.getBoolean(
											"key_only_wifi", false);

									// The download switch is tested here rather than with the TMDb
									// switch. With it off, the user therefore sees the network
									// toast, not the not-activated one.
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
										ProductDataSource pds = new ProductDataSource(
												getActivity());
										pds.open();
										Product p = pds.get(getArguments()
												.getString("ean"));
										// The data source is closed right after the read, since
										// only the title and EAN are needed for the intent.
										pds.close();

										Intent selectMovie = new Intent(
												getActivity(),
												TmdbSelectMovieActivity.class);
										selectMovie
												.putExtra("title", p.getTitle());
										selectMovie.putExtra("ean", p.getEan());

										getActivity()
												.startActivity(selectMovie);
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
