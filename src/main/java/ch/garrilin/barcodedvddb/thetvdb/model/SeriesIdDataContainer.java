/*
 * Holds all Series elements of a parsed search result as an inline list; getSeries returns the
 * stored list itself, null when no Series element appeared, which toString reports separately.
 */
package ch.garrilin.barcodedvddb.thetvdb.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class SeriesIdDataContainer {
	
	@ElementList(required=false, inline = true)
	private ArrayList<Series> Series;
	
	public SeriesIdDataContainer() {
		
	}

	public List<Series> getSeries() {
		return Series;
	}

	@Override
	public String toString() {
		String s = "SeriesIdDataContainer [";
		if (Series == null) {
			s += "Series is null]";
		} else {
			s += "Series.size="+Series.size()+"; Series="+Series+"]";
		}
		return s;
	}
	
}
