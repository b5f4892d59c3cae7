/*
 * Holds one episode as the Simple XML framework reads it. strict = false lets unknown elements be
 * skipped, and every field is optional, so an absent element leaves a primitive at 0 and a string
 * at null. Getters and setters expose the fields under camel-case names, and toString lists every
 * field.
 */
package ch.garrilin.barcodedvddb.thetvdb.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

// Field names match the element names of TheTVDB episode XML
@Root(name = "Episode", strict = false)
public class Episode {
	/**
	 * Numeric fields are primitives, so a missing element and a real zero look the same; an id of
	 * 0 may mean the element was absent.
	 */
	@Element(required = false)
	private long id;
	/**
	 * The DVD position fields are kept as raw text, so callers must parse them themselves.
	 */
	@Element(required = false)
	private String DVD_chapter;
	@Element(required = false)
	private String DVD_discid;
	@Element(required = false)
	private String DVD_season;
	@Element(required = false)
	private String DVD_episodenumber;
	/**
	 * EpisodeNumber and SeasonNumber are ints, so the XML must hold integer text for them to be
	 * read.
	 */
	@Element(required = false)
	private int EpisodeNumber;
	@Element(required = false)
	private String EpisodeName;
	@Element(required = false)
	private String IMDB_ID;
	@Element(required = false)
	private String Language;
	@Element(required = false)
	private String Overview;
	/**
	 * Rating is a double and RatingCount is a long; both stay 0 when their element is missing.
	 */
	@Element(required = false)
	private double Rating;
	@Element(required = false)
	private long RatingCount;
	@Element(required = false)
	private int SeasonNumber;
	@Element(required = false)
	private String filename;
	@Element(required = false)
	private long seasonid;
	@Element(required = false)
	private long seriesid;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getEpisodeNumber() {
		return EpisodeNumber;
	}

	public void setEpisodeNumber(int episodeNumber) {
		EpisodeNumber = episodeNumber;
	}

	public String getEpisodeName() {
		return EpisodeName;
	}

	public void setEpisodeName(String episodeName) {
		EpisodeName = episodeName;
	}

	public String getLanguage() {
		return Language;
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

	public int getSeasonNumber() {
		return SeasonNumber;
	}

	public void setSeasonNumber(int seasonNumber) {
		SeasonNumber = seasonNumber;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getSeasonId() {
		return seasonid;
	}

	public void setSeasonid(long seasonid) {
		this.seasonid = seasonid;
	}

	public long getSeriesId() {
		return seriesid;
	}

	public void setSeriesId(long seriesId) {
		this.seriesid = seriesId;
	}

	/**
	 * These accessors map the underscore-named DVD and IMDB fields to camel-case names; parsing
	 * fills the annotated fields directly, not through these methods.
	 */
	public String getDvdChapter() {
		return DVD_chapter;
	}

	public void setDvdChapter(String dVDChapter) {
		DVD_chapter = dVDChapter;
	}

	public String getDvdDiscId() {
		return DVD_discid;
	}

	public void setDvdDiscId(String dVDDiscId) {
		DVD_discid = dVDDiscId;
	}

	public String getDvdSeason() {
		return DVD_season;
	}

	public void setDvdSeason(String dVDSeason) {
		DVD_season = dVDSeason;
	}

	public String getDvdEpisodeNumber() {
		return DVD_episodenumber;
	}

	public void setDvdEpisodenumber(String dVDEpisodenumber) {
		DVD_episodenumber = dVDEpisodenumber;
	}

	public String getImdbId() {
		return IMDB_ID;
	}

	public void setImdbId(String iMDBId) {
		IMDB_ID = iMDBId;
	}

	@Override
	public String toString() {
		// Absent strings print as null and absent numbers as 0, so this output cannot tell a
		// missing numeric element from a zero.
		return "Episode [id=" + id + ", EpisodeNumber=" + EpisodeNumber
				+ ", EpisodeName=" + EpisodeName + ", Language=" + Language
				+ ", Overview=" + Overview + ", Rating=" + Rating
				+ ", RatingCount=" + RatingCount + ", SeasonNumber="
				+ SeasonNumber + ", filename=" + filename + ", seasonid="
				+ seasonid + ", seriesid=" + seriesid + ", DVD_chapter="
				+ DVD_chapter + ", DVD_discid=" + DVD_discid + ", DVD_season="
				+ DVD_season + ", DVD_episodenumber=" + DVD_episodenumber + ", IMDB_ID=" + IMDB_ID
				+ "]";
	}

}
