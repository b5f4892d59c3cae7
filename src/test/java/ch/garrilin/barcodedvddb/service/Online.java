package ch.garrilin.barcodedvddb.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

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

	/** Installs the zxing Barcode Scanner app, which answers IntentIntegrator's scan intent. */
	public static void installScanner() {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android",
				"com.google.zxing.client.android.CaptureActivity");
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, filter);
	}

	/** Hands the scanner's result for its pending request back to the activity, as the scanner app does. */
	public static void scanned(Activity a, String code, String format) {
		Intent scan = shadowOf(a).getNextStartedActivity();
		if (!"com.google.zxing.client.android.SCAN".equals(scan.getAction())) {
			throw new AssertionError("scanner not started: " + scan);
		}
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
	}

	/** Opens the activity's options menu (fragment items included) and taps the item, which runs its android:onClick handler. */
	public static void clickMenu(Activity a, int itemId) {
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		if (!menu.performIdentifierAction(itemId, 0)) {
			throw new AssertionError("menu item not shown: " + a.getResources().getResourceEntryName(itemId));
		}
	}

	/** True when the view shows a picture (ImageView.setImageBitmap(null) leaves an empty BitmapDrawable). */
	public static boolean showsImage(ImageView v) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() != null : d != null;
	}

	/** Waits until the app's AsyncTasks and loaders have ended and their results are posted, as a test must before it ends. */
	public static void settle() {
		try {
			Field f = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
			f.setAccessible(true);
			ThreadPoolExecutor loaders = (ThreadPoolExecutor) f.get(null);
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			TestSupport.idleUntil("background work", () -> loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty()
					&& tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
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
