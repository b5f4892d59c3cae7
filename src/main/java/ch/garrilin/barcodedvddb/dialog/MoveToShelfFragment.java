/*
 * Lets the user pick a shelf, or an extra first entry meaning no shelf, and assigns the products
 * checked in a list or grid to it. onCreate reads shelf ids from the "shelflist" argument, and
 * onCreateDialog reloads the shared shelf list and builds the choices. The click handler updates
 * the view and adapter items, then removes products that no longer match those shelf ids from the
 * adapter and the shared product list. Finally it saves the move and ends the action mode.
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
import android.widget.GridView;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.DVDArrayAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfContent;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Shelf;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class MoveToShelfFragment extends DialogFragment {

	private View view;
	private ActionMode mode;
	private DVDArrayAdapter adapter;
	/**
	 * When null, no product is taken out of the list.
	 */
	private long[] shelveIds;
	private String emptyShelfName;

	public MoveToShelfFragment() {
	}

	public MoveToShelfFragment(DVDArrayAdapter adapter, View view,
			ActionMode mode) {
		this();
		this.adapter = adapter;
		this.view = view;
		this.mode = mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-created by the framework through the empty constructor, the dialog has no list, adapter
		// or action mode to act on, so it is closed.
		if (adapter == null) {
			dismiss();
		}
		shelveIds = getArguments().getLongArray("shelflist");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		emptyShelfName = getActivity().getResources().getString(R.string.no_shelf_name);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ShelfContent sc = ShelfContent.getInstance();

		ShelfDataSource privateds = new ShelfDataSource(getActivity());
		privateds.open();
		sc.removeAllItems();
		sc.addAllItems(privateds.getAll());
		privateds.close();

		final List<Shelf> shelfList = sc.getAllItems();
		// Pseudo shelf with id -1 at index 0, so choice 0 means no shelf and the names array stays
		// aligned with shelfList.
		Shelf emptyShelf = new Shelf();
		emptyShelf.setId(-1L);
		emptyShelf.setName(emptyShelfName);
		shelfList.add(0, emptyShelf);
		String[] shelfNames = new String[shelfList.size()];
		for (int i = 0; i < shelfList.size(); i++) {
			Shelf s = shelfList.get(i);
			shelfNames[i] = s.getName();
		}

		builder.setItems(shelfNames,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Shelf shelf = shelfList.get(which);
						int count = 0;
						SparseBooleanArray checkedItems = null;
						AbsListView av = (AbsListView) view;
						// Only a ListView or GridView supplies a count and checked positions. With
						// any other view nothing changes, and an empty EAN list is saved.
						if (view instanceof ListView) {
							ListView listView = (ListView) view;
							count = listView.getCount();
							checkedItems = listView.getCheckedItemPositions();
						} else if (view instanceof GridView) {
							GridView grid = (GridView) av;
							count = grid.getCount();
							checkedItems = grid.getCheckedItemPositions();
						}
						List<Long> eanNumbers = new ArrayList<Long>();
						List<Product> toRemove = new ArrayList<Product>();
						for (int i = 0; i < count; i++) {

							if (checkedItems != null && checkedItems.get(i)) {
								Product product = (Product) av
										.getItemAtPosition(i);
								eanNumbers.add(product.getEanNumber());
								// The no-shelf entry is recognized by its name.
								if (shelf.getName().equals(emptyShelfName)) {
									Product p = adapter.getItem(i);
									// With shelf ids given, only products on one of those shelves
									// lose their shelf in memory and leave the list. Other
									// products keep their shelf in memory, though their EAN still
									// goes to moveProductsToShelf.
									if (shelveIds != null) {
										for (Long shelfId : shelveIds) {
											if (p.getShelf() != null
													&& p.getShelf().getId() == shelfId
															.longValue()) {
												p.setShelf(null);
												toRemove.add(p);
												product.setShelf(null);
												break;
											}
										}
									} else {
										p.setShelf(null);
										product.setShelf(null);
									}
								} else {
									product.setShelf(shelf);
									Product ap = adapter.getItem(i);
									ap.setShelf(shelf);
									// Example: with shelf ids {3, 5}, moving to shelf 7 removes
									// the product from the list, while moving to shelf 5 keeps it.
									boolean remove = true;
									if (shelveIds != null) {
										for (long shelfId : shelveIds) {
											if (shelf.getId() == shelfId) {
												remove = false;
											}
										}
										if (remove) {
											toRemove.add(adapter.getItem(i));
										}
									}
								}
							}
						}
						
						DvdListContent dlc = DvdListContent.getInstance(new MediaTypeDataSource(getActivity()));
						for(Product p : toRemove) {
							adapter.remove(p);
							dlc.removeItem(p.getEan());
						}
						
						ProductDataSource ds = new ProductDataSource(
								getActivity());
						ds.open();
						// Persists the chosen shelf for every checked EAN, including when it is
						// the id -1 entry.
						ds.moveProductsToShelf(eanNumbers, shelf);
						ds.close();
						adapter.notifyDataSetChanged();
						mode.finish();
					}
				});
		builder.setTitle(R.string.dialog_move_to_shelf);
		return builder.create();
	}
}
