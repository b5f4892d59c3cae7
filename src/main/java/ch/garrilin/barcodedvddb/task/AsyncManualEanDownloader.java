/*
 * Looks up an EAN for a title entered by the user, off the UI thread, through
 * EanSearchOrgTitleDownloader.downloadEan. It writes a found EAN into the given text view;
 * otherwise a toast names the title that was searched.
 */
package ch.garrilin.barcodedvddb.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;

public class AsyncManualEanDownloader extends AsyncTask<String, Void, String> {

    /**
     * The text view to display the EAN
     */
    private TextView etEan;

    /**
     * The context for showing the toast
     */
    private Activity context;

    /**
     * Saved in doInBackground so onPostExecute can put the searched title into the toast.
     */
    private String title = "";

    /**
     * Creates a new instance of this class.
     * 
     * @param etEan
     */
    public AsyncManualEanDownloader(TextView etEan, Activity context) {
        this.etEan = etEan;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        title = params[0];

        // instantiate downloader
        EanSearchOrgTitleDownloader eanSearchOrgDownloader = new EanSearchOrgTitleDownloader();

        // download EAN
        String ean = eanSearchOrgDownloader.downloadEan(title);
        Log.d("EanSearchOrgTitleDownloader", "EAN = " + ean);

        return ean;
    }

    @Override
    protected void onPostExecute(String ean) {
        // The text is set only when the EAN, the activity and the view are all non-null; any other
        // case goes to the toast branch.
        if (ean != null && context != null && etEan != null) {
            etEan.setText(ean);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.toast_task_no_ean_found, title), Toast.LENGTH_LONG).show();
        }
    }

}
