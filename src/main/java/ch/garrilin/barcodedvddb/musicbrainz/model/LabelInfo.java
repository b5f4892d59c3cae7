package ch.garrilin.barcodedvddb.musicbrainz.model;

import com.google.gson.annotations.SerializedName;

/**
 * Filled by Gson from one label-info entry of a release.
 */
public class LabelInfo {
	@SerializedName("catalog-number")
	private String catalogNumber;
	private Label label;

	public LabelInfo() {
	}

	public Label getLabel() {
		return label;
	}

	public void setLabel(Label label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return "LabelInfo [catalogNumber=" + catalogNumber + ", label=" + label + "]";
	}
}
