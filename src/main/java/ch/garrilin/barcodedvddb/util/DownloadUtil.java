package ch.garrilin.barcodedvddb.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.EditActivity;
import ch.garrilin.barcodedvddb.model.DetailsImage;
import ch.garrilin.barcodedvddb.service.CoverDownloadService;
import ch.garrilin.barcodedvddb.service.TheTvDbDownloadService;
import ch.garrilin.barcodedvddb.service.TmdbDownloadService;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import ch.garrilin.barcodedvddb.tabs.ListTabPagerAdapter;
import ch.garrilin.barcodedvddb.task.AsyncCoverDownloadTask;
import ch.garrilin.barcodedvddb.task.AsyncWwwEanBzTask;
import ch.garrilin.barcodedvddb.task.TheTvDbSingleDownloadTask;
import ch.garrilin.barcodedvddb.tmdb.Tmdb;

import java.io.File;
import java.util.Locale;

/**
 * Starts title, cover, TMDb and TheTVDB downloads only when preferences and connectivity allow.
 * Defaults: downloads on, WiFi-only off, TMDb and TheTVDB off.
 */
public class DownloadUtil {
    private final static String LOGTAG = "DownloadUtil";

    // Download title and cover. This will only download if
    // local preferences are set properly.
    public static void downloadTitleAndCover(final Activity activity, final String ean, final ImageView coverImage,
                                             final ListTabPagerAdapter listTabPagerAdapter,
                                             boolean isBook, boolean isScanning, boolean setFilterOnFail) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean downloadEnabled = sharedPref.getBoolean("key_enable_picture_and_title_download", true);
        boolean onlyOnWifi = sharedPref.getBoolean("key_only_wifi", false);
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(activity);
        boolean isWifiConnected = NetworkUtil.isWifiConnected(activity);

        // Downloads are disabled or there is no network. Either the failed-title filter is set,
        // or, when not scanning, the edit screen is opened for this EAN.
        if (!downloadEnabled || !isNetworkAvailable) {
            generateLog(true, downloadEnabled, isNetworkAvailable, onlyOnWifi, isWifiConnected, null, activity);
            if (setFilterOnFail) {
                // The filter can only be set on a ListTabActivity; for any other activity nothing
                // happens here.
                if (activity instanceof ListTabActivity) {
                    ((ListTabActivity) activity).setFailedTitleFilter();
                }
            } else if (!isScanning) {
                Intent startEditActivityIntent = new Intent(activity, EditActivity.class);
                startEditActivityIntent.putExtra("ean", ean);
                activity.startActivity(startEditActivityIntent);
            }
        } else if (!onlyOnWifi || (onlyOnWifi && isWifiConnected)) {
            // We have either a internet connection over mobile or WiFi. Ok, start the download!
            AsyncWwwEanBzTask eanTask = new AsyncWwwEanBzTask(activity, listTabPagerAdapter, true, true, setFilterOnFail);
            // The title lookup and the cover download are started together. The cover task uses
            // the thread pool, so it does not queue behind this task.
            eanTask.execute(ean);
            downloadCover(activity, ean, coverImage, isBook);
        } else {
            // We do have network, but not over WiFi.
            generateLog(true, downloadEnabled, isNetworkAvailable, onlyOnWifi, isWifiConnected, null, activity);
            // Network exists but WiFi-only is set and WiFi is off. Unlike the branch above, the
            // edit screen is never opened here.
            if (setFilterOnFail) {
                if (activity instanceof ListTabActivity) {
                    ((ListTabActivity) activity).setFailedTitleFilter();
                }
            }
        }
    }

    public static void downloadCover(final Activity activity, final String ean, final ImageView coverImage, boolean isBookCover, boolean setImage) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean downloadCover = sharedPref.getBoolean("key_enable_picture_and_title_download", true);
        boolean onlyOnWifi = sharedPref.getBoolean("key_only_wifi", false);
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(activity);
        boolean isWifiConnected = NetworkUtil.isWifiConnected(activity);

        // EANs from 2000000000000 to 2999999999999 have the GS1 prefix 2 for in-store or
        // restricted use, so no cover is looked up; e.g. "2001234567890" is skipped. A non-numeric
        // EAN makes Long.valueOf throw NumberFormatException before any other check.
        if (Long.valueOf(ean) <= 2999999999999L && Long.valueOf(ean) >= 2000000000000L) {
            // Private EAN, ignore
            Log.d(LOGTAG, "Private EAN " + ean);
        } else if (!downloadCover || !isNetworkAvailable) {
            // Download not enabled or network not available
            generateLog(true, downloadCover, isNetworkAvailable, onlyOnWifi, isWifiConnected, null, activity);
        } else if (!onlyOnWifi || (onlyOnWifi && isWifiConnected)) {
            // We have a stable network connection
            // Try to download cover art
            Locale locale = Locale.getDefault();
            AsyncCoverDownloadTask taskImageDownload = new AsyncCoverDownloadTask(activity, coverImage, isBookCover, setImage);
            // Matches only the bare language "en": a default locale of en_US is not equal to new
            // Locale("en") and takes the else branch.
            if (locale.equals(new Locale("en"))) {
                taskImageDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ean, "/images/", "true", "10", "10");
            } else {
                taskImageDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ean, "/images/", "true");
            }
        } else {
            // Log the problem for why image download is not available
            generateLog(true, downloadCover, isNetworkAvailable, onlyOnWifi, isWifiConnected, null, activity);
        }
    }

    /**
     * Same as the five-argument version with setImage set to true.
     */
    public static void downloadCover(final Activity activity, final String ean, final ImageView coverImage, boolean isBookCover) {
        downloadCover(activity, ean, coverImage, isBookCover, true);
    }

    /**
     * Download cast image from TMDB.
     *
     * @param caller        Calling activity to retrieve preferences
     * @param castImageFile The file to store the downloaded image
     * @param castImageUrl  the URL for the image
     */
    public static void downloadTmdbCastImage(Activity caller, File castImageFile, String castImageUrl) {
        // Local preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(caller);
        // Are we downloading the cover at all?
        boolean downloadCover = sharedPref.getBoolean("key_enable_picture_and_title_download", true);
        // Do we require network/wlan?
        boolean onlyOnWifi = sharedPref.getBoolean("key_only_wifi", false);
        // Find if we have The Movie Database enabled
        boolean theTMDbEnabled = sharedPref.getBoolean("key_tmdb_enable", false);
        // Query network status
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(caller);
        // Query if we are connected to WLAN
        boolean isWifiConnected = NetworkUtil.isWifiConnected(caller);


        // we do have a connection to the The Movie DAtabase server!
        if (theTMDbEnabled && downloadCover && isNetworkAvailable && (!onlyOnWifi || (onlyOnWifi && isWifiConnected))) {
            // The stored cast URL is only a path; it is prefixed with the TMDb base URL for person
            // images.
            String castBaseImageUrl = Tmdb.getImageBaseUrl(Tmdb.ImageType.PERSON);
            DetailsImage detailsImage = new DetailsImage(castImageFile, castBaseImageUrl + castImageUrl);
            Tmdb.downloadImage(detailsImage);
        }
    }

    /**
     * Unlike downloadTmdbCastImage, the URL is used as given, without a base URL. When the
     * conditions fail, nothing is logged.
     */
    public static void downloadTmdbImage(Activity caller, File extrasFile, String extrasUrl) {
        // Local preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(caller);
        // Are we downloading the cover at all?
        boolean downloadCover = sharedPref.getBoolean("key_enable_picture_and_title_download", true);
        // Do we require network/wlan?
        boolean onlyOnWifi = sharedPref.getBoolean("key_only_wifi", false);
        // Find if we have The Movie Database enabled
        boolean theTMDbEnabled = sharedPref.getBoolean("key_tmdb_enable", false);
        // Query network status
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(caller);
        // Query if we are connected to WLAN
        boolean isWifiConnected = NetworkUtil.isWifiConnected(caller);


        // we do have a connection to the The Movie DAtabase server!
        if (theTMDbEnabled && downloadCover && isNetworkAvailable && (!onlyOnWifi || (onlyOnWifi && isWifiConnected))) {
            DetailsImage detailsImage = new DetailsImage(extrasFile, extrasUrl);
            Tmdb.downloadImage(detailsImage);
        }
    }


    // download missing covers in background by starting the cover download service
    public static void downloadMissingCoverImages(Context caller) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(caller);
        boolean downloadCover = sharedPref.getBoolean("key_enable_picture_and_title_download", true);
        boolean onlyOnWifi = sharedPref.getBoolean("key_only_wifi", false);
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(caller);
        boolean isWifiConnected = NetworkUtil.isWifiConnected(caller);

        // Same gate as downloadCover, written as its negation.
        if (!downloadCover || !isNetworkAvailable || (onlyOnWifi && !isWifiConnected)) {
            generateLog(true, downloadCover, isNetworkAvailable, onlyOnWifi, isWifiConnected, null, caller);
        } else {
            Log.d(LOGTAG, "start coverDownloadService");
            Intent startCoverDownloadService = new Intent(caller, CoverDownloadService.class);
            caller.startService(startCoverDownloadService);
        }
    }

    /**
     * Download TMDb information in the background service
     *
     * @param caller context used to read preferences and start the service
     */
    public static void downloadTmdbInfos(Context caller) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(caller);
        // Are we downloading the cover at all?
        boolean downloadCover = sharedPref.getBoolean("key_enable_picture_and_title_download", true);
        // Do we require network/wlan?
        boolean onlyOnWifi = sharedPref.getBoolean("key_only_wifi", false);
        // Find if we have The Movie Database enabled
        boolean theTMDbEnabled = sharedPref.getBoolean("key_tmdb_enable", false);
        // Query network status
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(caller);
        // Query if we are connected to WLAN
        boolean isWifiConnected = NetworkUtil.isWifiConnected(caller);

        if (!theTMDbEnabled || !downloadCover || !isNetworkAvailable || (onlyOnWifi && !isWifiConnected)) {
            generateLog(true, downloadCover, isNetworkAvailable, onlyOnWifi, isWifiConnected, null, caller);
        } else {
            Intent i = new Intent(caller, TmdbDownloadService.class);
            caller.startService(i);
        }
    }

    public static void downloadTheTvDbInfoInBackground(Activity activity, String ean) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Are we downloading the cover at all?
        boolean downloadCover = sharedPref.getBoolean("key_enable_picture_and_title_download", true);
        // Do we require network/wlan?
        boolean onlyOnWifi = sharedPref.getBoolean("key_only_wifi", false);
        // Find if we have TheTVDB enabled
        boolean theTVDbEnabled = sharedPref.getBoolean("key_thetvdb_enable", false);
        // Query network status
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(activity);
        // Query if we are connected to WLAN
        boolean isWifiConnected = NetworkUtil.isWifiConnected(activity);

        if (!theTVDbEnabled || !downloadCover || !isNetworkAvailable || (onlyOnWifi && !isWifiConnected)) {
            // Passes the real TheTVDB flag and label, so a disabled TheTVDB is logged by name.
            generateLog(theTVDbEnabled, downloadCover, isNetworkAvailable, onlyOnWifi, isWifiConnected, "thetvdb.com", activity);
        } else {
            TheTvDbSingleDownloadTask theTvDbSingleDownloadTask = new TheTvDbSingleDownloadTask(activity);
            theTvDbSingleDownloadTask.execute(ean);
        }
    }

    public static void downloadTheTvDbInfo(Context caller) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(caller);
        // Are we downloading the cover at all?
        boolean downloadCover = sharedPref.getBoolean("key_enable_picture_and_title_download", true);
        // Do we require network/wlan?
        boolean onlyOnWifi = sharedPref.getBoolean("key_only_wifi", false);
        // Find if we have TheTVDB enabled
        boolean theTVDbEnabled = sharedPref.getBoolean("key_thetvdb_enable", false);
        // Query network status
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(caller);
        // Query if we are connected to WLAN
        boolean isWifiConnected = NetworkUtil.isWifiConnected(caller);

        if (!theTVDbEnabled || !downloadCover || !isNetworkAvailable || (onlyOnWifi && !isWifiConnected)) {
            generateLog(theTVDbEnabled, downloadCover, isNetworkAvailable, onlyOnWifi, isWifiConnected, "thetvdb.com", caller);
        } else {
            Intent i = new Intent(caller, TheTvDbDownloadService.class);
            caller.startService(i);
        }
    }

    /**
     * Logs only the first matching reason: downloads off, then the named service off, then no
     * network, then Wi-Fi only without Wi-Fi. A toast appears for the last two.
     */
    private static void generateLog(boolean systemAvailable, boolean downloadCover, boolean isNetworkAvailable,
                                    boolean onlyOnWifi, boolean isWifiConnected, String systemLabel, Context caller) {

        if (!downloadCover) {
            Log.d(LOGTAG, "Download not enabled");
        } else if (!systemAvailable) {
            Log.d(LOGTAG, systemLabel + " download not enabled");
        } else if (!isNetworkAvailable) {
            Log.d(LOGTAG, "Network not available");
            Toast.makeText(caller, caller.getResources().getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
        } else if (onlyOnWifi && !isWifiConnected) {
            Log.d(LOGTAG, "WiFi only, but WiFi is not connected");
            Toast.makeText(caller, caller.getResources().getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
        }
    }

}
