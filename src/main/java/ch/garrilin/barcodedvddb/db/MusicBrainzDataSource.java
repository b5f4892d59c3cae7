/*
 * Stores a MusicBrainz release and the rows that hang off it in several SQLite tables, and
 * rebuilds the release from those tables. addOrUpdate writes the release row and then rewrites the
 * release's media, tracks, labels and artist links, all keyed by the release id. get rebuilds a
 * Release from the same tables. Media carry no id of their own: the medium's position in the list
 * becomes its ID and each track's MEDIUM_ID, and getTracks counts the media it reads back to find
 * their tracks again. Most writes try insertOrThrow first and fall back to update when it throws
 * SQLException.
 */
package ch.garrilin.barcodedvddb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import ch.garrilin.barcodedvddb.musicbrainz.model.Artist;
import ch.garrilin.barcodedvddb.musicbrainz.model.Label;
import ch.garrilin.barcodedvddb.musicbrainz.model.LabelInfo;
import ch.garrilin.barcodedvddb.musicbrainz.model.Medium;
import ch.garrilin.barcodedvddb.musicbrainz.model.Release;
import ch.garrilin.barcodedvddb.musicbrainz.model.Track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keys are MusicBrainz release id strings; values are Release objects with nested media, tracks,
 * labels and artists, and database is inherited from AbstractDataSource.
 */
public class MusicBrainzDataSource extends AbstractDataSource<String, Release> {
	/**
	 * Column order matters because getRelease reads cursors by index, e.g. TITLE at 1 and
	 * DISCCOUNT at 4.
	 */
	private static final String[] COLUMNS_MUSICBRAINZ_RELEASE = new String[] {
		"ID",
		"TITLE",
		"ASIN",
		"TRACKCOUNT",
		"DISCCOUNT"};
	/**
	 * getTracks reads ID, TITLE, LENGTH and NUMBER from indexes 0, 3, 4 and 5; MEDIUM_ID and
	 * RELEASE_ID only serve the where clause.
	 */
	private static final String[] COLUMNS_MUSICBRAINZ_TRACK = new String[] {
		"ID",
		"MEDIUM_ID",
		"RELEASE_ID",
		"TITLE",
		"LENGTH",
		"NUMBER"};
	/**
	 * getTracks does not read ID back; it takes DISCCOUNT, TRACKCOUNT and TRACKOFFSET from indexes
	 * 2, 3 and 4.
	 */
	private static final String[] COLUMNS_MUSICBRAINZ_MEDIUM = new String[] {
		"ID",
		"RELEASE_ID",
		"DISCCOUNT",
		"TRACKCOUNT",
		"TRACKOFFSET"};
	/**
	 * getLabels uses only ID at index 0 and NAME at index 2.
	 */
	private static final String[] COLUMNS_MUSICBRAINZ_LABEL = new String[] {
		"ID",
		"RELEASE_ID",
		"NAME"};
	private static final String[] COLUMNS_MUSICBRAINZ_ARTIST = new String[] {
		"ID",
		"NAME",
		"SORTNAME"};
	/**
	 * Link table between releases and the shared artist rows; getArtists reads only ARTIST_ID at
	 * index 1.
	 */
	private static final String[] COLUMNS_MUSICBRAINZ_RELEASE_ARTIST = new String[] {
		"RELEASE_ID",
		"ARTIST_ID"};
		
	public MusicBrainzDataSource(Context context) {
		super(context);
	}

	/**
	 * The release row is written before its child rows, and each helper first deletes the
	 * release's old child rows so a re-saved release does not keep stale tracks, labels or artist
	 * links.
	 */
	@Override
	/**
	 * Add or update MusicBrainz Release
	 */
	public boolean addOrUpdate(Release entry) {
		Log.d("MusicBrainzDataSource.addOrUpdate", entry.toString());
		addOrUpdateRelease(entry);
		addOrUpdateTracks(entry.getId(), entry.getMedia());
		addOrUpdateLabels(entry.getId(), entry.getLabelInfoList());
		addOrUpdateArtists(entry.getId(), entry.getArtistList());
		return false;
	}
	
	/**
	 * The release row stores totals over all media: two media with 10 and 12 tracks and a disc
	 * count of 1 each give TRACKCOUNT 22 and DISCCOUNT 2. The result is true only when the insert
	 * succeeded; when insertOrThrow throws SQLException, as on a constraint violation, the row
	 * with this ID is updated instead and false comes back.
	 */
	private boolean addOrUpdateRelease(Release release) {
		ContentValues valuesRelease = new ContentValues();
		valuesRelease.put("ID", release.getId());
		valuesRelease.put("TITLE", release.getTitle());
		valuesRelease.put("ASIN", release.getAsin());
		int sumTrackCount = 0;
		int sumDiscCount = 0;
		for (Medium m : release.getMedia()) {
			sumTrackCount += m.getTrackCount();
			sumDiscCount += m.getDiscCount();
		}
		valuesRelease.put("TRACKCOUNT", sumTrackCount);
		valuesRelease.put("DISCCOUNT", sumDiscCount);
		Log.d("MusicBrainz.addOrUpdate", "ValuesRelease: " + valuesRelease);
		// insert or update Release table
		boolean retValue = false;
		try {
			database.insertOrThrow("MUSICBRAINZ_RELEASE", null, valuesRelease);
			retValue = true;
		} catch (SQLException e) {
			database.update("MUSICBRAINZ_RELEASE", valuesRelease, "ID=?", new String[] {release.getId()});
		}
		return retValue;
	}
	
	/**
	 * Every track of the release is deleted before the loop, so only the tracks in mediaList
	 * remain afterwards.
	 */
	private boolean addOrUpdateTracks(String releaseId, List<Medium> mediaList) {
		// delete all old tracks
		database.delete("MUSICBRAINZ_TRACK", "RELEASE_ID = ?", new String[] {releaseId});
		
		// add Media and Tracks
		int i = 0;
		for (Medium m : mediaList) {
			// Delete old medium
			database.delete("MUSICBRAINZ_MEDIUM", "RELEASE_ID = ? AND ID = ?", 
					new String[] {releaseId, "" + i});
			
			// Add medium
			ContentValues valuesMedium = new ContentValues();
			valuesMedium.put("ID", i); // The loop index is used as key
			valuesMedium.put("RELEASE_ID", releaseId);
			valuesMedium.put("TRACKCOUNT", m.getTrackCount());
			valuesMedium.put("DISCCOUNT", m.getDiscCount());
			valuesMedium.put("TRACKOFFSET", m.getTrackOffset());
			try {
				Log.d("MusicBrainzDataSource.add.medium", valuesMedium.toString());
				database.insertOrThrow("MUSICBRAINZ_MEDIUM", null, valuesMedium);
			} catch (SQLException sqle) {
				Log.d("MusicBrainzDataSource.add.exception", "cannot insert medium");
				sqle.printStackTrace();
				database.update("MUSICBRAINZ_MEDIUM", valuesMedium, 
						"RELEASE_ID = ?", new String[] {releaseId});
			}
			
			// Add tracks
			for (Track t : m.getTracks()) {
				ContentValues valuesTrack = new ContentValues();
				valuesTrack.put("ID", t.getId());
				// The same counter i as the medium's ID links the track to the medium written in
				// this pass.
				valuesTrack.put("MEDIUM_ID", i);
				valuesTrack.put("RELEASE_ID", releaseId);
				valuesTrack.put("TITLE", t.getTitle());
				valuesTrack.put("LENGTH", t.getLength());
				valuesTrack.put("NUMBER", t.getNumber());
				Log.d("MusicBrainzDataSource.add.tracks", "addTracks: " + valuesTrack.toString());
				try {
					database.insertOrThrow("MUSICBRAINZ_TRACK", null, valuesTrack);
				} catch (SQLException e) {
					database.update("MUSICBRAINZ_TRACK", valuesTrack, 
							"RELEASE_ID=? AND MEDIUM_ID = ?", new String[] {releaseId, "" + i});
				}
			}
			// Incremented only after the medium's tracks are written, so tracks of the first
			// medium carry MEDIUM_ID 0, those of the second 1.
			i++;
		}
		return false;
	}
	
	/**
	 * All label rows of the release are deleted, then one row per LabelInfo is written from its
	 * Label. One ContentValues is reused across passes, which works because every pass sets all
	 * three keys again.
	 */
	private boolean addOrUpdateLabels(String releaseId, List<LabelInfo> labels) {
		// delete old labels
		database.delete("MUSICBRAINZ_LABEL", "RELEASE_ID = ?", new String[] {releaseId});
		
		// add labels
		ContentValues valuesLabel = new ContentValues();
		for (LabelInfo li : labels) {
			Label l = li.getLabel();
			valuesLabel.put("ID", l.getId());
			valuesLabel.put("RELEASE_ID", releaseId);
			valuesLabel.put("NAME", l.getName());
			try {
				database.insertOrThrow("MUSICBRAINZ_LABEL", null, valuesLabel);
			} catch (SQLException e) {
				database.update("MUSICBRAINZ_LABEL", valuesLabel, "RELEASE_ID=? AND ID=?", new String[] {releaseId, l.getId()});
			}
		}
		return false;
	}

	/**
	 * Artist rows sit in a shared MUSICBRAINZ_ARTIST table keyed by ID. Only this release's link
	 * rows are deleted; each artist row is inserted, or updated by ID when the insert throws, and
	 * then linked to the release.
	 */
	private boolean addOrUpdateArtists(String releaseId, List<Artist> artists) {
		// delete old artists
		database.delete("MUSICBRAINZ_RELEASE_ARTIST", "RELEASE_ID = ?", new String[] {releaseId});
		
		// add artists (and their id)
		for (Artist artist : artists) {
			ContentValues valuesArtist = new ContentValues();
			valuesArtist.put("ID", artist.getId());
			valuesArtist.put("NAME", artist.getName());
			valuesArtist.put("SORTNAME", artist.getSortName());
			try {
				database.insertOrThrow("MUSICBRAINZ_ARTIST", null, valuesArtist);
			} catch (SQLException e) {
				database.update("MUSICBRAINZ_ARTIST", valuesArtist, "ID=?", new String[] {artist.getId()});
			}
			
			// The link row is what getArtists follows, so an artist without it is not returned for
			// this release.
			ContentValues valuesReleaseArtist = new ContentValues();
			valuesReleaseArtist.put("RELEASE_ID", releaseId);
			valuesReleaseArtist.put("ARTIST_ID", artist.getId());
			try {
				database.insertOrThrow("MUSICBRAINZ_RELEASE_ARTIST", null, valuesReleaseArtist);
			} catch (SQLException e) {
				database.update("MUSICBRAINZ_RELEASE_ARTIST", valuesReleaseArtist, 
					"RELEASE_ID=? AND ARTIST_ID=?", new String[] {releaseId, artist.getId()});
			}
			
		}
		return false;
	}

	/**
	 * Returns null when getRelease finds no row for id; otherwise the release comes back with its
	 * media and tracks, artists and labels read from their tables.
	 */
	@Override
	/**
	 * Get a MusicBrainz release
	 */
	public Release get(String id) {
		Log.d("MusicBrainzDataSource.get.id", "id=" + id);
		Release release = getRelease(id);
		if (release != null) {
			release.setArtistList(getArtists(id));
			release.setMedia(getTracks(id));
			release.setLabelInfoList(getLabels(id));
		}
		return release;
	}

	/**
	 * Removes the artist links, the release row and its tracks, then sets RELEASE_ID to NULL in
	 * MEDIA and FTS_FULLINFO, so rows there that pointed at this release stay but lose the link.
	 * Shared artist rows are kept.
	 */
	@Override
	public void delete(String releaseId) {
		database.delete("MUSICBRAINZ_RELEASE_ARTIST", "RELEASE_ID = ?",
				new String[] {releaseId});
		database.delete("MUSICBRAINZ_RELEASE", "ID = ?", new String[] {releaseId});
		database.delete("MUSICBRAINZ_TRACK", "RELEASE_ID = ?", new String[] {releaseId});
		// remove the attached musicbrainz release from media
		ContentValues values = new ContentValues();
		values.putNull("RELEASE_ID");
		database.update("MEDIA", values, "RELEASE_ID=?", new String[] { releaseId } );		
		database.update("FTS_FULLINFO", values, "RELEASE_ID=?", new String[] { releaseId } );
	}

	@Override
	public List<Release> getAll() {
		return null;
	}

	/**
	 * Reads at most the first row with this ID and returns null when there is none. DISCCOUNT goes
	 * to setCount, and the nested loads fill media, artists and labels. The finally block closes
	 * the cursor on every path, including when the query or a getter throws.
	 */
	private Release getRelease(String releaseId) {
		Release release = null;
		Cursor cursor = null;
		try {
    		cursor = database.query("MUSICBRAINZ_RELEASE", COLUMNS_MUSICBRAINZ_RELEASE, "ID = ?",
    				new String[] {releaseId}, null, null, null);
    		if (cursor.getCount() > 0) {
    			cursor.moveToFirst();
    	    	release = new Release();
    	    	release.setId(cursor.getString(0));
    	    	release.setTitle(cursor.getString(1));
    	    	release.setAsin(cursor.getString(2));
    	    	release.setTrackCount(cursor.getInt(3));
    	    	release.setCount(cursor.getInt(4));
    	    	// The release cursor is closed before the nested loads open cursors on other
    	    	// tables.
    	    	cursor.close();
    	    	release.setMedia(getTracks(release.getId()));
    	    	release.setArtistList(getArtists(release.getId()));
    	    	release.setLabelInfoList(getLabels(release.getId()));
    		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Log.d("MusicBrainzDataSource", "getRelease = " + release);
		return release;
	}
	
	/**
	 * Runs in two phases. It first collects the release's ARTIST_ID values into a set, which drops
	 * duplicate links, then queries MUSICBRAINZ_ARTIST once per id. HashSet iteration order is
	 * unspecified, so list order need not follow link order, and an id with no artist row adds
	 * nothing.
	 */
	private List<Artist> getArtists(String releaseId) {
		List <Artist> list = new ArrayList<Artist>();
		Cursor cursor = null;
		try {
    		cursor = database.query("MUSICBRAINZ_RELEASE_ARTIST", COLUMNS_MUSICBRAINZ_RELEASE_ARTIST,
    				"RELEASE_ID = ?", new String[] {releaseId}, null, null, null);
    		Set<String> artistIds = new HashSet<String>();
    		while (cursor.moveToNext()) {
    			artistIds.add(cursor.getString(1));
    		}
    		cursor.close();
    		Log.d("MusicBrainzDataSource", "getArtists 1: " + artistIds.toString());
    		for (String artistId : artistIds) {
    			// cursor is reassigned on each pass, so the finally block only has to close the
    			// last one opened.
    			cursor = database.query("MUSICBRAINZ_ARTIST", COLUMNS_MUSICBRAINZ_ARTIST, 
    				"ID = ?", new String[] {artistId}, null, null, null);
    			while (cursor.moveToNext()) {
    				Artist artist = new Artist();
    				artist.setId(artistId);
    				artist.setName(cursor.getString(1));
    				artist.setSortName(cursor.getString(2));
    				list.add(artist);
    			}
    			cursor.close();
    		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}			
		return list;
	}

	/**
	 * Each label row becomes a LabelInfo wrapping a Label with just ID and NAME; the RELEASE_ID at
	 * index 1 is fetched but not used.
	 */
	private List<LabelInfo> getLabels(String releaseId) {
		List <LabelInfo> list = new ArrayList<LabelInfo>();
		Cursor cursor = null;
		try {
    		cursor = database.query("MUSICBRAINZ_LABEL", COLUMNS_MUSICBRAINZ_LABEL, 
    				"RELEASE_ID = ?", new String[] {releaseId}, null, null, null);
    		while (cursor.moveToNext()) {
    			LabelInfo labelInfo = new LabelInfo();
    			Label label = new Label();
    			label.setId(cursor.getString(0));
    			label.setName(cursor.getString(2));
    			labelInfo.setLabel(label);
    			list.add(labelInfo);
    		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * First builds all Medium objects and closes that cursor, then queries the tracks of each
	 * medium, using the medium's position in the list as MEDIUM_ID. No medium rows give an empty
	 * list, and a medium without tracks gets an empty track list.
	 */
	private List<Medium> getTracks(String releaseId) {
		List <Medium> list = new ArrayList<Medium>();
		Cursor cursor = null;
		Cursor trackCursor = null;
		try {
    		cursor = database.query("MUSICBRAINZ_MEDIUM", COLUMNS_MUSICBRAINZ_MEDIUM, "RELEASE_ID = ?",
    				new String[] {releaseId}, null, null, null);
    		while (cursor.moveToNext()) {
    			Medium m = new Medium();
    			m.setDiscCount(cursor.getInt(2));
    			m.setTrackCount(cursor.getInt(3));
    			m.setTrackOffset(cursor.getInt(4));
    			Log.d("MusicBrainzDataSource.get.medium", m.toString());
    			list.add(m);
    		}
    		cursor.close();
    		Log.d("MusicBrainzDataSource.get.list", list.toString());
    		int i = 0; // loop index is the medium ID, this is set in addOrUpdate
    		for (Medium m : list) {
    			List<Track> trackList = new ArrayList<Track>();
    			// query all tracks belonging to the medium
    			trackCursor = database.query("MUSICBRAINZ_TRACK", COLUMNS_MUSICBRAINZ_TRACK, 
					"RELEASE_ID = ? AND MEDIUM_ID = ?",
					new String[] {releaseId, "" + i}, null, null, null);
    			while (trackCursor.moveToNext()) {
    				Track t = new Track();
    				t.setId(trackCursor.getString(0));
    				t.setTitle(trackCursor.getString(3));
    				t.setLength(trackCursor.getInt(4));
    				t.setNumber(trackCursor.getInt(5));
    				trackList.add(t);
    				Log.d("MusicBrainzDataSource.get.track", "Track found: " + t);
    			}
    			trackCursor.close();    			
    			m.setTracks(trackList);
    			// Advancing i once per medium matches the numbering addOrUpdateTracks used when
    			// saving.
    			i++;
    		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (trackCursor != null) {
				trackCursor.close();
			}
		}
		return list;
	}

	@Override
	public Release fillData(Cursor cursor) {
		return null;
	}

	@Override
	public List<Release> search(String... queryArguments) {
		return null;
	}

}
