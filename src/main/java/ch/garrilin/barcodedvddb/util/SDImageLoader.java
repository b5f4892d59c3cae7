/*
 * Decodes image files off the UI thread into ImageViews, optionally with rounded corners, and
 * passes finished bitmaps to the adapter's memory cache. Each load puts a transparent placeholder
 * on the view that weakly references its task, so a later request for the same view can find and
 * cancel it, and a finished task sets its bitmap only if the view still shows its own placeholder.
 * Parameters reach the task as strings whose count selects plain or rounded decoding.
 */
package ch.garrilin.barcodedvddb.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import ch.garrilin.barcodedvddb.adapter.MbmsAdapter;

import java.lang.ref.WeakReference;

public class SDImageLoader {
	
	/**
	 * May be null, in which case no bitmap is cached.
	 */
	private MbmsAdapter adapter;
	
	public SDImageLoader(MbmsAdapter adapter){
		super();
		this.adapter = adapter;		
	}
	
	/**
	 * The placeholder must be on the view before the task starts so that onPostExecute's identity
	 * check can match it.
	 */
	public void load(String filePath, ImageView v, int reqWidth, int reqHeight){
		if (cancelPotentialSDLoad(filePath, v)) {
            SDLoadImageTask task = new SDLoadImageTask(v);
            SDLoadDrawable sdDrawable = new SDLoadDrawable(task);
            v.setImageDrawable(sdDrawable);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
            		filePath, reqWidth + "", reqHeight + "");
        }
	}
	
	public void loadWithRoundedCorners(String filePath, ImageView v, 
			int reqWidth, int reqHeight, float density, int radius,
			boolean tl, boolean tr, boolean bl, boolean br){
		// With no corner selected there is nothing to round, so the plain three-parameter load is
		// used.
		if (!(tl || tr || bl || br)) {
			load(filePath, v, reqWidth, reqHeight);
			return;
		}
		if (cancelPotentialSDLoad(filePath, v)) {
            SDLoadImageTask task = new SDLoadImageTask(v);
            SDLoadDrawable sdDrawable = new SDLoadDrawable(task);
            v.setImageDrawable(sdDrawable);
            // Nine strings, in the order doInBackground parses them: path, width, height, density,
            // radius, then the four corner flags.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            		filePath, reqWidth + "", reqHeight + "", density  + "", 
	            		radius + "", tl + "", tr + "", bl + "", br + "");
        }
		
	}
	
	private Bitmap loadImageFromSDCard(String filePath,int reqWidth, int reqHeight){      
        return ImageLoader.decodeSampledBitmapFromFile(filePath, reqWidth, reqHeight);     	
    }
		
	private static boolean cancelPotentialSDLoad(String filePath, ImageView v) {
        boolean result = true;
        
        SDLoadImageTask sdLoadTask = getAsyncSDLoadImageTask(v);

        if (sdLoadTask != null) {
            // mFilePath is set only inside doInBackground, so a task that has not started yet
            // reports null and is cancelled even when it was loading the same path.
            String path = sdLoadTask.getFilePath();
            // If the path isn't set or it differs from the new path
            if (path == null || !path.equals(filePath)) {
                // Cancel previous task
            	sdLoadTask.cancel(true);
            } else {
                // The same work is already in progress
                result = false;
            }
        }

        // No task associated with the ImageView, or an existing task was cancelled
        return result;
    }
	
	private static SDLoadImageTask getAsyncSDLoadImageTask(ImageView v) {
        if (v != null) {
            // Once a task has set its bitmap the view no longer holds a placeholder, so this
            // returns null and a new load goes ahead.
            Drawable drawable = v.getDrawable();
            if (drawable instanceof SDLoadDrawable) {
            	SDLoadDrawable asyncLoadedDrawable = (SDLoadDrawable)drawable;
                return asyncLoadedDrawable.getAsyncSDLoadTask();
            }
        }
        return null;
    }
	
	private class SDLoadDrawable extends ColorDrawable {
        /**
         * When the referenced task has been collected, get returns null and the view counts as
         * having no running task.
         */
        private final WeakReference<SDLoadImageTask> asyncSDLoadTaskReference;
        

        public SDLoadDrawable(SDLoadImageTask asyncSDLoadTask) {
            super(Color.TRANSPARENT);
            asyncSDLoadTaskReference = new WeakReference<SDLoadImageTask>(asyncSDLoadTask);
        }

        public SDLoadImageTask getAsyncSDLoadTask() {
            return asyncSDLoadTaskReference.get();
        }
    }
	
	private class SDLoadImageTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> mImageViewReference;
		private String mFilePath;		
	
	    public String getFilePath(){
	    	return mFilePath;
	    }
	    
		public SDLoadImageTask(ImageView v) {
			mImageViewReference = new WeakReference<ImageView>(v);
		}
		
		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (mImageViewReference != null) {
				// If the view has been collected, v is null, the lookup returns null and the
				// identity test fails, so nothing is set; a task cancelled with cancel(true) gets
				// onCancelled from AsyncTask instead of this method.
				ImageView v = mImageViewReference.get();
				SDLoadImageTask sdLoadTask = getAsyncSDLoadImageTask(v);
				// Change bitmap only if this process is still associated with it
				if (this == sdLoadTask) {
					Log.d("SDImageLoader.onPostExecute()", "setImageBitmap");
					v.setImageBitmap(bmp);
					// A null bitmap from a failed decode clears the view but is not cached.
					if(adapter != null && bmp != null){
						adapter.addBitmapToMemoryCache(mFilePath, bmp);
					}
				} else {
					Log.d("SDImageLoader.onPostExecute()", "this != sdLoadTask");
				}
			}
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			mFilePath = params[0];
			int reqWidth = Integer.parseInt(params[1]);
			int reqHeight = Integer.parseInt(params[2]);
			Bitmap bitmap = null;
			
			//3 Parameter: ohne rounded corners, sonst mit rounded corners
			if(params.length == 3){			
				bitmap = loadImageFromSDCard(mFilePath, reqWidth, reqHeight);
			} else {
				float density = Float.parseFloat(params[3]);
				int radius = Integer.parseInt(params[4]);
				boolean tl = Boolean.parseBoolean(params[5]);
				boolean tr = Boolean.parseBoolean(params[6]);
				boolean bl = Boolean.parseBoolean(params[7]);
				boolean br = Boolean.parseBoolean(params[8]);
				Bitmap image =  loadImageFromSDCard(mFilePath, reqWidth, reqHeight);
				if(image != null){
					Log.d("Image reqWidth and height", "reqWidth = " + reqWidth + "; reqHeight = " + reqHeight);
					// Rounding uses the decoded bitmap's own width and height rather than reqWidth
					// and reqHeight.
					bitmap = ImageLoader.getRoundedCornerBitmap(image, density, radius, 
							image.getWidth(), image.getHeight(),	
							tl, tr, bl, br);
				}
			}
			return bitmap;
		}
	}
}
