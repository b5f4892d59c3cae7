package ch.garrilin.barcodedvddb.tmdb.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Image URLs are secure base URL + size + file path. Sizes look like "w92", "w500" or "original".
 */
public class ImagesConfiguration {

	@SerializedName("secure_base_url")
	private String secureBaseUrl;
	@SerializedName("poster_sizes")
	private List<String> posterSizes;
	@SerializedName("backdrop_sizes")
	private List<String> backdropSizes;

	public String getSecureBaseUrl() {
		return secureBaseUrl;
	}

	public List<String> getPosterSizes() {
		return posterSizes;
	}

	public List<String> getBackdropSizes() {
		return backdropSizes;
	}

	@Override
	public String toString() {
		return "ImagesConfiguration [secureBaseUrl=" + secureBaseUrl
				+ ", posterSizes=" + posterSizes + ", backdropSizes="
				+ backdropSizes + "]";
	}
}
