package ch.garrilin.barcodedvddb.musicbrainz.model;

/**
 * Filled by Gson from the label object of a label-info entry.
 */
public class Label {
	private String id;
	private String name;

	public Label() {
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

	@Override
	public String toString() {
		return "Label [id=" + id + ", name=" + name + "]";
	}
}
