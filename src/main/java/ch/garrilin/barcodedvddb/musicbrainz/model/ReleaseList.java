/*
 * Simple XML mapping of a release list with count and offset attributes and a single release
 * element, the one value exposed through a getter.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ReleaseList {
	@Attribute
	private int count;
	@Attribute
	private int offset;
	@Element
	private Release release;
	public Release getRelease() {
		return release;
	}
	@Override
	public String toString() {
		return "ReleaseList [count=" + count + ", offset=" + offset
				+ ", release=" + release + "]";
	}
}
