/*
 * Wraps TheMovieDatabase.org web API behind static methods. It resolves a disc title to a tmdb id,
 * downloads movie details and genres, and maps poster, backdrop and cast image paths to local
 * files and remote URLs. All state is static and shared: a lazily fetched Configuration supplies
 * the secure image base URL and the size strings picked when it loads, and one Throttler paces
 * every API request. setScreenSize must run before the first request, because sizes are picked
 * only when the configuration loads and it is not reloaded once present. Images are only planned
 * here; downloadImage fetches them afterwards.
 */
package ch.garrilin.barcodedvddb.tmdb;

import android.util.Log;
import android.util.SparseIntArray;

import ch.garrilin.barcodedvddb.common.api.utils.ApiConnector;
import ch.garrilin.barcodedvddb.common.api.utils.Throttler;
import ch.garrilin.barcodedvddb.model.DetailsImage;
import ch.garrilin.barcodedvddb.service.ImageDownloader;
import ch.garrilin.barcodedvddb.tmdb.api.ApiConfiguration;
import ch.garrilin.barcodedvddb.tmdb.api.ApiGenres;
import ch.garrilin.barcodedvddb.tmdb.api.ApiMovieBasic;
import ch.garrilin.barcodedvddb.tmdb.api.ApiSearchMovie;
import ch.garrilin.barcodedvddb.tmdb.api.BaseApi;
import ch.garrilin.barcodedvddb.tmdb.model.Cast;
import ch.garrilin.barcodedvddb.tmdb.model.Configuration;
import ch.garrilin.barcodedvddb.tmdb.model.Genre;
import ch.garrilin.barcodedvddb.tmdb.model.GenreContainer;
import ch.garrilin.barcodedvddb.tmdb.model.Image;
import ch.garrilin.barcodedvddb.tmdb.model.Movie;
import ch.garrilin.barcodedvddb.tmdb.model.SearchResult;
import ch.garrilin.barcodedvddb.tmdb.model.SearchResultItem;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Functions for communication with TheMovieDatabase.org
 */
public final class Tmdb {

    /**
     * Lower-cased substrings. cleanupMovieTitle rejects any title whose lower-cased form contains
     * one of them, so a box-set label such as "Alien 1 - 4" fails on " 1 - " before any request is
     * sent.
     */
    public static final String[] BLACKLIST = new String[]{"collection", "collections", "serie", "series",
            "season", "saison", "staffel", " 1 - ", " 1-", " 1 & ", " 1&"};

    /**
     * Chooses which size string getImageBaseUrl joins to the secure base URL.
     */
    public enum ImageType {
        POSTER, BACKDROP, PERSON
    }

    /**
     * Exclusive limit on the Levenshtein distance at which getTmdbId still accepts the closest
     * search result, unless that result is the only one.
     */
    private static final int MAX_MIN_DISTANCE = 30;

    /**
     * Loaded once by initConfiguration and kept for the process. Null means not yet loaded or the
     * last fetch failed, and every image method returns early while it is null.
     */
    private static Configuration configuration = null;

    /**
     * Set through setScreenSize and read only by initImageSizes, so both stay 0 if setScreenSize
     * was not called before the configuration loaded.
     */
    private static int screenWidth;
    private static int screenHeight;

    /**
     * TMDB size segments placed between the secure base URL and the image path, such as "w780".
     * They stay "original" until initImageSizes picks a smaller one.
     */
    private static String posterSize = "original";
    private static String backdropSize = "original";
    private static String castSize = "original";

    /**
     * Shared by all API calls and built with the same argument order that setThrottler documents:
     * maximum requests, then duration in seconds. Each request method calls blockUntilAllowedToRun
     * first, which may block the calling thread.
     */
    private static Throttler throttler = new Throttler(30, 10);

    /**
     * Private constructor
     */
    private Tmdb() {
    }

    /**
     * Initializes the configuration for tmdb.org.
     */
    private static void initConfiguration() {
        // Fetches only when nothing is cached, so later calls cost nothing after one success. A
        // failed fetch leaves null, and the next caller retries.
        if (configuration == null) {
            Log.d("MBMS_TMDB", "Refresh configuration");
            try {
                // The configuration request counts against the same throttle as searches and movie
                // downloads.
                throttler.blockUntilAllowedToRun();

                ApiConnector connector = new ApiConnector();
                ApiConfiguration apiCfg = new ApiConfiguration();
                String url = apiCfg.getUrl();
                String data = connector.get(url, ApiConnector.HTTP_PROP_JSON);
                Gson gson = new Gson();
                configuration = gson.fromJson(data, Configuration.class);
                // Sizes are derived right after a successful load, which is why the screen
                // dimensions must already be set.
                initImageSizes();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                configuration = null;
            }
        }
    }

    /**
     * Searches the tmdb ID by title.
     * Returns the tmdb ID, or null if not found or if no result title is close enough.
     *
     * @param movieTitle the movie title
     * @return the tmdb identifier
     * @throws TmdbBlackListedException if the movie title is blacklisted.
     */
    public static Long getTmdbId(final String movieTitle) throws TmdbBlackListedException {
        if (movieTitle == null || movieTitle.isEmpty()) {
            throw new IllegalArgumentException("movieTitle must not be null or empty");
        }

        try {
            initConfiguration();

            throttler.blockUntilAllowedToRun();
            ApiConnector connector = new ApiConnector();
            ApiSearchMovie apiSearch = new ApiSearchMovie();
            // The query uses the cleaned title, but the matching below compares the raw
            // movieTitle. For example, "Heat (1995)" is searched as "Heat" and still matches a
            // result titled "Heat", because "heat (1995)" starts with "heat".
            String json = connector.get(apiSearch.getUrl(cleanupMovieTitle(movieTitle)), ApiConnector.HTTP_PROP_JSON);
            Log.d("JSON response", json);
            Gson gson = new Gson();
            SearchResult sr = gson.fromJson(json, SearchResult.class);
            if (sr != null) {
                List<SearchResultItem> searchResultList = sr.getResults();
                if (searchResultList == null || searchResultList.isEmpty()) {
                    // With no hits, everything from the last hyphen on is dropped and the search
                    // runs again, so "Alien - Director's Cut" retries as "Alien". Each retry
                    // passes through cleanup, the blacklist and the throttle again. A title
                    // without a hyphen ends in null.
                    if (movieTitle.contains("-")) {
                        return getTmdbId(movieTitle.substring(0, movieTitle.lastIndexOf("-")).trim());
                    }
                } else {
                    Log.d("MBMS_TMDB", searchResultList.toString());

                    // Keyed by result position. Because a match returns at once, keys stay in step
                    // with positions in searchResultList.
                    SparseIntArray levenshteinDistanceMap = new SparseIntArray(searchResultList.size());
                    int i = 0;
                    for (SearchResultItem sri : searchResultList) {
                        Log.d("MBMS_TMDB", sri.getTitle());
                        // The first result in API order wins outright if its title or original
                        // title is a prefix of the query, starts with the query or contains it.
                        // For example, a query "The Matrix Reloaded" matches a result "The Matrix"
                        // this way.
                        if (movieTitle.toLowerCase(Locale.getDefault()).startsWith(sri.getTitle().toLowerCase())
                                || sri.getTitle().toLowerCase(Locale.getDefault()).startsWith(movieTitle.toLowerCase())
                                || sri.getTitle().toLowerCase(Locale.getDefault()).contains(movieTitle.toLowerCase())
                                || movieTitle.toLowerCase(Locale.getDefault()).startsWith(sri.getOriginalTitle().toLowerCase())
                                || sri.getOriginalTitle().toLowerCase(Locale.getDefault()).startsWith(movieTitle.toLowerCase())
                                || sri.getOriginalTitle().toLowerCase(Locale.getDefault()).contains(movieTitle.toLowerCase())) {
                            return sri.getId();
                        }
                        // Distance is measured against the localized title only, never the
                        // original title.
                        levenshteinDistanceMap.put(i, StringUtils.getLevenshteinDistance(movieTitle, searchResultList.get(i).getTitle()));
                        i++;
                    }
                    int minDistanceId = Integer.MAX_VALUE;
                    int minDistance = Integer.MAX_VALUE;
                    // Strict less-than keeps the earliest result on ties, so distances 12, 5, 5
                    // pick position 1.
                    for (i = 0; i < levenshteinDistanceMap.size(); i++) {
                        Integer value = levenshteinDistanceMap.valueAt(i);
                        Integer key = levenshteinDistanceMap.keyAt(i);
                        if (value < minDistance) {
                            minDistanceId = key;
                            minDistance = value;
                        }
                    }
                    // A single result is accepted at any distance; otherwise the closest one must
                    // be fewer than 30 edits away.
                    if (minDistanceId != Integer.MAX_VALUE && (minDistance < MAX_MIN_DISTANCE || searchResultList.size() == 1)) {
                        return searchResultList.get(minDistanceId).getId();
                    } else {
                        return null;
                    }
                }
            }
        } catch (IOException ioe) {
            Log.d("Tmdb", "Cannot download movie", ioe);
        }

        return null;
    }

    /**
     * Normalizes a title for the search query. It rejects blacklisted titles, cuts the text from
     * the first "(" through the first ")" when the title contains " (", strips question and
     * exclamation marks, and trims. For example, "Heat (1995)!" becomes "Heat !" and then "Heat".
     * Null or empty input throws IllegalArgumentException.
     */
    public static String cleanupMovieTitle(String movieTitle) throws TmdbBlackListedException {

        if (movieTitle == null || movieTitle.isEmpty()) {
            throw new IllegalArgumentException("movieTitle must not be null or empty");
        }

        String lowerCaseTitle = movieTitle.toLowerCase();
        for (String listed : Tmdb.BLACKLIST) {
            if (lowerCaseTitle.contains(listed)) {
                throw new TmdbBlackListedException(movieTitle + " is blacklisted");
            }
        }
        if (movieTitle.contains(" (")) {
            String tempTitle = movieTitle.substring(0,movieTitle.indexOf("("));
            try {
                if (movieTitle.contains(")")) {
                    // The text before "(" and after ")" are joined as they are, so "A (x) B"
                    // yields "A  B" with two spaces; only the outer ends are trimmed later.
                    movieTitle = tempTitle + movieTitle.substring(movieTitle.indexOf(")") + 1, movieTitle.length());
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return movieTitle.replaceAll("[?!]", "").trim();
    }

    /**
     * Download movie meta data from tmdb.org.
     *
     * @param tmdbId - the tmdb id to download.
     */
    public static Movie getMovie(long tmdbId) {
        Movie movie = null;
        try {
            initConfiguration();

            throttler.blockUntilAllowedToRun();
            ApiConnector connector = new ApiConnector();
            ApiMovieBasic apiMovieBasic = new ApiMovieBasic();
            // Asking for casts, images and videos in the same request gives getDownloadableImages
            // the cast and image lists without further calls. The method returns null when the
            // download throws IOException.
            String movieJson = connector.get(apiMovieBasic.getUrl(tmdbId + "", "casts,images,videos"),
                    ApiConnector.HTTP_PROP_JSON);
            Gson gson = new Gson();
            movie = gson.fromJson(movieJson, Movie.class);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return movie;
    }

    /**
     * Builds the target file and URL without downloading anything. As a side effect it sets the
     * movie's poster image. Files go to <dirToSave>/<movie id>/poster. Null when there is no poster
     * or the configuration cannot be fetched.
     */
    public static DetailsImage getDownloadablePosterImageThumbs(Movie movie, File dirToSave) {
        DetailsImage detailsImage = null;
        File movieDir = new File(dirToSave, movie.getId() + "");
        File posterDir = new File(movieDir, "poster");

        // The folder is created before the configuration check, so it exists even when null is
        // returned.
        posterDir.mkdirs();

        initConfiguration();
        if (configuration == null) {
            return detailsImage;
        }

        String secureBaseUrl = configuration.getImagesConfiguration().getSecureBaseUrl();

        Log.d("Tmdb", "getDownloadablePosterImageThumbs " + movie + " " + dirToSave.getAbsolutePath());

        // Poster Image
        if (movie.getPosterPath() == null || movie.getPosterPath().isEmpty()) {
            // nix
        } else {
            Log.d("Tmdb", "movie.getPosterPath() = " + movie.getPosterPath());
            // substring(1) drops the path's leading slash so the file lands inside posterDir,
            // while the URL keeps the slash. For example, "/abc.jpg" with size "w780" gives local
            // poster/abc.jpg and URL base + "w780/abc.jpg".
            File localImageFile = resolveImageFile(posterDir, movie.getPosterPath().substring(1));
            if (localImageFile != null) {
                String fullImageUrl = secureBaseUrl + posterSize + movie.getPosterPath();
                detailsImage = new DetailsImage(localImageFile, fullImageUrl);
                movie.setPosterImage(detailsImage);
            }
        }
        return detailsImage;
    }
    //backdrop
    public static DetailsImage getDownloadableBackdropImageThumbs(Movie movie, File dirToSave) {
        // Same steps as the poster method, but for the backdrop: the file goes under
        // <dirToSave>/<movie id>/backdrop, the URL uses backdropSize, and the result is also
        // stored on the movie.
        DetailsImage detailsImage = null;
        File movieDir = new File(dirToSave, movie.getId() + "");
        File backdropDir = new File(movieDir, "backdrop");

        backdropDir.mkdirs();

        initConfiguration();
        if (configuration == null) {
            return detailsImage;
        }

        String secureBaseUrl = configuration.getImagesConfiguration().getSecureBaseUrl();

        Log.d("Tmdb", "getDownloadableBackdropImageThumbs " + movie + " " + dirToSave.getAbsolutePath());

        // Backdrop Image
        if (movie.getBackdropPath() == null || movie.getBackdropPath().isEmpty()) {
            // nix
        } else {
            Log.d("Tmdb", "movie.getBackdropPath() = " + movie.getBackdropPath());
            File localImageFile = resolveImageFile(backdropDir, movie.getBackdropPath().substring(1));
            if (localImageFile != null) {
                String fullImageUrl = secureBaseUrl + backdropSize + movie.getBackdropPath();
                detailsImage = new DetailsImage(localImageFile, fullImageUrl);
                movie.setBackdropImage(detailsImage);
            }
        }
        return detailsImage;
    }

    /**
     * Creates a set of all images related to this movie, including posters, backdrops and cast photos.
     *
     * @param movie     the movie
     * @param dirToSave the root directory for saving downloaded images
     * @return a set of all images
     */
    public static Set<DetailsImage> getDownloadableImages(Movie movie, File dirToSave) {
        File movieDir = new File(dirToSave, movie.getId() + "");
        File backdropDir = new File(movieDir, "backdrop");
        File posterDir = new File(movieDir, "poster");
        // Cast photos share one cast folder across all movies rather than one under the movie id,
        // and that folder is not created here.
        File castDir = new File(dirToSave, "cast");

        backdropDir.mkdirs();
        posterDir.mkdirs();

        initConfiguration();
        if (configuration == null) {
            // Without the configuration there are no image URLs; the images are skipped.
            return new HashSet<>();
        }

        String secureBaseUrl = configuration.getImagesConfiguration().getSecureBaseUrl();
        File localImageFile;
        String fullImageUrl;
        Set<DetailsImage> detailsImages = new HashSet<>();

        // Backdrop Image
        if (movie.getBackdropPath() == null || movie.getBackdropPath().isEmpty()) {
            // nix
        } else {
            localImageFile = resolveImageFile(backdropDir, movie.getBackdropPath().substring(1));
            if (localImageFile != null) {
                fullImageUrl = secureBaseUrl + backdropSize + movie.getBackdropPath();
                DetailsImage detailsImage = new DetailsImage(localImageFile, fullImageUrl);
                detailsImages.add(detailsImage);
                movie.setBackdropImage(detailsImage);
            }
            // Extra backdrops from the appended image list always use the "original" size, unlike
            // the main backdrop. They are read only when the movie has a main backdrop path.
            List<Image> imageList = movie.getImages().getBackdrops();
            if (imageList != null) {
                for (Image i : imageList) {
                    File b = resolveImageFile(backdropDir, i.getFilePath().substring(1));
                    if (b == null) {
                        continue;
                    }
                    String u = secureBaseUrl + "original" + i.getFilePath();
                    DetailsImage di = new DetailsImage(b, u);
                    detailsImages.add(di);
                }
            }
        }

        // Poster Image
        if (movie.getPosterPath() == null || movie.getPosterPath().isEmpty()) {
            // nix
        } else {
            localImageFile = resolveImageFile(posterDir, movie.getPosterPath().substring(1));
            if (localImageFile != null) {
                fullImageUrl = secureBaseUrl + posterSize + movie.getPosterPath();
                DetailsImage detailsImage = new DetailsImage(localImageFile, fullImageUrl);
                detailsImages.add(detailsImage);
                movie.setPosterImage(detailsImage);
            }
            // Extra posters follow the same rule: "original" size, and read only when a main
            // poster path exists.
            List<Image> imageList = movie.getImages().getPosters();
            if (imageList != null) {
                for (Image i : imageList) {
                    File b = resolveImageFile(posterDir, i.getFilePath().substring(1));
                    if (b == null) {
                        continue;
                    }
                    String u = secureBaseUrl + "original" + i.getFilePath();
                    DetailsImage di = new DetailsImage(b, u);
                    detailsImages.add(di);
                }
            }
        }

        // Cast Images
        if (movie.getCasts() == null || movie.getCasts().getCast().isEmpty()) {
            // Without cast, the backdrop and poster entries gathered so far are returned.
            return detailsImages;
        }
        String url = secureBaseUrl + castSize;
        for (Cast c : movie.getCasts().getCast()) {
            // Cast members without a profile photo are skipped.
            if (c.getProfilePath() != null) {
                // Profile paths are passed with their leading slash, unlike poster and backdrop
                // paths.
                File castFile = resolveImageFile(castDir, c.getProfilePath());
                if (castFile != null) {
                    detailsImages.add(new DetailsImage(castFile, url + c.getProfilePath()));
                }
            }
        }

        return detailsImages;
    }

    /**
     * Returns the file only when its canonical path lies inside dir. Otherwise, or when
     * canonicalization fails, it logs and returns null, and every caller then skips that image.
     */
    private static File resolveImageFile(File dir, String relativePath) {
        File file = new File(dir, relativePath);
        try {
            // The trailing separator keeps a sibling from passing the prefix test. For example,
            // "../poster2/x.jpg" resolves to poster2/x.jpg, which does not start with "poster/".
            String dirPath = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(dirPath)) {
                return file;
            }
        } catch (IOException ioe) {
            Log.d("Tmdb", "Cannot resolve image path " + relativePath, ioe);
            return null;
        }
        Log.d("Tmdb", "Image path outside of directory: " + relativePath);
        return null;
    }

    /**
     * For posters and backdrops, picks the first non-"original" size in the configured list whose
     * width exceeds the relevant screen side. Widths come from dropping the first character, so
     * "w780" counts as 780. On a portrait 720x1280 screen, poster sizes compare to 720 and
     * backdrop sizes to 1280; in landscape the sides swap. If no size is larger, the value stays
     * 0, meaning "original".
     */
    private static void initImageSizes() {

        if (configuration != null) {
            int tempPosterSize = 0;
            int tempBackdropSize = 0;
            int tempCastSize = 0;
            if (screenWidth < screenHeight) {
                for (String size : configuration.getImagesConfiguration().getPosterSizes()) {
                    if (size.equals("original")) {
                        continue;
                    }
                    int width = Integer.parseInt(size.substring(1));
                    if (width > screenWidth || tempPosterSize >= width) {
                        tempPosterSize = width;
                        break;
                    }
                }
                for (String size : configuration.getImagesConfiguration().getBackdropSizes()) {
                    if (size.equals("original")) {
                        continue;
                    }
                    int width = Integer.parseInt(size.substring(1));
                    if (width > screenHeight || tempBackdropSize >= width) {
                        tempBackdropSize = width;
                        break;
                    }
                }
            } else {
                for (String size : configuration.getImagesConfiguration().getPosterSizes()) {
                    if (size.equals("original")) {
                        continue;
                    }
                    int width = Integer.parseInt(size.substring(1));
                    if (width > screenHeight || tempPosterSize >= width) {
                        tempPosterSize = width;
                        break;
                    }
                }
                for (String size : configuration.getImagesConfiguration().getBackdropSizes()) {
                    if (size.equals("original")) {
                        continue;
                    }
                    int width = Integer.parseInt(size.substring(1));
                    if (width > screenWidth || tempBackdropSize >= width) {
                        tempBackdropSize = width;
                        break;
                    }
                }
            }
            if (tempPosterSize == 0) {
                posterSize = "original";
            } else {
                posterSize = "w" + tempPosterSize;
            }
            if (tempBackdropSize == 0) {
                backdropSize = "original";
            } else {
                backdropSize = "w" + tempBackdropSize;
            }
            if (tempCastSize == 0) {
                castSize = "original";
            } else {
                castSize = "w" + tempCastSize;
            }
        } else {
            // Without a configuration every size falls back to "original".
            posterSize = "original";
            backdropSize = "original";
            castSize = "original";
        }
    }

    /**
     * Takes effect only when the configuration next loads, and after a successful load it never
     * loads again.
     */
    public static void setScreenSize(int screenWidth, int screenHeight) {
        Tmdb.screenWidth = screenWidth;
        Tmdb.screenHeight = screenHeight;
    }

    /**
     * Returns the secure base URL joined with the size chosen for that image type, or null when
     * the configuration cannot be fetched.
     */
    public static String getImageBaseUrl(ImageType type) {
        String ret = null;
        // May block on the throttle and the network the first time, while the configuration is
        // still missing.
        initConfiguration();
        if (configuration == null) {
            return ret;
        }
        String secureBaseUrl = configuration.getImagesConfiguration().getSecureBaseUrl();
        switch (type) {
            case BACKDROP:
                ret = secureBaseUrl + backdropSize;
                break;
            case POSTER:
                ret = secureBaseUrl + posterSize;
                break;
            case PERSON:
                ret = secureBaseUrl + castSize;
                break;
        }

        return ret;
    }

    /**
     * Search for a movie title.
     *
     * @param movieTitle the movie title to search for
     * @return a list of matching items
     * @throws TmdbBlackListedException if a movies tmdb title is blacklisted
     */
    public static List<Movie> searchMovie(String movieTitle) throws TmdbBlackListedException {
        List<Movie> movieList = new ArrayList<>();
        try {
            initConfiguration();

            throttler.blockUntilAllowedToRun();
            ApiConnector connector = new ApiConnector();
            ApiSearchMovie apiSearch = new ApiSearchMovie();
            // The blacklist check runs here on the query title, inside cleanupMovieTitle, before
            // any search request is sent.
            String json = connector.get(apiSearch.getUrl(cleanupMovieTitle(movieTitle)), ApiConnector.HTTP_PROP_JSON);

            Gson gson = new Gson();
            SearchResult sr = gson.fromJson(json, SearchResult.class);
            if (sr != null) {
                // Each result is fetched in full through getMovie, so n results cost n more
                // throttled requests. Results whose download fails are left out.
                for (SearchResultItem sri : sr.getResults()) {
                    Movie m = getMovie(sri.getId());
                    if (m != null) {
                        movieList.add(m);
                    }
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return movieList;
        }
        return movieList;
    }

    /**
     * Returns a list of all genres available on TheMovieDb.org.
     *
     * @return a list of genres, empty when the download fails
     */
    public static List<Genre> getGenres() {
        List<Genre> genres = new ArrayList<>();
        try {
            initConfiguration();

            throttler.blockUntilAllowedToRun();
            ApiConnector connector = new ApiConnector();
            ApiGenres apiGenres = new ApiGenres();
            String json = connector.get(apiGenres.getUrl(), ApiConnector.HTTP_PROP_JSON);

            Gson gson = new Gson();
            GenreContainer gc = gson.fromJson(json, GenreContainer.class);
            // On success the list comes straight from the response; on IOException the empty list
            // created above is returned.
            genres = gc.getGenres();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return genres;
    }

    public static void downloadImage(DetailsImage di) {
        // Null entries, missing file targets and files already on disk are skipped, so a repeated
        // run downloads only new images. Download failures are logged and dropped.
        if (di != null && di.getLocalFile() != null && !di.getLocalFile().exists()) {
            try {
                ImageDownloader imageDownloader = new ImageDownloader();
                imageDownloader.download(di);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Sets the language code for query the api.
     *
     * @param language language code
     */
    public static void setLanguage(String language) {
        BaseApi.setLanguage(language);
    }

    /**
     * Sets your own api key.
     *
     * @param apiKey The api key
     */
    public static void setApiKey(String apiKey) {
        BaseApi.setApiKey(apiKey);
    }

    /**
     * @param maxRequests            the maximum requests
     * @param maxDurationInInSeconds the duration in seconds
     */
    public static void setThrottler(int maxRequests, int maxDurationInInSeconds) {
        // A new Throttler replaces the shared one and governs every later request.
        Tmdb.throttler = new Throttler(maxRequests, maxDurationInInSeconds);
    }
}
