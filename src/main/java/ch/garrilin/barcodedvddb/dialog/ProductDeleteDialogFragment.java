package ch.garrilin.barcodedvddb.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ActionMode;
import android.view.View;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.DVDArrayAdapter;

/**
 * Asks whether the checked products should be deleted. Yes hands over to the listener
 * (ListTabActivity), which reads the checked positions of the view, deletes and finishes the
 * action mode; no only finishes the action mode.
 */
@SuppressLint("ValidFragment")
public class ProductDeleteDialogFragment extends DialogFragment {

	private DVDArrayAdapter adapter;
	private View view;
	private ActionMode mode;
	private DeleteDialogListener listener;

	public ProductDeleteDialogFragment() {
	}

	/**
	 * The list or grid view, its adapter and the action mode are passed in directly, the arguments
	 * bundle cannot carry them.
	 */
	public ProductDeleteDialogFragment(DVDArrayAdapter adapter, View view,
			ActionMode mode) {
		this();
		this.adapter = adapter;
		this.view = view;
		this.mode = mode;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The callers invoke this before show(), so the listener is known even when the dialog
		// lives in a child fragment manager.
		listener = (DeleteDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_delete_entry)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								listener.deleteDialogDelete(
										ProductDeleteDialogFragment.this, mode);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								mode.finish();
							}
						});

		return builder.create();
	}

	/**
	 * The ListView or GridView whose checked items are deleted.
	 */
	public View getMyView() {
		return view;
	}

	public DVDArrayAdapter getAdapter() {
		return adapter;
	}

	public interface DeleteDialogListener {
		public void deleteDialogDelete(ProductDeleteDialogFragment fragment,
				ActionMode mode);
	}
}
