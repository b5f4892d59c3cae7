/*
 * Shows the stored details of one TV series, found by the id in the fragment arguments.
 * refreshData fills the title, genre, rating, runtime and overview views. It calls setImage for
 * each picture, and setImage loads the file from the app data directory. setImage hides an image
 * view when its file is absent, and refreshData reads that visibility to fall back from the season
 * banner to the series banner. The data is read again on every onCreateView and onResume, so each
 * step must work on views that were already filled.
 */
package ch.garrilin.barcodedvddb.details;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.TheTvDbDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.TheTvDbSeries;
import ch.garrilin.barcodedvddb.thetvdb.model.Series;
import ch.garrilin.barcodedvddb.util.SDImageLoader;

import java.io.File;

public class TheTvDbDetailFragment extends Fragment {
    /**
     * One loader, built with a null argument, serves every image this fragment shows.
     */
    private final SDImageLoader mImageLoader = new SDImageLoader(null);
    private Series series;
    private View rootView;
    /**
     * App data root, resolved on the first setImage call and reused by later calls.
     */
    private File root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.thetvdb_series_layout, container, false);
        // Filled here and again in onResume, so the first display reads the database twice.
        refreshData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    private void refreshData() {
        TheTvDbDataSource ds = new TheTvDbDataSource(getActivity());
        ds.open();
        // The theTvDbId argument is a string parsed to a long before the try block. A null result
        // from the data source leaves every view as inflated.
        TheTvDbSeries seriesData = ds.get(Long.parseLong(getArguments().getString("theTvDbId")));
        ds.close();
        if (seriesData != null) {
            series = seriesData.getSeries();
            if (series != null) {
                try {
                    Resources resources = getActivity().getResources();
                    ImageView banner = (ImageView) rootView
                            .findViewById(R.id.thetvdb_seriesbanner);
                    ImageView poster = (ImageView) rootView
                            .findViewById(R.id.thetvdb_seriesposter);
                    // Tries the season-specific wide banner first, in the seasonswide folder. For
                    // series 12345 and seasonNumber 2 the file is named 12345-2.jpg.
                    setImage(String.valueOf(series.getId()) + "-"
                            + getArguments().getInt("seasonNumber") + ".jpg",
                            String.valueOf(series.getId()), "seasonswide", banner);
                    // GONE here means the season banner file was missing, so the general series
                    // banner is tried in its place.
                    if (banner.getVisibility() == View.GONE && series.getBanner() != null) {
                        setImage(series.getBanner(), String.valueOf(series.getId()), "banner",
                                banner);
                    }
                    if (series.getPoster() != null) {
                        setImage(series.getPoster(), String.valueOf(series.getId()), "poster",
                                poster);
                    }
                    TextView title = (TextView) rootView.findViewById(R.id.thetvdb_series_title);
                    title.setText(series.getSeriesName());
                    TextView genre = (TextView) rootView.findViewById(R.id.thetvdb_genre);
                    if (series.getGenre() != null) {
                        // Genres are stored pipe-separated. split drops trailing empty pieces but
                        // keeps leading and inner ones, so "|Drama||Comedy|" yields "", "Drama",
                        // "", "Comedy", which is shown as Drama / Comedy.
                        String[] genres = series.getGenre().split("\\|");
                        StringBuilder sb = new StringBuilder();
                        boolean first = true;
                        for (String g : genres) {
                            if (g == null || g.isEmpty()) {
                                continue;
                            }
                            if (first) {
                                first = false;
                            } else {
                                sb.append(" / ");
                            }
                            sb.append(g);
                        }
                        // When every piece was empty, both the value and its heading are hidden
                        // rather than left blank.
                        if (sb.toString().isEmpty()) {
                            genre.setVisibility(View.GONE);
                            rootView.findViewById(R.id.thetvdb_title_genre).setVisibility(View.GONE);
                        } else {
                            genre.setText(sb.toString());
                        }
                    }
                    TextView rating = (TextView) rootView.findViewById(R.id.thetvdb_rating);
                    // Both branches set visibility explicitly, because this method runs again on
                    // each resume over the same views. The text is the rating, a space, and the
                    // vote-count string formatted with ratingCount.
                    if (series.getRatingCount() > 0) {
                        rootView.findViewById(R.id.thetvdb_title_rating).setVisibility(View.VISIBLE);
                        rating.setVisibility(View.VISIBLE);
                        rating.setText(series.getRating() + " " + resources
                                .getString(R.string.tmdb_rating_of_votes, series.getRatingCount()));
                    } else {
                        rootView.findViewById(R.id.thetvdb_title_rating).setVisibility(View.GONE);
                        rating.setVisibility(View.GONE);
                    }
                    TextView length = (TextView) rootView.findViewById(R.id.thetvdb_length);
                    // A runtime of zero or less hides the length and its heading; a runtime of 45
                    // is shown as 45 followed by the minutes label.
                    if (series.getRuntime() > 0) {
                        length.setText(series.getRuntime() + " " + resources
                                .getString(R.string.tmdb_length_minutes));
                    } else {
                        length.setVisibility(View.GONE);
                        rootView.findViewById(R.id.thetvdb_title_length).setVisibility(View.GONE);
                    }
                    TextView plot = (TextView) rootView.findViewById(R.id.thetvdb_overview);
                    if (series.getOverview() != null && !series.getOverview().isEmpty()) {
                        plot.setText(series.getOverview());
                    } else {
                        plot.setVisibility(View.GONE);
                        rootView.findViewById(R.id.thetvdb_title_overview)
                                .setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Any failure while filling views is only logged, and the remaining views stay
                    // as they were.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads file from root/images/thetvdb/<theTvDbId>/<path> and sizes it to a quarter of the
     * screen. Here path is seasonswide, banner or poster, as refreshData passes it.
     */
    private void setImage(String file, String theTvDbId, String path, ImageView imageView) {
        if (root == null) {
            root = SettingsFragment.getAppDataRootDir(getActivity());
        }
        File dir = new File(root.getAbsolutePath() + File.separator + "/images/thetvdb/"
                + File.separator + theTvDbId + File.separator + path);
        File picture = new File(dir, file);
        DisplayMetrics metrics = new DisplayMetrics();
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        d.getMetrics(metrics);
        // On a 1080 by 1920 screen, posters get at most 480 high and 270 wide. For other paths,
        // the swap below gives 270 high and 480 wide, which suits wide banners.
        int maxHeight = metrics.heightPixels / 4;
        int maxWidht = metrics.widthPixels / 4;
        if (!path.equals("poster")) {
            int tmp = maxHeight;
            maxHeight = maxWidht;
            maxWidht = tmp;
        }
        if (picture.exists()) {
            // Shown again, as an earlier missing file or a missing season image may have hidden it.
            imageView.setVisibility(View.VISIBLE);
            // Only posters go through the rounded-corner loader, which also receives the screen
            // density.
            if (path.equals("poster")) {
                float density = getResources().getDisplayMetrics().density;
                mImageLoader.loadWithRoundedCorners(picture.getAbsolutePath(), imageView, maxWidht,
                        maxHeight, density, 6, false, true, true, true);
            } else {
                mImageLoader.load(picture.getAbsolutePath(), imageView, maxWidht, maxHeight);
            }
        } else {
            // Hiding the view is the signal refreshData checks before falling back to another
            // image.
            imageView.setVisibility(View.GONE);
            Log.d(this.getClass().getSimpleName(), picture.getAbsolutePath() + " does not exists");
        }
    }
}
