/*
 * Gson data class pairing a release date with its area; it is read-only after parsing because only
 * getters exist.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

import java.util.Date;

public class ReleaseEvent {
	 private Date date;
	 private Area area;
	 
	public Date getDate() {
		return date;
	}
	public Area getArea() {
		return area;
	}
	@Override
	public String toString() {
		return "ReleaseEvent [date=" + date + ", area=" + area + "]";
	}
	 
}
