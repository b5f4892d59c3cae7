/*
 * Shows the app's settings screen from an XML preference layout and keeps each entry's summary
 * line current. On resume, updatePreferences walks the screen and hands each entry to
 * updatePreference, which picks what to show by the entry's key: the selected list entry, the
 * storage path, or disk sizes and online checks worked out on the shared AsyncTask thread pool.
 * Changes to stored values come in through onSharedPreferenceChanged, which can restart the
 * loan-check alarm service, restart MainActivity, ask about a TMDB bulk import or adjust a stored
 * tab count, then refreshes the changed entry. A broadcast receiver, registered only between
 * onResume and onPause, refreshes the summaries when the unused-image cleanup reports that it has
 * finished.
 */
package ch.garrilin.barcodedvddb.fragment;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.MainActivity;
import ch.garrilin.barcodedvddb.adapter.CsvArrayAdapter;
import ch.garrilin.barcodedvddb.adapter.MainLayoutImageAdapter;
import ch.garrilin.barcodedvddb.dialog.TmdbBulkImportDialogFragment;
import ch.garrilin.barcodedvddb.service.AlarmManagerStartService;
import ch.garrilin.barcodedvddb.service.DeleteUnusedImageService;
import ch.garrilin.barcodedvddb.task.CheckOnlineStateTask;

import java.io.File;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys of the values in the default SharedPreferences; updatePreference and
     * onSharedPreferenceChanged compare incoming keys against them with equals.
     */
    public final static String KEY_PREF_CURRENCY						= "key_currency_symbol";
    public final static String KEY_PREF_STORAGE_LOCATION				= "key_storage_location";
    public final static String KEY_PREF_STORAGE_SIZE					= "key_storage_size";
    public final static String KEY_PREF_STORAGE_DELETE_UNUSED			= "key_storage_delete_unused_images";
    public final static String KEY_PREF_ENABLE_THETVDB_DOWNLOAD			= "key_thetvdb_enable";
    public final static String KEY_PREF_ENABLE_TMDB_DOWNLOAD			= "key_tmdb_enable";
    public final static String KEY_PREF_ENABLE_TMDB_BULK_DOWNLOAD		= "key_tmdb_bulk_download";
    public final static String KEY_PREF_ENABLE_DOWNLOAD					= "key_enable_picture_and_title_download";
    public final static String KEY_PREF_DOWNLOAD_ONLY_WIFI				= "key_only_wifi";

    public final static String KEY_PREF_SHOW_AUDIO_INTERPRET			= "key_show_audio_interpret";
    public final static String KEY_PREF_SHOW_BOOK_AUTHORS				= "key_show_book_author";
    public final static String KEY_PREF_SHOW_TAB_CD						= "key_show_cd";
    public final static String KEY_PREF_SHOW_TAB_DVD					= "key_show_dvd";
    public final static String KEY_PREF_SHOW_TAB_BLURAY					= "key_show_bluray";
    public final static String KEY_PREF_SHOW_TAB_BLURAY3D				= "key_show_bluray3d";
    public final static String KEY_PREF_SHOW_TAB_HDDVD					= "key_show_hddvd";
    public final static String KEY_PREF_SHOW_TAB_GAME					= "key_show_game";
    public final static String KEY_PREF_SHOW_TAB_BOOK					= "key_show_book";
    public final static String KEY_PREF_SHOW_TAB_OTHER					= "key_show_other";
    public final static String KEY_PREF_SHOW_TAB_ALL					= "key_show_all";


    public final static String KEY_PREF_SHOW_GRID_LAYOUT				= "key_show_grid_layout";
    public final static String KEY_PREF_USE_SLIDEIN_MENU				= "key_use_slidein_menu";
    public final static String KEY_PREF_ALLOW_EAN_EDIT					= "key_allow_ean_edit";
    public final static String KEY_PREF_USE_TITLE_DOWNLOADER_EAN_SEARCH_ORG	= "key_use_title_downloader_ean_search_org";
    public final static String KEY_PREF_USE_TITLE_DOWNLOADER_EAN_BZ	= "key_use_title_downloader_ean_bz";
    public final static String KEY_PREF_LOAN_CHECK						= "key_loancheck";
    public final static String KEY_PREF_LOAN_CHECK_DAYTIME				= "key_loancheck_daytime";
    public final static String KEY_PREF_LOAN_CHECK_INTERVAL				= "key_loancheck_interval";
    public final static String KEY_PREF_LOAN_CHECK_WEEKDAY				= "key_loancheck_weekday";

    public final static String KEY_PREF_CHANGELOG						= "key_changelog";
    public final static String KEY_PREF_TAB_COUNT						= "key_tab_count";
    /**
     * Any key starting with this prefix counts toward the value stored under KEY_PREF_TAB_COUNT
     * when it is switched on or off.
     */
    public final static String KEY_PREF_SHOW_MANUAL_TAB_PREFIX			= "key_show_manual_";




    /**
     * Path pieces with leading and trailing separators; DEFAULT_STORAGE_LOCATION is appended to
     * the external storage root when no storage location has been saved.
     */
    public final static String DEFAULT_STORAGE_LOCATION     	= "/mbms/";
    public final static String IMPORTEXPORT_PATH				= "/importexport/";
    public final static String IMAGE_PATH						= "/images/";
    public final static String IMAGE_THETVDB_PATH				= "/images/thetvdb/";
    public final static String IMAGE_TMDB_PATH					= "/images/tmdb/";
    public final static String BACKUP_PATH						= "/backup/";

    /**
     * Refreshes all summaries once the cleanup reports RESULT_FINISHED, so the size of unused
     * images is counted again after the deletion; other result codes and intents without extras
     * are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing "result" extra reads as 0, which falls to the default branch unless
                // RESULT_FINISHED is itself 0.
                int resultCode = bundle.getInt("result");
                switch (resultCode) {
                // unused images have been deleted
                case DeleteUnusedImageService.RESULT_FINISHED:
                    updatePreferences();
                    break;
                default:
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the form from XML
        addPreferencesFromResource(R.xml.mbms_preferencescreen);

        // The "mediatypes" category is taken off the screen right after loading, so none of its
        // entries are shown or visited by updatePreferences.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferencescreen");
        Log.d("PreferenceScreen", preferenceScreen.getKey());
        PreferenceCategory prefCategory = (PreferenceCategory) findPreference("mediatypes");
        preferenceScreen.removePreference(prefCategory);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        // Calls the listener once by hand so the weekday entry starts enabled or disabled to match
        // the saved interval; the call also refreshes the interval entry's summary.
        onSharedPreferenceChanged(sharedPref, KEY_PREF_LOAN_CHECK_INTERVAL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a left screen gets no more callbacks.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so finish broadcasts that arrive while the
        // screen is paused are missed; the updatePreferences call below makes up for that on
        // return.
        getActivity().registerReceiver(receiver,
                new IntentFilter("ch.garrilin.barcodedvddb.notification.deleteunusedimageservice"));
        updatePreferences();
    }

    private void updatePreferences() {
        // Goes down one level only: entries directly on the screen and the children of top-level
        // groups; a group nested inside a group is passed to updatePreference as a single entry.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            final Preference preference = getPreferenceScreen().getPreference(i);
            if (preference instanceof PreferenceGroup) {
                final PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                int j = 0;
                for (; j < preferenceGroup.getPreferenceCount(); j++) {
                    updatePreference(preferenceGroup.getPreference(j));
                }
            } else {
                updatePreference(preference);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    @SuppressWarnings("deprecation")
    private void updatePreference(final Preference preference) {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            try {
                // Shows the label of the chosen value as the summary; a missing entry is caught
                // here so one bad list does not stop the rest of the walk.
                listPreference.setSummary(listPreference.getEntry());
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        } else if (preference.hasKey() && preference.getKey().equals(KEY_PREF_STORAGE_LOCATION)) {
            try {
                // Falls back to the app data root when no location has been saved, matching the
                // default used elsewhere for this key.
                preference.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                        preference.getKey(), getAppDataRootDir(getActivity()).getAbsolutePath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (preference.hasKey() && preference.getKey().equals(KEY_PREF_STORAGE_SIZE)) {
            AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {

                private Preference pref;

                // Sums file lengths under dir plus the relative location, recursing into
                // subfolders by growing the relative part. For example, a root holding a 2048-byte
                // file and an "images" folder with a 3072-byte file gives 2048 + 3072 = 5120. A
                // location that does not exist, or a folder whose listing fails, adds 0.
                public final long countFileSize(final String dir, final String location) {
                    File currLocation = new File(dir + File.separator + location);
                    long count = 0;
                    if (currLocation.exists()) {
                        String[] listOfFiles = currLocation.list();
                        if (listOfFiles != null) {
                            for (String fileName : listOfFiles) {
                                File currFile = new File(currLocation, fileName);

                                if (currFile.isDirectory()) {
                                    count += countFileSize(dir, location + File.separator + currFile.getName());
                                } else {
                                    count += currFile.length();
                                }
                            }
                        }
                    }
                    return count;
                }

                @Override
                protected String doInBackground(final Object... params) {
                    String text = null;
                    if (params[0] != null) {
                        // params[0] is the storage root and params[1] the entry to update; pref is
                        // set here only when a root was given, so with a null root onPostExecute
                        // leaves the summary unchanged.
                        pref = (Preference) params[1];
                        long fileSize = countFileSize((String) params[0], "");
                        text = CsvArrayAdapter.humanReadableByteCount(fileSize);
                    }
                    return text;
                }

                @Override
                protected void onPostExecute(final String text) {
                    if (pref != null) {
                        // Runs on the UI thread, which is why the summary is set here and not in
                        // doInBackground.
                        pref.setSummary(text);
                    }
                }
            };
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    sharedPref.getString(KEY_PREF_STORAGE_LOCATION, getAppDataRootDir(getActivity()).getAbsolutePath()),
                    preference);
        } else if (preference.hasKey() && preference.getKey().equals(KEY_PREF_STORAGE_DELETE_UNUSED)) {
            AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {

                private Preference pref;

                @Override
                protected String doInBackground(final Object... params) {
                    String text = null;
                    // The storage location is only checked for null here; the size itself comes
                    // from DeleteUnusedImageService using the fragment's activity.
                    if (params[0] != null) {
                        pref = (Preference) params[1];
                        long fileSize = DeleteUnusedImageService.countUnusedImageFileSize(getActivity());
                        text = CsvArrayAdapter.humanReadableByteCount(fileSize);
                    }
                    return text;
                }

                @Override
                protected void onPostExecute(final String text) {
                    if (pref != null) {
                        pref.setSummary(text);
                    }
                }
            };
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    sharedPref.getString(KEY_PREF_STORAGE_LOCATION, getAppDataRootDir(getActivity()).getAbsolutePath()),
                    preference);
        } else if (preference.hasKey() && preference.getKey().equals(KEY_PREF_USE_TITLE_DOWNLOADER_EAN_BZ)) {
            // Each visit starts a new check task, so every resume and every change to this key
            // queues another one.
            CheckOnlineStateTask task = new CheckOnlineStateTask(getActivity(), preference);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"http://www.ean.bz/"});
        } else if (preference.hasKey() && preference.getKey().equals(KEY_PREF_USE_TITLE_DOWNLOADER_EAN_SEARCH_ORG)) {
            CheckOnlineStateTask task = new CheckOnlineStateTask(getActivity(), preference);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"http://m.ean-search.org/perl/ean-search.pl"});
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Only the background is changed; the list itself is built by PreferenceFragment.
        rootView.setBackgroundResource(R.drawable.bg5);
        return rootView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("SettingsFragment", "key=" + key);
        // "daily" disables the weekday choice, while "weekly" and "monthly" enable it; any other
        // value leaves the current state as it is.
        if (key.equals(KEY_PREF_LOAN_CHECK_INTERVAL)) {
            ListPreference prefWeekDay = (ListPreference) findPreference(KEY_PREF_LOAN_CHECK_WEEKDAY);
            String interval = sharedPreferences.getString(KEY_PREF_LOAN_CHECK_INTERVAL, "daily");
            if (interval.equals("daily")) {
                prefWeekDay.setEnabled(false);
            } else if (interval.equals("weekly")) {
                prefWeekDay.setEnabled(true);
            } else if (interval.equals("monthly")) {
                prefWeekDay.setEnabled(true);
            }
        }
        // Any change to the loan-check switch, its time of day or weekday starts
        // AlarmManagerStartService again; the getActivity check skips this when the fragment is
        // detached.
        if (key.equals(KEY_PREF_LOAN_CHECK) || key.equals(KEY_PREF_LOAN_CHECK_DAYTIME)
                || key.equals(KEY_PREF_LOAN_CHECK_WEEKDAY)) {
            if (getActivity() != null) {
                final Intent alarmManagerIntent = new Intent(getActivity(), AlarmManagerStartService.class);
                getActivity().startService(alarmManagerIntent);
            }
        }
        // A change to the grid layout or the slide-in menu restarts the main screen.
        if (key.equals(KEY_PREF_SHOW_GRID_LAYOUT) || key.equals(KEY_PREF_USE_SLIDEIN_MENU)) {
            startNewTask(sharedPreferences);
        }
        // Only switching TMDB download on asks about a bulk import; switching it off does nothing
        // here.
        if (key.equals(KEY_PREF_ENABLE_TMDB_DOWNLOAD) && sharedPreferences.getBoolean(key, false) == true) {
            askUserForBulkImport(sharedPreferences);
        }
        if (key.startsWith(KEY_PREF_SHOW_MANUAL_TAB_PREFIX)) {
            int tabCount = sharedPreferences.getInt(KEY_PREF_TAB_COUNT, 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Counts enabled manual tabs: on adds one, off removes one but never goes below zero.
            // For example, with a count of 2, switching a tab off stores 1; with a count of 0 it
            // stays 0. The write fires this listener again with KEY_PREF_TAB_COUNT, which does not
            // match the prefix, so it does not count again.
            if (sharedPreferences.getBoolean(key, false) == true) {
                editor.putInt(KEY_PREF_TAB_COUNT, tabCount + 1);
            } else if (tabCount > 0) {
                editor.putInt(KEY_PREF_TAB_COUNT, tabCount - 1);
            }
            editor.apply();
        }
        updatePreference(findPreference(key));
    }

    private void startNewTask(SharedPreferences sharedPreferences) {
        // Sets the main image selection before the restart; NEW_TASK with CLEAR_TASK drops the
        // current back stack, including this settings screen, and builds MainActivity again from
        // scratch.
        if (getActivity() != null) {
            MainLayoutImageAdapter.setCurrentSelection(R.drawable.main_background_products);
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Leaves outState untouched, so the fragment adds nothing of its own to the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void askUserForBulkImport(final SharedPreferences sharedPref) {
        if (getActivity() != null) {
            // The dialog is shown only while the activity is neither finishing nor being recreated
            // for a configuration change; the string resource doubles as the fragment tag.
            if (!getActivity().isFinishing() && !getActivity().isChangingConfigurations()) {
                DialogFragment bulkDownloadDialog = new TmdbBulkImportDialogFragment();
                bulkDownloadDialog.show(getActivity().getFragmentManager(), getString(R.string.preference_enable_tmdb_download));
            }
        }
    }

    /**
     * The root location of the app data directory.
     *
     */
    public static File getAppDataRootDir(Context context) {
        // With nothing saved, the result is the external storage root plus
        // DEFAULT_STORAGE_LOCATION; the doubled separator this produces is collapsed by File, so
        // the path ends in "mbms".
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return new File(sharedPref.getString(KEY_PREF_STORAGE_LOCATION,
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DEFAULT_STORAGE_LOCATION));
    }

}
