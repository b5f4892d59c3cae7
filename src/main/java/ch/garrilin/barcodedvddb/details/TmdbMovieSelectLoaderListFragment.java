/*
 * Lists search results for the "title" extra of the hosting activity's intent and stores the
 * picked movie on the product named by its "ean" extra. onActivityCreated starts loader 0,
 * onCreateLoader shows a spinner dialog and builds the loader with the title cut at its first
 * hyphen, and onLoadFinished fills the adapter or shows a not-found text before dismissing the
 * dialog. A tap resets the product's detail fields and saves it, may start the download service
 * with the chosen movie id, then finishes the activity.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.TmdbMovieSelectAdapter;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.tmdb.model.Movie;
import ch.garrilin.barcodedvddb.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class TmdbMovieSelectLoaderListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<Movie>>,
		AdapterView.OnItemClickListener {
	private TmdbMovieSelectAdapter mAdapter;
	private ProgressDialog progressDialog;
	private ListView listView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Shown while loading; onLoadFinished replaces it with the not-found text when nothing
		// comes back.
		setEmptyText(getResources().getString(
				R.string.tmdb_load_movies_in_background));

		setHasOptionsMenu(false);

		mAdapter = new TmdbMovieSelectAdapter(getActivity(), 0, 0,
				new ArrayList<Movie>());
		setListAdapter(mAdapter);
		// forceLoad is needed because an AsyncTaskLoader does not start loading on its own when it
		// is started by initLoader.
		getLoaderManager().initLoader(0, new Bundle(), this).forceLoad();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android
	 * .support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<List<Movie>> movieLoader,
			List<Movie> movieList) {

		// Cleared first so that a repeated load replaces the list instead of appending to it.
		mAdapter.clear();

		// Both a null result from a blacklisted search and an empty one show the not-found text
		// with the shortened title.
		if ((movieList != null) && (!movieList.isEmpty())) {
			mAdapter.addAll(movieList);
		} else {
			String title = correctTitle(getActivity().getIntent().getStringExtra("title"));
			setEmptyText(getResources().getString(
					R.string.tmdb_no_movies_found, title));
		}

		// The progress dialog is created in onCreateLoader. It is dismissed here, in
		// onLoaderReset or in onDestroy, whichever comes first.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android
	 * .support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<List<Movie>> movieLoader) {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		// Empties the list, as the loader's data is no longer valid.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
	 * android.os.Bundle)
	 */
	@Override
	public Loader<List<Movie>> onCreateLoader(int id, Bundle bundle) {

		// Created only here, so a dialog appears only when a new loader is built.
		this.progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(
				R.string.tmdb_load_movies_in_background));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		String title = correctTitle(getActivity().getIntent().getStringExtra("title"));
		return new TmdbMovieSelectLoader(getActivity(), title);
	}

	/**
	 * Keeps the text before the first hyphen, so "Alien - Director's Cut" becomes "Alien " with
	 * its trailing space and "-Foo" becomes an empty string; null is returned as is.
	 */
	private String correctTitle(String title) {
		if (title != null) {
			Log.d(this.getClass().getSimpleName(), "Original title: "+title);
			if (title.contains("-")) {
				title = title.substring(0, title.indexOf('-'));
				Log.d(this.getClass().getSimpleName(), "Corrected title: "+title);
			}
		}
		return title;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = getListView();
		listView.setFastScrollEnabled(true);
		listView.setFastScrollAlwaysVisible(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);

		listView.setDrawSelectorOnTop(true);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		String ean = getActivity().getIntent().getStringExtra("ean");
		// The position indexes the adapter's current list, filled in onLoadFinished.
		Movie m = mAdapter.getItem(position);

		ProductDataSource pds = new ProductDataSource(getActivity());
		pds.open();
		// The finally closes the data source even when reading or saving the product throws.
		try {
			Product p = pds.get(ean);
			p.resetDetailsIdentifier();
			p.setTmdbForceQuery(false);
			p.setTvShow(false);
			p.setTvSeriesOrCollection(false);
			p.setDontQuery(true);
			DetailsPagerAdapter.removeEanFromRequestedEanSet(p.getEan());
			// Store the product without title and imdb id, keeping the title
			// for the download request
			String tempTitle = p.getTitle();
			p.setTitle(null);
			p.setImdbId(null);
			pds.addOrUpdate(p);
			p.setTitle(tempTitle);

			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			// A download needs TMDB enabled (default off), cover download enabled (default on) and
			// a network; with wifi-only set, mobile data alone starts nothing, but the product has
			// already been saved above.
			if (sharedPref.getBoolean("key_tmdb_enable", false)) {
				boolean downloadCover = sharedPref.getBoolean(
						"key_enable_picture_and_title_download", true);
				boolean wlanOnly = sharedPref.getBoolean("key_only_wifi",
						false);

				if (downloadCover && NetworkUtil.isNetworkAvailable(getActivity())) {
					if (!(wlanOnly && !NetworkUtil.isWifiConnected(getActivity()))) {

						Intent serviceIntent = new Intent(getActivity(),
								MbmsDownloadService.class);
						serviceIntent.putExtra(MbmsDownloadService.EAN, ean);
						serviceIntent.putExtra(MbmsDownloadService.TITLE, p.getTitle());
						serviceIntent
								.putExtra(MbmsDownloadService.MEDIATYPE, p.getMediaType().getId());
						serviceIntent.putExtra(MbmsDownloadService.RESTRICTCOVERDOWNLOAD, true);
						// Passes the chosen search result's id so the service works with that
						// movie.
						serviceIntent.putExtra(MbmsDownloadService.MOVIEID, m.getId());
						getActivity().startService(serviceIntent);
					}
				}
			}
		} finally {
			pds.close();
		}
		// Runs whether or not a download was started.
		getActivity().finish();
	}
}
