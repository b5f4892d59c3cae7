package ch.garrilin.barcodedvddb.tmdb.model;

/**
 * A TMDb genre; the name is in the language of the request.
 */
public class Genre {

	private long id;
	private String name;

	public Genre() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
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
		return "Genre [id=" + id + ", name=" + name + "]";
	}
}
