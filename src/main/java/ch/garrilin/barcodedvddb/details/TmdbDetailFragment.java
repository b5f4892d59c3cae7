/*
 * Shows the locally stored details of one movie and keeps them in step with the product they
 * belong to. onCreateView inflates the layout and fills it, onResume looks up the product by the
 * "ean" argument, copies its movie id into the "tmdbId" argument and fills the views again, and
 * onPause clears both images. refreshData reads the movie and its genres for the default language
 * from the local databases, then sets each text view together with its heading view, hiding both
 * when the value is absent. setImage loads the backdrop or poster from a file under the app data
 * root, sized from a quarter of the screen, and hides the view when no file is found. The movie is
 * kept in a field, so a failed read leaves the previously loaded movie in place.
 */
package ch.garrilin.barcodedvddb.details;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.TmdbGenreDataSource;
import ch.garrilin.barcodedvddb.db.TmdbMovieDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.TmdbGenre;
import ch.garrilin.barcodedvddb.model.TmdbMovie;
import ch.garrilin.barcodedvddb.tmdb.model.Genre;
import ch.garrilin.barcodedvddb.util.SDImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TmdbDetailFragment extends Fragment {
	/**
	 * Pattern of the stored release date string; refreshData parses it with this and shows it
	 * again in the device's medium date format.
	 */
	public static final String TMDB_RELEASE_FORMAT = "yyyy-MM-dd";
	/**
	 * Resolved on the first setImage call and reused for every later image.
	 */
	private File root;
	private View rootView;
	private TmdbMovie tmdbMovie;
	private final SDImageLoader mImageLoader = new SDImageLoader(null);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called and add the tmdb_video entries.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.tmdb_video, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_tmdb_details, container,
				false);

		// Fills the views with whatever id the arguments hold at creation; onResume refills them
		// after updating that id.
		refreshData();

		return rootView;
	}

	private void refreshData() {
		TmdbMovieDataSource ds = new TmdbMovieDataSource(getActivity());
		ds.open();
		try {
			// A missing "tmdbId" gives parseLong a null and a non-numeric one fails too; both are
			// printed and the field keeps its old value, which is null on the first call.
			tmdbMovie = ds.get(Long.parseLong(getArguments().getString(
					"tmdbId")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ds.close();

		if (tmdbMovie != null) {
			TmdbGenreDataSource gds = new TmdbGenreDataSource(getActivity());
			gds.open();
			List<Genre> genreList = new ArrayList<Genre>();
			// Genres are matched by the default locale's language code, for example "de", and by
			// the movie id as a string.
			List<TmdbGenre> genres = gds.search(Locale.getDefault()
					.getLanguage(), tmdbMovie.getId() + "");
			// Copied one by one because a List<TmdbGenre> cannot be passed where a List<Genre> is
			// expected, even though each TmdbGenre is a Genre.
			for (TmdbGenre g : genres) {
				genreList.add(g);
			}
			tmdbMovie.setGenres(genreList);
			gds.close();

			// One try covers every view update, so an exception here, such as an unparseable
			// release date, skips all fields after it and leaves them as they were.
			try {
				Resources resources = getActivity().getResources();

				ImageView backdrop = (ImageView) rootView
						.findViewById(R.id.tmdb_backdrop);
				ImageView poster = (ImageView) rootView
						.findViewById(R.id.tmdb_poster);

				setImage(tmdbMovie.getBackdropPath(), tmdbMovie.getId() + "",
						"backdrop", backdrop);
				setImage(tmdbMovie.getPosterPath(), tmdbMovie.getId() + "",
						"poster", poster);

				TextView title = (TextView) rootView
						.findViewById(R.id.tmdb_title);
				title.setText(tmdbMovie.getTitle());

				TextView genre = (TextView) rootView
						.findViewById(R.id.tmdb_genre);
				// Joins the names with " / ", so Drama and Comedy give "Drama / Comedy"; no genres
				// give an empty string, which hides the row and its heading.
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (Genre g : tmdbMovie.getGenres()) {
					if (first) {
						first = false;
					} else {
						sb.append(" / ");
					}
					sb.append(g.getName());
				}
				if (sb.toString().isEmpty()) {
					genre.setVisibility(View.GONE);
					rootView.findViewById(R.id.tmdb_title_genre).setVisibility(
							View.GONE);
				} else {
					genre.setText(sb.toString());
					genre.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.tmdb_title_genre).setVisibility(
							View.VISIBLE);
				}

				TextView length = (TextView) rootView
						.findViewById(R.id.tmdb_length);
				// A runtime of 120 shows as "120 " followed by the minutes string; zero or less
				// hides the row.
				if (tmdbMovie.getRuntime() > 0) {
					length.setText(tmdbMovie.getRuntime()
							+ " "
							+ resources
									.getString(R.string.tmdb_length_minutes));
					length.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.tmdb_title_length).setVisibility(
							View.VISIBLE);
				} else {
					length.setVisibility(View.GONE);
					rootView.findViewById(R.id.tmdb_title_length).setVisibility(
							View.GONE);
				}

				TextView rating = (TextView) rootView
						.findViewById(R.id.tmdb_rating);
				// Shows the average followed by the formatted vote count; with no votes the row is
				// hidden instead of showing an average of 0.
				if (tmdbMovie.getVoteCount() > 0) {
					rating.setText(tmdbMovie.getVoteAverage()
							+ " "
							+ resources.getString(
									R.string.tmdb_rating_of_votes,
									tmdbMovie.getVoteCount()));
					rating.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.tmdb_title_rating).setVisibility(
							View.VISIBLE);
				} else {
					rating.setVisibility(View.GONE);
					rootView.findViewById(R.id.tmdb_title_rating).setVisibility(
							View.GONE);
				}

				TextView releaseDate = (TextView) rootView
						.findViewById(R.id.tmdb_releasedate);
				SimpleDateFormat sdf = new SimpleDateFormat(TMDB_RELEASE_FORMAT);
				// A string such as "2010-07-16" parses here; a null or differently shaped value
				// throws, and the outer catch then skips tagline, website and plot.
				Date date = sdf.parse(tmdbMovie.getReleaseDate());
				releaseDate.setText(SimpleDateFormat.getDateInstance(
						SimpleDateFormat.MEDIUM).format(date));

				TextView tagline = (TextView) rootView
						.findViewById(R.id.tmdb_tagline);
				// A tagline of only spaces counts as empty, while homepage and overview below are
				// only checked for zero length.
				if (tmdbMovie.getTagline() != null
						&& !tmdbMovie.getTagline().trim().isEmpty()) {
					tagline.setText(tmdbMovie.getTagline());
					tagline.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.tmdb_title_tagline).setVisibility(
							View.VISIBLE);
				} else {
					tagline.setVisibility(View.GONE);
					rootView.findViewById(R.id.tmdb_title_tagline).setVisibility(
							View.GONE);
				}

				TextView website = (TextView) rootView
						.findViewById(R.id.tmdb_website);
				if (tmdbMovie.getHomepage() != null
						&& !tmdbMovie.getHomepage().isEmpty()) {
					// Lets links in the text respond to taps.
					website.setMovementMethod(LinkMovementMethod.getInstance());
					website.setText(tmdbMovie.getHomepage());
					website.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.tmdb_title_website).setVisibility(
							View.VISIBLE);
				} else {
					website.setVisibility(View.GONE);
					rootView.findViewById(R.id.tmdb_title_website).setVisibility(
							View.GONE);
				}

				TextView plot = (TextView) rootView
						.findViewById(R.id.tmdb_plot);
				if (tmdbMovie.getOverview() != null
						&& !tmdbMovie.getOverview().isEmpty()) {
					plot.setText(tmdbMovie.getOverview());
					plot.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.tmdb_title_plot).setVisibility(
							View.VISIBLE);
				} else {
					plot.setVisibility(View.GONE);
					rootView.findViewById(R.id.tmdb_title_plot).setVisibility(
							View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks for the file named by "file" in root/images/tmdb/<tmdbId>/<path>; path is "backdrop"
	 * or "poster" and also picks the size and the loader call.
	 */
	private void setImage(String file, String tmdbId, String path,
			ImageView imageView) {
		if (root == null) {
			root = SettingsFragment.getAppDataRootDir(getActivity());
		}

		File dir = new File(root.getAbsolutePath() + File.separator
				+ "/images/tmdb/" + File.separator + tmdbId + File.separator
				+ path);

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// On a 1080 x 1920 screen this gives width 270 and height 480; for a backdrop the swap
		// turns them into width 480 and height 270, a landscape box.
		int height = metrics.heightPixels / 4;
		int width = metrics.widthPixels / 4;
		if (path.equals("backdrop")) {
			int tempHeight = height;
			height = width;
			width = tempHeight;
		}

		File imageFile = null;
		if (file != null) {
			imageFile = new File(dir, file);
		}

		// A null file name, meaning no stored path, and a path that is not on disk both end in the
		// hidden view below.
		if (imageFile != null && imageFile.exists()) {
			// Shown again, as a refresh with a missing file may have hidden it.
			imageView.setVisibility(View.VISIBLE);
			if (path.equals("poster")) {

				float density = getResources().getDisplayMetrics().density;
				// Only the poster gets rounded corners, with a radius of 6 scaled by the screen
				// density.
				mImageLoader.loadWithRoundedCorners(
						imageFile.getAbsolutePath(), imageView, width, height,
						density, 6, false, true, true, true);
			} else {
				mImageLoader.load(imageFile.getAbsolutePath(), imageView,
						width, height);
			}
		} else {
			imageView.setVisibility(View.GONE);
			if (imageFile != null) {
				// Logs only when a file name was given but the file is missing.
				Log.d("myerror", imageFile.getAbsolutePath()
						+ " does not exists");
			}
		}
	}

	@Override
	public void onResume() {
		// The product is read again on every resume, so a movie id assigned while this screen was
		// away is picked up before the views are refilled.
		super.onResume();

		// Get the ean
		Bundle arguments = getArguments();
		String ean = arguments.getString("ean");

		// Load the product
		ProductDataSource pds = new ProductDataSource(getActivity());
		pds.open();
		Product p = pds.get(ean);
		pds.close();

		if (p != null) {
			if (p.getTmdbId() != null) {
				// Stored in the arguments bundle so that this and every later refreshData call
				// read the new id; a missing product or id leaves the old argument as it was.
				arguments.putString("tmdbId", "" + p.getTmdbId());
			}
		}
		refreshData();
	}

	@Override
	public void onPause() {
		// Drops the bitmaps and drawing caches while paused; onResume loads them again through
		// refreshData.
		super.onPause();

		ImageView backdrop = (ImageView) rootView
				.findViewById(R.id.tmdb_backdrop);
		ImageView poster = (ImageView) rootView.findViewById(R.id.tmdb_poster);
		if (backdrop != null) {
			backdrop.destroyDrawingCache();
			backdrop.setImageBitmap(null);
			backdrop.invalidate();
		}
		if (poster != null) {
			poster.destroyDrawingCache();
			poster.setImageBitmap(null);
			poster.invalidate();
		}
	}
}
