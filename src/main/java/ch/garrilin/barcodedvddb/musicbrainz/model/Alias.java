/*
 * Gson data class for one alias entry; the SerializedName annotations map the hyphenated JSON keys
 * sort-name, begin-date and end-date onto camel-case fields.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

import com.google.gson.annotations.SerializedName;

public class Alias {
	@SerializedName("sort-name")
	private String sortName;
	 private String name;
	 private String locale;
	 private String type;
	 private String primary;
	
	 @SerializedName("begin-date")
	 private String beginDate;
	 
	 @SerializedName("end-date")
	 private String endDate;
	
	@Override
	public String toString() {
		return "Alias [sortName=" + sortName + ", name=" + name + ", locale="
				+ locale + ", type=" + type + ", primary=" + primary
				+ ", beginDate=" + beginDate + ", endDate=" + endDate + "]";
	}
}
