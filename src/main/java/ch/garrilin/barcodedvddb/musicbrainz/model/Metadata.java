/*
 * Holds the count, offset and releases of one search page as Gson fills them; the fields have only
 * getters, so the object is read-only after parsing.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

import java.util.List;

/**
 * Filled by Gson from the release search response.
 */
public class Metadata {
	private int count;
	private int offset;
	private List<Release> releases;

	public int getCount() {
		return count;
	}

	public int getOffset() {
		return offset;
	}

	public List<Release> getReleases() {
		return releases;
	}

	@Override
	public String toString() {
		return "Metadata [count=" + count + ", offset=" + offset
				+ ", releases=" + releases + "]";
	}
}
