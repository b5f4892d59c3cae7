/*
 * Downloads TheTvDb data and images for one show, finding its id from the title when needed.
 */
package ch.garrilin.barcodedvddb.thetvdb;

import android.content.Context;
import android.util.Log;

import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.DetailsImage;
import ch.garrilin.barcodedvddb.model.TheTvDbSeries;

import java.io.File;
import java.util.Set;

public class TheTvDbDownloader {

	/**
	 * Null or not positive means unknown. download stores the id found by title here, so later
	 * calls skip the search.
	 */
	private Long tvShowId;
	private String title;

	public TheTvDbDownloader(String title, Long tvShowId) {
		this.title = title;
		this.tvShowId = tvShowId;
	}

	/**
	 * Returns null when no id is found, the data fetch fails, or the lookup throws the blacklist
	 * exception. Otherwise the images are saved under images/thetvdb/ in the app data root before
	 * the data is returned.
	 */
	public TheTvDbSeries download(Context context) {
		TheTvDbSeries seriesData;
		try {
			if (tvShowId == null || tvShowId <= 0) {
				tvShowId = TheTvDb.getSeriesId(title);
				if (tvShowId == null) {
					return null;
				}
			}

			seriesData = TheTvDb.getSeriesData(tvShowId);
			if (seriesData == null) {
				Log.d(TheTvDbDownloader.class.getSimpleName(), "No TV show found");

				seriesData = null;
			} else {
				Set<DetailsImage> imageSet = TheTvDb.getDownloadableImages(seriesData,
						new File(SettingsFragment.getAppDataRootDir(context), "/images/thetvdb/"));
				for (DetailsImage image : imageSet) {
					TheTvDb.downloadImage(image);
				}
			}
		} catch (TheTvDbBlackListedException e) {
			Log.d(getClass().getSimpleName(), "Cannot download tv show");

			return null;
		}

		return seriesData;
	}

}
