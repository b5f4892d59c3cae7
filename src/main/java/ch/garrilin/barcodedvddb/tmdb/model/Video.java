/*
 * Holds one video entry as Gson reads it. No field has SerializedName, so each field name is the
 * JSON key itself, and renaming iso_639_1 or any other field stops Gson from filling it.
 */
package ch.garrilin.barcodedvddb.tmdb.model;

/**
 * One entry of videos.results. For site "YouTube" the key is the YouTube video id.
 */
public class Video {

	/**
	 * A String here, unlike the numeric ids of Movie and Cast.
	 */
	private String id;
	private String name;
	/**
	 * Two-letter ISO 639-1 language code of the video, e.g. "en".
	 */
	private String iso_639_1;
	private String type;
	private String key;
	private String site;
	/**
	 * A missing value reads as 0.
	 */
	private int size;

	public Video() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIso_639_1() {
		return iso_639_1;
	}

	public void setIso_639_1(String iso_639_1) {
		this.iso_639_1 = iso_639_1;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return "Video [id=" + id + ", name=" + name + ", iso_639_1=" + iso_639_1
				+ ", type=" + type + ", key=" + key + ", site=" + site
				+ ", size=" + size + "]";
	}
}
