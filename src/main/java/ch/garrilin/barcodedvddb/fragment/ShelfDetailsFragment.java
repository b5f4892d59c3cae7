/*
 * Shows one shelf: its name in the header and the action bar subtitle, and a list of its products.
 * The shelf comes from ShelfContent using the id passed in the arguments under ID, once when the
 * fragment is created and again on every resume. refresh reloads every product into the shared
 * DvdListContent on a background thread under a lock on that class, then refills the adapter on
 * the UI thread with the products filtered to this shelf. Tapping a row opens the detail screen
 * for that product's EAN, and the first visible row is kept across pause and resume.
 */
package ch.garrilin.barcodedvddb.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.DVDDetailActivity;
import ch.garrilin.barcodedvddb.adapter.ShelfDetailProductAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfContent;
import ch.garrilin.barcodedvddb.model.Shelf;

/**
 * A fragment with detailed information about a shelf and its products.
 */
public class ShelfDetailsFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Argument key holding the shelf id as a long.
	 */
	public static final String ID = "ID";
	
	private Shelf shelf;
	private TextView shelfName;
	private View rootView;
	private ListView listView;
	/**
	 * First visible row saved in onPause and scrolled back to after each reload.
	 */
	private int listIndex;
	private ShelfDetailProductAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The shelf is looked up only for an id above zero; otherwise it stays null and refresh
		// does nothing.
		if (getArguments().containsKey(ShelfDetailsFragment.ID))
			// Load the shelf specified by the fragment
			// arguments.
			if (getArguments().getLong(ShelfDetailsFragment.ID) > 0)
				shelf = ShelfContent.getInstance().getItem(getArguments().getLong(ShelfDetailsFragment.ID));
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shelf_details, container, false);

        shelfName = (TextView)rootView.findViewById(R.id.shelfNameValue);
        listView = (ListView) rootView.findViewById(R.id.detailsProductList);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
      	listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
       	listView.setOnItemClickListener(this);
        // The first fill uses shelf.getId(), so the view needs a shelf found in onCreate.
        adapter = new ShelfDetailProductAdapter(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1,
                DvdListContent.getInstance(new MediaTypeDataSource(getActivity())).filterItems(null, null, new long[]{shelf.getId()}, null, false, false, false, -1));
    	listView.setAdapter(adapter);

    	refresh();
    	
        return rootView;
    }

    @Override
    public void onResume() {
    	super.onResume();
		// shelf's content can change... refresh it
    	shelf = ShelfContent.getInstance().getItem(getArguments().getLong(ShelfDetailsFragment.ID));
    	refresh();
    }
    
    private void refresh() {
    	if (shelf != null) {
	       	final ActionBar actionBar = getActivity().getActionBar();
			actionBar.setSubtitle(shelf.getName());

	 		// Reload products.
	 		shelfName.setText(shelf.getName());
			// Taken here, as the fragment can be detached before the thread below runs.
			final Context context = getActivity();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Holding the class lock keeps this reload, which first empties the shared
					// list, from overlapping other code that locks DvdListContent.
					synchronized (DvdListContent.class) {
				   		ProductDataSource productDataSource;
						productDataSource = new ProductDataSource(context);
						productDataSource.open();
						final DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(context));
				        content.removeAllItems();
				        content.addAllItems(productDataSource.getAll());
				        productDataSource.close();

						final Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.clear();
									// Filters the reloaded content to this shelf and restores the
									// saved scroll position.
									adapter.addAll(content.filterItems(null, null, new long[]{shelf.getId()}, null, false, false, false, -1));
									adapter.refreshSectionMapAndList();
									adapter.notifyDataSetChanged();
									listView.setSelectionFromTop(listIndex, 0); 
								}
							});
						}
					}
				}
			};
			Thread t = new Thread(r);
			t.start();
    	}
    }
	
	
    @Override
    public void onItemClick(final AdapterView<?> listView, final View view, final int position, final long id) {
        Intent intent;
        intent = new Intent(getActivity(), DVDDetailActivity.class);
        // Pass the product's EAN to the detail activity. The lock waits for a reload that has
        // emptied the shared list to refill it.
        synchronized (DvdListContent.class) {
            // The position is looked up in a list filtered the same way as the adapter's, so rows
            // line up as long as the shared content has not changed since the last fill.
            intent.putExtra("ean", DvdListContent.getInstance(new MediaTypeDataSource(getActivity()))
            		.filterItems(null, null, new long[]{getArguments().getLong(ShelfDetailsFragment.ID)}, null, false, false, false, -1).get(position).getEan());
        }
        // Start the Intent
        startActivity(intent);
    }


	@Override
	public void onPause() {
		super.onPause();
		// Saved here so refresh can scroll back to it after the next resume.
		listIndex = listView.getFirstVisiblePosition();
	}

}
