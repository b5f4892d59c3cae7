/*
 * Finds a title for an EAN off the UI thread and writes it into the given text view, or shows a
 * toast naming the EAN when no title was found. Two downloaders are tried in turn, each enabled by
 * its own preference that defaults to true. EanBzTitleDownloader goes first, and
 * EanSearchOrgTitleDownloader runs only when no title came back.
 */
package ch.garrilin.barcodedvddb.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;

public class AsyncManualTitleDownloader extends AsyncTask<String, Void, String> {

    /**
     * The text view to display the title
     */
    private TextView etTitle;

    /**
     * The context for showing the toast
     */
    private Context context;

    /**
     * Saved in doInBackground so the failure toast can name the EAN.
     */
    private String ean = "";

    /**
     * Creates a new instance of this class.
     * 
     * @param etTitle
     */
    public AsyncManualTitleDownloader(TextView etTitle, Context context) {
        this.etTitle = etTitle;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        ean = params[0];

        // Stays null when both preferences are off, which leads to the toast.
        String title = null;

        // get the shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPref.getBoolean("key_use_title_downloader_ean_bz", true)) {
            // instantiate downloader
            EanBzTitleDownloader eanDownloader = new EanBzTitleDownloader();

            // download title
            title = eanDownloader.downloadTitle(ean);
        }

        // Runs when the first downloader was disabled or returned null.
        if (title == null && sharedPref.getBoolean("key_use_title_downloader_ean_search_org", true)) {
            // instantiate downloader
            EanSearchOrgTitleDownloader eanSearchOrgDownloader = new EanSearchOrgTitleDownloader();

            // download title
            title = eanSearchOrgDownloader.downloadTitle(ean);
        }

        return title;
    }

    @Override
    protected void onPostExecute(String title) {
        if (title != null) {
            etTitle.setText(title);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.toast_task_no_title_found, ean), Toast.LENGTH_LONG).show();
        }
    }

}
