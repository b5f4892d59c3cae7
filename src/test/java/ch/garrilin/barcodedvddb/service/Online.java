package ch.garrilin.barcodedvddb.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.MainActivity;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.Product;
import stubs.web.StubServices;

/** Shared set-up of the online tests: a started app (database seeded) whose web requests go to the stubs/ server. */
public final class Online {

	public static final String FILM = "4099991000010";
	public static final String FILM_2 = "4099991000027";
	public static final String FILM_3 = "4099991000034";
	public static final String SERIES_S1 = "4099991000041";
	public static final String BOOK = "9783999990019";
	public static final String CD = "4099991000058";
	public static final String CD_2 = "4099991000065";
	public static final String UNKNOWN = "4099991000072";

	/** Media type ids as MainActivity seeds them. */
	public static final long DVD = 2, BLURAY = 3, BOOKS = 6, AUDIO_CD = 8;

	private Online() {
	}

	/** A new app process started once from the launcher, with the given boolean preferences switched on. */
	public static void startApp(String... enabledPrefs) {
		TestSupport.newProcess();
		StubServices.start();
		SharedPreferences.Editor e = prefs().edit();
		for (String key : enabledPrefs) {
			e.putBoolean(key, true);
		}
		e.commit();
		final MainActivity a = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		TestSupport.idleUntil("start-up", () -> a.findViewById(R.id.splash_background).getVisibility() == View.GONE);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	public static void setPref(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	/** No active network, or a connected Wi-Fi or mobile network. */
	public static void network(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = type == null ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Runs MbmsDownloadService for the EAN in the given media type, as the app starts it. */
	public static void download(String ean, long mediaType) {
		Intent i = new Intent(app(), MbmsDownloadService.class).putExtra("ean", ean).putExtra("mediaType", mediaType);
		TestSupport.runService(i);
	}

	public static Product product(String ean) {
		ProductDataSource pds = new ProductDataSource(app());
		pds.open();
		try {
			return pds.get(ean);
		} finally {
			pds.close();
		}
	}

	public static File root() {
		return SettingsFragment.getAppDataRootDir(app());
	}

	public static File cover(String ean) {
		return new File(root(), "/images/" + ean + ".jpg");
	}

	/** The result codes of the download service's broadcasts so far, for the EAN. */
	public static List<Integer> results(String ean) {
		List<Integer> results = new ArrayList<Integer>();
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if (MbmsDownloadService.NOTIFICATION.equals(i.getAction()) && ean.equals(i.getStringExtra("ean"))) {
				results.add(i.getIntExtra("result", 0));
			}
		}
		return results;
	}
}
