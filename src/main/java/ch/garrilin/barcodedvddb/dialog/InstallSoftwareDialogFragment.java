/*
 * Shows a confirmation dialog whose message is a string resource given in the arguments, and whose
 * install button opens the store page of a package also given there. The click handler first tries
 * a market: URI. When isUriAvailable finds no activity able to view it, the handler switches to
 * the web address of the same store page before starting the view intent.
 */
package ch.garrilin.barcodedvddb.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ch.garrilin.barcodedvddb.R;

public class InstallSoftwareDialogFragment extends DialogFragment {
	
	public static final String SOFTWARE_DISPLAYNAME = "SOFTWARE_DISPLAYNAME";
	public static final String SOFTWARE_PACKAGE = "SOFTWARE_PACKAGE";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		Bundle args = getArguments();
		final String currentSoftwarePackage = args.getString(SOFTWARE_PACKAGE);
		// Read as an int because it is a string resource id, which goes straight to setMessage.
		int resourceSoftwareDisplayName = args.getInt(SOFTWARE_DISPLAYNAME);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(resourceSoftwareDisplayName).setPositiveButton(
				R.string.install, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						
						String imdbPlayStoreUri = "market://details?id="+currentSoftwarePackage;
						if(!isUriAvailable(context, imdbPlayStoreUri))	{
							imdbPlayStoreUri = "http://play.google.com/store/apps/details?id="+currentSoftwarePackage;
						}
						Intent implicit = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbPlayStoreUri));
						context.startActivity(implicit);
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		return builder.create();
	}
	
	/**
	 * Builds a view intent for the URI and asks the package manager to resolve it with no flags.
	 * Returns true when some activity can handle it.
	 */
	public static boolean isUriAvailable(Context context, String storeUrl) {
    	Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(playStoreIntent, 0);
        return resolveInfo != null;
    }
}
