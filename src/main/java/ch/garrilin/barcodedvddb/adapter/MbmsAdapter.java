/*
 * Contract for a bitmap memory cache: store a bitmap under a key and look it up by that key.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.graphics.Bitmap;

public interface MbmsAdapter
{
   void addBitmapToMemoryCache(String key, Bitmap bitmap);

   Bitmap getBitmapFromMemCache(String key);
}
