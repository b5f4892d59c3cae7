/*
 * Shows the metadata of one stored book in an inflated layout. When the view is created, the book
 * is looked up by the "bookId" argument through a data source that is opened and closed around
 * that single lookup. Each text field is then filled from the book's volume info. A value that is
 * null or empty (for the page count, null or zero) hides both the field and its heading view, so
 * only present values show. If no book is found, the layout is returned exactly as inflated.
 */
package ch.garrilin.barcodedvddb.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.BooksDataSource;
import ch.garrilin.barcodedvddb.googlebooks.model.Book;
import ch.garrilin.barcodedvddb.googlebooks.model.VolumeInfo;

public class BookDetailFragment extends Fragment {
	private View rootView;
	private Book book;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_book_details, container, false);
		// refreshData finds every view through rootView, so it must run after rootView is
		// assigned.
		refreshData();
		return rootView;
	}
	
	private void refreshData() {
		// Retrieve metadata:
		BooksDataSource bds = new BooksDataSource(getActivity());
		bds.open();
		// The arguments must be set and should hold "bookId"; DetailsPagerAdapter.getItem puts the
		// book's details identifier there.
		this.book = bds.get(getArguments().getString("bookId"));
		bds.close();
		
		if (book != null) {
			VolumeInfo info = book.getVolumeInfo();
			TextView title = (TextView) rootView.findViewById(R.id.book_title);
			title.setText(info.getTitle());
			
			TextView subTitle = (TextView) rootView.findViewById(R.id.book_subtitle);
			if (info.getSubtitle() != null && !info.getSubtitle().isEmpty()) {
				subTitle.setText(info.getSubtitle());
			} else {
				subTitle.setVisibility(View.GONE);
				// The heading view is hidden together with its value, so no label is left standing
				// without text.
				rootView.findViewById(R.id.book_title_subtitle).setVisibility(View.GONE);
			}
			
			TextView desc = (TextView) rootView.findViewById(R.id.book_description);
			if (info.getDescription() != null && !info.getDescription().isEmpty()) {
				desc.setText(info.getDescription());
			} else {
				desc.setVisibility(View.GONE);
				rootView.findViewById(R.id.book_title_description).setVisibility(View.GONE);
				// This frame is null-checked because findViewById returns null when the inflated
				// layout has no view with this id.
				View bookDescriptionFrame = rootView.findViewById(R.id.book_description_frame);
				if (bookDescriptionFrame != null) {
					bookDescriptionFrame.setVisibility(View.GONE);
				}
			}
			
			TextView genre = (TextView) rootView.findViewById(R.id.book_genre);
			if (info.getMainCategory() != null && !info.getMainCategory().isEmpty()) {
				genre.setText(info.getMainCategory());
			} else {
				genre.setVisibility(View.GONE);
				rootView.findViewById(R.id.book_title_genre).setVisibility(View.GONE);
			}
			
			TextView authors = (TextView) rootView.findViewById(R.id.book_authors);
			// The authors are joined with " / ", for example ["A", "B"] gives "A / B". A null or
			// empty list leaves the builder empty, which hides the field below.
			boolean first = true;
			StringBuilder sb = new StringBuilder();
			if (info.getAuthors() != null) {
				for (String author : info.getAuthors()) {
					if (first) {
						first = false;
					} else {
						sb.append(" / ");
					}
					sb.append(author);
				}
			}
			if (sb.toString().isEmpty()) {
				authors.setVisibility(View.GONE);
				rootView.findViewById(R.id.book_title_authors).setVisibility(View.GONE);
			} else {
				authors.setText(sb.toString());
			}
			
			TextView language = (TextView) rootView.findViewById(R.id.book_language);
			if (info.getLanguage() != null && !info.getLanguage().isEmpty()) {
				language.setText(info.getLanguage());
			} else {
				language.setVisibility(View.GONE);
				rootView.findViewById(R.id.book_title_language).setVisibility(View.GONE);
			}
			
			TextView pageCount = (TextView) rootView.findViewById(R.id.book_pagecount);
			// getPageCount returns a boxed value, so it is checked for null before the comparison
			// unboxes it. A page count of zero is treated as unknown.
			if (info.getPageCount() != null && info.getPageCount() != 0) {
				// Appending "" turns the number into text. setText(int) would read the number as a
				// string resource id.
				pageCount.setText(info.getPageCount() + "");
			} else {
				pageCount.setVisibility(View.GONE);
				rootView.findViewById(R.id.book_title_pagecount).setVisibility(View.GONE);
			}
			
			TextView publisher = (TextView) rootView.findViewById(R.id.book_publisher);
			if (info.getPublisher() != null && !info.getPublisher().isEmpty()) {
				publisher.setText(info.getPublisher());
			} else {
				publisher.setVisibility(View.GONE);
				rootView.findViewById(R.id.book_title_publisher).setVisibility(View.GONE);
			}
		}
	}
}
