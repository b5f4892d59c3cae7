/*
 * Shows each series as a row with its name, an optional language in parentheses, and a banner
 * image downloaded over HTTP in a background task. getView reuses rows through a holder kept in
 * the row's tag. It stores the banner URL in the cover view's tag, and the task reads that tag on
 * its worker thread, decodes the stream into a bitmap and sets it on the same view on the UI
 * thread. Nothing is cached, so every bind of a row with a banner starts a new download.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.thetvdb.model.Series;
import ch.garrilin.barcodedvddb.util.ImageLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class TheTvDbSeriesSelectAdapter extends ArrayAdapter<Series> {

    /**
     * Used only to obtain the layout inflater for new rows.
     */
    private Context context;

    public TheTvDbSeriesSelectAdapter(Context context, int resource, int textViewResourceId, List<Series> objects) {
        super(context, resource, textViewResourceId, objects);

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A row is inflated only when no recycled view is passed in. The holder stored in its tag
        // means the child views are looked up once per row view, not once per bind.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.select_thetvdb_rowlayout, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.title);
            viewHolder.cover =  (ImageView) rowView.findViewById(R.id.cover);

            rowView.setTag(viewHolder);
        }

        // fill data
        Series s = getItem(position);
        if (s != null) {
            ViewHolder holder = (ViewHolder) rowView.getTag();

            StringBuilder titleSb = new StringBuilder();
            titleSb.append(s.getSeriesName());
            // For a name "Lost" with language "en" the title reads "Lost (en)". With a null
            // language only the name is shown.
            if (s.getLanguage() != null) {
                titleSb.append(" (").append(s.getLanguage()).append(")");
            }
            holder.title.setText(titleSb.toString());

            // A banner is fetched only for a series with a positive id and a non-null banner path.
            // Otherwise the cover is cleared, so a recycled row drops the previous series' banner.
            if (s.getId() > 0 && s.getBanner() != null) {
                // The imageView field is written in doInBackground and read later in
                // onPostExecute, so each task must be executed with exactly one view.
                AsyncTask<ImageView, Void, Bitmap> loadImageTask = new AsyncTask<ImageView, Void, Bitmap>() {
                    private ImageView imageView;

                    @Override
                    protected Bitmap doInBackground(ImageView... params) {
                        imageView = params[0];
                        // The URL comes from the view's tag, which is set just before execute. A
                        // tag that is not a String would throw here, outside the try block.
                        return downloadImage((String) imageView.getTag());
                    }

                    private Bitmap downloadImage(String httpUrl){
                        Bitmap bmp = null;
                        try{
                            URL url = new URL(httpUrl);
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            InputStream input = con.getInputStream();

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The sample size is computed from the view's current width and
                            // height, which are zero for a view that has not been laid out yet.
                            options.inSampleSize = ImageLoader.calculateInSampleSize(options, imageView.getWidth(), imageView.getHeight());

                            bmp = BitmapFactory.decodeStream(input, null, options);
                        } catch(Exception e) {
                            // Any failure, such as a bad URL, a network error or an undecodable
                            // stream, is only logged, and the method returns null.
                            Log.d("AsyncTask - BannerDownloader", "Error: " + e.getMessage());
                        }
                        return bmp;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // A null result clears the image instead of leaving the old one.
                        imageView.setImageBitmap(result);
                    }

                };


                // Must come before execute, because doInBackground reads this tag to build the
                // download URL.
                holder.cover.setTag("http://thetvdb.com/banners/" + s.getBanner());
                loadImageTask.execute(holder.cover);
            } else {
                holder.cover.setImageBitmap(null);
            }

        }

        return rowView;
    }

    /**
     * Caches the row's child views so rebinding skips findViewById.
     */
    private class ViewHolder {
        public TextView title;
        public ImageView cover;
    }
}
