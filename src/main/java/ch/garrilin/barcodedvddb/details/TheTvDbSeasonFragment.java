/*
 * Lists the episodes of one season of a stored TV series. onCreate reads the series by the
 * theTvDbId argument and keeps only the episodes matching seasonNumber. onCreateView wraps that
 * list in an episode adapter, and onResume asks the adapter to redraw. The fragment is retained
 * across configuration changes, so the filtered list is built once and reused by each new view.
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
import ch.garrilin.barcodedvddb.adapter.TheTvDbEpisodeAdapter;
import ch.garrilin.barcodedvddb.db.TheTvDbDataSource;
import ch.garrilin.barcodedvddb.model.TheTvDbSeries;
import ch.garrilin.barcodedvddb.thetvdb.model.Episode;

import java.util.ArrayList;
import java.util.List;

public class TheTvDbSeasonFragment extends Fragment {

    private static final String KEY_THETVDB_ID = "theTvDbId";

    /**
     * Public so that callers put the season number into the arguments under the same key read
     * here.
     */
    public static final String KEY_SEASON_NUMBER = "seasonNumber";

    private int seasonNumber;

    private ListView listView;
    private TheTvDbEpisodeAdapter adapter;

    private List<Episode> seasonEpisodes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps seasonEpisodes across rotation, so onCreate and its
        // database read are not repeated.
        setRetainInstance(true);
        // Loading needs both keys, a non-null id and a season number above zero. With season 0 or
        // a missing key, nothing is read and seasonEpisodes is not set.
        if (getArguments().containsKey(KEY_THETVDB_ID)
                && getArguments().containsKey(KEY_SEASON_NUMBER)
                && getArguments().getString(KEY_THETVDB_ID) != null
                && getArguments().getInt(KEY_SEASON_NUMBER) > 0) {
            Long id = Long.valueOf(getArguments().getString(KEY_THETVDB_ID));
            seasonNumber = getArguments().getInt(KEY_SEASON_NUMBER);
            TheTvDbDataSource ds = new TheTvDbDataSource(getActivity());
            ds.open();
            TheTvDbSeries data = ds.get(id);
            ds.close();
            // Linear filter over all episodes of the series. For season 2 it keeps only the
            // episodes whose season number is 2, in stored order.
            seasonEpisodes = new ArrayList<Episode>();
            for (Episode e : data.getEpisodes()) {
                if (e.getSeasonNumber() == seasonNumber) {
                    seasonEpisodes.add(e);
                }
            }
            Log.d("TheTvDbSeasonFragment", "seasonEpisodes created: " + seasonEpisodes.size());
        }

        Log.d("TheTvDbSeasonFragment", "onCreateCalled");
    }

    @Override
    public void onResume() {
        // adapter exists only after onCreateView has run; before that there is nothing to refresh.
        if (adapter != null) {
            Log.d("TheTvDbSeasonFragment", "onResume called");
            adapter.notifyDataSetChanged();
            listView.refreshDrawableState();
        }
        Log.d("TheTvDbSeasonFragment", "onResume called global");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.thetvdb_episode_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.thetvdb_episode_list);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setDrawSelectorOnTop(true);
        adapter = new TheTvDbEpisodeAdapter(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1, seasonEpisodes);
        listView.setAdapter(adapter);
        Log.d("TheTvDbSeasonFragment", "onCreateView called: " + seasonEpisodes);
        return rootView;
    }

}
