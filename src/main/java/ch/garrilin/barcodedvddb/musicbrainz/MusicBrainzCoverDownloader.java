/*
 * Fetches a front cover for a release into a local JPEG named after its barcode. It first asks the
 * Cover Art Archive by MusicBrainz release ID. Only if no file exists at that path afterwards does
 * it walk a fixed list of ASIN-based image servers, trying two size suffixes per server and
 * stopping at the first attempt that leaves a file behind. Failed downloads are logged and
 * swallowed, so callers learn the outcome only by checking whether the file exists.
 */
package ch.garrilin.barcodedvddb.musicbrainz;

import android.content.Context;
import android.util.Log;

import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.DetailsImage;
import ch.garrilin.barcodedvddb.service.ImageDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicBrainzCoverDownloader {
    private static final String TAG = "MusicBrainzCoverDownloader";
	/**
	 * The single placeholder is filled with the MusicBrainz release ID.
	 */
	private static final String COVERARTARCHIVE_URL = "http://coverartarchive.org/release/%s/front";
    /**
     * Placeholders in order: server base URL, ASIN, server ID, size suffix.
     */
    private static final String AMAZON_IMAGE_PATH = "%s/images/P/%s.%s.%sZZZZZZZ.jpg";

    /**
     * Prefix for local file paths; the file name is appended directly, so it must end with a
     * separator.
     */
    private String basePath = "/images/";
    private Map<String, CoverArtServer> coverArtServerMap;
    

	private List<CoverArtServer> serverList;
    /**
     * A null basePath selects an images folder under the app data root, with a trailing separator
     * added; any other value is used unchanged.
     */
    public MusicBrainzCoverDownloader( String basePath, Context context) {
    	if (basePath == null){
    		 this.basePath = new File(SettingsFragment.getAppDataRootDir(context), "/images/").getAbsolutePath() + File.separator;
    	}else{
            this.basePath = basePath;
    	}

        coverArtServerMap = new HashMap<>();
        coverArtServerMap.put("amazon.de", new CoverArtServer("http://ec2.images-amazon.com", "03"));
        coverArtServerMap.put("amazon.com", new CoverArtServer("http://ec1.images-amazon.com", "01"));
        coverArtServerMap.put("amazon.ca", new CoverArtServer("http://ec1.images-amazon.com", "01"));
        coverArtServerMap.put("amazon.fr", new CoverArtServer("http://ec1.images-amazon.com", "08"));
        coverArtServerMap.put("amazon.co.uk", new CoverArtServer("http://ec1.images-amazon.com", "02"));
        coverArtServerMap.put("amazon.jp", new CoverArtServer("http://ec1.images-amazon.com", "09"));
        coverArtServerMap.put("amazon.co.jp", new CoverArtServer("http://ec1.images-amazon.com", "09"));


        // Servers are tried in this insertion order by downloadAsinCover.
        serverList = new ArrayList<CoverArtServer>(5);
        serverList.add(new CoverArtServer("http://ec1.images-amazon.com", "01"));
        serverList.add(new CoverArtServer("http://ec2.images-amazon.com", "03"));
        serverList.add(new CoverArtServer("http://ec1.images-amazon.com", "02"));
        serverList.add(new CoverArtServer("http://ec1.images-amazon.com", "08"));
        serverList.add(new CoverArtServer("http://ec1.images-amazon.com", "05"));
    }

    public void download(String ean, String mbid, String asin) {
         // For example, an ean of 0123456789012 yields basePath followed by 0123456789012.jpg.
         File localFile = new File(basePath+ean+".jpg");
        // The existence of localFile after this call is the only success signal; a file already
        // present at that path also counts, so in that case the fallback below is skipped.
        downloadFromCoverArtArchive(localFile, mbid);
        // fall back to Amazon covers when the Cover Art Archive has none
        if (localFile.exists() == false){
        	 downloadAsinCover(localFile, asin);
        }
    }

    /**
     * For each server the L suffix is tried before M, and the loop ends as soon as either attempt
     * leaves a file at localFile; if every attempt fails, the method returns with no file and no
     * error.
     */
    private void downloadAsinCover(File localFile, String asin){
        DetailsImage audioCover;
        ImageDownloader imageDownloader = new ImageDownloader();
        for (CoverArtServer server : serverList) {
            audioCover = new DetailsImage(localFile, String.format(AMAZON_IMAGE_PATH, server.getUrl(), asin, server.getId(), "L"));
            try {
                imageDownloader.download(audioCover);
            } catch (IOException e) {
                Log.d(TAG, "Did not found image from " + audioCover.getUrl() + ": " + e.getMessage());
            }
            // Success is judged by the file existing, not by the absence of an exception.
            if (localFile.exists()) {
                break;
            }

            audioCover = new DetailsImage(localFile, String.format(AMAZON_IMAGE_PATH, server.getUrl(), asin, server.getId(), "M"));
            try {
                imageDownloader.download(audioCover);
            } catch (IOException e) {
                Log.d(TAG, "Did not found image from " + audioCover.getUrl() + ": " + e.getMessage());
            }
            if (localFile.exists()) {
                break;
            }
        }
    }

    /**
     * A null mbid still forms a URL, because String.format writes it as the text null, and the
     * resulting failure is only logged.
     */
    private void downloadFromCoverArtArchive(File localFile, String mbid) {
        DetailsImage audioCover = new DetailsImage(localFile, String.format(COVERARTARCHIVE_URL, mbid));
        ImageDownloader imageDownloader = new ImageDownloader();
        try {
            imageDownloader.download(audioCover);
        } catch (IOException ioe) {
            Log.d(TAG, "Did not found image from " + audioCover.getUrl() + ": " + ioe.getMessage());
        }
    }
}
