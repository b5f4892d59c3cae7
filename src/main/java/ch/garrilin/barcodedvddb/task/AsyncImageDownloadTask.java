/*
 * Makes sure an image file exists in a local directory and then shows it in an image view.
 * doInBackground downloads the file through DownloadUtil.downloadTmdbImage when it is missing or
 * an overwrite is requested. Downloads happen only when the app data root directory is writable.
 * onPostExecute loads the file through the supplied SDImageLoader, with rounded corners unless the
 * second constructor turned them off, and clears the view when the background step failed.
 */
package ch.garrilin.barcodedvddb.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.util.DownloadUtil;
import ch.garrilin.barcodedvddb.util.SDImageLoader;

import java.io.File;

/**
 * Downloads an image to local storage, if needed, and shows it in an image view
 */
public class AsyncImageDownloadTask extends AsyncTask<String, Void, File> {

    /**
     * The activity
     */
    private Activity context;
    
    /**
     * The imageview
     */
    private ImageView imageView;
    
    /**
     * Loader that decodes the local file into imageView at the given size.
     */
    private SDImageLoader mImageLoader;
    
    private int width;
    
    private int height;
    
    /**
     * Passed to loadWithRoundedCorners together with density; unused when roundedCorner is false.
     */
    private int borderRadius;
    
    private float density;
    
    /**
     * App data root from SettingsFragment; its writability decides whether anything is downloaded.
     */
    private File root;

    /**
     * Constructor
     * 
     * @param context
     * @param imageView
     */
    public AsyncImageDownloadTask(Activity context, ImageView imageView, SDImageLoader mImageLoader, int width, int height, float density, int borderRadius) {
        super();

        this.context = context;
        this.imageView = imageView;
        this.mImageLoader = mImageLoader;
        this.width = width;
        this.height = height;
        this.borderRadius = borderRadius;
        this.density = density;
        root = SettingsFragment.getAppDataRootDir(context);
    }

    /**
     * The initializer runs before the constructor bodies, so the second constructor's assignment
     * after this(...) is kept; the first constructor leaves it true.
     */
    private boolean roundedCorner = true;

    /**
     * Constructor
     * 
     * @param context
     * @param imageView
     */
    public AsyncImageDownloadTask(Activity context, ImageView imageView, SDImageLoader mImageLoader, int width, int height, float density, int borderRadius, boolean roundedCorner) {
        this(context, imageView, mImageLoader, width, height, density, borderRadius);

        this.roundedCorner = roundedCorner;
    }
    
    @Override
    protected File doInBackground(String... params) {
        try {
            // params[0] is both the local file name and the URL ending passed to the downloader;
            // params[1] is the directory, and an optional params[2] is parsed with
            // Boolean.parseBoolean, so any text other than "true" ignoring case means no
            // overwrite.
            String urlEnding = params[0];
            String directory = params[1];
            boolean overwriteExisting = false;
            if (params.length > 2) {
                String overwriteExistingStr = params[2];
                overwriteExisting = Boolean.parseBoolean(overwriteExistingStr);
            }
            // check if we already got the image on local access
            File directoryFile = new File(directory);
            File localFile = new File(directoryFile, urlEnding);

            // When the root is not writable, no directory or download is attempted, but the path
            // is still returned.
            if (root.canWrite()) {
                // create direcory if necessary
                directoryFile.mkdirs();
    
                // store in cache, if it does not exist yet
                if (overwriteExisting || !localFile.exists()) {
                    if (overwriteExisting && localFile.exists()) {
                        // The old file is removed before the download when an overwrite was asked
                        // for.
                        localFile.delete();
                    }
                    // get from remote
                    DownloadUtil.downloadTmdbImage(this.context, localFile, urlEnding);
                }
            }

            // load from local file
            return localFile;

        } catch (Exception e) {
            // Any exception yields null, which makes onPostExecute clear the image view.
            return null;
        }
    }
    
    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            if (imageView != null) {
                if (roundedCorner) {
                    mImageLoader.loadWithRoundedCorners(file.getAbsolutePath(), imageView, this.width, this.height, this.density, this.borderRadius, false, true, false, true);
                } else {
                    mImageLoader.load(file.getAbsolutePath(), imageView, this.width, this.height);
                }
                Log.d("AsyncTmdbCastImageDownloadTask", "imageView set!");
            } else {
                Log.d("AsyncTmdbCastImageDownloadTask", "Fatal, imageView is null!");
            }
        } else if (this.imageView != null) {
            // A failed background step blanks the view rather than keeping an older image.
            this.imageView.setImageBitmap(null);
        }
    }

}
