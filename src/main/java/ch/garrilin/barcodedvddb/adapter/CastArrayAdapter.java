/*
 * Shows a list of cast members, each row with name, character and a profile picture read from the
 * app data directory under images/tmdb/cast. Pictures are looked up first in an in-memory LRU
 * cache keyed by the image file's absolute path, and on a miss are handed to an SDImageLoader that
 * was given this adapter, which provides the cache methods of MbmsAdapter. Rows reuse inflated
 * views through a ViewHolder stored as the view's tag.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.tmdb.model.Cast;
import ch.garrilin.barcodedvddb.util.SDImageLoader;

import java.io.File;
import java.util.List;

public class CastArrayAdapter extends ArrayAdapter<Cast> implements MbmsAdapter {

    protected final Activity context;
    protected final List<Cast> list;
    /**
     * Limit and entry sizes are both counted in kilobytes; see the constructor.
     */
    protected LruCache<String, Bitmap> mMemoryCache;
    protected Handler handler;

    private final File dir;
    public static final String PERSON_IMAGE_PATH = "tmdb/cast";
    private SDImageLoader mImageLoader;

    /**
     * Target size passed to the image loader for each profile picture.
     */
    private static final int WIDTH = 97;
    private static final int HEIGHT = 137;

    public CastArrayAdapter(Activity context, int resource, int textViewResourceId,
                            List<Cast> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.list = objects;

        // Both the limit and sizeOf use KB so they compare: with a 64 MB heap, maxMemory is 65536
        // KB and the cache holds up to 6553 KB; a 97 by 137 bitmap at 4 bytes per pixel is 53156
        // bytes, counted as 51 KB after integer division.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 10;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return (bitmap.getByteCount()) / 1024;
            }
        };

        // Bound to the looper of the thread that builds the adapter.
        handler = new Handler();

        File root = SettingsFragment.getAppDataRootDir(context);
        File imageDir = new File(root, "/images/");
        dir = new File(imageDir, PERSON_IMAGE_PATH);
        mImageLoader = new SDImageLoader(this);
    }

    @Override
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept and the new bitmap is dropped.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    @Override
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    protected void setImage(final Cast entry, final ImageView imageView) {
        File imageFile = null;

        // Entries without a profile path get no file and their image is cleared, so a recycled row
        // does not keep the previous person's picture.
        if (entry.getProfilePath() != null) {
            imageFile = new File(dir, entry.getProfilePath());
        }

        if (imageFile != null) {
            Log.d("CastArrayAdapter", "imageFile = " + imageFile.getAbsolutePath());
            Bitmap bmp = getBitmapFromMemCache(imageFile.getAbsolutePath());
            // On a cache miss the loader is asked for the file; the cache key and the load path
            // are the same absolute path.
            if(bmp == null) {
                mImageLoader.load(imageFile.getAbsolutePath(), imageView, WIDTH, HEIGHT);
            } else {
                imageView.setImageBitmap(bmp);
            }
        } else {
            imageView.setImageBitmap(null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.tmdb_cast_rowlayout, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tmdbCastName = (TextView) rowView.findViewById(R.id.tmdb_cast_name);
            viewHolder.tmdbCastCharacter = (TextView) rowView.findViewById(R.id.tmdb_cast_character);
            viewHolder.tmdbCastImage = (ImageView) rowView.findViewById(R.id.tmdb_cast_image);
            rowView.setTag(viewHolder);
        }

        // Any exception while binding is swallowed, and the row is returned with whatever was set
        // before it.
        try {
            Cast entry = list.get(position);
            if (entry != null) {
                ViewHolder holder = (ViewHolder) rowView.getTag();
                holder.tmdbCastName.setText(entry.getName());
                holder.tmdbCastCharacter.setText(entry.getCharacter());
                setImage(entry, holder.tmdbCastImage);
            }
        } catch (Exception ignored) {
        }

        return rowView;
    }

    private class ViewHolder {
        TextView tmdbCastName;
        TextView tmdbCastCharacter;
        ImageView tmdbCastImage;
    }
}
