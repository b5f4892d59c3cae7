/*
 * Holds one credited actor as Gson fills it from the movie response; fields are matched by name,
 * and only profile_path needs SerializedName.
 */
package ch.garrilin.barcodedvddb.tmdb.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of casts.cast; id is the TMDb person id.
 */
public class Cast {

	/**
	 * Keys missing from the JSON leave numbers at 0 and strings null.
	 */
	private long id;
	private String name;
	private String character;
	@SerializedName("profile_path")
	private String profilePath;
	/**
	 * Position in the credit list as the service gives it; a missing value reads as 0, the same as
	 * the first entry.
	 */
	private int order;

	public Cast() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	public String getProfilePath() {
		return profilePath;
	}

	public void setProfilePath(String profilePath) {
		this.profilePath = profilePath;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public String toString() {
		return "Cast [id=" + id + ", name=" + name + ", character=" + character
				+ ", profilePath=" + profilePath + ", order=" + order + "]";
	}
}
