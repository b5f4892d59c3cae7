package ch.garrilin.barcodedvddb.util;

import android.util.Log;

import ch.garrilin.barcodedvddb.model.DetailsImage;
import ch.garrilin.barcodedvddb.service.ImageDownloader;
import ch.garrilin.barcodedvddb.task.AsyncCoverDownloadTask;
import ch.garrilin.barcodedvddb.task.EanBzTitleDownloader;

import java.io.File;
import java.io.IOException;

/**
 * Downloads product covers from ean.bz into the app data root.
 */
public class CoverDownloadUtil {

	private static final String LOG_TAG = "CoverDownloadUtil";
	private static final String COVER_URL = EanBzTitleDownloader.EAN_BZ + "cover/?ean=";
	private static final String JPG = ".jpg";

	/**
	 * Stores the cover of an EAN as root + params[1] + params[0] + ".jpg", e.g.
	 * root/images/4006381333931.jpg. params[0] is the EAN, params[1] the subfolder, and the optional
	 * params[2] "true" downloads again even if the file exists (further params are not used). When
	 * no cover is found the EAN is marked in EanImageCache. Nothing is done once the task, if any,
	 * is cancelled.
	 */
	public static void downloadCoverImage(AsyncCoverDownloadTask task, File root, String... params) {
		String ean = params[0];
		File imageFile = new File(root, params[1] + ean + JPG);
		boolean enforce = params.length > 2 && Boolean.parseBoolean(params[2]);

		if (imageFile.exists() && !enforce) {
			Log.d(LOG_TAG, "Cover exists " + imageFile.getAbsolutePath());
			return;
		}
		if (task != null && task.isCancelled()) {
			return;
		}

		// The service answers 200 with the JPEG, 404 when it has no cover. ImageDownloader removes
		// the file on any failure.
		try {
			new ImageDownloader().download(new DetailsImage(imageFile, COVER_URL + ean));
		} catch (IOException e) {
			Log.d(LOG_TAG, "Cannot download cover for " + ean, e);
		}

		if (!imageFile.exists()) {
			Log.d(LOG_TAG, "No cover found for " + ean);
			EanImageCache.fileQueried(ean);
		}
	}
}
