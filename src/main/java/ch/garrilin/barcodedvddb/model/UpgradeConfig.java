/*
 * Holds one row as a value that no setter changes after construction: the constructor sets id,
 * name and value, getters read them, and toString prints all three.
 */
package ch.garrilin.barcodedvddb.model;

/**
 * A name/value row of table UPGRADECONFIG.
 */
public class UpgradeConfig implements Model {

	private long id;
	private String name;
	private String value;

	public UpgradeConfig(long id, String name, String value) {
		this.id = id;
		this.name = name;
		this.value = value;
	}

	public long getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return "UpgradeConfig [id=" + this.id + ", name=" + this.name + ", value=" + this.value + "]";
	}
}
