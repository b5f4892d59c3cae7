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
import ch.garrilin.barcodedvddb.db.TagContent;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DialogFragment to show options to move a product into a different tag
 * It handles the user interaction and the database operations to alter the tag
 * relation
 * 
 */
@SuppressLint("ValidFragment")
public class MoveToTagFragment extends DialogFragment {

	/**
	 * Set only by the three-argument constructor; the save handler uses adapter, view and mode, so
	 * the dialog must be built through that constructor.
	 */
	private DVDArrayAdapter adapter;
	private View view;
	private ActionMode mode;

	private long[] tagIds;

	private Set<Tag> selectedTags = new HashSet<Tag>();

	/**
	 * Default constructor
	 */
	public MoveToTagFragment() {
	}

	/**
	 * Constructor that initializes all required objects
	 * 
	 * @param adapter
	 *            adapter to initialize
	 * @param view
	 *            view to get the movie list from *
	 * @param mode
	 *            the current action mode
	 */
	public MoveToTagFragment(DVDArrayAdapter adapter, View view, ActionMode mode) {
		// The save handler dereferences adapter, view and mode, so this is the constructor callers
		// must use.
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
		// read the tags for the selected products
		tagIds = getArguments().getLongArray("taglist");
	}

	/**
	 * Builds a string array with all tags to show.
	 * 
	 * @param savedInstanceState
	 *            saved instance state
	 * @return dialog with a choice to select where to move the selected
	 *         products.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final TagContent content = TagContent.getInstance();

		TagDataSource ds = new TagDataSource(getActivity());
		try {
			ds.open();
			// TagContent is a shared singleton, so it is emptied before refilling; otherwise every
			// dialog opening would append the tags again. Both happen under its lock, as a list's
			// filter loader may fill it at the same time.
			synchronized (content) {
				content.removeAllItems();
				content.addAllItems(ds.getAll());
			}
		} finally {
			ds.close();
		}

		final List<Tag> tagList = content.getAllItems();
		String[] tagNames = new String[tagList.size()];

		for (int i = 0; i < tagList.size(); ++i) {
			Tag t = tagList.get(i);
			tagNames[i] = t.getName();
		}

		// All tags start unchecked, matching the empty selectedTags set.
		boolean[] checkedItems = new boolean[tagNames.length];

		builder.setMultiChoiceItems(tagNames, checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if (isChecked) {
							// Index `which` is valid for tagList because tagNames was filled in
							// the same order.
							selectedTags.add(tagList.get(which));
						} else {
							selectedTags.remove(tagList.get(which));
						}
					}
				});

		builder.setPositiveButton(R.string.edit_button_save,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<Tag> myTagList = new ArrayList<Tag>(
								selectedTags.size());
						myTagList.addAll(selectedTags);

						AbsListView absListView = (AbsListView) view;
						int count = absListView.getCount();
						SparseBooleanArray checkedItemPositions = absListView
								.getCheckedItemPositions();

						List<String> eanList = new ArrayList<String>();
						Product product;

						List<Product> toRemove = new ArrayList<Product>();

						int tagIdsLength = 0;

						if (tagIds != null) {
							tagIdsLength = tagIds.length;
						}

						List<Long> tagIdList = new ArrayList<Long>(tagIdsLength);

						for (int i = 0; i < tagIdsLength; ++i) {
							if (myTagList.contains(new Tag(tagIds[i], null))) {
								tagIdList.add(tagIds[i]);
							}
						}

						// True only when a "taglist" argument was given and none of its ids ended
						// up in tagIdList; the moved products then leave the current list.
						boolean removeAll = (tagIds != null && tagIdList
								.isEmpty());

						TagDataSource tds = new TagDataSource(getActivity());
						tds.open();

						// The same position indexes both the list view and the adapter, so both
						// must hold the same products in the same order.
						for (int i = 0; i < count; ++i) {

							if (checkedItemPositions != null
									&& checkedItemPositions.get(i)) {

								product = (Product) absListView
										.getItemAtPosition(i);
								eanList.add(product.getEan());
								// save in list
								product.setTags(myTagList);

								// save in adapter
								adapter.getItem(i).setTags(myTagList);

								if (removeAll) {
									toRemove.add(adapter.getItem(i));
								}

								// update db directly
								tds.deleteTagRelation(product.getEan());

								for (Tag t : selectedTags) {
									tds.saveTagRelation(t, product.getEan());
								}

								// Runs after the relation changes so the full-text entry reflects
								// the new tags.
								tds.updateFtsFullinfo(product.getEan());
							}
						}

						tds.close();

						DvdListContent dvdList = DvdListContent
								.getInstance(new MediaTypeDataSource(
										getActivity()));

						// remove the selected items from the list
						for (Product p : toRemove) {
							adapter.remove(p);
							dvdList.removeItem(p.getEan());
						}

						// ensure the list view is consistent with the model
						adapter.notifyDataSetChanged();

						// Ends the selection mode now that its products have been handled.
						mode.finish();
					}
				});

		builder.setTitle(R.string.dialog_set_tags);

		return builder.create();
	}
}
