/*
 * Lists all tracks of a release stored in the local MusicBrainz data, flattening the tracks of
 * every medium, in order, into one list. onCreateView only creates and configures the list view.
 * The data is loaded in onResume, so each resume re-reads the release and installs a new adapter.
 */
package ch.garrilin.barcodedvddb.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.MusicBrainzTrackAdapter;
import ch.garrilin.barcodedvddb.db.MusicBrainzDataSource;
import ch.garrilin.barcodedvddb.musicbrainz.model.Medium;
import ch.garrilin.barcodedvddb.musicbrainz.model.Release;
import ch.garrilin.barcodedvddb.musicbrainz.model.Track;

import java.util.ArrayList;
import java.util.List;

public class MusicBrainzTracksFragment extends Fragment {
	/**
	 * This argument key is shared with MusicBrainzReleaseFragment and DetailsPagerAdapter, which
	 * store the release id under it.
	 */
	public static final String KEY_RELEASE_ID = "musicBrainzReleaseId";
	private ListView listView;
	private MusicBrainzTrackAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.musicbrainz_tracks_layout, container, false);
		this.listView = (ListView) rootView.findViewById(R.id.cd_track_list);
		this.listView.setFastScrollEnabled(true);
		this.listView.setFastScrollAlwaysVisible(true);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		this.listView.setDrawSelectorOnTop(true);
		return rootView;
	}
	
	@Override
	public void onResume() {
		// refreshData needs listView, and onCreateView has already set it by the time onResume
		// runs.
		refreshData();
		if (this.adapter != null) {
			Log.d("MusicBrainzTracksFragment", "onResume called");
			this.adapter.notifyDataSetChanged();
			this.listView.refreshDrawableState();
		}
		Log.d("MusicBrainzTracksFragment", "onResume called global");
		super.onResume();
	}
	
	private void refreshData() {
		String id = getArguments().getString(KEY_RELEASE_ID);
		// Without an id, nothing is loaded and the list keeps whatever adapter a previous resume
		// set, if any.
		if (id != null) {
			MusicBrainzDataSource ds = new MusicBrainzDataSource(getActivity());
			ds.open();
			Release release = ds.get(id);
			List<Track> tracks = new ArrayList<Track>();
			// The tracks of all media are appended in medium order, for example two discs of 10
			// and 8 tracks give 18 rows.
			for (Medium m : release.getMedia()) {
				tracks.addAll(m.getTracks());
			}
			ds.close();
			
			// Rows use the platform's built-in activated list-item layout, with the text shown in
			// android.R.id.text1.
			this.adapter = new MusicBrainzTrackAdapter(getActivity(),
													android.R.layout.simple_list_item_activated_1,
													android.R.id.text1,
													tracks);
			this.listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			Log.d("MusicBrainzTracksFragment", "no id found");
		}
	}
}
