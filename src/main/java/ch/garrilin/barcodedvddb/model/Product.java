/*
 * Holds one catalogue entry keyed by an EAN stored as a long. It also records where the entry sits
 * (shelf, category), its loan state with borrower and dates, and ids from external movie, TV, book
 * and music lookups. User data such as notes, tags, rating and purchase date sits here too. The
 * constructors chain, each adding one argument to the one before. getEan restores the 13-digit
 * text form. hashCode uses only the EAN, while equals also compares the title and product type.
 */
package ch.garrilin.barcodedvddb.model;

import java.util.Date;
import java.util.List;

/**
 * Represents a Product with all parameters.
 * 
 */
public class Product implements Model {

	/**
	 * Stored as a number, so the barcode's leading zeros are lost; getEan pads them back.
	 */
	private long ean;
	private String title;
	private MediaType mediaType;
	private Shelf shelf;
	/**
	 * A separate flag: setting loaner or the loan dates does not change it.
	 */
	private boolean isLoaned;
	private Person loaner;
	private Category category;
	private Date loanDate;
	private Date loanDueDate;
	/**
	 * tmdbId, theTvDbId, theTvDbSeasonNumber, bookId and musicBrainzReleaseId are nullable and are
	 * cleared together by resetDetailsIdentifier; imdbId is not.
	 */
	private Long tmdbId;
	private String imdbId;
	private String bookId;
	private Long theTvDbId;
	private Integer theTvDbSeasonNumber;
	private boolean isTvSeriesOrCollection;
	private boolean isTvShow;
	private Date tmdbQueryTimestamp;
	private boolean tmdbForceQuery;
	private boolean dontQuery;
	private String musicBrainzReleaseId;
	private String galleryImageUrl;
	private String notes;
	/**
	 * getTags returns this list itself, so changes made through it change this product.
	 */
	private List<Tag> tags;
	private short rating;
	private Date created;
	private Date purchased;
	private float prize;

	/**
	 * Every other constructor ends here through this(...), so only ean is required. All other
	 * fields keep Java defaults: null, false or 0.
	 */
	public Product(long ean) {
		this.ean = ean;
	}

	public Product(long ean, String title) {
		this(ean);
		this.title = title;
	}

	public Product(long ean, String title, MediaType mediaType) {
		this(ean, title);
		this.mediaType = mediaType;
	}

	public Product(long ean, String title, MediaType mediaType, Shelf shelf) {
		this(ean, title, mediaType);
		this.shelf = shelf;
	}

	/**
	 * Sets loaner but leaves isLoaned false, so the flag must be set on its own.
	 */
	public Product(long ean, String title, MediaType mediaType, Shelf shelf, Person loaner) {
		this(ean, title, mediaType, shelf);
		this.loaner = loaner;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public MediaType getMediaType() {
		return this.mediaType;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Pads the numeric EAN with leading zeros to 13 characters, e.g. 12345 becomes
	 * "0000000012345". A value that already has 13 or more digits comes back unchanged.
	 */
	public String getEan() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.ean);
		if (sb.length() < 13) {
			// Each pass inserts one '0' at the front. Counting i from the current length up to 13
			// inserts exactly 13 minus that length zeros.
			for (int i = sb.length(); i < 13; i++) {
				sb.insert(0, '0');
			}
		}
		return sb.toString();
	}

	public void setEan(long ean) {
		this.ean = ean;
	}

	/**
	 * Raw numeric form without padding, e.g. 12345 rather than "0000000012345".
	 */
	public long getEanNumber() {
		return this.ean;
	}

	public boolean isLoaned() {
		return this.isLoaned;
	}

	public void setLoaned(boolean isLoaned) {
		this.isLoaned = isLoaned;
	}

	public Shelf getShelf() {
		return this.shelf;
	}

	public void setShelf(Shelf shelf) {
		this.shelf = shelf;
	}

	public Person getLoaner() {
		return this.loaner;
	}

	public void setLoaner(Person loaner) {
		this.loaner = loaner;
	}

	public Category getCategory() {
		return this.category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public Date getLoanDate() {
		return this.loanDate;
	}

	public void setLoanDate(Date loanDate) {
		this.loanDate = loanDate;
	}

	public Date getLoanDueDate() {
		return this.loanDueDate;
	}

	public void setLoanDueDate(Date loanDueDate) {
		this.loanDueDate = loanDueDate;
	}

	public Long getTmdbId() {
		return this.tmdbId;
	}

	public void setTmdbId(Long tmdbId) {
		this.tmdbId = tmdbId;
	}

	public String getImdbId() {
		return this.imdbId;
	}

	public void setImdbId(String imdbId) {
		this.imdbId = imdbId;
	}

	public Date getTmdbQueryTimestamp() {
		return this.tmdbQueryTimestamp;
	}

	public void setTmdbQueryTimestamp(Date tmdbQueryTimestamp) {
		this.tmdbQueryTimestamp = tmdbQueryTimestamp;
	}

	public boolean isTvSeriesOrCollection() {
		return this.isTvSeriesOrCollection;
	}

	public void setTvSeriesOrCollection(boolean isTvSeriesOrCollection) {
		this.isTvSeriesOrCollection = isTvSeriesOrCollection;
	}

	public boolean isTmdbForceQuery() {
		return this.tmdbForceQuery;
	}

	public void setTmdbForceQuery(boolean tmdbForceQuery) {
		this.tmdbForceQuery = tmdbForceQuery;
	}

	public Long getTheTvDbId() {
		return this.theTvDbId;
	}

	public void setTheTvDbId(Long theTvDbId) {
		this.theTvDbId = theTvDbId;
	}

	public boolean isTvShow() {
		return this.isTvShow;
	}

	public void setTvShow(boolean isTvShow) {
		this.isTvShow = isTvShow;
	}

	public Integer getTheTvDbSeasonNumber() {
		return this.theTvDbSeasonNumber;
	}

	public void setTheTvDbSeasonNumber(Integer theTvDbSeasonNumber) {
		this.theTvDbSeasonNumber = theTvDbSeasonNumber;
	}

	public String getBookId() {
		return this.bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public boolean isDontQuery() {
		return this.dontQuery;
	}

	public void setDontQuery(boolean dontQuery) {
		this.dontQuery = dontQuery;
	}

	public String getGalleryImageUrl() {
		return this.galleryImageUrl;
	}

	public void setGalleryImageUrl(String galleryImageUrl) {
		this.galleryImageUrl = galleryImageUrl;
	}

	@Override
	public String toString() {
		return "Product [ean=" + this.ean + ", title=" + this.title + ", mediaType=" + this.mediaType + ", shelf=" + this.shelf + ", isLoaned=" + this.isLoaned + ", loaner=" + this.loaner + ", category=" + this.category + ", loanDate=" + this.loanDate + ", loanDueDate=" + this.loanDueDate + ", tmdbId=" + this.tmdbId + ", imdbId=" + this.imdbId + ", theTvDbId=" + this.theTvDbId + ", theTvDbSeasonNumber=" + this.theTvDbSeasonNumber + ", tmdbQueryTimestamp=" + this.tmdbQueryTimestamp + ", isTvSeriesOrCollection=" + this.isTvSeriesOrCollection + ", isTvShow=" + this.isTvShow + ", tmdbForceQuery=" + this.tmdbForceQuery + ", bookId=" + this.bookId + ", dontQuery=" + this.dontQuery + ", galleryImageUrl=" + this.galleryImageUrl + ", notes=" + this.notes + ", tags=" + this.tags + ", musicBrainzReleaseId=" + this.musicBrainzReleaseId + ", rating=" + this.rating + ", created=" + this.created + ", purchased=" + this.purchased + ", prize=" + this.prize + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit EAN into an int the way Long.hashCode does. equals requires equal EANs,
		// so products that are equal always share a hash.
		result = prime * result + (int) (this.ean ^ (this.ean >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof rather than a class comparison, so an instance of a Product subclass can
		// equal a Product.
		if (!(obj instanceof Product))
			return false;
		Product other = (Product) obj;
		// Requires the same EAN, then the same title, then media types with the same ProductType.
		// For example, one EAN with one title recorded once as DVD and once as BD gives two
		// unequal products.
		if (this.ean != other.ean)
			return false;
		else if (!this.title.equals(other.title))
			return false;
		else if (this.mediaType.getProductType() != other.mediaType.getProductType())
			return false;
		return true;
	}

	/**
	 * Clears the ids filled by external lookups. imdbId, the query timestamp and the query flags
	 * are left untouched.
	 */
	public void resetDetailsIdentifier() {
		this.tmdbId = null;
		this.theTvDbId = null;
		this.theTvDbSeasonNumber = null;
		this.bookId = null;
		this.musicBrainzReleaseId = null;
	}

	public String getNotes() {
		return this.notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public List<Tag> getTags() {
		return this.tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

	public String getMusicBrainzReleaseId() {
		return this.musicBrainzReleaseId;
	}

	public void setMusicBrainzReleaseId(String musicBrainzReleaseId) {
		this.musicBrainzReleaseId = musicBrainzReleaseId;
	}

	public short getRating() {
		return this.rating;
	}

	public void setRating(short rating) {
		this.rating = rating;
	}

	public float getPrize() {
		return this.prize;
	}

	public void setPrize(float prize) {
		this.prize = prize;
	}

	public Date getCreated() {
		return this.created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getPurchased() {
		return this.purchased;
	}

	public void setPurchased(Date purchased) {
		this.purchased = purchased;
	}
}
