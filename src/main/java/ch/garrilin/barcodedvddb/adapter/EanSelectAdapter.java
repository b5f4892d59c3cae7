/*
 * Binds a list of EanItem rows to a layout showing title, EAN and a cover read from the app data
 * directory's images folder as <ean>.jpg. Covers come from an in-memory LRU bitmap cache keyed by
 * absolute file path. On a cache miss, the path goes to an SDImageLoader that is created on first
 * need and given this adapter as its MbmsAdapter, so the loader can reach the same cache through
 * addBitmapToMemoryCache and getBitmapFromMemCache.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.EanItem;
import ch.garrilin.barcodedvddb.util.SDImageLoader;

import java.io.File;
import java.util.List;

public class EanSelectAdapter extends ArrayAdapter<EanItem> implements MbmsAdapter
{
   private static final String JPG = ".jpg";
   private Activity context;
   private SDImageLoader mImageLoader;
   private File dir;
   /**
    * Holds decoded covers keyed by absolute file path, sized in kilobytes against a quarter of the
    * heap limit.
    */
   protected LruCache<String, Bitmap> mMemoryCache;

   public EanSelectAdapter(Activity context, int resource, int textViewResourceId, List<EanItem> objects)
   {
      super(context, resource, textViewResourceId, objects);
      this.context = context;
      File databaseRootFileLocation = SettingsFragment.getAppDataRootDir(context);
      dir = new File(databaseRootFileLocation, "/images/");

      // Heap limit in kilobytes: a 256 MB limit gives 262144, so the cache holds 65536 KB, and
      // sizeOf also reports kilobytes so the units match.
      final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
      final int cacheSize = maxMemory / 4;
      mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
      {
         @Override
         protected int sizeOf(String key, Bitmap bitmap)
         {
            return bitmap.getByteCount() / 1024;
         }
      };

   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View rowView = convertView;
      // Child views are looked up only for freshly inflated rows; recycled rows reuse the holder
      // stored in their tag.
      if (rowView == null)
      {
         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         rowView = inflater.inflate(R.layout.select_ean_rowlayout, parent, false);
         ViewHolder viewHolder = new ViewHolder();
         viewHolder.ean = (TextView) rowView.findViewById(R.id.ean);
         viewHolder.title = (TextView) rowView.findViewById(R.id.title);
         viewHolder.cover = (ImageView) rowView.findViewById(R.id.cover);

         rowView.setTag(viewHolder);
      }

      final EanItem item = getItem(position);
      if (item != null)
      {
         ViewHolder viewHolder = (ViewHolder) rowView.getTag();
         viewHolder.title.setText(item.getTitle());
         viewHolder.ean.setText(item.getEan());
         setImage(item, viewHolder.cover, position);
      }
      return rowView;
   }

   protected void setImage(EanItem entry, ImageView imageView, int position)
   {
      // A null EAN leaves foto null, which falls through to clearing the image.
      File foto = null;
      if(entry.getEan() != null)
      {
         foto = new File(dir, entry.getEan() + JPG);
      }
      if (foto != null && foto.exists())
      {
         Bitmap bitmap = getBitmapFromMemCache(foto.getAbsolutePath());
         if (bitmap != null)
         {
            imageView.setImageBitmap(bitmap);
         }
         else
         {
            // The loader is created on the first cache miss and reused for all later rows.
            if (mImageLoader == null)
            {
               mImageLoader = new SDImageLoader(this);
            }
            mImageLoader.load(foto.getAbsolutePath(), imageView, 108, 108);
         }
      }
      else
      {
         // Clearing is needed because a recycled row would otherwise keep the previous item's
         // cover.
         imageView.setImageBitmap(null);
      }
   }

   @Override
   public void addBitmapToMemoryCache(String key, Bitmap bitmap)
   {
      // The first bitmap stored for a key is kept; later bitmaps for the same key, and null
      // bitmaps, are not stored.
      if (getBitmapFromMemCache(key) == null)
      {
         if (bitmap != null)
         {
            mMemoryCache.put(key, bitmap);
         }
      }
   }

   @Override
   public Bitmap getBitmapFromMemCache(String key)
   {
      return mMemoryCache.get(key);
   }

   private class ViewHolder
   {
      public TextView title;
      public TextView ean;
      public ImageView cover;
   }
}
