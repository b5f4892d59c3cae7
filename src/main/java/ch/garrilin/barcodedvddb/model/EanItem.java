package ch.garrilin.barcodedvddb.model;

/**
 * One search hit: an EAN and the title found for it.
 */
public class EanItem {

	private String ean;
	private String title;

	public EanItem(String ean, String title) {
		this.ean = ean;
		this.title = title;
	}

	public String getEan() {
		return this.ean;
	}

	public String getTitle() {
		return this.title;
	}

	@Override
	public String toString() {
		return "EanItem [ean=" + this.ean + ", title=" + this.title + "]";
	}
}
