/*
 * Release data as parsed by Gson from both MusicBrainz search hits and lookup responses, with
 * SerializedName mapping hyphenated JSON keys. Artist credits are stored as ArtistContainer
 * wrappers to mirror the JSON nesting. The public getter and setter deal in plain Artist lists and
 * convert on each call. mergeWithBasicRelease folds the release group, artists and label info of a
 * search hit into this object.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

import ch.garrilin.barcodedvddb.model.Model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Release implements Model{
	private String id;
	private int score;
	private int count;
	private String title;
	private String status;
	@SerializedName("text-representation")
	private TextRepresentation textRepresentation;
	@SerializedName("artist-credit")
	private List<ArtistContainer> artistList;
	@SerializedName("release-group")
	private ReleaseGroup releaseGroup;
	private String barcode;
	private String asin;
	@SerializedName("label-info")
	private List<LabelInfo> labelInfoList;
	@SerializedName("track-count")
	private int trackCount;
	private List<Medium> media;
	
	
	public String getId() {
		return id;
	}
	public int getScore() {
		return score;
	}
	public int getCount() {
		return count;
	}
	public String getTitle() {
		return title;
	}
	public String getStatus() {
		return status;
	}
	public TextRepresentation getTextRepresentation() {
		return textRepresentation;
	}

	/**
	 * Returns a fresh list on each call, empty when no artist-credit was parsed, so edits to it do
	 * not change the release; a container holding no artist contributes a null entry.
	 */
	public List<Artist> getArtistList() {
		final List<Artist> realArtistList = new ArrayList<Artist>();
		if (artistList != null) {
			for(ArtistContainer ac: artistList){
				realArtistList.add(ac.getArtist());
			}
		}
		return realArtistList;
	}
	
	/**
	 * The argument must not be null, since its size is read at once; each Artist is wrapped in a
	 * new container.
	 */
	public void setArtistList(final List<Artist> artistList) {
		final List<ArtistContainer> containerList = new ArrayList<ArtistContainer>(artistList.size());
		for(Artist a: artistList){
			containerList.add(new ArtistContainer(a));
		}
		this.artistList = containerList;
	}
	public ReleaseGroup getReleaseGroup() {
		return releaseGroup;
	}
	public String getBarcode() {
		return barcode;
	}
	public String getAsin() {
		return asin;
	}
	public List<LabelInfo> getLabelInfoList() {
		return labelInfoList;
	}
	public void setLabelInfoList(List<LabelInfo> labelInfoList) {
		this.labelInfoList = labelInfoList;
	}
	public int getTrackCount() {
		return trackCount;
	}
	public List<Medium> getMedia() {
		return media;
	}
	
	
	public void setMedia(List<Medium> media) {
		this.media = media;
	}
	@Override
	public String toString() {
		return "Release [id=" + id + ", score=" + score + ", count=" + count
				+ ", title=" + title + ", status=" + status
				+ ", textRepresentation=" + textRepresentation
				+ ", artistList=" + artistList + ", releaseGroup="
				+ releaseGroup + ", barcode=" + barcode + ", asin=" + asin
				+ ", labelInfoList=" + labelInfoList + ", trackCount="
				+ trackCount + ", media=" + media + "]";
	}
	
	/**
	 * Overwrites the three fields unconditionally, so a null release group or label list in the
	 * argument replaces this object's values with null. Artists become an empty list rather than
	 * null, because getArtistList never returns null. Mutates and returns this object instead of a
	 * copy, and the argument must not be null.
	 */
	public  Release mergeWithBasicRelease(Release release) {
		 this.releaseGroup = release.getReleaseGroup();
		 this.setArtistList(release.getArtistList());
         this.labelInfoList = release.getLabelInfoList();
         
         return this;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTextRepresentation(TextRepresentation textRepresentation) {
		this.textRepresentation = textRepresentation;
	}
	
	public void setReleaseGroup(ReleaseGroup releaseGroup) {
		this.releaseGroup = releaseGroup;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public void setAsin(String asin) {
		this.asin = asin;
	}
	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}
	
	
}
