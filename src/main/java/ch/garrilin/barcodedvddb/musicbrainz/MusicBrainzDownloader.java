package ch.garrilin.barcodedvddb.musicbrainz;

import android.content.Context;
import android.util.Log;

import ch.garrilin.barcodedvddb.musicbrainz.model.Release;

public class MusicBrainzDownloader  {
    private String ean;
    private Context context;
    private String basePath;

    public MusicBrainzDownloader(String ean, Context context, String basePath) {
        this.ean = ean;
        this.context = context;
        this.basePath = basePath;
    }

    /**
     * After a successful download the release information is returned by the method,
     * otherwise {@code null}. The cover is downloaded as a side effect.
     */
    public Release download(){
    	Release release = null;
        MusicBrainz musicBrainz =  new MusicBrainz(context);
        release = musicBrainz.getRelease(ean);
        if (release != null) {
            // A null basePath makes the cover downloader use its default images directory.
            MusicBrainzCoverDownloader coverDownloader = new MusicBrainzCoverDownloader(basePath, context);
            Log.d("MusicBrainzDownloader", "release = "+release);
            // The cover is looked up by the release id and the ASIN from the merged release.
            coverDownloader.download(ean, release.getId(), release.getAsin());
        }
        return release;
    }
}
