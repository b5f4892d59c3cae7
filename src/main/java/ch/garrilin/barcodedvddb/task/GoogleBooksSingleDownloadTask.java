/*
 * Background task that fills in book data from Google Books for one stored product, found by the
 * key in params[0]. It does this only when the product's dontQuery flag is false, and sets that
 * flag first. It looks up a volume id by the product's EAN, fetches the Book for it, stores the id
 * on the product and saves both records. A true result makes onPostExecute restart the calling
 * activity with its own intent so that the new data is shown.
 */
package ch.garrilin.barcodedvddb.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import ch.garrilin.barcodedvddb.db.BooksDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.googlebooks.GoogleBooks;
import ch.garrilin.barcodedvddb.googlebooks.model.Book;
import ch.garrilin.barcodedvddb.model.Product;

public class GoogleBooksSingleDownloadTask extends AsyncTask<String, Void, Boolean> {

	private Activity context;

	public GoogleBooksSingleDownloadTask(final Activity context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		ProductDataSource pds = new ProductDataSource(context);
		BooksDataSource bds = new BooksDataSource(context);
		// The finally closes both data sources on every exit, including the early returns.
		try {
			bds.open();
			pds.open();
			Product p = pds.get(params[0]);
			Log.d("GoogleBooks", p.toString());
			if (!p.isDontQuery()) {
				p.setDontQuery(true);
				Log.d("GoogleBooks", "Download id for book " + p.getTitle() + " with ISBN " + p.getEan());
				String id = GoogleBooks.getBookId(p.getEan());
				// The product is saved even without an id, so the set dontQuery flag keeps it from
				// being queried again.
				if (id == null) {
					Log.d("GoogleBooks", "No id found");
					p.setTitle(null);
					pds.addOrUpdate(p);
					return false;
				} else {
					Log.d("GoogleBooks", "Id " + id + " found");
					Book item = GoogleBooks.getBook(id);
					if (item != null) {
						Log.d("GoogleBooks", item.toString());
						p.setBookId(id);
						p.setTitle(null);
						pds.addOrUpdate(p);
						bds.addOrUpdate(item);
						return true;
					} else {
						// Nothing is saved here, so the dontQuery change is not stored and a later
						// run tries again.
						return false;
					}
				}
			}
		} finally {
			bds.close();
			pds.close();
		}
		// Reached when the product was already marked dontQuery.
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Skipped when the activity is already finishing.
		if (result && context != null && !context.isFinishing()) {
			Intent i = context.getIntent();
			context.startActivity(i);
			context.finish();
		}
	}
}
