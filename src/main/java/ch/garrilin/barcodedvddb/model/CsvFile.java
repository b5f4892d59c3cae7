/*
 * Accumulates tallies while a file is scanned. Plain counters track shelves, persons, tags, tag
 * relations and media types. Two maps, created on first use, keep per-key counts, one keyed by
 * MediaType and one by ProductType. Callers increment the counts as they go and read the totals
 * through the getters afterwards.
 */
package ch.garrilin.barcodedvddb.model;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a CSV file to analyze.
 * Holds the counts of its contents.
 *
 */
public class CsvFile {

	private File file;
	private Date created;

	private int shelves;
	private int persons;
	private int tag;
	private int tagMedia;

	/**
	 * Both maps stay null until their first increment call, so getCountMap and getOldCountMap
	 * return null when nothing was counted.
	 */
	private Map<MediaType, Integer> productMap;
	private Map<ProductType, Integer> oldProductMap;

	private int mediaTypes;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public int getShelves() {
		return shelves;
	}

	public void incrementShelvesCount() {
		shelves++;
	}

	public int getPersonsCount() {
		return persons;
	}

	public void incrementPersonsCount() {
		persons++;
	}

	public void incrementTagCount() {
		tag++;
	}

	public void incrementTagRelationCount() {
		tagMedia++;
	}

	/**
	 * Adds one to mt's count, starting at 1 for a new key. A null mt still creates the empty map
	 * but counts nothing. MediaType does not override equals or hashCode, so each instance is a
	 * separate key even when the ids match.
	 */
	public void incrementProduct(MediaType mt){
		if(productMap==null){
			productMap = new HashMap<MediaType, Integer>();
		}
		if(mt!=null){
			Integer count = productMap.get(mt);
			if(count==null){
				count= Integer.valueOf(1);
			}else{
				count = count+1;
			}
			productMap.put(mt, count);
		}
	}

	public Map<MediaType, Integer> getCountMap() {
		return productMap;
	}

	public void incrementMediaType() {
		mediaTypes++;
	}

	public int getMediaTypesCount() {
		return mediaTypes;
	}

	public int getTagCount() {
		return tag;
	}

	public int getTagRelationCount() {
		return tagMedia;
	}

	/**
	 * Counts the same way as incrementProduct, but keyed by the ProductType enum, so every use of
	 * one constant adds to a single entry.
	 */
	public void incrementOldProduct(ProductType pt){
		if(oldProductMap==null){
			oldProductMap = new HashMap<ProductType, Integer>();
		}
		if(pt!=null){
			Integer count = oldProductMap.get(pt);
			if(count==null){
				count= Integer.valueOf(1);
			}else{
				count = count+1;
			}
			oldProductMap.put(pt, count);
		}
	}

	public Map<ProductType, Integer> getOldCountMap() {
		return oldProductMap;
	}

}
