/*
 * Shows one person's name, e-mail, phone and maximum loan days, together with the products the
 * filter returns for that person's ID, and opens a product's detail screen when one is clicked.
 * The person is looked up in the shared person list by the ID argument, first in onCreate and
 * again in onResume. onCreateView inflates the views and builds the product adapter, then refresh
 * fills the fields. refresh reloads all products into the shared DvdListContent on a background
 * thread while holding a lock on that class, then refills the adapter on the UI thread and scrolls
 * back to the position saved in onPause. A click is mapped to its product by repeating the same
 * filter under the same lock.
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
import ch.garrilin.barcodedvddb.adapter.PersonDetailProductAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.PersonListContent;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.model.Person;

/**
 * A fragment showing the details of a single person together with the
 * products loaned to that person.
 */
public class PersonDetailsFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * The fragment argument representing the item ID that this fragment represents.
	 */
	public static final String ID = "ID";

	/**
	 * The person this fragment is presenting.
	 */
	private Person person;
	private PersonDetailProductAdapter adapter;

	private ListView listView;

	private TextView name;

	private TextView mail;

	private TextView phone;

	private TextView loandays;

	private View rootView;
	private int listIndex;
	
	@Override
	public void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a positive ID the person stays null, so refresh leaves every field and the
		// product list untouched.
		if (getArguments().containsKey(ID) && getArguments().getLong(ID) > 0) {
			person = PersonListContent.getInstance().getItem(getArguments().getLong(ID));
		}

	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_person_details, container, false);

		name = (TextView) rootView.findViewById(R.id.personNameValue);
		mail = (TextView) rootView.findViewById(R.id.personMailValue);
		phone = (TextView) rootView.findViewById(R.id.personPhoneValue);
		loandays = (TextView) rootView.findViewById(R.id.personMaxLoanDaysValue);

		listView = (ListView) rootView.findViewById(R.id.detailsProductList);
		listView.setFastScrollEnabled(true);
		listView.setFastScrollAlwaysVisible(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setDrawSelectorOnTop(true);
		listView.setOnItemClickListener(this);
		// Fills the list right away from the shared content as it is now, filtered by the ID
		// argument; refresh replaces these items once its reload finishes.
		adapter = new PersonDetailProductAdapter(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				android.R.id.text1,
				DvdListContent.getInstance(new MediaTypeDataSource(getActivity())).filterItems(null, new long[]{getArguments().getLong(ID)}, null, null, false, false, false, -1));
				listView.setAdapter(adapter);
				refresh();
				return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Looked up again on each resume so the fields follow the current entry in the shared
		// person list.
		person = PersonListContent.getInstance().getItem(getArguments().getLong(ID));
		refresh();
	}

	private void refresh() {
		if (person != null) {
			if (person.getFirstName() != null) {
				// A space and the second name are appended only when a second name is present;
				// without a first name, neither the name text nor the subtitle is set.
				StringBuilder sb = new StringBuilder(person.getFirstName().trim());
				if (person.getSecondName() != null) {
					sb.append(" ");
					sb.append(person.getSecondName().trim());
				}
				name.setText(sb.toString());
				ActionBar actionBar = getActivity().getActionBar();
				actionBar.setSubtitle(sb.toString());
			}
			mail.setText(person.geteMailAddress());
			phone.setText(person.getPhoneNumber());
			loandays.setText(person.getMaxLoanDays() + "");
			// Taken here, as the fragment can be detached before the thread below runs.
			final Context context = getActivity();
			// Reload the products in the background, then update the list on the UI thread
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// Held for the whole reload, because removeAllItems leaves the shared content
					// empty until addAllItems runs; onItemClick takes the same lock before reading
					// it.
					synchronized (DvdListContent.class) {
						ProductDataSource dataSource = new ProductDataSource(context);
						dataSource.open();
						final DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(context));
						content.removeAllItems();
						content.addAllItems(dataSource.getAll());
						dataSource.close();
						Activity activity = getActivity();
						// Null once the fragment is detached; the reload has still completed, and
						// only the list update is skipped.
						if (activity == null) {
							return;
						}
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								adapter.clear();
								adapter.addAll(content.filterItems(null, new long[]{person.getId()}, null, null, false, false, false, -1));
								adapter.refreshSectionMapAndList();
								adapter.notifyDataSetChanged();
								// listIndex is the first visible row saved in onPause, so the list
								// returns to where it was.
								listView.setSelectionFromTop(listIndex, 0);
							}
						});
					}
				}
			};
			new Thread(r).start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Intent detailIntent = new Intent(getActivity(), DVDDetailActivity.class);
		// The click position is mapped by filtering again with the same arguments the adapter
		// uses, so both must keep the same order. The lock waits for a reload that has emptied
		// the shared content to refill it.
		synchronized (DvdListContent.class) {
			detailIntent.putExtra("ean", DvdListContent.getInstance(new MediaTypeDataSource(getActivity())).filterItems(null, new long[]{person.getId()}, null, null, false, false, false, -1).get(position).getEan());
		}
		startActivity(detailIntent);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Kept for refresh, which scrolls back to this row after refilling the list.
		listIndex = listView.getFirstVisiblePosition();
	}
}
