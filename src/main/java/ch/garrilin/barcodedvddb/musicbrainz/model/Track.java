package ch.garrilin.barcodedvddb.musicbrainz.model;

/**
 * Filled by Gson from one track of a medium. The JSON number is a string, read as int here.
 */
public class Track {
	private String id;
	private String title;
	/**
	 * In milliseconds.
	 */
	private int length;
	private int number;

	public Track() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	@Override
	public String toString() {
		return "Track [id=" + id + ", title=" + title + ", length=" + length
				+ ", number=" + number + "]";
	}
}
