package ch.garrilin.barcodedvddb.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.util.CoverDownloadUtil;
import ch.garrilin.barcodedvddb.util.EanImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} subclass that downloads the cover of every product that has neither a
 * cover file nor a gallery image, showing the progress in a notification. DownloadUtil checks the
 * download preferences and the network before starting it.
 */
public class CoverDownloadService extends IntentService {

	private static final String LOGTAG = "MBMS_CoverDownloadService";

	private static final String IMAGE_PATH = "/images/";
	private static final String JPG = ".jpg";

	private static final int NOTIFICATION_ID = 223452236;

	public CoverDownloadService() {
		super("MbmsCoverDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File root = SettingsFragment.getAppDataRootDir(getApplicationContext());
		// Without write access no cover can be stored, as in AsyncCoverDownloadTask.
		if (!root.canWrite()) {
			Log.d(LOGTAG, "Cannot write to root");
			return;
		}

		ProductDataSource pds = new ProductDataSource(this.getApplicationContext());
		List<Product> products;
		pds.open();
		try {
			products = pds.getAll();
		} finally {
			pds.close();
		}

		List<Product> toDownloadList = new ArrayList<Product>();
		for (Product p : products) {
			String ean = p.getEan();
			long eanValue = p.getEanNumber();
			// Internal EAN-13 codes (prefix 2) have no public cover, and EANs already searched
			// without result in this process are not asked again.
			if (p.getGalleryImageUrl() == null
					&& (eanValue > 2999999999999L || eanValue < 2000000000000L)
					&& !EanImageCache.fileQueriedOnce(ean)
					&& !new File(root, IMAGE_PATH + ean + JPG).exists()) {
				toDownloadList.add(p);
			}
		}
		Log.d(LOGTAG, toDownloadList.size() + " covers are missing");

		if (!toDownloadList.isEmpty()) {
			NotificationManager mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder mBuilder = new Notification.Builder(getApplicationContext());
			mBuilder.setContentTitle(getResources().getString(R.string.app_name)).setSmallIcon(R.drawable.av_download);
			mBuilder.setContentInfo("0").setProgress(toDownloadList.size(), 0, false);
			mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

			int progress = 1;
			for (Product p : toDownloadList) {
				mBuilder.setContentText(getResources().getString(R.string.notification_download_product_n_of_m, progress, toDownloadList.size(), p.getTitle()));
				mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

				CoverDownloadUtil.downloadCoverImage(null, root, p.getEan(), IMAGE_PATH);

				mBuilder.setProgress(toDownloadList.size(), progress, false);
				mBuilder.setContentInfo(String.valueOf(progress));
				mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
				progress++;
			}

			// A maximum of 0 removes the bar.
			mBuilder.setProgress(0, 0, false);
			mBuilder.setContentInfo(null);
			mBuilder.setContentText(getResources().getString(R.string.tmdb_all_data_downloaded));
			mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}
}
