/*
 * Gson data class for a release group; SerializedName maps primary-type, secondary-types and
 * release-events onto fields, and since there are no accessors its contents are exposed only
 * through toString.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class ReleaseGroup {
	private String id;
    @SerializedName("primary-type")
	private String primaryType;
	@SerializedName("secondary-types")
	private List<String> secondaryTypes;
	private Date date;
	private String country;
	@SerializedName("release-events")
	private List<ReleaseEvent> releaseEvents;
	
	@Override
	public String toString() {
		return "ReleaseGroup [id=" + id + ", primaryType=" + primaryType
				+ ", secondaryTypes=" + secondaryTypes + ", date=" + date
				+ ", country=" + country + ", releaseEvents=" + releaseEvents
				+ "]";
	}
}
