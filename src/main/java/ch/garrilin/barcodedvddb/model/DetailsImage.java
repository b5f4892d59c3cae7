/*
 * Pairs a local image file with the URL it came from. equals requires equal files, and also URLs
 * that are either equal or share the same last path segment, taken from the final '/' on. hashCode
 * uses only the file name and that URL segment, so objects that are equal also hash alike.
 */
package ch.garrilin.barcodedvddb.model;

import java.io.File;

public class DetailsImage {

	private File localFile;
	private String url;

	public DetailsImage(File localFile, String url) {
		this.localFile = localFile;
		this.url = url;
	}

	public File getLocalFile() {
		return localFile;
	}

	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.localFile == null) ? 0 : this.localFile.getName().hashCode());
		// Hashes the URL from its last '/' on, e.g. "/a.jpg" for ".../img/a.jpg", which is the
		// same segment that equals compares.
		result = prime * result + ((this.url == null) ? 0 : this.url.substring(this.url.lastIndexOf("/")).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DetailsImage other = (DetailsImage) obj;
		// The files must be equal as File objects and must also have equal names.
		if (this.localFile == null) {
			if (other.localFile != null)
				return false;
		} else if (!this.localFile.equals(other.localFile))
			return false;
		else if (!this.localFile.getName().equals(other.localFile.getName()))
			return false;
		if (this.url == null) {
			if (other.url != null)
				return false;
		} else if (!this.url.equals(other.url)) {
			if (other.url == null)
				return false;
			// urls count as equal when their last path segment matches
			if (!this.url.substring(this.url.lastIndexOf("/")).equals(other.url.substring(other.url.lastIndexOf("/"))))
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "DetailsImage [localFile=" + this.localFile + ", url=" + this.url + "]";
	}
}
