/*
 * Lets the user pick a media type and moves the products checked in a list or grid to it, both in
 * memory and in the database. onCreate loads the media type of the current tab from the "tabType"
 * argument, and onCreateDialog lists every media type except the "all" entry. The click handler
 * updates the view items, the adapter items and the shared product list. It then drops moved
 * products from a type-specific tab, saves the move, refreshes the activity's pager and ends the
 * action mode.
 */
package ch.garrilin.barcodedvddb.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.DVDArrayAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class MoveToMediaTypeFragment extends DialogFragment {

	private View view;
	private ActionMode mode;
	private DVDArrayAdapter adapter;
	private ListTabActivity activity;
	/**
	 * Media type of the tab the products are shown in; null until onCreate loads it.
	 */
	private MediaType current = null;

	public MoveToMediaTypeFragment() {
	}
	
	public MoveToMediaTypeFragment(DVDArrayAdapter adapter, View view,
			ActionMode mode, ListTabActivity activity) {
		this();
		this.adapter = adapter;
		this.view = view;
		this.mode = mode;
		this.activity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-created by the framework through the empty constructor, the dialog has no list, adapter
		// or action mode to act on, so it is closed.
		if (adapter == null) {
			dismiss();
		}
		Long mtId = getArguments().getLong("tabType");
		if (mtId != null) {
			MediaTypeDataSource mtds = new MediaTypeDataSource(getActivity());
			mtds.open();
			current = mtds.get(mtId);
			mtds.close();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		MediaTypeDataSource mtds = new MediaTypeDataSource(getActivity());
		mtds.open();
		final List<MediaType> mediaTypeList = mtds.getAll();
		mtds.close();
		// The entry with no product type and logo name "all" is left out of the names and then
		// taken out of mediaTypeList. This keeps both lists in the same order, so the clicked
		// index picks the right type.
		MediaType toRemove = null;
		
		List<String> mediaTypeNames = new ArrayList<String>();
		for(int i = 0; i < mediaTypeList.size(); i++) {
			MediaType mt = mediaTypeList.get(i);
			if (mt.getProductType()==null && 
				mt.getResourceLogoName() != null &&
				mt.getResourceLogoName().equals("all")){
				toRemove = mt;
			} else {
				mediaTypeNames.add(mt.getName());
			}
		}
		if (toRemove != null) {
			mediaTypeList.remove(toRemove);
		}

		builder.setItems(mediaTypeNames.toArray(new String[mediaTypeNames.size()]),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						MediaType mt = mediaTypeList.get(which);
						AbsListView av = (AbsListView) view;
						int count = av.getCount();
						SparseBooleanArray checkedItems = av
								.getCheckedItemPositions();
						List<Long> eanNumbers = new ArrayList<Long>();
						List<Product> toRemove = new ArrayList<Product>();
						Product product = null;

						DvdListContent dlc = DvdListContent.getInstance(new MediaTypeDataSource(getActivity()));
						for (int i = 0; i < count; i++) {

							if (checkedItems != null && checkedItems.get(i)) {
								product = (Product) av.getItemAtPosition(i);
								eanNumbers.add(product.getEanNumber());
								product.setMediaType(mt);

								// A product leaves the list only on a tab bound to one product
								// type (not the "all" tab), and only when the chosen type differs
								// from that tab's type.
								if (current != null && 
									current.getProductType() != null &&
									(current.getResourceLogoName()==null ||
									!current.getResourceLogoName().equals("all")) &&
									current.getId() != mt.getId()) {
									toRemove.add(product);
								}
								Product ap = adapter.getItem(i);
								ap.setMediaType(mt);
								// The shared product list is looked up by EAN, and the result is
								// used directly, so the product must be present there.
								dlc.getItem(product.getEan()).setMediaType(mt);
							}
						}
						
						for(Product p : toRemove) {
							adapter.remove(p);
						}
						
						ProductDataSource ds = new ProductDataSource(getActivity());
						ds.open();
						ds.moveProductsToMedia(eanNumbers, mt);
						ds.close();
						// Refreshes the activity's pager once the database holds the new types.
						activity.refreshPagerAdapter();
						mode.finish();
					}
				});
		builder.setTitle(R.string.dialog_move_to_mediatype);
		return builder.create();
	}
}
