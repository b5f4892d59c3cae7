/*
 * Holds one medium of a MusicBrainz release as Gson fills it, with the hyphenated JSON keys mapped
 * to camel-case fields through SerializedName.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Filled by Gson from one media entry of a release. Tracks are only given by the lookup with
 * recordings included.
 */
public class Medium {
	@SerializedName("track-count")
	private int trackCount;
	@SerializedName("disc-count")
	private int discCount;
	/**
	 * Kept as parsed; an absent key leaves the int field at 0.
	 */
	@SerializedName("track-offset")
	private int trackOffset;
	/**
	 * Can be null while trackCount is above 0, so loops over this list must not be sized by
	 * trackCount.
	 */
	private List<Track> tracks;

	public Medium() {
	}

	public int getTrackCount() {
		return trackCount;
	}

	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}

	public int getDiscCount() {
		return discCount;
	}

	public void setDiscCount(int discCount) {
		this.discCount = discCount;
	}

	public int getTrackOffset() {
		return trackOffset;
	}

	public void setTrackOffset(int trackOffset) {
		this.trackOffset = trackOffset;
	}

	public List<Track> getTracks() {
		return tracks;
	}

	public void setTracks(List<Track> tracks) {
		this.tracks = tracks;
	}

	@Override
	public String toString() {
		return "Medium [trackCount=" + trackCount + ", discCount=" + discCount
				+ ", trackOffset=" + trackOffset + ", tracks=" + tracks + "]";
	}
}
