/*
 * Shows movies as rows with the title, a localized release date, a poster and a backdrop. For each
 * image it first looks up an in-memory LRU cache keyed by the image's local file path. On a miss
 * it starts an AsyncImageDownloadTask on the thread pool, passing the URL, the local path, a
 * target size and an SDImageLoader that wraps this adapter. The adapter serves as that loader's
 * cache through addBitmapToMemoryCache and getBitmapFromMemCache. Fallback image sizes come from
 * the screen width, read once in the constructor.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.task.AsyncImageDownloadTask;
import ch.garrilin.barcodedvddb.tmdb.model.Movie;
import ch.garrilin.barcodedvddb.util.DynamicImageView;
import ch.garrilin.barcodedvddb.util.SDImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TmdbMovieSelectAdapter extends ArrayAdapter<Movie> implements MbmsAdapter {

    private Context context;
    /**
     * Keys are absolute local file paths, and sizes are counted in kilobytes (see sizeOf).
     */
    protected LruCache<String, Bitmap> mMemoryCache;
    private int width, backdropWidth, backdropHeight, posterWidth, posterHeight;

    public TmdbMovieSelectAdapter(Context context, int resource, int textViewResourceId, List<Movie> objects) {
        super(context, resource, textViewResourceId, objects);

        this.context = context;

        // maxMemory is in bytes, so dividing by 1024 gives kilobytes. With a 256 MB heap: 262144
        // KB, and a cache of 65536 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;
        this.mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point dimensions = new Point();
        display.getSize(dimensions);
        width = dimensions.x;
        // Integer division of the screen width. At 1080 px, initWidth is 360, so the backdrop
        // fallback is 720x720 and the poster fallback is 360x720.
        int initWidth = width / 3;
        backdropWidth = initWidth * 2;
        posterWidth = initWidth * 1;
        backdropHeight = initWidth * 2;
        posterHeight = initWidth * 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Inflates and builds a holder only for new rows. Recycled rows keep the holder in their
        // tag.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.select_rowlayout, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.title);
            viewHolder.backdropImage = (DynamicImageView) rowView.findViewById(R.id.backdropImage);
            viewHolder.posterImage = (DynamicImageView) rowView.findViewById(R.id.posterImage);

            rowView.setTag(viewHolder);
        }

        Movie m = getItem(position);
        if (m != null) {
            ViewHolder holder = (ViewHolder) rowView.getTag();

            StringBuilder titleSb = new StringBuilder();
            titleSb.append(m.getTitle());

            // format release date
            try {
                // Expects release dates like "2010-07-16" and reformats them in the default
                // locale's medium style. A null or malformed date throws, and the catch below
                // leaves the title without a date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date d = sdf.parse(m.getReleaseDate());
                String releaseDateString = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(d);

                titleSb.append(" (").append(releaseDateString).append(")");
            } catch (Exception e) { }

            holder.title.setText(titleSb.toString());

            // reset all image views
            holder.backdropImage.setImageBitmap(null);
            // Clearing both images first stops a recycled row from showing the previous movie's
            // pictures while the new ones load.
            holder.posterImage.setImageBitmap(null);

            // load poster image
            try {
                // A missing poster image or local file throws NullPointerException, which is
                // caught below, so the poster simply stays empty.
                Bitmap cachedBitmap = getBitmapFromMemCache(m.getPosterImage().getLocalFile().getAbsolutePath());
                if (cachedBitmap == null) {
                    int myWidth = holder.posterImage.getWidth();
                    int myHeight = holder.posterImage.getHeight();

                    // view not laid out yet, fall back to the screen based size
                    if (myWidth < 50) {
                        myWidth = posterWidth;
                        myHeight = posterHeight;
                    }

                    // The context must be an Activity. Otherwise the cast throws
                    // ClassCastException, which is not caught here. Width and height are the
                    // measured view size or the screen-based fallback.
                    new AsyncImageDownloadTask((Activity) context, holder.posterImage, new SDImageLoader(this), myWidth, myHeight, 1.0F, 4, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m.getPosterImage().getUrl(), m.getPosterImage().getLocalFile().getAbsolutePath(), "false");
                } else {
                    holder.posterImage.setImageBitmap(cachedBitmap);
                }
            } catch (NullPointerException e) { }

            // load backdrop image
            try {
                // The backdrop follows the same path as the poster: check the cache, else
                // download, with a missing backdrop leaving the view empty.
                Bitmap cachedBitmap = getBitmapFromMemCache(m.getBackdropImage().getLocalFile().getAbsolutePath());
                if (cachedBitmap == null) {
                    int myWidth = holder.backdropImage.getWidth();
                    int myHeight = holder.backdropImage.getHeight();

                    // view not laid out yet, fall back to the screen based size
                    if (myWidth < 50) {
                        myWidth = backdropWidth;
                        myHeight = backdropHeight;
                    }

                    // Uses the backdrop fallback size when the view is still unmeasured, which is
                    // narrower than 50 px.
                    new AsyncImageDownloadTask((Activity) context, holder.backdropImage, new SDImageLoader(this), myWidth, myHeight, 1.0F, 4, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m.getBackdropImage().getUrl(), m.getBackdropImage().getLocalFile().getAbsolutePath(), "false");
                } else {
                    holder.backdropImage.setImageBitmap(cachedBitmap);
                }
            } catch (NullPointerException e) { }
        }

        return rowView;
    }

    @Override
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Only the first bitmap stored under a key is kept. Later puts for the same path are
        // ignored while it is still cached.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    @Override
    public Bitmap getBitmapFromMemCache(String key) {
        // Returns null on a miss, which callers treat as a signal to download.
        return mMemoryCache.get(key);
    }

    private class ViewHolder {
        public TextView title;
        public DynamicImageView backdropImage;
        public DynamicImageView posterImage;
    }
}
