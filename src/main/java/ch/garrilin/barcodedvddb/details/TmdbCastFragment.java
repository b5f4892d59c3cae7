/*
 * Shows the cast of a stored movie and turns a tap on a cast member into a search for that name.
 * onResume reads the movie again by the tmdbId argument. It binds the cast to whichever widget the
 * inflated layout has under the cast id, a ListView or a GridView, through one shared adapter
 * field. onItemClick reads from that field, and each resume builds a fresh adapter.
 */
package ch.garrilin.barcodedvddb.details;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.CastArrayAdapter;
import ch.garrilin.barcodedvddb.db.TmdbMovieDataSource;
import ch.garrilin.barcodedvddb.model.TmdbMovie;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import ch.garrilin.barcodedvddb.tmdb.model.Cast;

public class TmdbCastFragment extends Fragment implements AdapterView.OnItemClickListener {
    private View rootView;
    private TmdbMovie tmdbMovie;

    private ListView listView;

    private GridView gridView;

    private CastArrayAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_tmdb_cast, container, false);
        // Views are bound later in refreshData, which onResume calls.
        return rootView;
    }

    private void refreshData() {
        TmdbMovieDataSource ds = new TmdbMovieDataSource(getActivity());
        ds.open();
        try {
            // A missing or non-numeric id is caught and logged, which leaves tmdbMovie at its
            // earlier value, null on first use.
            tmdbMovie = ds.get(Long.parseLong(getArguments().getString("tmdbId")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ds.close();
        if (tmdbMovie != null) {
            Log.d("TmdbCastFragment", "Refresh listView");
            // The same id may be a ListView or a GridView, depending on the inflated layout. A
            // missing view is not a ListView, so it falls to the else branch, where the null check
            // skips it.
            if (rootView.findViewById(R.id.tmdb_cast_list) instanceof ListView) {
                listView = (ListView) rootView.findViewById(R.id.tmdb_cast_list);
                if (listView != null) {
                    listView.setFastScrollEnabled(true);
                    listView.setFastScrollAlwaysVisible(true);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setDrawSelectorOnTop(true);
                    listView.setOnItemClickListener(this);
                    adapter = new CastArrayAdapter(getActivity(), android.R.layout
                            .simple_list_item_activated_1, android.R.id.text1, tmdbMovie
                            .getCasts().getCast());
                    listView.setAdapter(adapter);
                }
            } else {
                gridView = (GridView) rootView.findViewById(R.id.tmdb_cast_list);
                if (gridView != null) {
                    gridView.setFastScrollEnabled(true);
                    gridView.setFastScrollAlwaysVisible(true);
                    gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                    gridView.setDrawSelectorOnTop(true);
                    gridView.setOnItemClickListener(this);
                    adapter = new CastArrayAdapter(getActivity(), android.R.layout
                            .simple_list_item_activated_1, android.R.id.text1, tmdbMovie
                            .getCasts().getCast());
                    gridView.setAdapter(adapter);
                }
            }
        } else {
            Log.d("TmdbCastFragment", "tmdbMovie is null");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adapter is the one refreshData last bound, which matches the widget that was tapped.
        Cast c = adapter.getItem(position);
        if (c != null) {
            Intent intent = new Intent(getActivity(), ListTabActivity.class);
            // ACTION_SEARCH with the cast name as the query opens the list screen on a search for
            // that person.
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, c.getName());
            Activity activity = getActivity();
            // The search is not started while the activity is finishing or being recreated for a
            // configuration change.
            if (!activity.isFinishing()) {
                if (!activity.isChangingConfigurations()) {
                    activity.startActivity(intent);
                }
            }
        }
    }
}
