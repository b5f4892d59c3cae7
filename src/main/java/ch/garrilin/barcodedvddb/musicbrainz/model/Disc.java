/*
 * Simple XML mapping of a disc-list element that reads only its count attribute; strict=false lets
 * other content be skipped.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="disc-list", strict=false)
public class Disc {
	@Attribute
	private int count;
}
