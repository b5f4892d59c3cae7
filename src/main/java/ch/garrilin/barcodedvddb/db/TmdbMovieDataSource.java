package ch.garrilin.barcodedvddb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import ch.garrilin.barcodedvddb.model.TmdbMovie;
import ch.garrilin.barcodedvddb.tmdb.model.Cast;
import ch.garrilin.barcodedvddb.tmdb.model.CastsContainer;
import ch.garrilin.barcodedvddb.tmdb.model.Genre;
import ch.garrilin.barcodedvddb.tmdb.model.Video;
import ch.garrilin.barcodedvddb.tmdb.model.VideosContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Database source of TmdbMovie model class
 */
public class TmdbMovieDataSource extends AbstractDataSource<Long, TmdbMovie> {

	/**
	 * The order must match the column indexes read in fillData (0 = ID through 12 = TITLE). Adding
	 * or moving a name here means shifting those indexes too.
	 */
	private static final String[] columns = {	"ID", "BUDGET", "HOMEPAGE",
												"OVERVIEW", "RELEASE_DATE", "REVENUE",
												"RUNTIME", "TAGLINE", "VOTE_AVERAGE",
												"VOTE_COUNT", "BACKDROP_PATH", "POSTER_PATH",
												"TITLE" };
	
	public TmdbMovieDataSource(Context context) {
		super(context);
	}
	
	/**
	 * add or update a tmdbMovie entry
	 * @return true if the an entry was added instead of updated
	 */
	@Override
	public boolean addOrUpdate(TmdbMovie entry) {
		
		boolean retValue = false;
		
		ContentValues values = new ContentValues();
		values.put("ID", entry.getId());
		values.put("TITLE", entry.getTitle());
		values.put("BUDGET", entry.getBudget());
		values.put("HOMEPAGE", entry.getHomepage());
		values.put("OVERVIEW", entry.getOverview());
		values.put("RELEASE_DATE", entry.getReleaseDate());
		values.put("REVENUE", entry.getRevenue());
		values.put("RUNTIME", entry.getRuntime());
		values.put("TAGLINE", entry.getTagline());
		values.put("VOTE_AVERAGE", entry.getVoteAverage());
		values.put("VOTE_COUNT", entry.getVoteCount());
		values.put("BACKDROP_PATH", entry.getBackdropPath());
		values.put("POSTER_PATH", entry.getPosterPath());
		
		//if a entry with the same id already exists, update it's data
		try {
			// insertOrThrow raises SQLException when the row cannot be added, for example when the
			// ID is already used. The catch then updates the existing row instead, so true is
			// returned only when a new row was inserted.
			database.insertOrThrow("TMDB_MOVIE", null, values);
			retValue = true;
		} catch (SQLException e) {
			//UPDATE if already exist
			database.update("TMDB_MOVIE", values, "ID=?", new String[] { entry.getId() + "" });
		}
		
		// Each insert*List call first deletes this movie's existing rows, so the lists are
		// replaced rather than merged. A null genre list leaves the movie with no genres.
		insertGenreList(entry.getId(), entry.getGenres());
		
		// With null casts, insertActorList is skipped. Its delete never runs, so the actor links
		// stored earlier are kept.
		if(entry.getCasts() != null) {
			insertActorList(entry.getId(), entry.getCasts().getCast());
		}
		
		// If getVideos() returns null, the exception fires before insertVideoList runs, so the
		// stored videos are kept. If getResults() returns null, the old rows are deleted and none
		// are added.
		try {
			insertVideoList(entry.getId(), entry.getVideos().getResults());
		} catch (NullPointerException e) {
			//videos is null
		}
		// Called after the movie row and all its linked rows have been written.
		populateFtsTable(context, false);
		
		return retValue;
	}

	/**
	 * insert a list of genres into the database
	 * @param tmdbId id of tmdbMovie
	 * @param genres
	 */
	private void insertGenreList(Long tmdbId, List<Genre> genres) {
		
		database.delete("TMDB_GENRE", "TMDB_ID = ?", new String[] { tmdbId.toString() });
		// One ContentValues is reused for every genre. Both keys are put again on each pass, so no
		// value carries over from the previous genre.
		ContentValues genreValues = new ContentValues();
		
		if(genres != null) {
			for(Genre genre : genres) {
				genreValues.put("TMDB_ID", tmdbId);
				genreValues.put("GENRE_ID", genre.getId());
				
				try {
					// SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected,
					// so a rejected genre does not stop the loop.
					database.insert("TMDB_GENRE", null, genreValues);
				} catch (Exception e) {
					//genre already exits
				}
			}
		}
		return;
	}
	
	/**
	 * insert a list of videos into the database
	 * @param tmdbId id of tmdbMovie
	 * @param videos
	 */
	private void insertVideoList(Long tmdbId, List<Video> videos) {
		
		database.delete("TMDB_VIDEO", "TMDB_ID = ?", new String[] { tmdbId.toString() });
		
		if(videos != null) {
			for(Video v : videos) {
				// Null entries in the list are skipped.
				if(v != null) {
					ContentValues videoValues = new ContentValues();
					
					videoValues.put("TMDB_ID", tmdbId);
					videoValues.put("ID", v.getId());
					videoValues.put("NAME", v.getName());
					videoValues.put("LANGUAGE", v.getIso_639_1());
					videoValues.put("TYPE", v.getType());
					videoValues.put("KEY", v.getKey());
					videoValues.put("SITE", v.getSite());
					videoValues.put("SIZE", v.getSize());
					
					database.insert("TMDB_VIDEO", null, videoValues);
				}
			}
		}
		return;
	}
	
	/**
	 * insert a list of actors into the database
	 * @param tmdbId id of tmdbMovie
	 * @param cast
	 */
	private void insertActorList(Long tmdbId, List<Cast> cast) {
		
		// Only this movie's links are removed. ACTOR rows are keyed by actor id alone and stay in
		// place.
		database.delete("TMDB_ACTOR", "TMDB_ID=?", new String[] { tmdbId.toString() });
		
		if(cast != null) {
			ContentValues tmdbActorValues = new ContentValues();
			// Both ContentValues are reused across actors. Every key is put again on each pass.
			ContentValues actorValues = new ContentValues();
			for(Cast actor : cast) {
				tmdbActorValues.put("TMDB_ID", tmdbId);
				tmdbActorValues.put("CHARACTER", actor.getCharacter());
				tmdbActorValues.put("ACTOR_ID", actor.getId());
				tmdbActorValues.put("ACTOR_ORDER", actor.getOrder());
				
				//link actor to tmdbMovie
				try {
					database.insert("TMDB_ACTOR", null, tmdbActorValues);
				} catch (Exception e) {
					//actor is already in database
				}
				
				// ACTOR is shared by actor id. Inserting or else updating means the latest name
				// and profile path stored for that id win.
				actorValues.put("ID", actor.getId());
				actorValues.put("NAME", actor.getName());
				actorValues.put("PROFILEPATH", actor.getProfilePath());
				
				try {
					database.insertOrThrow("ACTOR", null, actorValues);
				} catch (Exception e) {
					//UPDATE if already exist
					database.update("ACTOR", actorValues, "ID=?", new String[] { actor.getId() + "" });
				}
			}
		}

		return;
	}
	
	/**
	 * get a CastsContainer of a tmdbMovie
	 * @param tmdbId id of tmdbMovie
	 * @return castscontaainer
	 */
	private CastsContainer getCast(Long tmdbId) {
		
		CastsContainer container = new CastsContainer();
		List<Cast> castList = new ArrayList<Cast>();
		
		Cursor cursor = null;
		try {
			//inner join cursor with tmdbActorTable and actorTable
			cursor = database.query("TMDB_ACTOR_VIEW",
					new String[] { "ACTOR_ID", "CHARACTER", "NAME", "PROFILEPATH", "ACTOR_ORDER" },
					"TMDB_ID = ?",
					new String[] { tmdbId.toString() },
					null,
					null,
					"ACTOR_ORDER, NAME ASC"
			);
			
			if(cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Cast c = new Cast();
					
					c.setId(cursor.getLong(0));
					c.setCharacter(cursor.getString(1));
					c.setName(cursor.getString(2));
					c.setProfilePath(cursor.getString(3));
					c.setOrder(cursor.getInt(4));
					
					castList.add(c);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		container.setCast(castList);
		return container;
	}
	
	/**
	 * get all genre ids of a tmdbMovie
	 * @param tmdbId id of tmdbMovie
	 * @return list of genre ids
	 */
	private List<Long> getGenreIdList(Long tmdbId) {
		
		List<Long> genreIdList = new ArrayList<Long>();
		
		Cursor cursor = null;
		try {
			cursor = database.query("TMDB_GENRE",
					new String[] { "GENRE_ID" },
					"TMDB_ID = ?",
					new String[] { tmdbId.toString() },
					null,
					null,
					"GENRE_ID ASC"
			);
			
			if(cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					genreIdList.add(cursor.getLong(0));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return genreIdList;
	}
	
	/**
	 * get a VideosContainer of a tmdbMovie
	 * @param tmdbId id of tmdbMovie
	 * @return videocontainer
	 */
	private VideosContainer getVideos(Long tmdbId) {
		
		VideosContainer vc = new VideosContainer();
		List<Video> videoList = new ArrayList<Video>();
		
		Cursor cursor = null;
		try {
			// No sort order is given, so the video order is whatever the query returns.
			cursor = database.query("TMDB_VIDEO",
					new String[] { "ID", "NAME", "KEY", "TYPE", "SITE", "SIZE", "LANGUAGE" },
					"TMDB_ID = ?",
					new String[] { tmdbId.toString() },
					null,
					null,
					null
			);
			
			if(cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Video v = new Video();
					
					v.setId(cursor.getString(0));
					v.setName(cursor.getString(1));
					v.setKey(cursor.getString(2));
					v.setType(cursor.getString(3));
					v.setSite(cursor.getString(4));
					v.setSize(cursor.getInt(5));
					v.setIso_639_1(cursor.getString(6));
					
					videoList.add(v);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		vc.setResults(videoList);
		return vc;
	}

	/**
	 * get tmdbMovie with the given id
	 */
	@Override
	public TmdbMovie get(Long id) {
		TmdbMovie movie = null;
		
		Cursor cursor = null;
		try {
			// Returns null when no row has this id. Otherwise genres, cast and videos are loaded
			// in separate queries.
			cursor = database.query("TMDB_MOVIE", columns, "ID=?", new String[] { id + ""}, null, null, null);
			
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				movie = fillData(cursor);
				movie.setGenreIds(getGenreIdList(movie.getId()));
				movie.setCasts(getCast(movie.getId()));
				movie.setVideos(getVideos(movie.getId()));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return movie;
	}

	/**
	 * delete tmdbMovie with the given id
	 */
	@Override
	public void delete(Long id) {
		database.delete("TMDB_MOVIE", "ID=?", new String[] {id + ""});
		// The FTS_FULLINFO row is kept; only its genre and actor fields are set to null.
		database.delete("TMDB_VIDEO", "TMDB_ID = ?", new String[] { id + "" });
		database.delete("TMDB_GENRE", "TMDB_ID = ?", new String[] { id + "" });
		database.delete("TMDB_ACTOR", "TMDB_ID = ?", new String[] { id + "" });
		//remove tmdb information from current fullInfo
		ContentValues ftsValues = new ContentValues();
		ftsValues.putNull("GENRE_ID");
		ftsValues.putNull("GENRE_NAME");
		ftsValues.putNull("ACTOR_ID");
		ftsValues.putNull("ACTOR_NAME");
		database.update("FTS_FULLINFO", ftsValues, "TMDB_ID=?", new String[] { id.toString() });
		return;
	}
	
	/**
	 * get a list of all tmdbMovies
	 */
	@Override
	public List<TmdbMovie> getAll() {
		
		Cursor cursor = null;
		try {
			// These movies carry only the TMDB_MOVIE columns. Genres, cast and videos are not
			// loaded here.
			cursor = database.query("TMDB_MOVIE", columns, null, null, null, null, null);
			List<TmdbMovie> list = new ArrayList<TmdbMovie>(cursor.getCount());
			
			while (cursor.moveToNext()) {
				list.add(fillData(cursor));
			}
					
			return list;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
	}

	/**
	 * no search on tmdbmovie data
	 * @return null
	 */
	@Override
	public List<TmdbMovie> search(String... queryArguments) {
		// Callers get null, not an empty list.
		return null;
	}
	
	/**
	 * get TmdbMovie from a set position of the cursor
	 */
	@Override
	public TmdbMovie fillData(Cursor cursor) {
		TmdbMovie movie = new TmdbMovie();
		// The cursor must already be on a row. The indexes follow the order of columns.
		movie.setId(cursor.getLong(0));
		movie.setBudget(cursor.getLong(1));
		movie.setHomepage(cursor.getString(2));
		movie.setOverview(cursor.getString(3));
		movie.setReleaseDate(cursor.getString(4));
		movie.setRevenue(cursor.getLong(5));
		movie.setRuntime(cursor.getInt(6));
		movie.setTagline(cursor.getString(7));
		movie.setVoteAverage(cursor.getDouble(8));
		movie.setVoteCount(cursor.getLong(9));
		movie.setBackdropPath(cursor.getString(10));
		movie.setPosterPath(cursor.getString(11));
		movie.setTitle(cursor.getString(12));
		return movie;
	}
}
