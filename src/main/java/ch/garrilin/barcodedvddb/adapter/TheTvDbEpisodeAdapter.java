package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.thetvdb.model.Episode;
import ch.garrilin.barcodedvddb.util.SDImageLoader;

import java.io.File;
import java.util.List;

/**
 * An array adapter to create a list of {@link Episode} entries.
 */
public class TheTvDbEpisodeAdapter extends ArrayAdapter<Episode> implements MbmsAdapter {
    /** LruCache in which the episode images are cached */
    protected LruCache<String, Bitmap> mMemoryCache;
    /** helper class for asynchronous loading of the episode images */
    private final SDImageLoader mImageLoader;
    /** root directory path */
    private File root;
    /** requested width for the episode image */
    private int reqWidth = 400;
    /** requested height for the episode image */
    private int reqHeight = 225;

    /**
     * Constructor. This instantiates several members.
     *
     * @param context  see parent class
     * @param resource see parent class
     * @param textId   see parent class
     * @param objects  see parent class
     */
    public TheTvDbEpisodeAdapter(Context context, int resource, int textId, List<Episode> objects) {
        super(context, resource, textId, objects);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // In landscape the full width is used. Otherwise the width is half the screen height.
        // Example: 1080x1920 portrait gives 960, and 1920x1080 gives 1920.
        reqWidth  = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels / 2;
        // The division comes first, so the ratio is 16:9 rounded down on the width. Example: 960
        // gives 540, while 1000 gives 62 * 9 = 558.
        reqHeight = reqWidth / 16 * 9;

        // Max available VM memory in kilobytes, as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/7th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 7;


        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items
                return bitmap.getByteCount() / 1024;
            }
        };

        // The loader is given this adapter, which is an MbmsAdapter with the cache methods below.
        mImageLoader = new SDImageLoader(this);

        this.root = SettingsFragment.getAppDataRootDir(context);
    }

    /**
     * Sets the view for each item list entry.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.thetvdb_episode_rowlayout, parent, false);
            // configure view holder
            holder = new ViewHolder();
            holder.image = (ImageView) rowView.findViewById(R.id.image);
            holder.title = (TextView) rowView.findViewById(R.id.title);
            holder.number = (TextView) rowView.findViewById(R.id.number);
            holder.plot = (TextView) rowView.findViewById(R.id.plot);

            rowView.setTag(holder);
        }

        Episode e = getItem(position);
        // Every row gets its episode's number, title and plot. An image is loaded only for an
        // episode with an image file name; otherwise a recycled row's image is cleared.
        if (e != null) {
            // fill data
            holder = (ViewHolder) rowView.getTag();
            if (e.getFilename() != null) {
                // The path is root/images/thetvdb/<seriesId>/episode/<filename>. Its absolute path
                // is also the cache key.
                File file = new File(new File(new File(new File(root, "/images/" + "thetvdb" + "/"), String.valueOf(e.getSeriesId())), "episode"), e.getFilename());
                Bitmap cachedBitmap = getBitmapFromMemCache(file.getAbsolutePath());
                if (cachedBitmap == null) {
                    // On a cache miss the image is loaded at the requested size computed in the
                    // constructor.
                    mImageLoader.load(file.getAbsolutePath(),
                            holder.image,
                            reqWidth, reqHeight);
                }
                else {
                    holder.image.setImageBitmap(cachedBitmap);
                }
            } else {
                holder.image.setImageDrawable(null);
            }
            holder.number.setText(String.valueOf(e.getEpisodeNumber()));
            holder.title.setText(e.getEpisodeName());
            holder.plot.setText(e.getOverview());
        }

        return rowView;
    }

    /**
     * Adds a bitmap to the memory cache.
     *
     * @param key see {@link #mMemoryCache}
     * @param bitmap see {@link #mMemoryCache}
     */
    @Override
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept. Later puts for the same key are ignored
        // while it is still cached.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Gets a bitmap from the memory cache.
     *
     * @param key see {@link #mMemoryCache}
     * @return the requested bitmap, null if not available in {@link #mMemoryCache}
     */
    @Override
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * ViewHolder class to inflate the view.
     */
    private class ViewHolder {
        public ImageView image;
        public TextView number;
        public TextView title;
        public TextView plot;
    }
}
