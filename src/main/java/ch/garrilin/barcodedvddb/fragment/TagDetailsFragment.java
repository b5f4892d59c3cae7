package ch.garrilin.barcodedvddb.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.DVDDetailActivity;
import ch.garrilin.barcodedvddb.adapter.DVDArrayAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.TagContent;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Tag;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;

import java.util.ArrayList;

/**
 * A fragment showing a single tag together with the products carrying it.
 */
public class TagDetailsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ID = "ID";

    /**
     * The tag this fragment is presenting.
     */
    private Tag tag;

    /**
     * Shows the tag name. It is refreshed together with the action bar subtitle.
     */
    private TextView tagName;

    /**
     * A BroadcastReceiver instance, initialized here so that the same instance will be attached and
     * detached
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // Only result codes 1 and 5 reload the list; all others are ignored. The adapter
                // check skips broadcasts that arrive before onCreateView.
                int resultCode = bundle.getInt("result");

                switch (resultCode) {
                    case MbmsDownloadService.RESULT_PRODUCT_SAVED:
                        if (adapter != null) refresh();
                        break;
                    case MbmsDownloadService.RESULT_FINISHED:
                        if (adapter != null) refresh();
                        break;
                }
            }
        }
    };

    private DVDArrayAdapter adapter;


    private ListView listView;
    private View rootView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TagDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // refresh() dereferences tag, so this fragment needs a positive ID argument that
        // TagContent can resolve.
        if (getArguments().containsKey(ID)
                && getArguments().getLong(ID) > 0) {
            tag = TagContent.getInstance().getItem(getArguments().getLong(ID));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tag_details, container, false);

        tagName = (TextView)rootView.findViewById(R.id.tagNameValue);

        // setup fast scroll list
        listView = (ListView) rootView.findViewById(R.id.detailsProductList);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(this);

        // Starts empty. The products are filled in later by the background load in refresh().
        adapter = new DVDArrayAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, new ArrayList<Product>(0));
        listView.setAdapter(adapter);
        refresh();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on the application context with this single receiver instance, so the
        // unregister in onPause removes exactly this registration.
        getActivity().getApplicationContext().registerReceiver(receiver,
                new IntentFilter("ch.garrilin.barcodedvddb.notification.downloadservice"));
        refresh();
    }

    private void refresh() {
        // Reads the tag again so a rename shows up. If the tag is gone, the view is left as it is.
        this.tag = TagContent.getInstance().getItem(getArguments().getLong(ID));
        if (this.tag != null) {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setSubtitle(this.tag.getName());
            this.tagName.setText(tag.getName());

            // Taken here, as the fragment can be detached before the thread below runs.
            final Context context = getActivity();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Locking on the class keeps parallel refresh threads from interleaving their
                    // clear and add on the shared DvdListContent.
                    synchronized (DvdListContent.class) {
                        // create data source and get list
                        ProductDataSource ds = new ProductDataSource(context);
                        ds.open();
                        final DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(context));
                        content.removeAllItems();
                        content.addAllItems(ds.getAll());
                        ds.close();
                        // update list
                        Activity activity = getActivity();
                        // Null once the fragment is detached during the load. In that case the UI
                        // update is skipped.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // adapter.clear() and addAll() because returning a new list object breaks sorting in the adapter
                                    adapter.clear();
                                    // Filters on this tag's id alone. The other criteria are
                                    // passed as null, false or -1.
                                    adapter.addAll(content.filterItems(null, null, null, new long[]{tag.getId()}, false, false, false, -1));
                                    adapter.refreshSectionMapAndList();
                                    adapter.notifyDataSetChanged();
                                    // scroll to last position
                                    listView.setSelectionFromTop(listIndex, 0);
                                }
                            });
                        }
                    }
                }
            };
            new Thread(r).start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position,
                            long id) {
        // Repeats the adapter's filter so that the position maps to the same product. This relies
        // on DvdListContent not changing since the last refresh; the lock waits for a reload that
        // has emptied it to refill it.
        Intent intent = new Intent(getActivity(), DVDDetailActivity.class);
        // add extras
        Product clickedOn;
        synchronized (DvdListContent.class) {
            clickedOn = DvdListContent.getInstance(new MediaTypeDataSource(getActivity()))
                    .filterItems(null, null, null, new long[]{getArguments().getLong(ID)}, false, false, false, -1)
                    .get(position);
        }
        String ean = clickedOn.getEan();
        intent.putExtra("ean", ean);
        // start activity
        startActivity(intent);
    }

    private int listIndex;

    @Override
    public void onPause() {
        super.onPause();
        // save current position
        listIndex = listView.getFirstVisiblePosition();
        // Pairs with the registration in onResume.
        getActivity().getApplicationContext().unregisterReceiver(receiver);
    }
}
