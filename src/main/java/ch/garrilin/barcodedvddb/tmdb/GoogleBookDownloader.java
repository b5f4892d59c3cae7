/*
 * Fetches a book through GoogleBooks, first looking up the book id from the EAN and keeping it
 * when none was given; returns null if that lookup finds none.
 */
package ch.garrilin.barcodedvddb.tmdb;

import ch.garrilin.barcodedvddb.googlebooks.GoogleBooks;
import ch.garrilin.barcodedvddb.googlebooks.model.Book;

public class GoogleBookDownloader {

	private String ean;
	private String bookId;

	public GoogleBookDownloader(String ean, String bookId) {
		this.ean = ean;
		this.bookId = bookId;
	}

	public Book download() {
		if (bookId == null) {
			bookId = GoogleBooks.getBookId(ean);
			if (bookId == null) {
				return null;
			}
		}
		return GoogleBooks.getBook(bookId);
	}

}
