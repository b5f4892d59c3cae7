/*
 * Holds one Google Books volume as Gson fills it: the volume id and its VolumeInfo, exposed
 * through plain getters and setters, with toString printing both for logging.
 */
package ch.garrilin.barcodedvddb.googlebooks.model;

import ch.garrilin.barcodedvddb.model.Model;

/**
 * Gson target of one volume of the Google Books API.
 */
public class Book implements Model {

	private String id;
	private VolumeInfo volumeInfo;

	public Book() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public VolumeInfo getVolumeInfo() {
		return volumeInfo;
	}

	public void setVolumeInfo(VolumeInfo volumeInfo) {
		this.volumeInfo = volumeInfo;
	}

	@Override
	public String toString() {
		return "Book [id=" + id + ", volumeInfo=" + volumeInfo + "]";
	}
}
