/*
 * Turns one scanned barcode (EAN) per intent into a stored product in a background IntentService.
 * It resolves the media type, takes the title from the intent or from two EAN title lookups, and
 * saves the product. It can then fetch a cover and metadata from TMDb, TheTVDB, Google Books or
 * MusicBrainz. onHandleIntent runs the stages in a fixed order (persistProduct, cover,
 * downloadAdditionalInfo, persistAdditionalInfo) and broadcasts a NOTIFICATION intent after each,
 * so listeners can follow progress. Lookup ids and results live in instance fields reset at the
 * start of each intent and shared by the later stages; each database access opens its own data
 * source and closes it in a finally block.
 */
package ch.garrilin.barcodedvddb.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.garrilin.barcodedvddb.db.BooksDataSource;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.MusicBrainzDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.TheTvDbDataSource;
import ch.garrilin.barcodedvddb.db.TmdbMovieDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.googlebooks.model.Book;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.TheTvDbSeries;
import ch.garrilin.barcodedvddb.model.TmdbMovie;
import ch.garrilin.barcodedvddb.musicbrainz.MusicBrainzDownloader;
import ch.garrilin.barcodedvddb.musicbrainz.model.Release;
import ch.garrilin.barcodedvddb.task.EanBzTitleDownloader;
import ch.garrilin.barcodedvddb.task.EanSearchOrgTitleDownloader;
import ch.garrilin.barcodedvddb.thetvdb.TheTvDbDownloader;
import ch.garrilin.barcodedvddb.tmdb.GoogleBookDownloader;
import ch.garrilin.barcodedvddb.tmdb.TmdbDownloader;
import ch.garrilin.barcodedvddb.tmdb.model.Movie;
import ch.garrilin.barcodedvddb.util.CoverDownloadUtil;
import ch.garrilin.barcodedvddb.util.NetworkUtil;

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a worker thread, so two
 * intents never use the per-intent fields at once.
 */
public class MbmsDownloadService extends IntentService {

    private static final String LOG_TAG = "MbmsDownloadService";
    /**
     * Action of every broadcast sent by publishResult; receivers filter on it and read the EAN,
     * MEDIATYPE, RESULT and TITLE extras.
     */
    public static final String NOTIFICATION = "ch.garrilin.barcodedvddb.notification.downloadservice";
    public static final String RESULT = "result";
    /**
     * Values of the RESULT extra. For a found title the order is PRODUCT_SAVED, then
     * COVER_DOWNLOADED and ADDITIONAL_INFO_DOWNLOADED unless restricted, then FINISHED; without a
     * title it is TITLE_NOT_FOUND, then FINISHED.
     */
    public static final int RESULT_PRODUCT_SAVED = 1;
    public static final int RESULT_TITLE_NOT_FOUND = 2;
    public static final int RESULT_COVER_DOWNLOADED = 3;
    public static final int RESULT_ADDITIONAL_INFO_DOWNLOADED = 4;
    public static final int RESULT_FINISHED = 5;

    /**
     * Extra keys read from incoming intents; EAN, MEDIATYPE and TITLE also name the extras of
     * outgoing broadcasts.
     */
    public static final String EAN = "ean";
    public static final String MEDIATYPE = "mediaType";
    public static final String BASEPATH = "basePath";
    public static final String ENFORCEDOWNLOAD = "enforceDownload";
    public static final String RESTRICTCOVERDOWNLOAD = "restrictCoverDownload";
    public static final String RESTRICTADDITIONALINFODOWNLOAD = "restrictAdditionalDownload";
    public static final String TITLE = "title";
    public static final String MOVIEID = "movieId";
    public static final String TVSHOWID = "tvShowId";
    public static final String PERSON = "person";
    public static final String TAG = "tag";
    public static final String MUSICID = "musicId";
    public static final String BOOKID = "bookId";

    /**
     * Media markers stripped from downloaded titles. Matching is case-sensitive, so each casing is
     * listed on its own. Each entry is also used as a regex, where its hyphen is a literal
     * character.
     */
    private static final String[] TITLE_REMOVAL = {"DVD", "Dvd", "dvd", "BD", "Bd", "Bluray", "Blu-Ray", "bluray", "blu-ray", "blueray", "blue-ray", "CD", "Cd", "cd"};

    /**
     * Per-intent state: onHandleIntent sets the ids and title, downloadAdditionalInfo fills at
     * most one of the four results, and persistAdditionalInfo stores it.
     */
    private String title;
    private Long movieId;
    private Long tvShowId;
    private String bookId;
    private Movie movie;
    private TheTvDbSeries tvShow;
    private Book book;
    private Release audio;

    /**
     * Set only by the Context constructor; when null, getContext uses the application context.
     */
    private Context context;

    /**
     * The platform needs this no-argument constructor to create the service; context stays null
     * here.
     */
    public MbmsDownloadService() {
        super("MbmsDownloadService");
    }

    /**
     * Lets other code call the service directly with its own Context, which every data source and
     * broadcast then uses.
     */
    public MbmsDownloadService(Context context) {
        this();
        this.context = context;
    }

    /**
     * Returns the {@link Context} passed to the constructor if there is one,
     * otherwise the application context.
     *
     * @return the context for this service.
     */
    private Context getContext() {
        return context != null ? context : getApplicationContext();
    }

    /**
     * Handles incoming intents for barcode searching.
     *
     * @param intent
     *            The EAN extra in the intent is the barcode to search for.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The EAN must be decimal digits: persistProduct (for a new product) and downloadCover
        // parse it as a long, and a non-numeric value throws NumberFormatException there.
        String ean = intent.getStringExtra(EAN);
        Log.d(LOG_TAG, EAN + "=" + ean);
        // -1 when the extra is missing; if the lookup returns no MediaType, downloadAdditionalInfo
        // sets no download flag and fetches nothing.
        long mediaTypeId = intent.getLongExtra(MEDIATYPE, -1);
        String basePath = intent.getStringExtra(BASEPATH);
        // Defaults to true, so an intent without this extra forces the cover download and clears
        // the gallery image flag first.
        Boolean enforce = intent.getBooleanExtra(ENFORCEDOWNLOAD, true);
        Boolean restrictCoverDownload = intent.getBooleanExtra(RESTRICTCOVERDOWNLOAD, false);
        Boolean restrictAdditionalInfoDownload = intent.getBooleanExtra(RESTRICTADDITIONALINFODOWNLOAD, false);
        // A title given in the intent skips the online title lookup entirely.
        title =  intent.getStringExtra(TITLE);
        // -1 when absent; passed unchanged with the title to the TMDb and TheTVDB downloaders.
        movieId =  intent.getLongExtra(MOVIEID, -1);
        tvShowId =  intent.getLongExtra(TVSHOWID, -1);
        bookId =  intent.getStringExtra(BOOKID);
        // Lookup results of an earlier intent on this instance (CsvImportService reuses one) must
        // not be stored for this product.
        movie = null;
        tvShow = null;
        book = null;
        audio = null;

        MediaType mediaType = getMediaType(mediaTypeId);
        Log.d(LOG_TAG, "MediaType resolved to " + mediaType);

        if (title == null) {
            // May return null when both lookups are disabled or find nothing.
            title = downloadTitle(ean);
            Log.d(LOG_TAG, "Title found " + title);
        } else {
            Log.d(LOG_TAG, "Title provided: " + title);
        }

        // Runs even without a title, so an unknown barcode is still stored, under a placeholder
        // title built from the EAN.
        Product product = persistProduct(ean, title, mediaType);

        if (title!=null) {
            // Broadcast an intent which contains the EAN, type and title.
            publishResult(ean, mediaTypeId, RESULT_PRODUCT_SAVED, title);

            if (!restrictCoverDownload) {
                Log.d(LOG_TAG, "Cover download started");

                // Remove the gallery image flag before a forced cover download
                if (enforce) {
                    // Must come before downloadCover, so a forced download is not shadowed by an
                    // older gallery image on the stored product or the list entry.
                    removeGalleryImageFlag(ean);
                }

                downloadCover(ean, basePath, enforce);
                Log.d(LOG_TAG, "Cover download ended");
                publishResult(ean, mediaTypeId, RESULT_COVER_DOWNLOADED, title);
            }

            if (!restrictAdditionalInfoDownload) {
                Log.d(LOG_TAG, "Download additional info started");
                downloadAdditionalInfo(ean, title, mediaType, basePath);
                Log.d(LOG_TAG, "Download additional info ended");

                Log.d(LOG_TAG, "Persist additional info started");
                // Runs even when nothing was found; the product is then saved again unchanged.
                persistAdditionalInfo(ean, product);
                Log.d(LOG_TAG, "Persist additional info ended");

                publishResult(ean, mediaTypeId, RESULT_ADDITIONAL_INFO_DOWNLOADED, title);
            }
        } else {
            publishResult(ean, mediaTypeId, RESULT_TITLE_NOT_FOUND, title);
        }


        Log.d(LOG_TAG, "Publish result");
        // Sent in every case, so receivers can treat it as the end of this intent.
        publishResult(ean, mediaTypeId, RESULT_FINISHED, title);
    }

    /**
     * Save or update the product.
     * At the time we do that, we only have the ean, the media type and possibly the title.
     */
    private Product persistProduct(String ean, String title, MediaType mediaType) {
        // open db
        ProductDataSource pds = new ProductDataSource(getContext());
        // Three cases: no stored product creates one (title ".EAN4006381333931" for EAN
        // 4006381333931 without a title); a stored product with a title gets the new title; a
        // stored product without a title is returned untouched.
        Product product = null;
        try {
            pds.open();

            product = pds.get(ean);
            if (product == null) {
                if (title == null) {
                    title = ".EAN" + ean;
                }
                product = new Product(Long.parseLong(ean), title, mediaType);
                product.setDontQuery(true);
                pds.addOrUpdate(product);
                DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(getContext()));
                // Removing before adding keeps one list entry per EAN and replaces a stale entry
                // with the saved object.
                content.removeItem(ean);
                content.addItem(product);
            } else if (title != null) {
                product.setTitle(title);
                product.setDontQuery(true);
                pds.addOrUpdate(product);
                DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(getContext()));
                content.removeItem(ean);
                content.addItem(product);
            }

        } finally {
            pds.close();
        }
        return product;
    }

    /**
     * Remove the Gallery image flag if the product is found.
     */
    private void removeGalleryImageFlag(String ean) {
        // open db
        ProductDataSource pds = new ProductDataSource(getContext());
        try {
            pds.open();

            // Clears the flag both in the database and on the in-memory list entry, so the list
            // shows the same state as the table.
            Product product = pds.get(ean);
            if (product != null) {
                product.setGalleryImageUrl(null);
                pds.addOrUpdate(product);
                DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(getContext()));
                content.getItem(ean).setGalleryImageUrl(null);
            }

        } finally {
            pds.close();
        }
    }

    /**
     * Save or update the additional information: Movie, tv show, book or release. Fill the corresponding data of the product and save it.
     */
    private void persistAdditionalInfo(String ean, Product product) {
        // At most one result is non-null: onHandleIntent clears all four, and
        // downloadAdditionalInfo returns after the first hit. Each branch sets that source's ids
        // and clears the ids of the other sources.
        if (movie != null) {
            product.setBookId(null);
            product.setDontQuery(true);
            product.setTheTvDbId(null);
            product.setTheTvDbSeasonNumber(null);
            product.setTvShow(false);
            product.setTvSeriesOrCollection(false);
            product.setTmdbForceQuery(false);
            product.setTmdbId(movie.getId());
            product.setImdbId(movie.getImdbId());
            product.setMusicBrainzReleaseId(null);
            // Stored with its TMDb id first: saving the movie indexes its cast for the search.
            saveProduct(product);

        // save title to the tmdb table
            TmdbMovieDataSource tmds = new TmdbMovieDataSource(getContext());
            try {
                tmds.open();
                tmds.addOrUpdate(new TmdbMovie(movie));
            } finally {
                tmds.close();
            }
        } else if (tvShow != null) {
            product.setBookId(null);
            product.setDontQuery(true);
            product.setTheTvDbId(tvShow.getSeries().getId());
            // The season is parsed from the product's stored title, which may be the cleaned
            // downloaded title or the one from the intent.
            product.setTheTvDbSeasonNumber(getTvShowSeasonNumber(product.getTitle()));
            product.setTvShow(true);
            product.setTvSeriesOrCollection(true);
            product.setTmdbForceQuery(false);
            product.setTmdbId(null);
            product.setImdbId(tvShow.getSeries().getImdbId());
            product.setMusicBrainzReleaseId(null);

            // save title to the thetvdb table
            TheTvDbDataSource tds = new TheTvDbDataSource(getContext());
            try {
                tds.open();
                tds.addOrUpdate(tvShow);
            } finally {
                tds.close();
            }
        } else if (book != null) {
            product.setBookId(book.getId());
            product.setDontQuery(true);
            product.setTheTvDbId(null);
            product.setTheTvDbSeasonNumber(null);
            product.setTvShow(false);
            product.setTvSeriesOrCollection(false);
            product.setTmdbForceQuery(false);
            product.setTmdbId(null);
            product.setImdbId(null);
            product.setMusicBrainzReleaseId(null);
            // Stored with its book id first: saving the book indexes its authors for the search.
            saveProduct(product);

            // save book to the book table
            BooksDataSource bds = new BooksDataSource(getContext());
            try {
                bds.open();
                bds.addOrUpdate(book);
            } finally {
                bds.close();
            }
        } else if (audio != null) {
            product.setBookId(null);
            product.setDontQuery(true);
            product.setTheTvDbId(null);
            product.setTheTvDbSeasonNumber(null);
            product.setTvShow(false);
            product.setTmdbForceQuery(false);
            product.setTmdbId(null);
            product.setImdbId(null);
            product.setMusicBrainzReleaseId(audio.getId());

            // save release to the MusicBrainz table
            MusicBrainzDataSource mbds = new MusicBrainzDataSource(getContext());
            mbds.open();
            try {
                mbds.addOrUpdate(audio);
            } finally {
                mbds.close();
            }
        }

        // Final save in every case, including the movie and book branches, which already saved
        // once.
        saveProduct(product);
    }

    /**
     * Opens a fresh ProductDataSource on each call and closes it even if the write throws.
     */
    private void saveProduct(Product product) {
        // save to the product table
        ProductDataSource pds = new ProductDataSource(getContext());
        try {
            pds.open();
            pds.addOrUpdate(product);
        } finally {
            pds.close();
        }
    }

    /**
     * Controls and starts the download of the title. Depending on the settings multiple services are called.
     */
    private String downloadTitle(String ean) {
        String title = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both lookups are on unless the user turned them off; the second runs only when the first
        // yields no title.
        boolean useEanBz = sharedPref.getBoolean("key_use_title_downloader_ean_bz", true);
        boolean useEanSearchOrg = sharedPref.getBoolean("key_use_title_downloader_ean_search_org", true);

        if (useEanBz) {
            // download title using ean.bz search
            EanBzTitleDownloader downloader = new EanBzTitleDownloader();
            title = downloader.downloadTitle(ean);
            Log.d(LOG_TAG, "EanBzTitleDownloader = " + title);
        }

        if (title == null) {
            if (useEanSearchOrg) {
                    // download title using ean search org
                    EanSearchOrgTitleDownloader eanSearchOrgDownloader = new EanSearchOrgTitleDownloader();
                    title = eanSearchOrgDownloader.downloadTitle(ean);
                    Log.d(LOG_TAG, "EanSearchOrgTitleDownloader = " + title);
            }
        }

        // Example: "  Matrix - DVD " is trimmed to "Matrix - DVD"; the DVD entry removes "- DVD",
        // leaving "Matrix ", and the whitespace step gives "Matrix".
        if (title != null) {
            String trimmedTitle = title.trim();
            Log.d(LOG_TAG, "Trimmed title 1 = '" + trimmedTitle + "'");
            for (String remove : TITLE_REMOVAL) {
                // The parenthesised and dash-prefixed forms are replaced before the bare marker,
                // so "(DVD)" goes away with its brackets instead of leaving "()".
                if (trimmedTitle.contains(remove) || trimmedTitle.contains("(" + remove + ")") || trimmedTitle.contains("- " + remove)) {
                    Log.d(LOG_TAG, "Trimmed title remove = '" + remove + "'");
                    trimmedTitle = trimmedTitle.replaceAll("\\(" + remove + "\\)", "");
                    trimmedTitle = trimmedTitle.replaceAll("- " + remove, "");
                    trimmedTitle = trimmedTitle.replaceAll(remove, "");
                    Log.d(LOG_TAG, "Trimmed title 2 = '" + trimmedTitle + "'");
                }
            }
            // Collapses dashes left next to each other after removals.
            trimmedTitle = trimmedTitle.replaceAll("--","-");
            trimmedTitle = trimmedTitle.replaceAll("- -","-");
            // Collapses runs of whitespace into one space, closing gaps where markers were cut
            // out.
            trimmedTitle = trimmedTitle.replaceAll("\\s\\s*"," ").trim();
            // Example: "Alien - DVD -" becomes "Alien  -", then "Alien -", and this cut plus the
            // final trim give "Alien".
            if (trimmedTitle.endsWith("-")) {
                int lastIndex = trimmedTitle.lastIndexOf('-');
                trimmedTitle = trimmedTitle.substring(0,lastIndex);
            }
            title = trimmedTitle.trim();
        }

        return title;
    }

    /**
     * Download a cover.
     */
    private void downloadCover(String ean, String basePath, Boolean enforce) {

        // Values from 2000000000000 to 2999999999999 inclusive skip every step below.
        long eanValue = Long.valueOf(ean);
        // Skip internal EAN-13 codes (prefix 2), they have no public cover
        if (eanValue > 2999999999999L || eanValue < 2000000000000L) {
            // Check the settings
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

            boolean downloadCover = sharedPref.getBoolean("key_enable_picture_and_title_download", true);
            boolean wlanOnly = sharedPref.getBoolean("key_only_wifi", false);
            boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(getContext());
            boolean isWifiConnected = NetworkUtil.isWifiConnected(getContext());

            // The Wi-Fi clause reduces to: Wi-Fi-only is off, or Wi-Fi is connected.
            if (downloadCover && isNetworkAvailable && (!wlanOnly || (wlanOnly && isWifiConnected))) {

                // Positional parameters for CoverDownloadUtil: the EAN, the image folder below the
                // app data root, and the enforce flag as "true" or "false".
                String[] coverDownloadParams = new String[3];

                coverDownloadParams[0] = ean;
                if (basePath != null) {
                    coverDownloadParams[1] = basePath;
                } else {
                    coverDownloadParams[1] = "/images/";
                }
                coverDownloadParams[2] = enforce.toString();

                CoverDownloadUtil.downloadCoverImage(null, SettingsFragment.getAppDataRootDir(getContext()), coverDownloadParams);

                Log.d(LOG_TAG, "Cover download process finished");
            }
        }
    }

    /**
     * The id is passed as is, including -1 for an intent without a media type; the source is
     * closed after the lookup returns.
     */
    private MediaType getMediaType(long mediaTypeId) {
        MediaTypeDataSource mtds = new MediaTypeDataSource(getContext());
        try {
            mtds.open();
            return mtds.get(Long.valueOf(mediaTypeId));
        } finally {
            mtds.close();
        }
    }


    /**
     * Controls and starts the download of additional information. Depending on the settings multiple services are called.
     */
    private void downloadAdditionalInfo(String ean, String title, MediaType mediaType, String basePath) {
        // The content type of the media type selects which sources are tried; every one of them
        // also needs its own preference.
        boolean downloadMovie = false;
        boolean downloadTvShow = false;
        boolean downloadBook = false;
        boolean downloadAudio = false;

        // Currently we use the content type to determine the download of additional info not the MediaType itself.
        if (mediaType != null) {
            switch (mediaType.getContentType()) {
                case MOVIES:
                    downloadMovie = true;
                    break;
                case TVSHOWS:
                    downloadTvShow = true;
                    break;
                case MOVIES_AND_TVSHOWS:
                    downloadMovie = true;
                    downloadTvShow = true;
                    break;
                // Mixed video types enable only the movie and TV show lookups; no game or software
                // source exists here.
                case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES:
                    downloadMovie = true;
                    downloadTvShow = true;
                    break;
                case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE:
                    downloadMovie = true;
                    downloadTvShow = true;
                    break;
                case BOOKS:
                    downloadBook = true;
                    break;
                case AUDIO:
                    downloadAudio = true;
                    break;
                // Audio with software is treated as plain audio.
                case AUDIO_AND_SOFTWARE:
                    downloadAudio = true;
                    break;
                default:
                    break;
            }
        }

        // Check the settings
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // General download switch and Wi-Fi rule default like in downloadCover; each source toggle
        // below defaults to off.
        boolean downloadEnabled = sharedPref.getBoolean("key_enable_picture_and_title_download", true);
        boolean wlanOnly = sharedPref.getBoolean("key_only_wifi", false);

        boolean tmdbEnabled = sharedPref.getBoolean("key_tmdb_enable", false);
        boolean theTvDbEnabled = sharedPref.getBoolean("key_thetvdb_enable", false);
        boolean booksEnabled = sharedPref.getBoolean("key_books_enable", false);
        boolean audioEnabled = sharedPref.getBoolean("key_musicbrainz_enable", false);

        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(getContext());
        boolean isWifiConnected = NetworkUtil.isWifiConnected(getContext());

        // Sources are tried in the order movie, TV show, book, audio, and each hit returns at
        // once, so a movie match prevents the TV show lookup for MOVIES_AND_TVSHOWS.
        if (downloadEnabled && isNetworkAvailable && (!wlanOnly || (wlanOnly && isWifiConnected))) {
            if (tmdbEnabled && downloadMovie) {
                // start tmdb search
                Log.d(LOG_TAG, "Movie download started");
                // movieId may be -1 when the intent carried none; the title is passed along with
                // it.
                movie = new TmdbDownloader(title, movieId).download(getContext());

                if (movie != null) {
                    Log.d(LOG_TAG, "Movie " + movie.getTitle() + " found");
                    return;
                } else {
                    Log.d(LOG_TAG, "Movie download ended");
                }
            }

            if (theTvDbEnabled && downloadTvShow) {
                // check for a tv show and try to retrieve the title
                Log.d(LOG_TAG, "TV show download started");
                // Reached for a combined type only when the movie lookup found nothing or TMDb is
                // disabled.
                tvShow = new TheTvDbDownloader(title, tvShowId).download(getContext());

                if (tvShow != null) {
                    Log.d(LOG_TAG, "TV show " + tvShow.getSeries().getSeriesName() + " found");
                    return;
                } else {
                    Log.d(LOG_TAG, "TV show download ended");
                }
            }

            if (booksEnabled && downloadBook) {
                // start GoogleBooks search
                Log.d(LOG_TAG, "Book download started");
                // Books are looked up by EAN and optional bookId, not by title.
                book = new GoogleBookDownloader(ean, bookId).download();

                if (book != null) {
                    Log.d(LOG_TAG, "Book " + book.getVolumeInfo().getTitle() + " found");
                    return;
                } else {
                    Log.d(LOG_TAG, "Book download ended");
                }
            }

            // Audio download
            if (audioEnabled && downloadAudio) {
                // start MusicBrainz search
                audio = new MusicBrainzDownloader(ean, getContext(), basePath).download();
                // Audio is last, so nothing follows whether it is found or not.
                if (audio != null) {
                    Log.d(LOG_TAG, "Audio " + audio.getTitle() + " found");
                } else {
                    Log.d(LOG_TAG, "No MusicBrainz release found");
                }
            }
        }
    }

    /**
     * Carries the media type id as received, even -1, not the resolved MediaType.
     */
    private void publishResult(String ean, long mediaTypeId, int result, String title) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(EAN, ean);
        intent.putExtra(MEDIATYPE, mediaTypeId);
        intent.putExtra(RESULT, result);
        intent.putExtra(TITLE, title);
        getContext().sendBroadcast(intent);
    }

    /**
     * Returns null when no number can be parsed; persistAdditionalInfo then stores a null season.
     */
    private Integer getTvShowSeasonNumber(String tvShowTitle) {
        Log.d(LOG_TAG, "Try to get the season number");
        Integer seasonNumber = null;
        try {
            // The last number in the title is taken as the season number
            String digits = tvShowTitle.replaceAll("[^0-9\\ ]*", "");
            digits = digits.trim();
            String[] split = digits.split("\\s");
            // A title without digits leaves only an empty string here, and Integer.valueOf("")
            // throws.
            String lastFound = split[split.length - 1];
            seasonNumber = Integer.valueOf(lastFound);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "We don't have found a season number in the title " + tvShowTitle);
        }

        return seasonNumber;
    }
}
