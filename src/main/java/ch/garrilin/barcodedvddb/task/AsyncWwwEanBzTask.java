package ch.garrilin.barcodedvddb.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.EditActivity;
import ch.garrilin.barcodedvddb.activity.ShelfDetailActivity;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import ch.garrilin.barcodedvddb.tabs.ListTabPagerAdapter;

/**
 * Downloads a title for a scanned EAN and stores it on the product saved under that EAN. On
 * failure it either opens the manual edit screen or, in a bulk scan, switches to the failed titles
 * filter.
 */
public class AsyncWwwEanBzTask extends AsyncTask<String, Void, String> {

    private Context context;

    private ListTabPagerAdapter pagerAdapter;

    private String ean;

    private boolean isBulkScan;

    private boolean jumpBackOnListAfterExecute;

    private boolean editOnEmptyResult;

    /**
     * Creates a new instance of this class
     * 
     * @param pagerAdapter
     */
    public AsyncWwwEanBzTask(Context context, ListTabPagerAdapter pagerAdapter, boolean jumpBackOnListAfterExecute, boolean editOnEmptyResult, boolean isBulkScan) {
        this.context = context;
        this.pagerAdapter = pagerAdapter;
        this.jumpBackOnListAfterExecute = jumpBackOnListAfterExecute;
        this.editOnEmptyResult = editOnEmptyResult;
        this.isBulkScan = isBulkScan;

    }

    @Override
    protected String doInBackground(String... params) {
        // Kept in a field because onPostExecute needs the EAN again.
        ean = params[0];

        // Look for DVD details in the WWW

        // instantiate downloader
        EanBzTitleDownloader eanDownloader = new EanBzTitleDownloader();

        Log.d("CURRENTTAB", "ean = " + ean);

        // download title
        String title = eanDownloader.downloadTitle(ean);
        Log.d("CURRENTTAB", "title1 = " + title);
        // The second source is asked only when the first finds no title.
        if (title == null) {
            // instantiate downloader
            EanSearchOrgTitleDownloader eanSearchOrgDownloader = new EanSearchOrgTitleDownloader();

            // download title
            title = eanSearchOrgDownloader.downloadTitle(ean);
            Log.d("CURRENTTAB", "title2 = " + title);
        }

        return title;
    }

    // Now, the result is passed back to us.
    @Override
    protected void onPostExecute(String title) {
        // The context must be an Activity, or this cast throws.
        Activity ownerActivity = (Activity) context;

        // Do we have a valid title?
        if (title != null) {

            ProductDataSource datasource = new ProductDataSource(context);
            datasource.open();
            try {
                // get the stored product for this EAN
                Product dvd = datasource.get(ean);
                // Only a product already saved under this EAN is updated. Without one nothing is
                // stored, but the list refresh below still runs.
                if (dvd != null) {
                    Log.d("CURRENTTAB", "set title = " + title);
                    // store the changed values in the database
                    dvd.setTitle(title);
                    datasource.addOrUpdate(dvd);

                    // close the data source
                    datasource.close();

                    // add the item to the list content
                    DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(context));
                    // first remove the old entry
                    content.removeItem(dvd.getEan());
                    // than add the current item, simulating an update
                    content.addItem(dvd);

                    if (ownerActivity instanceof ShelfDetailActivity) {
                        ShelfDetailActivity shelfDetailActivity = (ShelfDetailActivity) ownerActivity;
                        shelfDetailActivity.refreshFragment();
                    }

                    Toast.makeText(context, context.getResources().getString(R.string.toast_task_found_title, title), Toast.LENGTH_LONG).show();
                }

                if (jumpBackOnListAfterExecute && pagerAdapter != null) {
                    try {
                        // A ListTabActivity is refreshed completely. Any other context only has
                        // its pager adapter notified.
                        if (context instanceof ListTabActivity) {
                            ListTabActivity listTabActivity = (ListTabActivity) context;
                            listTabActivity.forceRefresh();
                        } else {
                            pagerAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        if (e != null) {
                            Log.d("AsyncWwwEanBzTask", "Error: " + e.getMessage());
                        }
                    }
                }

            } finally {
                datasource.close();
            }


        } else {
            // title is null, probably the EAN is wrong or nothing was found
            // if not a bulk scan, start manual edit
            if (!isBulkScan && editOnEmptyResult) {
                Intent i = new Intent(ownerActivity, EditActivity.class);
                i.putExtra("ean", ean);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ownerActivity.startActivity(i);
            }

            // switch to the failed titles filter
            if (isBulkScan && ownerActivity instanceof ListTabActivity) {
                ListTabActivity lta = (ListTabActivity) ownerActivity;
                lta.setFailedTitleFilter();
            }
        }
    }

}
