/*
 * Lets the user pick a person from a list dialog, then loans the products checked in a list or
 * grid to that person or, through an extra first entry, returns them. The constructor hands over
 * the adapter, the list view and the action mode, and onCreate reads person ids from the
 * arguments. onCreateDialog reloads the shared person list from the database and builds the
 * choices. The click handler updates the adapter items, drops products that no longer belong in
 * the list, writes the loan to the database and ends the action mode.
 */
package ch.garrilin.barcodedvddb.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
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
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.PersonListContent;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("ValidFragment")
public class LoanDialogFragment extends DialogFragment {

	private View view;
	private ActionMode mode;
	private DVDArrayAdapter adapter;
	/**
	 * Ids from the "personlist" argument; when null, returned products are never taken out of the
	 * list.
	 */
	private long[] personIds;
	private String emptyPersonName;

	public LoanDialogFragment() {
	}
	
	public LoanDialogFragment(DVDArrayAdapter adapter, View view,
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
		personIds = getArguments().getLongArray("personlist");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.emptyPersonName = getActivity().getResources().getString(R.string.loaned_product_return_person_name);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		PersonListContent pc = PersonListContent.getInstance();
		
		PersonDataSource privateds = new PersonDataSource(getActivity());
		privateds.open();
		pc.removeAllItems();
		pc.addAllItems(privateds.getAll());
		privateds.close();
		
		final List<Person> personList = pc.getAllItems();
		// Pseudo person with id -1 inserted at index 0, so choice 0 is the return entry and every
		// other index matches the names array built below.
		Person emptyPerson = new Person(-1L);
		emptyPerson.setFirstName(emptyPersonName);
		personList.add(0, emptyPerson);
		String[] personNames = new String[personList.size()];
		for (int i = 0; i < personList.size(); i++) {
			Person p = personList.get(i);
			// Example: first name A with no second name gives "A"; with second name B it gives "A
			// B".
			StringBuilder sb = new StringBuilder(p.getFirstName());
			if(p.getSecondName()!=null) {
				sb.append(" ").append(p.getSecondName());
			}
			personNames[i] = sb.toString();
		}

		builder.setItems(personNames,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Person person = personList.get(which);
						List<Long> eanNumbers = new ArrayList<Long>();
						List<Product> toRemove = new ArrayList<Product>();
						// View positions are used for both getItemAtPosition and adapter.getItem,
						// so the view must be backed by this adapter in the same order.
						AbsListView av = (AbsListView) view;
						int count = 0;
						SparseBooleanArray checkedItems = null;
						// Count and checked positions come only from a ListView or GridView. For
						// any other view, count stays 0, no product changes, and the database call
						// below still runs with an empty list.
						if (view instanceof ListView) {
							ListView listView = (ListView) view;
							count = listView.getCount();
							checkedItems = listView.getCheckedItemPositions();
						} else if (view instanceof GridView) {
							GridView grid = (GridView) av;
							count = grid.getCount();
							checkedItems = grid.getCheckedItemPositions();
						}
						for (int i = 0; i < count; i++) {

							if (checkedItems != null && checkedItems.get(i)) {
								Product product = (Product) av
										.getItemAtPosition(i);
								eanNumbers.add(product.getEanNumber());
								// The return entry is recognized by its first name, and this
								// branch clears the loan fields of each checked product.
								if(person.getFirstName().equals(emptyPersonName)) {
									Product p = adapter.getItem(i);
									if(personIds != null) {
										// A product leaves the list when its loaner is one of the
										// given persons; for example, with ids {2, 4}, a product
										// loaned to person 4 is removed.
										for(Long personId : personIds) {
											if(p.getLoaner() != null && p.getLoaner().getId() == personId.longValue()) {
												toRemove.add(p);
												break;
											}
										}
									}
									else {
										p.setLoaned(false);
									}
									p.setLoaned(false);
									p.setLoaner(null);
									p.setLoanDate(null);
									p.setLoanDueDate(null);
								}
								else {

									Product item = adapter.getItem(i);
									item.setLoaned(true);
									Date currentDate = new Date(System.currentTimeMillis());
									item.setLoanDate(currentDate);
									item.setLoaner(person);
									// DAY_IN_MILLIS is a long, which keeps the product in long
									// range. Example: 14 max loan days puts the due date
									// 1,209,600,000 ms after now.
									item.setLoanDueDate(new Date(currentDate.getTime()+(person.getMaxLoanDays()*DateUtils.DAY_IN_MILLIS)));
								}
							}
						}
						// Removed products leave both the adapter and the shared product list,
						// which is keyed by EAN.
						DvdListContent dlc = DvdListContent.getInstance(new MediaTypeDataSource(getActivity()));
						for(Product p : toRemove) {
							adapter.remove(p);
							dlc.removeItem(p.getEan());
						}
						ProductDataSource ds = new ProductDataSource(
								getActivity());
						ds.open();
						// Persists for all checked EANs, including when the chosen person is the
						// return entry with id -1.
						ds.loanProductsToPerson(eanNumbers, person);
						ds.close();
						adapter.notifyDataSetChanged();
						// Ending the action mode closes the selection that the checked positions
						// came from.
						mode.finish();
					}
				});
		builder.setTitle(R.string.dialog_loan_entry);
		return builder.create();
	}

	public interface LoanDialogListener {
		public void callbackLoan(LoanDialogFragment dialog,
				ActionMode actionMode);
	}
}
