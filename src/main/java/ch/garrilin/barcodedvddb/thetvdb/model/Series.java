package ch.garrilin.barcodedvddb.thetvdb.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

// Field names match the element names of TheTVDB series XML
@Root(name = "Series", strict = false)
public class Series {
	/**
	 * Every element is optional. A missing one leaves numbers at 0 and strings null. Unknown
	 * elements are ignored.
	 */
	@Element(required = false)
	private long id;
	/**
	 * Lists are given as "|A|B|".
	 */
	@Element(required = false)
	private String Actors;
	@Element(required = false)
	private String Genre;
	@Element(required = false)
	private String IMDB_ID;
	/**
	 * The search response (GetSeries.php) names this element "language", the full series record
	 * "Language"; getLanguage returns whichever was given.
	 */
	@Element(required = false)
	private String language;
	@Element(required = false)
	private String Language;
	@Element(required = false)
	private String Overview;
	@Element(required = false)
	private double Rating;
	@Element(required = false)
	private long RatingCount;
	@Element(required = false)
	private int Runtime;
	/**
	 * Not the TheTVDB id (that is id), only given in the full series record.
	 */
	@Element(required = false)
	private long SeriesID;
	@Element(required = false)
	private String SeriesName;
	/**
	 * Image paths relative to the banners URL, e.g. "graphical/73739-g4.jpg".
	 */
	@Element(required = false)
	private String banner;
	@Element(required = false)
	private String fanart;
	@Element(required = false)
	private String poster;

	public Series() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getActors() {
		return Actors;
	}

	public void setActors(String actors) {
		Actors = actors;
	}

	public String getGenre() {
		return Genre;
	}

	public void setGenre(String genre) {
		Genre = genre;
	}

	public String getImdbId() {
		return IMDB_ID;
	}

	public void setImdbId(String imdbId) {
		IMDB_ID = imdbId;
	}

	public String getLanguage() {
		if (Language != null) {
			return Language;
		}
		return language;
	}

	public void setLanguage(String language) {
		Language = language;
	}

	public String getOverview() {
		return Overview;
	}

	public void setOverview(String overview) {
		Overview = overview;
	}

	public double getRating() {
		return Rating;
	}

	public void setRating(double rating) {
		Rating = rating;
	}

	public long getRatingCount() {
		return RatingCount;
	}

	public void setRatingCount(long ratingCount) {
		RatingCount = ratingCount;
	}

	public int getRuntime() {
		return Runtime;
	}

	public void setRuntime(int runtime) {
		Runtime = runtime;
	}

	public long getSeriesID() {
		return SeriesID;
	}

	public void setSeriesID(long seriesID) {
		SeriesID = seriesID;
	}

	public String getSeriesName() {
		return SeriesName;
	}

	public void setSeriesName(String seriesName) {
		SeriesName = seriesName;
	}

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public String getFanart() {
		return fanart;
	}

	public void setFanart(String fanart) {
		this.fanart = fanart;
	}

	public String getPoster() {
		return poster;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	@Override
	public String toString() {
		return "Series [id=" + id + ", SeriesName=" + SeriesName
				+ ", Language=" + getLanguage() + ", IMDB_ID=" + IMDB_ID
				+ ", Genre=" + Genre + ", Rating=" + Rating + ", RatingCount="
				+ RatingCount + ", Runtime=" + Runtime + ", SeriesID="
				+ SeriesID + ", banner=" + banner + ", poster=" + poster
				+ ", fanart=" + fanart + "]";
	}

}
