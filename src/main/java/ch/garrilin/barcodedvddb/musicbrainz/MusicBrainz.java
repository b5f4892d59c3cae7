/*
 * Looks up a music release by barcode on the MusicBrainz web service in two requests: a barcode
 * search whose first hit supplies an ID, then a full lookup of that ID, and the lookup result is
 * merged with fields from the search hit. A static throttler shared by every instance gates each
 * request. A static User-Agent string is built once from the app name and version and handed to
 * each new ApiConnector. Any failure along the way yields null rather than an exception.
 */
package ch.garrilin.barcodedvddb.musicbrainz;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.common.api.utils.ApiConnector;
import ch.garrilin.barcodedvddb.common.api.utils.Throttler;
import ch.garrilin.barcodedvddb.musicbrainz.api.QueryBuilder;
import ch.garrilin.barcodedvddb.musicbrainz.model.Metadata;
import ch.garrilin.barcodedvddb.musicbrainz.model.Release;

import com.google.gson.Gson;

public class MusicBrainz {
    private static String USER_AGENT = null;
    /**
     * Static, so every instance and thus every lookup in the process shares one rate limit.
     */
    private static Throttler throttler = new Throttler(1, 2);
    
    private ApiConnector apiConnector;
    

    public MusicBrainz(Context context) {
    	
    	// Built only on first construction; later instances reuse it. Whitespace is stripped from
    	// the app name so the product token is one word before the slash and version.
    	if (USER_AGENT == null){
			try {
				String CURRENT_APP_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				MusicBrainz.USER_AGENT = context.getString(R.string.app_name).replaceAll("\\s","") + "/" + CURRENT_APP_VERSION + " ( developer@mail.example )"; 
			} catch (PackageManager.NameNotFoundException e) {
				// When the package info cannot be read, the version comes from a string resource
				// instead.
				Log.d("AppVersion", "Could not lookup current app version");
				MusicBrainz.USER_AGENT = context.getString(R.string.app_name).replaceAll("\\s","") + "/" + context.getString(R.string.current_version) + " ( developer@mail.example )"; 
			}
    	}
    	apiConnector = new ApiConnector(USER_AGENT);

        
    }

    /**
     * Returns null when the search response parses to null, or when any request, parse or merge
     * step throws, because the catch below covers the whole sequence.
     */
    public Release getRelease(String ean) {
        Release releaseBasic = null;
        Release releaseLookup = null;
        Release release = null;

        try {
        	// Each request waits on the shared throttler first, so both the search and the lookup
        	// count against the rate limit.
        	throttler.blockUntilAllowedToRun();
        	String response = apiConnector.get(QueryBuilder.barcodeSearch(ean), ApiConnector.HTTP_PROP_JSON);
        	Log.d("MusicBrainz.getRelease", "Response: "+response);
        	Gson gson = new Gson();
        	Metadata meta = gson.fromJson(response, Metadata.class);
        	if (meta != null){
        		Log.d("MusicBrainz.getRelease", meta.getReleases().get(0).toString());  
       		
	             throttler.blockUntilAllowedToRun();
	             // Only the first search hit is used; the search query already asks for a single
	             // result.
	             response = apiConnector.get(QueryBuilder.releaseLookup(meta.getReleases().get(0).getId()), ApiConnector.HTTP_PROP_JSON);
	             gson = new Gson();
	             releaseLookup = gson.fromJson(response, Release.class);
	
	           	// The search hit supplies release group, artist credits and label info, which
	           	// replace those fields on the lookup result while its other fields stay as parsed.
	           	releaseBasic = meta.getReleases().get(0);
	
	            // releaseBasic contains missing elements from releaseLookup
	            release = releaseLookup.mergeWithBasicRelease(releaseBasic);
	            Log.d("MusicBrainz.getReleaseLookup", "Release: "+release);
	        } else{
	        	Log.d("MusicBrainz.getRelease", "release is null");
	        	release = null;
	        }
        } catch (Exception e) {
        	Log.d("MusicBrainz.exception", ""+e.getMessage());
            e.printStackTrace();
            release = null;
        }
        return release;
    }
}
