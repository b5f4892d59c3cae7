/*
 * Lets the user pick which thetvdb.com series a scanned product belongs to. The title from the
 * hosting activity's intent is searched by a background loader while a progress dialog spins, and
 * the results fill the list. A tap resets the product's earlier detail links and query flags in
 * the product database. It may then start the download service for the chosen series id, and
 * always closes the activity.
 */
package ch.garrilin.barcodedvddb.details;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.TheTvDbSeriesSelectAdapter;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.thetvdb.model.Series;
import ch.garrilin.barcodedvddb.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class TheTvDbSeriesSelectLoaderListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<List<Series>>, AdapterView.OnItemClickListener {

    private TheTvDbSeriesSelectAdapter mAdapter;

    private ListView listView;

    private ProgressDialog progressDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loading message doubles as the empty text until onLoadFinished fills the list or
        // replaces the message.
        setEmptyText(getResources().getString(R.string.thetvdb_load_series_in_background));
        setHasOptionsMenu(false);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new TheTvDbSeriesSelectAdapter(getActivity(), 0, 0, new ArrayList<
                Series>());
        setListAdapter(mAdapter);

        String title = getActivity().getIntent().getStringExtra("title");
        Bundle args = new Bundle();
        // The title travels in the loader args. forceLoad is needed because a support
        // AsyncTaskLoader does not begin loadInBackground on its own when started.
        args.putString("title", title);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, args, this).forceLoad();
    }

    @Override
    public Loader<List<Series>> onCreateLoader(int id, Bundle args) {
        // The dialog is created only when a new loader is made. It is dismissed in onLoadFinished,
        // onLoaderReset or onDestroy.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string
                .thetvdb_load_series_in_background));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        return new TheTvDbSeriesSelectLoader(getActivity(), args.getString("title"));
    }

    @Override
    public void onLoadFinished(Loader<List<Series>> loader, List<Series> data) {
        // Clearing first means a reload never appends to an earlier result.
        mAdapter.clear();
        // A null result, which the loader returns when nothing is found, is treated like an empty
        // one.
        if (data == null || data.isEmpty()) {
            setEmptyText(getResources().getString(R.string.thetvdb_no_series_found));
        } else {
            mAdapter.addAll(data);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Series>> loader) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        mAdapter.clear();
    }

    @Override
    public void onDestroy() {
        // A recreated fragment gets no new dialog and holds no reference to this one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = getListView();
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        // Single choice highlights the tapped series; the tap itself is handled in onItemClick.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The product is found by the ean extra of the activity's intent, the same intent that
        // supplied the search title.
        String ean = getActivity().getIntent().getStringExtra("ean");
        Series s = mAdapter.getItem(position);
        ProductDataSource pds = new ProductDataSource(getActivity());
        pds.open();
        Product p = pds.get(ean);
        // Earlier detail links and query flags are reset before the product is saved.
        p.resetDetailsIdentifier();
        p.setTmdbForceQuery(false);
        p.setTvShow(false);
        p.setTvSeriesOrCollection(false);
        p.setDontQuery(false);
        String tempTitle = p.getTitle();
        // Title and IMDb id are stored as null. The title is kept in memory and restored after
        // saving, so the service intent below can still carry it.
        p.setTitle(null);
        p.setImdbId(null);
        pds.addOrUpdate(p);
        p.setTitle(tempTitle);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Nothing is downloaded unless the thetvdb option is on. The product changes above are
        // saved either way.
        if (sharedPref.getBoolean("key_thetvdb_enable", false)) {
            boolean downloadPoster = sharedPref
                    .getBoolean("key_enable_picture_and_title_download", true);
            boolean onlyWifi = sharedPref.getBoolean("key_only_wifi", false);
            // Requires picture download to be enabled (default true) and a network to be
            // available. With only-Wi-Fi set, Wi-Fi must also be connected, so onlyWifi true on
            // mobile data skips the service.
            if (downloadPoster
                    && NetworkUtil.isNetworkAvailable(getActivity())
                    && (!onlyWifi || (onlyWifi && NetworkUtil
                    .isWifiConnected(getActivity())))) {
                Intent serviceIntent = new Intent(getActivity(), MbmsDownloadService.class);
                serviceIntent.putExtra(MbmsDownloadService.EAN, ean);
                serviceIntent.putExtra(MbmsDownloadService.TITLE, p.getTitle());
                serviceIntent.putExtra(MbmsDownloadService.MEDIATYPE, p.getMediaType().getId());
                serviceIntent.putExtra(MbmsDownloadService.RESTRICTCOVERDOWNLOAD, true);
                // The chosen series id goes to the service together with the cover restriction
                // flag.
                serviceIntent.putExtra(MbmsDownloadService.TVSHOWID, s.getId());
                getActivity().startService(serviceIntent);
            }
        }
        pds.close();
        // The activity closes whether or not a download was started.
        getActivity().finish();
    }
}
