/*
 * Holds one movie as Gson reads it from the TMDb movie response, plus two image download targets
 * that are never serialized. Snake_case keys are mapped by SerializedName, and the nested casts,
 * images and videos containers lead to the cast, image and video lists. Keys the response lacks
 * keep Java defaults: 0 for numbers, null for strings and lists.
 */
package ch.garrilin.barcodedvddb.tmdb.model;

import ch.garrilin.barcodedvddb.model.DetailsImage;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target of the TMDb movie response. casts, images and videos are only filled when they were
 * requested with append_to_response.
 */
public class Movie {

	private long id;
	private String title;
	/**
	 * budget and revenue are long so amounts above 2147483647 still fit; a missing value reads as
	 * 0.
	 */
	private long budget;
	private String homepage;
	private String overview;
	/**
	 * Format yyyy-MM-dd.
	 */
	@SerializedName("release_date")
	private String releaseDate;
	private long revenue;
	private int runtime;
	private String tagline;
	/**
	 * Read together with voteCount: an average of 0 with a count of 0 means no votes were counted,
	 * not a low rating.
	 */
	@SerializedName("vote_average")
	private double voteAverage;
	@SerializedName("vote_count")
	private long voteCount;
	/**
	 * Image paths start with "/" and are appended to the image base URL and size.
	 */
	@SerializedName("backdrop_path")
	private String backdropPath;
	@SerializedName("poster_path")
	private String posterPath;
	/**
	 * Null when the response has no imdb_id key.
	 */
	@SerializedName("imdb_id")
	private String imdbId;
	/**
	 * Genres come inline in every movie response, unlike casts, images and videos.
	 */
	private List<Genre> genres;
	/**
	 * These names match the append_to_response parts passed to ApiMovieBasic, e.g.
	 * "casts,images,videos"; a part that was not asked for stays null.
	 */
	private CastsContainer casts;
	private ImagesContainer images;
	private VideosContainer videos;

	/**
	 * Not part of the response: set by Tmdb when the images are prepared for download.
	 */
	private transient DetailsImage posterImage;
	/**
	 * Pairs with backdropPath as posterImage does with posterPath; being transient, neither is
	 * read or written by Gson.
	 */
	private transient DetailsImage backdropImage;

	public Movie() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getBudget() {
		return budget;
	}

	public void setBudget(long budget) {
		this.budget = budget;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public String getOverview() {
		return overview;
	}

	public void setOverview(String overview) {
		this.overview = overview;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public long getRevenue() {
		return revenue;
	}

	public void setRevenue(long revenue) {
		this.revenue = revenue;
	}

	public int getRuntime() {
		return runtime;
	}

	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public double getVoteAverage() {
		return voteAverage;
	}

	public void setVoteAverage(double voteAverage) {
		this.voteAverage = voteAverage;
	}

	public long getVoteCount() {
		return voteCount;
	}

	public void setVoteCount(long voteCount) {
		this.voteCount = voteCount;
	}

	public String getBackdropPath() {
		return backdropPath;
	}

	public void setBackdropPath(String backdropPath) {
		this.backdropPath = backdropPath;
	}

	public String getPosterPath() {
		return posterPath;
	}

	public void setPosterPath(String posterPath) {
		this.posterPath = posterPath;
	}

	public String getImdbId() {
		return imdbId;
	}

	public void setImdbId(String imdbId) {
		this.imdbId = imdbId;
	}

	public List<Genre> getGenres() {
		return genres;
	}

	public void setGenres(List<Genre> genres) {
		this.genres = genres;
	}

	public CastsContainer getCasts() {
		return casts;
	}

	public void setCasts(CastsContainer casts) {
		this.casts = casts;
	}

	public ImagesContainer getImages() {
		return images;
	}

	public void setImages(ImagesContainer images) {
		this.images = images;
	}

	public VideosContainer getVideos() {
		return videos;
	}

	public void setVideos(VideosContainer videos) {
		this.videos = videos;
	}

	public DetailsImage getPosterImage() {
		return posterImage;
	}

	public void setPosterImage(DetailsImage posterImage) {
		this.posterImage = posterImage;
	}

	public DetailsImage getBackdropImage() {
		return backdropImage;
	}

	public void setBackdropImage(DetailsImage backdropImage) {
		this.backdropImage = backdropImage;
	}

	/**
	 * Leaves out overview, tagline, budget, revenue, homepage and the appended containers.
	 */
	@Override
	public String toString() {
		return "Movie [id=" + id + ", title=" + title + ", releaseDate="
				+ releaseDate + ", runtime=" + runtime + ", voteAverage="
				+ voteAverage + ", voteCount=" + voteCount + ", imdbId="
				+ imdbId + ", backdropPath=" + backdropPath + ", posterPath="
				+ posterPath + ", genres=" + genres + "]";
	}
}
