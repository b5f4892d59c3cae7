/*
 * Holds the image URLs of one volume as Gson fills them, one String per size from smallest to
 * largest; getters and setters cover small through extraLarge.
 */
package ch.garrilin.barcodedvddb.googlebooks.model;

/**
 * Gson target of the imageLinks object; each size is only present when Google has it.
 */
public class ImageLink {

	/**
	 * Read only by toString, as neither this field nor thumbnail has a getter or setter.
	 */
	private String smallThumbnail;
	private String thumbnail;
	private String small;
	private String medium;
	private String large;
	private String extraLarge;

	public ImageLink() {
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getMedium() {
		return medium;
	}

	public void setMedium(String medium) {
		this.medium = medium;
	}

	public String getLarge() {
		return large;
	}

	public void setLarge(String large) {
		this.large = large;
	}

	public String getExtraLarge() {
		return extraLarge;
	}

	public void setExtraLarge(String extraLarge) {
		this.extraLarge = extraLarge;
	}

	/**
	 * Prints every size, with absent ones shown as "null", and relies on no getter.
	 */
	@Override
	public String toString() {
		return "ImageLink [smallThumbnail=" + smallThumbnail + ", thumbnail="
				+ thumbnail + ", small=" + small + ", medium=" + medium
				+ ", large=" + large + ", extraLarge=" + extraLarge + "]";
	}
}
