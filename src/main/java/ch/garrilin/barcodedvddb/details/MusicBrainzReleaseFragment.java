/*
 * Shows a release's cover image, title, artists, track count and labels. onCreate resolves the app
 * data root directory and retains the instance across activity re-creation. onCreateView inflates
 * the layout and fills it from the release found by the id in the arguments. The cover is read
 * from images/<ean>.jpg under that root and handed to SDImageLoader along with a quarter of the
 * screen's width and height. Lookup and display errors are printed, and the affected fields keep
 * their layout defaults.
 */
package ch.garrilin.barcodedvddb.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.MusicBrainzDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.musicbrainz.model.Artist;
import ch.garrilin.barcodedvddb.musicbrainz.model.LabelInfo;
import ch.garrilin.barcodedvddb.musicbrainz.model.Release;
import ch.garrilin.barcodedvddb.util.SDImageLoader;

import java.io.File;

public class MusicBrainzReleaseFragment extends Fragment {
	private View rootView;
	private Release release;
	private File root;
	private final SDImageLoader mImageLoader = new SDImageLoader(null);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = SettingsFragment.getAppDataRootDir(getActivity());
		// A retained instance keeps its fields, including root, release and the image loader, when
		// the activity is re-created. onCreate is not called again in that case.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.musicbrainz_release_layout, container, false);
		refreshData();
		return rootView;
	}
	
	private void refreshData() {
		//Query for the relevant release data
		MusicBrainzDataSource mbds = new MusicBrainzDataSource(getActivity());
		mbds.open();
		// If the lookup throws, the error is printed and release keeps its previous value. That is
		// null on first use, or the earlier release when the instance was retained.
		try {
			String id = getArguments().getString(MusicBrainzTracksFragment.KEY_RELEASE_ID);
			this.release = mbds.get(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// close comes after the try, so the data source is still closed when the lookup throws an
		// Exception.
		mbds.close();

		if (release != null && this.rootView != null) {
			// Any exception in this block is only printed, so fields after the failing one keep
			// their layout defaults.
			try {
				ImageView frontImage = (ImageView)rootView.findViewById(R.id.cd_front);
				TextView title = (TextView)rootView.findViewById(R.id.cd_title);
				TextView artists = (TextView)rootView.findViewById(R.id.cd_artists);
				TextView trackCount = (TextView)rootView.findViewById(R.id.cd_trackcount);
				TextView label = (TextView)rootView.findViewById(R.id.cd_label);
				
				DisplayMetrics metrics =  new DisplayMetrics ();
			    Display display = getActivity().getWindowManager().getDefaultDisplay();
			    display.getMetrics(metrics);
			    // Both sizes use integer division, for example a 1080x1920 screen gives a width of
			    // 270 and a height of 480.
			    int height = (metrics.heightPixels/4);
			    int width = (metrics.widthPixels/4);
			    
			    // open image file and use as cover image
			    File imagesPath = new File(root, "/images/");
			    // The file is named after the "ean" argument, for example "123" gives
			    // images/123.jpg. A missing argument concatenates as "null.jpg".
			    File imageFile = new File(imagesPath.getAbsolutePath(), getArguments().getString("ean") +".jpg");
			    if (imageFile.exists()) {
			    	Log.d("imageFile.exists()", "true: " + imageFile.getAbsolutePath());
		    		mImageLoader.load(imageFile.getAbsolutePath(),frontImage, width, height);
			    } else {
			    	// Clearing the drawable removes whatever image the layout set.
			    	frontImage.setImageDrawable(null);
			    	Log.d("imageFile.exists()", "false " + imageFile.getAbsolutePath());
			    }
			    
				if (this.release.getTitle() != null) {
					title.setText(this.release.getTitle());
				}
				
				if (this.release.getArtistList() != null) {
					StringBuilder artistString = new StringBuilder();
					boolean first = true;
					// Each artist goes on its own line, with a newline placed only between names.
					for (Artist a : this.release.getArtistList()) {
						if (first) {
							first = false;
						} else {
							artistString.append("\n");
						}
						artistString.append(a.getName());
					}
					artists.setText(artistString.toString());
				}
				
				// A track count of zero or less leaves the layout's default text.
				if (this.release.getTrackCount() > 0) {
					trackCount.setText(this.release.getTrackCount() + "");
				}
				
				if (this.release.getLabelInfoList() != null) {
					StringBuilder labelString = new StringBuilder();
					boolean first = true;
					for (LabelInfo l : this.release.getLabelInfoList()) {
						if (first) {
							first = false;
						} else {
							labelString.append("\n");
						}
						// If getLabel() returns null, the exception is caught by the handler
						// below, and the label field keeps its default.
						labelString.append(l.getLabel().getName());
					}
					label.setText(labelString.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
