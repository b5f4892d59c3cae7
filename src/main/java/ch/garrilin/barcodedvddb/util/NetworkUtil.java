package ch.garrilin.barcodedvddb.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks based on the active network.
 */
public final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * True when there is an active network that is connected or connecting.
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * True when the active network is a connected WiFi.
	 */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
		return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
				&& activeNetworkInfo.isConnected();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return null;
		}
		return connectivityManager.getActiveNetworkInfo();
	}
}
