package ch.garrilin.barcodedvddb.model;

/**
 * A label attached to products (table LABEL). count is read from view TAGINFO. Tags are equal
 * when their ids are equal, so tags from different queries match in a set.
 */
public class Tag implements Model {

	private long id;
	private String name;
	private int count;

	public Tag() {
	}

	public Tag(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Tag(long id, String name, int count) {
		this(id, name);
		this.count = count;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return this.count;
	}

	@Override
	public int hashCode() {
		return (int) (this.id ^ (this.id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tag other = (Tag) obj;
		return this.id == other.id;
	}

	@Override
	public String toString() {
		return "Tag [id=" + this.id + ", name=" + this.name + ", count=" + this.count + "]";
	}
}
