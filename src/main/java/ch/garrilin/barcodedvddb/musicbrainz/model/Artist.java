/*
 * Holds one MusicBrainz artist as Gson fills it: id, name, and the sort-name key mapped to
 * sortName by SerializedName. Aliases are parsed into a list that has no accessors, so only
 * toString shows them.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Filled by Gson from the artist object inside an artist-credit entry.
 */
public class Artist {
	private String id;
	private String name;
	/**
	 * The JSON key contains a hyphen, which no Java field name can hold.
	 */
	@SerializedName("sort-name")
	private String sortName;
	private List<Alias> aliases;

	public Artist() {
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

	public String getSortName() {
		return sortName;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	@Override
	public String toString() {
		return "Artist [id=" + id + ", name=" + name + ", sortName=" + sortName
				+ ", aliases=" + aliases + "]";
	}
}
