package ch.garrilin.barcodedvddb.musicbrainz.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Filled by Gson from the area of a release event. Used only in toString.
 */
public class Area {
	private String id;
	private String name;
	@SerializedName("sort-name")
	private String sortName;
	@SerializedName("iso-3166-1-codes")
	private List<String> iso31661Codes;

	@Override
	public String toString() {
		return "Area [id=" + id + ", name=" + name + ", sortName=" + sortName
				+ ", iso31661Codes=" + iso31661Codes + "]";
	}
}
