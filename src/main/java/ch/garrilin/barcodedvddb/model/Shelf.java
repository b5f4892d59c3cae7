package ch.garrilin.barcodedvddb.model;

/**
 * A shelf holding products. itemCount is read from view SHELFINFO and never written back.
 * Shelves are equal when their ids are equal.
 */
public class Shelf implements Model {

	private long id;
	private String name;
	private int itemCount;

	public Shelf() {
	}

	public Shelf(long id) {
		this.id = id;
	}

	public Shelf(long id, String name) {
		this(id);
		this.name = name;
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

	public int getItemCount() {
		return this.itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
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
		Shelf other = (Shelf) obj;
		return this.id == other.id;
	}

	/**
	 * The name: spinners (EditActivity) and the filter subtitle (AsyncFilterDisplayLoader) show it.
	 */
	@Override
	public String toString() {
		return this.name;
	}
}
