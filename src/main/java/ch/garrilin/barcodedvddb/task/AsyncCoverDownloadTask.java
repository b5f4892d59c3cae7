/*
 * Fetches a cover image for one EAN into a subfolder of the app data root, decodes it scaled to
 * the target ImageView, optionally merges an overlay and shows it with a fade-in. The params are
 * the EAN, the subfolder and an optional enforce flag; the whole array is also handed to
 * CoverDownloadUtil. A static set shared by all instances lets only one task handle a given EAN at
 * a time, and any other task for that EAN returns null. When the context is a SelectEanActivity,
 * the task adds itself there in the constructor and removes itself in onPostExecute.
 */
package ch.garrilin.barcodedvddb.task;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.SelectEanActivity;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import ch.garrilin.barcodedvddb.util.CoverDownloadUtil;
import ch.garrilin.barcodedvddb.util.EanImageCache;
import ch.garrilin.barcodedvddb.util.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Background-Task zum Herunterladen und Laden von Cover-Bildern
 * 
 */
public class AsyncCoverDownloadTask extends AsyncTask<String, Void, Bitmap> {
	private Activity context;
	private Resources resources;
	private ImageView bmImage;
	private static final String JPG = ".jpg";
	/**
	 * Holds the EANs being handled; it is shared by every instance and is only touched while
	 * synchronized on itself.
	 */
	private static Set<String> alreadyRunningInstances = new HashSet<String>();
	private String ean;
	private boolean isBookCover;
	private File root;
	private boolean showOverlay;

	public AsyncCoverDownloadTask(Activity context, ImageView bmImage,
			boolean isBookCover) {
		this(context, bmImage, isBookCover, false);
	}

	public AsyncCoverDownloadTask(Activity context, ImageView bmImage,
			boolean isBookCover, boolean showOverlay) {
		this.showOverlay = showOverlay;
		this.context = context;
		this.resources = context.getResources();
		this.bmImage = bmImage;
		this.isBookCover = isBookCover;
		this.root = SettingsFragment.getAppDataRootDir(context);
		if (context instanceof SelectEanActivity) {
			((SelectEanActivity) context).addTask(this);
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap result = null;

		try {

			this.ean = params[0];

			String subfolder;

			// Checking and adding inside one lock means two tasks for the same EAN cannot both
			// proceed; the later one returns null, which onPostExecute then sets on its image
			// view.
			synchronized (alreadyRunningInstances) {
				if (alreadyRunningInstances.contains(ean)) {
					alreadyRunningInstances.notifyAll();
					Log.d("AsyncCoverDownloadTask",
							"alreadyRunningInstances.contains(" + ean + ") == true");
					return result;
				} else {
					alreadyRunningInstances.add(ean);
					alreadyRunningInstances.notifyAll();
				}
			}

			subfolder = params[1];

			boolean enforce = false;

			// Boolean.parseBoolean yields true only for "true" (any case); a missing or other
			// value leaves enforce false.
			if (params.length > 2) {
				String enforceParam = params[2];
				enforce = Boolean.parseBoolean(enforceParam);
			}

			File dir = new File(root, subfolder);
			File imageFile = new File(dir, ean + JPG);

			// If the root is not writable nothing is downloaded and the result stays null.
			if (root.canWrite()) {
				dir.mkdirs();

				Log.d("AsyncCoverDownloadTask", "enforce=" + enforce
						+ "; EanImageCache.fileQueriedOnce(" + ean + ") == "
						+ EanImageCache.fileQueriedOnce(ean));

				// Downloads when enforced, or when no file exists and EanImageCache reports the
				// EAN as not queried yet; e.g. an existing file with enforce false skips this
				// block and the result stays null.
				if (enforce
						|| (imageFile.exists() == false && !EanImageCache
								.fileQueriedOnce(ean))) {
					// Deleting first means readImage can only find the newly downloaded file.
					if (enforce && imageFile.exists()) {
						imageFile.delete();
					}
					CoverDownloadUtil.downloadCoverImage(this,
							SettingsFragment.getAppDataRootDir(this.context),
							params);
					result = readImage(imageFile);
				}
			} else {
				Log.d("AsyncCoverDownloadTask", "Cannot write to root");

			}

			synchronized (alreadyRunningInstances) {
				alreadyRunningInstances.remove(ean);
				alreadyRunningInstances.notifyAll();
			}

		} catch (Exception e) {
			// Any exception is logged and the method returns the result as set so far, null unless
			// readImage had finished.
			Log.d("AsyncCoverDownloadTask " + ean,
					"Catched Exception while downloading image", e);
		}
		return result;
	}

	/**
	 * Lesen des Bildes aus der Datei
	 * 
	 * @param imageFile
	 *            - Bildfile
	 * @return - Bitmap des Bildes
	 */
	private Bitmap readImage(File imageFile) {
		Bitmap result = null;
		InputStream openInputStream = null;
		BitmapFactory.Options o = null;
		try {
			if (imageFile.exists() == false) {
				Log.d("AsyncCoverDownloadTask " + ean,
						"imageFile does not exists: " + imageFile.getName());
			} else {
				Log.d("AsyncCoverDownloadTask " + ean,
						"imageFile exists: " + imageFile.getName());
				if (this.bmImage == null) {
					Log.d("AsyncCoverDownloadTask " + ean,
							"bmImage is null, oh no!!");
				} else {
					openInputStream = new FileInputStream(imageFile);

					// open bitmap just once without data (only to initialize
					// options struct)
					o = new BitmapFactory.Options();
					// This pass only fills the image's width and height without allocating pixels;
					// the stream is consumed, so it is closed and reopened for the real decode.
					o.inJustDecodeBounds = true;
					try {
						BitmapFactory.decodeStream(openInputStream, null, o);
					} finally {
						openInputStream.close();
					}

					openInputStream = new FileInputStream(imageFile);

					// evaluate sampling factor
					o.inSampleSize = ImageLoader.calculateInSampleSize(o,
							this.bmImage.getWidth(), this.bmImage.getHeight());
					o.inJustDecodeBounds = false;

					try {
						result = BitmapFactory.decodeStream(openInputStream,
								null, o);
					} finally {
						openInputStream.close();
					}

					if (result != null) {
						Log.d("AsyncCoverDownloadTask " + ean,
								"successfully loaded image");
					} else {
						Log.d("AsyncCoverDownloadTask " + ean,
								"could not load image");
					}
				}
			}
		} catch (Exception e) {
			Log.d("AsyncCoverDownloadTask " + ean, "Could not decode bitmap", e);
		} finally {
			try {
				if (openInputStream != null) {
					openInputStream.close();
				}
			} catch (IOException e2) {
			}
		}
		// Without an image view no overlay is applied.
		if (this.bmImage == null) {
			Log.d("AsyncCoverDownloadTask " + ean,
					"bmImage is null, return now");
			return result;
		}
		// The overlay drawable is decoded with bounds first, sampled for a 150 by 208 target, and
		// merged onto the cover with ImageLoader.mergeBitmaps.
		if (showOverlay) {
			try {
				if (isBookCover) {
					o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory
							.decodeResource(resources, R.drawable.book_overlay,
									o);
					o.inSampleSize = ImageLoader.calculateInSampleSize(o, 150,
							208);
					o.inJustDecodeBounds = false;
					result = ImageLoader.mergeBitmaps(result,
							BitmapFactory.decodeResource(resources,
									R.drawable.book_overlay, o));
				} else {
					o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(resources,
							R.drawable.movie_overlay, o);
					o.inSampleSize = ImageLoader.calculateInSampleSize(o, 150,
							208);
					o.inJustDecodeBounds = false;
					result = ImageLoader.mergeBitmaps(result,
							BitmapFactory.decodeResource(resources,
									R.drawable.movie_overlay));
					// Movie covers also pass through ImageLoader.getRoundedCornerBitmap with the
					// screen density, but only when the merge produced a bitmap.
					float density = resources.getDisplayMetrics().density;
					if (result != null) {
						Log.d("AsyncCoverDownloadTask " + ean,
								"getRoundedCornerBitmap");
						result = ImageLoader.getRoundedCornerBitmap(result,
								density, 4, result.getWidth(),
								result.getHeight(), false, false, false, false);
					} else {
						Log.d("AsyncCoverDownloadTask " + ean,
								"Cannot getRoundedCornerBitmap because image is null");
					}
				}
			} catch (OutOfMemoryError e) {
				Log.d("AsyncCoverDownloadTask " + ean,
						"OutOfMemory catched, don't polish bitmap", e);
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Bitmap result) {

		// Pairs with the registration in the constructor.
		if (context instanceof SelectEanActivity) {
			((SelectEanActivity) context).removeTask(this);
		}

		if (bmImage != null) {
			// Set even when null, so a failed or skipped load clears the view.
			bmImage.setImageBitmap(result);
			if (result != null) {
				Log.d("AsyncCoverDownloadTask " + ean, "bmImage set " + result
						+ "!");
				Animation animationFadeIn = AnimationUtils.loadAnimation(
						context, R.anim.fadein);
				bmImage.startAnimation(animationFadeIn);
				Log.d("AsyncCoverDownloadTask " + ean, "Animation started!");
			} else {
				Log.d("AsyncCoverDownloadTask " + ean, "result is null");
			}
		} else if (context != null && !context.isFinishing()
				&& !(context instanceof SelectEanActivity)
				&& !(context instanceof ListTabActivity)) {
			context.recreate();
		}
	}

}
