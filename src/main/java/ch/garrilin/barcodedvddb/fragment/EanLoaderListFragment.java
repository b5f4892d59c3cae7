/*
 * Loads the EAN candidates for the title given in the hosting activity's "title" intent extra with
 * an EanListLoader, showing a spinner dialog while it runs, and lets the user pick one. The loader
 * callbacks fill EanSelectAdapter, or set different empty texts for a null result and for an empty
 * one. While resumed, a broadcast receiver listens for cover-download results and redraws the
 * reported row if it is on screen. Picking a row returns its EAN as the activity's result and
 * finishes the activity, while a background thread deletes the cached covers of the other
 * candidates.
 */
package ch.garrilin.barcodedvddb.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.EanListLoader;
import ch.garrilin.barcodedvddb.adapter.EanSelectAdapter;
import ch.garrilin.barcodedvddb.model.EanItem;
import ch.garrilin.barcodedvddb.service.EanSelectCoverDownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EanLoaderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<EanItem>>,
        AdapterView.OnItemClickListener
{
    /**
     * The last list the loader delivered; it is null before the first result or when the loader
     * returns null, and onItemClick uses it to know which covers to delete.
     */
    private List<EanItem>   eanList;

    /**
     * Created and shown in onCreateLoader, and dismissed in onLoadFinished, onLoaderReset or
     * onDestroy.
     */
    private ProgressDialog  progressDialog;

    private EanSelectAdapter mAdapter;

    private ListView        listView;

    /**
     * Registered in onResume and unregistered in onPause, so cover broadcasts are handled only
     * while the fragment is resumed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                Log.d("EanLoaderListFragment.BroadcastReceiver", bundle.getInt("result") + "");
                Log.d("EanLoaderListFragment.BroadcastReceiver",
                      bundle.getInt("position") + "");
                Log.d("EanLoaderListFragment.BroadcastReceiver", "" + bundle.getString("ean"));
                int resultCode = bundle.getInt("result");
                switch(resultCode)
                {
                    case EanSelectCoverDownloadService.RESULT_OK:
                    {
                        // Adapter position of the candidate whose cover download finished.
                        int pos = bundle.getInt("position");
                        ListView myListView = EanLoaderListFragment.this.getListView();
                        Log.d("EanLoaderListFragment.BroadcastReceiver", "myListView = " + myListView);
                        if(myListView != null)
                        {
                            EanSelectAdapter adapter = (EanSelectAdapter)myListView.getAdapter();

                            Log.d("EanLoaderListFragment.BroadcastReceiver", "adapter = " + adapter);
                            // Only a row on screen has a child view. For example, with rows 10 to
                            // 18 visible and pos 12, the child at index 12 - 10 = 2 is rebound.
                            if(myListView.getFirstVisiblePosition() <= pos && myListView.getLastVisiblePosition() >= pos)
                            {
                                Log.d("EanLoaderListFragment.BroadcastReceiver", "position is in range");
                                // child views are indexed relative to the first visible row
                                View view = myListView.getChildAt(pos - myListView.getFirstVisiblePosition());
                                if(adapter != null)
                                {
                                    // The adapter is asked for the row again, with the on-screen
                                    // view passed in as the view to reuse, and the result's
                                    // drawable state is refreshed.
                                    adapter.getView(pos, view, myListView).refreshDrawableState();
                                }
                            }
                            else
                            {
                                Log.d("EanLoaderListFragment.BroadcastReceiver", "position not in range");
                            }
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Shown as the empty text while the load runs, before any result arrives.
        this.setEmptyText(this.getResources().getString(R.string.load_ean_in_background));
        this.setHasOptionsMenu(false);

        // The adapter starts empty and is filled in onLoadFinished.
        this.mAdapter = new EanSelectAdapter(this.getActivity(), 0, 0, new ArrayList<EanItem>());
        this.setListAdapter(mAdapter);

        // initLoader reuses an existing loader with id 0 if there is one, and forceLoad makes it
        // start loading now.
        getLoaderManager().initLoader(0, new Bundle(), this).forceLoad();
    }

    @Override
    public void onLoadFinished(Loader<List<EanItem>> eanLoader, List<EanItem> eanList)
    {
        this.eanList = eanList;

        // Cleared first, so a second delivery replaces the old rows instead of adding to them.
        mAdapter.clear();

        if(eanList == null)
        {
            this.setEmptyText(this.getResources().getString(R.string.title_downloader_offline));
        }
        else if(eanList.isEmpty())
        {
            this.setEmptyText(this.getResources().getString(R.string.no_ean_found));
        }
        else
        {
            mAdapter.addAll(eanList);
        }
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<EanItem>> eanLoader)
    {
        // The loader's data is no longer valid, so the spinner is closed and the rows are dropped.
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        mAdapter.clear();
    }

    @Override
    public Loader<List<EanItem>> onCreateLoader(int id, Bundle bundle)
    {
        // Shown while the loader runs. onLoadFinished, onLoaderReset or onDestroy dismisses it.
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setMessage(this.getResources().getString(R.string.load_ean_in_background));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The activity's "title" extra is the input for the loader.
        Log.d(this.getClass().getSimpleName(), this.getActivity().getIntent().getStringExtra("title"));
        return new EanListLoader(this.getActivity(), this.getActivity().getIntent().getStringExtra("title"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Single choice mode, with clicks handled by onItemClick in this class.
        this.listView = this.getListView();
        this.listView.setFastScrollEnabled(true);
        this.listView.setFastScrollAlwaysVisible(true);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, final long id)
    {
        final EanItem m = this.mAdapter.getItem(position);

        // Covers are only deleted when a non-empty candidate list has been loaded.
        if(this.eanList != null && !this.eanList.isEmpty())
        {
            // Delete the downloaded covers of all items except the selected one
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    // Covers are stored as <ean>.jpg under the app data root's images folder.
                    File dir = new File(SettingsFragment.getAppDataRootDir(mAdapter.getContext()), "/images/");
                    for(EanItem item : EanLoaderListFragment.this.eanList)
                    {
                        // The chosen candidate's cover is kept. For example, picking B from A, B
                        // and C deletes A.jpg and C.jpg.
                        if(m != null && item.getEan().equals(m.getEan()))
                        {
                            continue;
                        }
                        try
                        {
                            File f = new File(dir, item.getEan() + ".jpg");
                            f.delete();
                            Log.d(EanLoaderListFragment.class.getSimpleName(), "Deleted " + item.getEan() + ".jpg");
                        }
                        catch(Exception e)
                        {
                            Log.d(EanLoaderListFragment.class.getSimpleName(),
                                  "Could not delete file " + item.getEan() + ".jpg");
                        }
                    }
                }
            };
            t.start();
        }

        // The chosen EAN goes back to the calling activity in the "ean" extra with RESULT_OK. The
        // deleting thread keeps running separately after the activity finishes.
        Activity activity = this.getActivity();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ean", m.getEan());
        activity.setResult(Activity.RESULT_OK, returnIntent); 
        this.getActivity().finish();
    }

    /**
     * Null until the loader has delivered a list.
     */
    public List<EanItem> getEanList()
    {
        return eanList;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Matches the registration in onResume.
        this.getActivity().getApplicationContext().unregisterReceiver(this.receiver);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The dialog belongs to this activity's window; a fragment made after the screen is turned
        // gets the running loader without onCreateLoader, so it could not dismiss it.
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.getActivity()
            .getApplicationContext()
            .registerReceiver(this.receiver,
                              new IntentFilter("ch.garrilin.barcodedvddb.notification.eanselectcoverdownload"));
    }
}
