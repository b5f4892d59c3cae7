/*
 * Builds the pages of the detail pager for one scanned item, which is identified by its EAN. Page
 * 0 is always the generic detail fragment. Pages 1 and 2 depend on the content type, the TV-show
 * flag and the details identifier. getCount decides how many pages exist by checking whether the
 * matching local data source already holds the record. The full constructor may start
 * MbmsDownloadService to fetch more details. A static set of requested EANs, shared by all
 * instances, stops a second start for the same EAN until removeEanFromRequestedEanSet clears it.
 * Because getItemPosition returns POSITION_NONE, every page is rebuilt when the pager is notified
 * of a change, so a new page count takes effect.
 */
package ch.garrilin.barcodedvddb.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import ch.garrilin.barcodedvddb.db.BooksDataSource;
import ch.garrilin.barcodedvddb.db.MusicBrainzDataSource;
import ch.garrilin.barcodedvddb.db.TheTvDbDataSource;
import ch.garrilin.barcodedvddb.db.TmdbMovieDataSource;
import ch.garrilin.barcodedvddb.fragment.DVDDetailFragment;
import ch.garrilin.barcodedvddb.fragment.EmptyFragment;
import ch.garrilin.barcodedvddb.googlebooks.model.Book;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.TheTvDbSeries;
import ch.garrilin.barcodedvddb.model.TmdbMovie;
import ch.garrilin.barcodedvddb.musicbrainz.model.Release;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;

import java.util.HashSet;
import java.util.Set;

public class DetailsPagerAdapter extends FragmentStatePagerAdapter {
	private Context context;
	/**
	 * The set is static, so it outlives each adapter. It records every EAN that a constructor
	 * processed while dontQuery was false, whether or not a service was actually started.
	 */
	private static Set<String> requestedEans = new HashSet<String>();
	private String title;
	private String ean;
	private String detailsIdentifier;
	private MediaType mediaType;
	/**
	 * This flag does two jobs: it suppresses the background download, and it is required before
	 * getCount offers any page past the first.
	 */
	private boolean hasAdditionalDetails;
	private boolean isTvShow;
	private Integer seasonNumber;
	/**
	 * When true, no download is started and the EAN is not recorded in requestedEans.
	 */
	private boolean dontQuery;
	
	public DetailsPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public DetailsPagerAdapter(FragmentManager fm, Context context, String title, String ean, String detailsIdentifier, MediaType type, boolean hasAdditionalDetails, boolean isTvShow, Integer seasonNumber, boolean dontQuery) {
		this(fm);
		this.context = context;
		this.title = title;
		this.ean = ean;
		this.detailsIdentifier = detailsIdentifier;
		this.mediaType = type;
		this.hasAdditionalDetails = hasAdditionalDetails;
		this.isTvShow = isTvShow;

		this.seasonNumber = seasonNumber;
		this.dontQuery = dontQuery;
		
		Log.d("DetailsPagerAdapter", "Constructor called");
		// This call comes last, so every field it reads has already been assigned. The
		// single-argument constructor never calls it.
		refreshDataInBackground();
	}

	@Override
	public Fragment getItem(int position) {
		Bundle arguments = new Bundle();
		// Every page gets "ean", including the generic page at position 0.
		arguments.putString("ean", this.ean);
		Fragment f = null;

		switch(position) {
		case 0:
			f = new DVDDetailFragment();
			f.setArguments(arguments);
			break;
			
		case 1:
			switch (mediaType.getContentType()) {
			case MOVIES:
			case TVSHOWS:
			case MOVIES_AND_TVSHOWS:
			case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES:
			case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE:
				// For movies and TV shows, the identifier "0" counts as missing, the same as null
				// or empty. The book and audio cases check only for null or empty.
				if (this.detailsIdentifier != null && !this.detailsIdentifier.isEmpty() && !this.detailsIdentifier.equals("0")) {
					if (isTvShow) {
						arguments.putString("theTvDbId", detailsIdentifier);
						arguments.putString("title", title);
						if (seasonNumber != null) {
							arguments.putInt("seasonNumber", seasonNumber);
						}
						f = new TheTvDbDetailFragment();
						f.setArguments(arguments);
					} else {
						arguments.putString("tmdbId", detailsIdentifier);
						arguments.putString("title", title);
						f = new TmdbDetailFragment();
						f.setArguments(arguments);
					}
				}
				break;
				
			case BOOKS:
				if (this.detailsIdentifier != null && !this.detailsIdentifier.isEmpty()) {
					arguments.putString("bookId", detailsIdentifier);
					f = new BookDetailFragment();
					f.setArguments(arguments);
				}
				break;
				
			case AUDIO:
			case AUDIO_AND_SOFTWARE:
				Log.d("MusicBrainz", "case 1: detailsIdentifier = " + this.detailsIdentifier);
				if (this.detailsIdentifier != null && !this.detailsIdentifier.isEmpty()) {
					arguments.putString(MusicBrainzTracksFragment.KEY_RELEASE_ID, detailsIdentifier);
					f = new MusicBrainzReleaseFragment();
					f.setArguments(arguments);
				}
				break;
			}
			break;
		
		case 2:
			switch (mediaType.getContentType()) {
			case MOVIES:
			case TVSHOWS:
			case MOVIES_AND_TVSHOWS:
			case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES:
			case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE:
				if (this.detailsIdentifier != null && !this.detailsIdentifier.isEmpty() && !this.detailsIdentifier.equals("0")) {
					if (isTvShow) {
						// The season page exists only when a season number is known. This matches
						// getCount, which returns 2 for a TV show without a season, so position 2
						// is then never requested.
						if (seasonNumber != null) {
							arguments.putString("theTvDbId", detailsIdentifier);
							arguments.putString("title", title);
							arguments.putInt(TheTvDbSeasonFragment.KEY_SEASON_NUMBER, seasonNumber);
							f = new TheTvDbSeasonFragment();
							f.setArguments(arguments);
						}
					} else {
						arguments.putString("tmdbId", detailsIdentifier);
						arguments.putString("title", title);
						f = new TmdbCastFragment();
						f.setArguments(arguments);
					}
				}
				break;
			
			case AUDIO:
			case AUDIO_AND_SOFTWARE:
				Log.d("MusicBrainz", "case 2: detailsIdentifier = " + this.detailsIdentifier);
				if (this.detailsIdentifier != null && !this.detailsIdentifier.isEmpty()) {
					arguments.putString(MusicBrainzTracksFragment.KEY_RELEASE_ID, detailsIdentifier);
					f = new MusicBrainzTracksFragment();
					f.setArguments(arguments);
				}
				break;
			}
			break;
		}
		
		Log.d("DetailsPage", "get new Fragment " + arguments.toString());
		// Any position or case that builds nothing, such as a missing identifier, falls back to
		// EmptyFragment, so getItem never returns null.
		if (f == null) {
			f = new EmptyFragment();
		}
		return f; 
	}

	@Override
	public int getCount() {
		// Each call queries a local data source. For example, a stored TV series gives 3 pages
		// with a season number and 2 without one. A stored movie gives 3 pages, a stored book 2
		// and a stored audio release 3. Every other case gives 1.
		switch (mediaType.getContentType()) {
		case MOVIES:
		case TVSHOWS:
		case MOVIES_AND_TVSHOWS:
		case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES:
		case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE:
			if (this.hasAdditionalDetails) {
				boolean hasData = false;
				
				if (isTvShow) {
					if (this.detailsIdentifier != null && !this.detailsIdentifier.isEmpty() && !this.detailsIdentifier.equals("0")) {
						TheTvDbDataSource tvdbDs = new TheTvDbDataSource(this.context);
						tvdbDs.open();
						// Long.valueOf throws NumberFormatException for an identifier that is not
						// numeric. Only null, empty and "0" are screened out above.
						TheTvDbSeries series = tvdbDs.get(Long.valueOf(this.detailsIdentifier));
						tvdbDs.close();
						
						if (series != null) {
							hasData = true;
						}
					}
					
					if (hasData) {
						return (this.seasonNumber == null ? 2 : 3);
					}
				} else {
					if (this.detailsIdentifier != null && !this.detailsIdentifier.isEmpty() && !this.detailsIdentifier.equals("0")) {
						TmdbMovieDataSource tds = new TmdbMovieDataSource(this.context);
						tds.open();
						TmdbMovie movie = tds.get(Long.valueOf(this.detailsIdentifier));
						tds.close();
						
						if (movie != null) {
							hasData = true;
						}
					}
					
					if (hasData) {
						return 3;
					}
				}
			}
			break;
			
		case BOOKS:
			if (this.hasAdditionalDetails && this.detailsIdentifier != null && !this.detailsIdentifier.isEmpty() && !this.detailsIdentifier.equals("0")) {
				BooksDataSource bds = new BooksDataSource(this.context);
				bds.open();
				Book book = bds.get(this.detailsIdentifier);
				bds.close();
				
				if (book != null) {
					return 2;
				}
			}
			break;
			
		case AUDIO:
		case AUDIO_AND_SOFTWARE:
			if (this.hasAdditionalDetails && this.detailsIdentifier != null && !this.detailsIdentifier.isEmpty()) {
				MusicBrainzDataSource mbds = new MusicBrainzDataSource(this.context);
				mbds.open();
				Release rel = mbds.get(this.detailsIdentifier);
				mbds.close();
				
				if (rel == null) {
					Log.d("MusicBrainz", "No release found");
					return 1;
				} else {
					return 3;
				}
			}
			break;
		}

		return 1;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager discard and recreate every fragment when the data set
		// changes, so a newly downloaded record shows up.
		return POSITION_NONE;
	}
	
	private void refreshDataInBackground() {
		// The request is skipped when querying is disabled or when this EAN was already handled by
		// an earlier adapter.
		if (!dontQuery && !requestedEans.contains(ean)) {
			// A switch on a null enum throws NullPointerException, so a null content type is
			// checked first.
			if (mediaType.getContentType() != null) {
				switch (mediaType.getContentType()) {
				case MOVIES:
				case TVSHOWS:
				case MOVIES_AND_TVSHOWS:
				case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES:
				case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE:
				case BOOKS:
				case AUDIO:
				case AUDIO_AND_SOFTWARE:
					// The service is started only when no additional details exist yet. Content
					// types not listed start nothing, but the EAN is still recorded below.
					if (!hasAdditionalDetails) {
						Intent serviceIntent = new Intent(this.context, MbmsDownloadService.class);
						serviceIntent.putExtra(MbmsDownloadService.EAN, this.ean);
						serviceIntent.putExtra(MbmsDownloadService.MEDIATYPE, this.mediaType.getId());
						serviceIntent.putExtra(MbmsDownloadService.TITLE, this.title);
						context.startService(serviceIntent);
					}
					break;
				}
			} else {
				Log.d("DetailsPagerAdapter", "type is null!");
			}
			
			// The EAN is recorded on every path through this block, so later adapters for the same
			// EAN will not query again.
			requestedEans.add(ean);
		}
	}
	
	/**
	 * Clearing the entry lets the next adapter constructed for this EAN start a download again.
	 */
	public static void removeEanFromRequestedEanSet(String ean) {
		requestedEans.remove(ean);
	}
}
