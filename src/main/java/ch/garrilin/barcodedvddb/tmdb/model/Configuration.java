package ch.garrilin.barcodedvddb.tmdb.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target of the configuration response; only the images part is read.
 */
public class Configuration {

	@SerializedName("images")
	private ImagesConfiguration imagesConfiguration;

	public ImagesConfiguration getImagesConfiguration() {
		return imagesConfiguration;
	}

	@Override
	public String toString() {
		return "Configuration [imagesConfiguration=" + imagesConfiguration + "]";
	}
}
