/*
 * Lets the user give one star rating to every product checked in a list, and applies it to the
 * list rows, the shared DvdListContent and the database. The constructor supplies the adapter, the
 * list view and the action mode. The rating bar only records the chosen value. The OK handler
 * reads the checked positions, writes the doubled rating to each product, drops rows that no
 * longer match an "onlyRating" argument, and then ends the action mode.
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
import android.widget.LinearLayout;
import android.widget.RatingBar;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.DVDArrayAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment for a rating. It handles the user interaction and the database
 * operations to alter the rating of the products
 */
@SuppressLint("ValidFragment")
public class RatingFragment extends DialogFragment {

	/**
	 * Rows that no longer match the rating filter are removed from this adapter, and it is then
	 * told to redraw.
	 */
	private DVDArrayAdapter adapter;
	/**
	 * Must be an AbsListView, since the OK handler casts it to read the count and the checked
	 * positions.
	 */
	private View view;
	private ActionMode mode;
	/**
	 * Star value in half steps from 0 to 5. It stays 0 if the user presses OK without touching the
	 * bar, and 0 is then saved.
	 */
	private float selectedRating = 0;

	public RatingFragment() {
	}

	/**
	 * Constructor that initializes the data adapter and the internal used view
	 * 
	 * @param adapter
	 *            adapter to initialize
	 * @param view
	 *            view to update after rating was changed
	 * @param mode
	 *            the current action mode
	 */
	public RatingFragment(DVDArrayAdapter adapter, View view, ActionMode mode) {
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
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Rating filter of the list on screen, on the doubled scale. It is -1 when the argument is
		// absent, which turns off the removal of rows below.
		final int showRating = getArguments().getInt("onlyRating", -1);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final RatingBar ratingBar = new RatingBar(getActivity());
		// Five stars with half steps give values from 0 to 5, which the OK handler doubles into
		// whole numbers from 0 to 10.
		ratingBar.setMax(5);
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(0.5f);
		ratingBar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				selectedRating = rating;
			}
		});

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(ratingBar);

		builder.setView(layout);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int value) {

						AbsListView absListView = ((AbsListView) view);
						int count = absListView.getCount();
						SparseBooleanArray checkedItemPositions = absListView
								.getCheckedItemPositions();

						List<Product> toRemove = new ArrayList<Product>();
						List<Long> eanNumbers = new ArrayList<Long>();

						DvdListContent content = DvdListContent
								.getInstance(new MediaTypeDataSource(
										getActivity()));

						for (int i = 0; i < count; ++i) {
							if (checkedItemPositions != null
									&& checkedItemPositions.get(i)) {
								Product product = (Product) absListView
										.getItemAtPosition(i);
								// The value is doubled so it fits a short: 3.5 stars becomes 7.
								// The same value goes to the shared DvdListContent copy of the
								// product.
								product.setRating((short) (selectedRating * 2));
								content.getItem(product.getEan()).setRating(
										(short) (selectedRating * 2));

								// Example: a list filtered to onlyRating 8 keeps a product rated 4
								// stars (8) but drops one changed to 3.5 stars (7).
								if (showRating > 0
										&& ((int) (selectedRating * 2) != showRating)) {
									toRemove.add(product);
								}

								eanNumbers.add(product.getEanNumber());
							}
						}

						// remove the selected items from the list
						for (Product p : toRemove) {
							// Removal waits until after the loop, since taking rows out earlier
							// would shift the positions still being checked.
							adapter.remove(p);
							content.removeItem(p.getEan());
						}

						ProductDataSource ds = new ProductDataSource(
								getActivity());

						ds.open();

						// A single call writes the new rating for all of the collected EAN
						// numbers.
						ds.rateProducts(eanNumbers,
								(short) (selectedRating * 2));

						ds.close();

						adapter.notifyDataSetChanged();
						mode.finish();
						di.dismiss();
					}
				});

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int value) {
						mode.finish();
						di.dismiss();
					}
				});

		builder.setTitle(R.string.menu_product_rating);

		return builder.create();
	}
}
