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
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.util.NetworkUtil;

/**
 * Asks whether the MusicBrainz details of the product with the "ean" argument should be
 * downloaded again. The release id and query flag are reset, then MbmsDownloadService runs the
 * MusicBrainz lookup for the product's media type; DVDDetailActivity refreshes on its finished
 * broadcast.
 */
public class ReDownloadAudioDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Captured once for the data source and the service.
		final Activity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_renew_audio)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences sharedPref = PreferenceManager
										.getDefaultSharedPreferences(activity);
								boolean downloadCover = sharedPref.getBoolean(
										"key_enable_picture_and_title_download",
										true);

								// The service only asks MusicBrainz when both the general
								// download switch (default on) and the MusicBrainz switch
								// (default off) are enabled.
								if (!(downloadCover && sharedPref.getBoolean(
										"key_musicbrainz_enable", false))) {
									Toast.makeText(
											activity,
											activity.getResources()
													.getString(
															R.string.musicbrainz_download_not_activated),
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
										// reset the MusicBrainz data
										ProductDataSource ds = new ProductDataSource(
												activity);
										ds.open();
										Product p = ds.get(getArguments().getString(
												"ean"));
										p.setMusicBrainzReleaseId(null);
										p.setDontQuery(false);

										// store without title, then restore it
										String title = p.getTitle();
										p.setTitle(null);
										ds.addOrUpdate(p);
										p.setTitle(title);
										ds.close();

										// The title is passed, so the service skips the title
										// lookup; the cover is kept.
										Intent serviceIntent = new Intent(activity,
												MbmsDownloadService.class);
										serviceIntent.putExtra(MbmsDownloadService.EAN,
												p.getEan());
										serviceIntent.putExtra(MbmsDownloadService.MEDIATYPE,
												p.getMediaType().getId());
										serviceIntent.putExtra(MbmsDownloadService.TITLE,
												p.getTitle());
										serviceIntent.putExtra(
												MbmsDownloadService.RESTRICTCOVERDOWNLOAD,
												true);
										activity.startService(serviceIntent);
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
