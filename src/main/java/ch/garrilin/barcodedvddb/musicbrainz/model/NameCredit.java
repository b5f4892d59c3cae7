/*
 * Simple XML mapping of a name-credit element that reads its nested artist element; strict=false
 * lets other children be skipped.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="name-credit", strict=false)
public class NameCredit {
	@Element
	private Artist artist;

	@Override
	public String toString() {
		return "NameCredit [artist=" + artist + "]";
	}
}
