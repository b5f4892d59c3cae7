/*
 * Describes a media type as a plain mutable bean. It holds a name, a sort order, a logo given as a
 * file or as a resource id or name, and the ProductType it belongs to. It also holds its
 * ContentType and the activated, deletable, forceText and deleted flags. Instances sort by id.
 */
package ch.garrilin.barcodedvddb.model;

import java.io.File;

public class MediaType implements Model, Comparable<MediaType> {

	/**
	 * Key used by compareTo; order is a separate field and plays no part in sorting.
	 */
	private long id;

	private String name;
	private File fileLogo;
	private int order;
	private int resourceLogoId;
	private String resourceLogoName;
	private ProductType productType;
	private boolean activated;
	/**
	 * Starts as UNSPECIFIED, so a new instance has a null content type only if
	 * setContentType(null) is called.
	 */
	private ContentType contentType = ContentType.UNSPECIFIED;
	private boolean isDeletable;
	private boolean forceText;
	private boolean isDeleted;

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

	public File getFileLogo() {
		return this.fileLogo;
	}

	public void setFileLogo(File fileLogo) {
		this.fileLogo = fileLogo;
	}

	public int getOrder() {
		return this.order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getResourceLogoId() {
		return this.resourceLogoId;
	}

	public void setResourceLogoId(int resourceLogoId) {
		this.resourceLogoId = resourceLogoId;
	}

	public String getResourceLogoName() {
		return this.resourceLogoName;
	}

	public void setResourceLogoName(String resourceLogoName) {
		this.resourceLogoName = resourceLogoName;
	}

	public ProductType getProductType() {
		return this.productType;
	}

	public void setProductType(ProductType productType) {
		this.productType = productType;
	}

	public boolean isActivated() {
		return this.activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public ContentType getContentType() {
		return this.contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public boolean isDeletable() {
		return this.isDeletable;
	}

	public void setDeletable(boolean isDeletable) {
		this.isDeletable = isDeletable;
	}

	public boolean isForceText() {
		return this.forceText;
	}

	public void setForceText(boolean forceText) {
		this.forceText = forceText;
	}

	public boolean isDeleted() {
		return this.isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	@Override
	public String toString() {
		// Leaves out isDeletable and isDeleted.
		return "MediaType [id=" + this.id + ", order=" + this.order + ", name=" + this.name + ", fileLogo=" + this.fileLogo + ", resourceLogoId=" + this.resourceLogoId + ", resourceLogoName=" + this.resourceLogoName + ", productType=" + this.productType + ", activated=" + this.activated + ", contentType=" + this.contentType + ", forceText=" + this.forceText + "]";
	}

	/**
	 * Orders by ascending id: for ids 3 and 7 the difference is -4, so 3 sorts first. There is no
	 * equals or hashCode override, so two instances with the same id compare as 0 here but still
	 * differ under equals and in hashed collections.
	 */
	@Override
	public int compareTo(MediaType another) {
		return (int)(this.id - another.getId());
	}
}
