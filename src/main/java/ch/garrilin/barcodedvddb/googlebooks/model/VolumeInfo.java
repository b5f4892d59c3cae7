/*
 * Holds the descriptive data of one Google Books volume. Gson maps the JSON onto it by field name,
 * and ratingCount is the one field renamed through SerializedName. Nested lists and the ImageLink
 * object are kept as Gson builds them, and every getter and setter passes its field through
 * unchanged.
 */
package ch.garrilin.barcodedvddb.googlebooks.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target of the volumeInfo object. Fields missing in the response stay null or 0.
 */
public class VolumeInfo {

	private String title;
	private String subtitle;
	/**
	 * One name per entry, kept in the order of the response.
	 */
	private List<String> authors;
	private String publisher;
	/**
	 * As given by the API, e.g. "2008", "2008-05" or "2008-05-13".
	 */
	private String publishedDate;
	/**
	 * Null when the response has no page count.
	 */
	private Integer pageCount;
	private String mainCategory;
	private List<String> categories;
	/**
	 * A primitive double, so a missing rating reads as 0.0 and cannot be told apart from a real
	 * zero rating; pageCount uses Integer to keep that difference.
	 */
	private double averageRating;
	/**
	 * The JSON key is ratingsCount; without SerializedName Gson would look for ratingCount and the
	 * value would stay 0.
	 */
	@SerializedName("ratingsCount")
	private long ratingCount;
	private String language;
	/**
	 * Holds one URL per image size; null when the volume has no images, so callers of
	 * getImageLinks must check it before reading a size.
	 */
	private ImageLink imageLinks;
	private String description;
	private String infoLink;

	public VolumeInfo() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public List<String> getAuthors() {
		return authors;
	}

	public void setAuthors(List<String> authors) {
		this.authors = authors;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}

	public Integer getPageCount() {
		return pageCount;
	}

	public void setPageCount(Integer pageCount) {
		this.pageCount = pageCount;
	}

	public String getMainCategory() {
		return mainCategory;
	}

	public void setMainCategory(String mainCategory) {
		this.mainCategory = mainCategory;
	}

	public List<String> getCategories() {
		return categories;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public double getAverageRating() {
		return averageRating;
	}

	public void setAverageRating(double averageRating) {
		this.averageRating = averageRating;
	}

	public long getRatingCount() {
		return ratingCount;
	}

	public void setRatingCount(long ratingCount) {
		this.ratingCount = ratingCount;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public ImageLink getImageLinks() {
		return imageLinks;
	}

	public void setImageLinks(ImageLink imageLinks) {
		this.imageLinks = imageLinks;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInfoLink() {
		return infoLink;
	}

	public void setInfoLink(String infoLink) {
		this.infoLink = infoLink;
	}

	/**
	 * Lists every field except description; the nested ImageLink and the lists print through their
	 * own toString.
	 */
	@Override
	public String toString() {
		return "VolumeInfo [title=" + title + ", subtitle=" + subtitle
				+ ", authors=" + authors + ", publisher=" + publisher
				+ ", publishedDate=" + publishedDate + ", pageCount="
				+ pageCount + ", mainCategory=" + mainCategory
				+ ", categories=" + categories + ", averageRating="
				+ averageRating + ", ratingCount=" + ratingCount
				+ ", language=" + language + ", imageLinks=" + imageLinks
				+ ", infoLink=" + infoLink + "]";
	}
}
