/*
 * Holds one changelog entry, a version label with its feature lines and bugfix lines. All three
 * are set only in the constructor, and the getters return the same arrays that were passed in.
 */
package ch.garrilin.barcodedvddb.model;

public class ChangeLogVersion {

	private String version;
	private String[] features;
	private String[] bugfixes;

	public ChangeLogVersion(String version, String[] features, String[] bugfixes) {
		this.version = version;
		this.features = features;
		this.bugfixes = bugfixes;
	}

	public String getVersion() {
		return version;
	}

	public String[] getFeatures() {
		return features;
	}

	public String[] getBugfixes() {
		return bugfixes;
	}
}
