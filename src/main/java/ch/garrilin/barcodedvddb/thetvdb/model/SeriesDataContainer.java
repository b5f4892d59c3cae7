/*
 * Holds one optional Series element and every Episode element of a parsed document; inline = true
 * reads episodes as repeated siblings with no wrapper. Both stay null when absent, and getEpisodes
 * returns the stored list itself, possibly null.
 */
package ch.garrilin.barcodedvddb.thetvdb.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class SeriesDataContainer {
	
	@Element(required=false)
	private Series Series;
	@ElementList(required=false, inline=true)
	private ArrayList<Episode> Episode;
	
	public SeriesDataContainer() {
		
	}

	public Series getSeries() {
		return Series;
	}

	public void setSeries(Series series) {
		Series = series;
	}

	public List<Episode> getEpisodes() {
		return Episode;
	}

	public void setEpisodes(ArrayList<Episode> episodes) {
		Episode = episodes;
	}

	@Override
	public String toString() {
		return "SeriesDataContainer [Series=" + Series + ", Episode="
				+ Episode + "]";
	}

}
