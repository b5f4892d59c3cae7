package ch.garrilin.barcodedvddb.tmdb.model;

import com.google.gson.annotations.SerializedName;

/**
 * One backdrop or poster of the images response.
 */
public class Image {

	/**
	 * Starts with "/", appended to the image base URL and size.
	 */
	@SerializedName("file_path")
	private String filePath;

	public String getFilePath() {
		return filePath;
	}

	@Override
	public String toString() {
		return "Image [filePath=" + filePath + "]";
	}
}
