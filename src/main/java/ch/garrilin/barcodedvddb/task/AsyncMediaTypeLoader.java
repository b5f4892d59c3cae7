/*
 * Reads every media type from the database off the UI thread and passes the list to
 * MediaTypeListActivity.setList. The data source is closed in a finally block even when reading
 * throws.
 */
package ch.garrilin.barcodedvddb.task;

import android.os.AsyncTask;

import ch.garrilin.barcodedvddb.activity.MediaTypeListActivity;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.model.MediaType;

import java.util.List;

public class AsyncMediaTypeLoader extends AsyncTask<Void, Void, List<MediaType>> {

    private MediaTypeListActivity context;

    public AsyncMediaTypeLoader(MediaTypeListActivity activity) {
        this.context = activity;
    }

    @Override
    protected List<MediaType> doInBackground(Void... params) {
        MediaTypeDataSource mediaTypeDataSource = new MediaTypeDataSource(context);
        mediaTypeDataSource.open();
        try {
            // get all entries
            return mediaTypeDataSource.getAll();
        } finally {
            // close the data source
            mediaTypeDataSource.close();
        }
    }

    /**
     * A null or empty result leaves the activity's current list unchanged.
     */
    protected void onPostExecute(List<MediaType> result) {
        if (result != null && !result.isEmpty()) {
            context.setList(result);
        }
    }

}
