/*
 * Adapts a TMDb Movie into the app model by copying its fields, and adds a product EAN plus lists
 * of genre and cast ids.
 */
package ch.garrilin.barcodedvddb.model;

import ch.garrilin.barcodedvddb.tmdb.model.Movie;

import java.util.List;

/**
 * Represents the internal TMDb Movie model
 */
public class TmdbMovie extends Movie implements Model {

	/**
	 * Raw numeric EAN, without the padding that Product.getEan adds.
	 */
	private long ean;
	/**
	 * These id lists sit beside the copied genres and casts. Neither constructor fills them, so
	 * they stay null until their setters run.
	 */
	private List<Long> genreIds;
	private List<Long> castIds;

	/**
	 * Copies the listed Movie fields one by one through the setters. ean stays 0, and genreIds and
	 * castIds stay null.
	 */
	public TmdbMovie(Movie movie) {
		setId(movie.getId());
		setTitle(movie.getTitle());
		setBudget(movie.getBudget());
		setHomepage(movie.getHomepage());
		setOverview(movie.getOverview());
		setReleaseDate(movie.getReleaseDate());
		setRevenue(movie.getRevenue());
		setRuntime(movie.getRuntime());
		setTagline(movie.getTagline());
		setVoteAverage(movie.getVoteAverage());
		setVoteCount(movie.getVoteCount());
		setBackdropPath(movie.getBackdropPath());
		setPosterPath(movie.getPosterPath());
		setGenres(movie.getGenres());
		setCasts(movie.getCasts());
		setVideos(movie.getVideos());
	}

	/**
	 * Leaves every field at its default value: 0, null or false.
	 */
	public TmdbMovie() {
	}

	public long getEan() {
		return this.ean;
	}

	public void setEan(long ean) {
		this.ean = ean;
	}

	public void setGenreIds(List<Long> genreIds) {
		this.genreIds = genreIds;
	}

	public List<Long> getGenreIds() {
		return this.genreIds;
	}

	public List<Long> getCastIds() {
		return this.castIds;
	}

	public void setCastIds(List<Long> castIds) {
		this.castIds = castIds;
	}
}
