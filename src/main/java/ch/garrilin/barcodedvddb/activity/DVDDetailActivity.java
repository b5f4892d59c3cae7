/*
 * Displays one stored product, chosen by the "ean" string extra of the launching intent, as a set
 * of swipeable detail pages with matching action bar tabs, and offers menu actions for external
 * lookups, trailers, cover images and metadata re-downloads. Each refresh reloads the product into
 * mItem and builds a new DetailsPagerAdapter from its content type and its stored TMDB, TheTvDb,
 * book or MusicBrainz id. It then switches the action bar to tab navigation only when the matching
 * detail record can be read back from its data source. onResume registers the download broadcast
 * receiver and refreshes; onPause unregisters it and writes the current page into the intent's
 * "position" extra, so the page survives a pause and resume. Tab selection moves the pager and
 * page swipes move the tab selection, so tabs must be added in the adapter's page order, and the
 * re-download dialogs target the adapter's first page, so a refresh must run before they are
 * opened.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.BooksDataSource;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.MusicBrainzDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.TheTvDbDataSource;
import ch.garrilin.barcodedvddb.db.TmdbMovieDataSource;
import ch.garrilin.barcodedvddb.details.DetailsPagerAdapter;
import ch.garrilin.barcodedvddb.dialog.InstallSoftwareDialogFragment;
import ch.garrilin.barcodedvddb.dialog.ReDownloadAudioDialogFragment;
import ch.garrilin.barcodedvddb.dialog.ReDownloadBookDialogFragment;
import ch.garrilin.barcodedvddb.dialog.ReDownloadCoverDialogFragment;
import ch.garrilin.barcodedvddb.dialog.ReDownloadTheTvDbDialogFragment;
import ch.garrilin.barcodedvddb.dialog.TakePhotoDialogFragment;
import ch.garrilin.barcodedvddb.dialog.TmdbManualSelectDialogFragment;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.googlebooks.model.Book;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.model.TheTvDbSeries;
import ch.garrilin.barcodedvddb.model.TmdbMovie;
import ch.garrilin.barcodedvddb.musicbrainz.model.Release;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.task.TheTvDbSingleDownloadTask;
import ch.garrilin.barcodedvddb.tmdb.model.Video;
import ch.garrilin.barcodedvddb.tmdb.model.VideosContainer;
import ch.garrilin.barcodedvddb.util.FileUtil;
import ch.garrilin.barcodedvddb.util.ZoomOutPageTransformer;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Listens to its own action bar tabs so that picking a tab scrolls the pager to the page with the
 * same index; refresh adds the reverse link from page changes back to tabs.
 */
public class DVDDetailActivity extends FragmentActivity implements
        ActionBar.TabListener {

    /**
     * Request code for the gallery picker; onActivityResult matches on it, while the edit screen
     * is started with request code 0 and falls through to the default branch there.
     */
    private static final int PHOTO_PICKER_REQUEST = 1134;

    /**
     * Product currently shown, loaded by refreshItem from the intent's ean. It is null before the
     * first refresh and whenever no database entry exists, and the menu, trailer and gallery code
     * each check for that.
     */
    private Product mItem;
    /**
     * Replaced by a new adapter on each refresh; the re-download dialogs use its page 0 as their
     * target fragment.
     */
    private DetailsPagerAdapter pagerAdapter;
    /**
     * Looked up from the layout in refresh, so it stays null until the first refresh has run,
     * which onPause checks for.
     */
    private ViewPager viewPager;

    /**
     * Registered in onResume and unregistered in onPause, so download results are only acted on
     * while this screen is in the foreground.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Only RESULT_FINISHED is acted on. Broadcasts without extras and any other code are
                // ignored.
                int resultCode = bundle.getInt("result");
                // The result code decides whether to reload; further service results can be added
                // as extra cases here.
                switch(resultCode) {
                    case MbmsDownloadService.RESULT_FINISHED : {
                        // reload only if the downloaded product is the one shown
                        if (bundle.getString("ean").equals(getIntent().getStringExtra("ean"))) {
                            // Reloads the product and rebuilds pager and tabs, which also replaces
                            // mItem with the freshly stored version used just below.
                            refresh();
                            // The shared list content keeps its own copy of the product, so the
                            // old entry is removed by ean and the reloaded mItem is added, keeping
                            // the list in step with the detail view. This must follow refresh, or
                            // the stale product would be put back.
                            DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(getApplicationContext()));
                            content.removeItem(mItem.getEan());
                            content.addItem(mItem);
                        }
                        break;
                    }
                }

            }
        }
    };

    /**
     * Index of the pager page to restore. It is read from the intent's "position" extra, written
     * back there in onPause and applied at the end of refresh.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The product is not loaded here; onResume, which follows onCreate, calls refresh to load
        // it and build the pages.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_detail_viewpager);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
		/*
         * keep actual position
		 */
        position = getIntent().getIntExtra("position", 0);

    }

    // ############################################
    // ###################### ActionBar methods
    // ############################################

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The full menu is inflated first and then thinned out, so every item that fits no content
        // type must be removed explicitly below.
        getMenuInflater().inflate(R.menu.activity_details, menu);

        /*
         * remove the menu items that don't fit
		 * the content type of the item
		 */
        if (mItem != null) {
            // Without a media type or content type, the else branch removes every type-specific
            // item.
            if (mItem.getMediaType() != null && mItem.getMediaType().getContentType() != null) {
                // The first group has no break and falls into the BOOKS case, so a game, software,
                // data or unspecified product loses all six type-specific items, while a book
                // keeps its book reload and Google Books lookup.
                switch (mItem.getMediaType().getContentType()) {
                    case UNSPECIFIED:
                    case VIDEOGAMES:
                    case SOFTWARE:
                    case DATA:
                    case DATA_AND_SOFTWARE:
                        menu.removeItem(R.id.itemBookReload);
                        menu.removeItem(R.id.itemLookupGoogleBooks);
                    case BOOKS:
                        menu.removeItem(R.id.itemLookupImdb);
                        menu.removeItem(R.id.itemTmdbManualSelect);
                        menu.removeItem(R.id.itemTheTvDbReload);
                        menu.removeItem(R.id.itemAudioReload);
                        break;
                    // Video products keep the IMDb lookup, TMDB manual select and TheTvDb reload
                    // items.
                    case MOVIES:
                    case TVSHOWS:
                    case MOVIES_AND_TVSHOWS:
                    case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES:
                    case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE:
                        menu.removeItem(R.id.itemBookReload);
                        menu.removeItem(R.id.itemLookupGoogleBooks);
                        menu.removeItem(R.id.itemAudioReload);
                        break;
                    // Audio products keep only the audio reload item.
                    case AUDIO:
                    case AUDIO_AND_SOFTWARE:
                        menu.removeItem(R.id.itemBookReload);
                        menu.removeItem(R.id.itemLookupGoogleBooks);
                        menu.removeItem(R.id.itemLookupImdb);
                        menu.removeItem(R.id.itemTmdbManualSelect);
                        menu.removeItem(R.id.itemTheTvDbReload);
                        break;
                }

                // Regardless of content type, the IMDb lookup is hidden when the product has no
                // IMDb id or an empty one, because lookupImdb needs that id.
                if (mItem.getImdbId() == null || mItem.getImdbId().isEmpty()) {
                    try {
                        menu.removeItem(R.id.itemLookupImdb);
                    } catch (Exception e) {
                    }
                }
            } else {
                //remove all content type specific menu items
                menu.removeItem(R.id.itemBookReload);
                menu.removeItem(R.id.itemLookupGoogleBooks);
                menu.removeItem(R.id.itemLookupImdb);
                menu.removeItem(R.id.itemTmdbManualSelect);
                menu.removeItem(R.id.itemTheTvDbReload);
                menu.removeItem(R.id.itemAudioReload);
            }
        }

        // When mItem is still null, for example if the menu is built before the first refresh, no
        // item is removed and the whole menu is shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button simply finishes this activity and returns to whatever started it; every
        // other id goes to the superclass, which handles it or returns false.
        boolean retVal = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);

        }
        return retVal;
    }

    /**
     * Passes the ean and title as the detail views currently show them, as CharSequence extras,
     * rather than the values in mItem. Request code 0 has no branch in onActivityResult; edits
     * appear because onResume refreshes from the database on return.
     */
    public boolean editEntry(MenuItem item) {
        Intent editIntent = new Intent(this, EditActivity.class);
        editIntent
                .putExtra("ean", ((TextView) findViewById(R.id.dvdEanValue))
                        .getText());
        editIntent
                .putExtra("title", ((TextView) findViewById(R.id.dvdTitleValue))
                        .getText());
        startActivityForResult(editIntent, 0);
        return true;
    }

    /**
     * Returns true in every case, after opening the IMDb app, opening its search, offering an
     * install, or showing a toast.
     */
    public boolean lookupImdb(MenuItem item) {
		/*
		 * find the IMDB ID of a product
		 * try 1st to open the IMDB app via URI,
		 * then its search page, else offer to install the app
		 * 
		 * IMDB URI Syntax: 
		 * 		App : imdb:///title/{imdbid} 
		 */

        String ean = this.getIntent().getStringExtra("ean");
        // The product is read fresh from the database by the intent's ean instead of using mItem,
        // and the data source is closed in the finally block even if the query throws.
        ProductDataSource pds = new ProductDataSource(this);
        pds.open();
        Product p = null;
        try {
            p = pds.get(ean);
        } finally {
            pds.close();
        }

        // A product that is missing and a product without an IMDb id end in different toasts
        // below.
        if (p != null && p.getImdbId() != null) {
            // ID found - try to open URI
            Log.d("LOOKUP_IMDB", "ID = "+p.getImdbId());

            // Builds the app URI from the stored id, in the form shown in the comment above.
            String uriStr = "imdb:///title/" + p.getImdbId();
            // Only starts the view intent when some installed activity resolves it, so the search
            // URI is tried next instead of failing.
            if (isUriAvailable(this, uriStr)) {
                Intent externalIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                        .parse(uriStr));
                startActivity(externalIntent);
            } else {

                //try to forward to search page
                String searchUriStr = "imdb:///find";

                Log.d("LOOKUP_IMDB", "ID not found");
                if (isUriAvailable(this, searchUriStr)) {
                    String title = p.getTitle();
                    // Everything after the first hyphen is cut off before searching, for example
                    // "Alien - Director's Cut" becomes the query "Alien".
                    if (p.getTitle().contains("-")) {
                        title = p.getTitle().substring(0, p.getTitle().indexOf('-')).trim();
                    }

                    Intent externalIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                            .parse(searchUriStr + "?q=" + title));
                    startActivity(externalIntent);
                } else {
                    // Neither IMDb URI resolves, so a dialog offers to install the app, given its
                    // package name and a string resource for the display name.
                    DialogFragment infoFragment = new InstallSoftwareDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("SOFTWARE_PACKAGE", "com.imdb.mobile");
                    args.putInt("SOFTWARE_DISPLAYNAME", R.string.dialog_install_software_title_imdb);
                    infoFragment.setArguments(args);
                    infoFragment.show(getSupportFragmentManager(), getResources().getString(R.string.installation));
                }
            }


        } else {
            // Reached either because no product exists for the ean or because it exists without an
            // IMDb id.
            if (p == null) {
                Toast.makeText(this, getResources().getText(R.string.toast_no_product_entry_found), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this,
                        getResources().getText(R.string.toast_no_imdbid_defined),
                        Toast.LENGTH_LONG).show();
            }
        }

        return true;
    }

    /**
     * Reads the ean from the displayed view rather than from mItem, and opens an image search for
     * it in the app that handles https links.
     */
    public boolean searchGoogle(MenuItem item) {
		/*
		 * start google image search with the ean
		 */
        String ean = ((TextView) findViewById(R.id.dvdEanValue))
                .getText().toString();
        String query = ean;
        // open google search page with picture search
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                .parse("https://www.google.com/search?site=imghp&tbm=isch&q="
                        + query));

        // The query is also attached as an extra, in addition to being part of the URL.
        intent.putExtra("query", query);

        startActivity(intent);
        return true;
    }

    /**
     * Does nothing but return true when the product has no book id; otherwise it opens the stored
     * book's info link, or shows a toast when no link is stored.
     */
    public boolean lookupGoogleBooks(MenuItem item) {
        if (mItem.getBookId() != null) {
            BooksDataSource bds = new BooksDataSource(this);
            bds.open();
            try {
                Book b = bds.get(mItem.getBookId());
                bds.close();
                // Both the volume info and its info link must be present before a view intent is
                // built.
                if (b.getVolumeInfo() != null && b.getVolumeInfo().getInfoLink() != null) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(b.getVolumeInfo().getInfoLink()));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getResources().getText(R.string.no_google_books_link_found), Toast.LENGTH_LONG).show();
                }
            } finally {
                bds.close();
            }
        }

        return true;
    }

    /**
     * Opens the cover re-download dialog for this ean; the isBook flag tells it whether the
     * product type is BOOK. This reads mItem and pagerAdapter, so it depends on a completed
     * refresh.
     */
    public boolean reDownloadCover(MenuItem item) {
        DialogFragment infoFragment = new ReDownloadCoverDialogFragment();
        Bundle args = new Bundle();
        args.putString("ean", getIntent().getStringExtra("ean"));
        args.putBoolean("isBook", mItem.getMediaType().getProductType() == ProductType.BOOK);
        infoFragment.setArguments(args);
        // Page 0 becomes the dialog's target fragment, so the dialog can reach that page through
        // getTargetFragment.
        infoFragment.setTargetFragment(pagerAdapter.getItem(0), 0);

        infoFragment.show(getSupportFragmentManager(), getString(R.string.menu_edit_take_own_cover_image));
        return true;
    }

    /**
     * Offers the photo dialog only when some activity can handle image capture, and shows a toast
     * instead otherwise.
     */
    public boolean takeCoverPhoto(MenuItem item) {

        if (isPhotoIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            DialogFragment takePhotoFragment = new TakePhotoDialogFragment();
            Bundle args = new Bundle();
            args.putString("ean", getIntent().getStringExtra("ean"));
            takePhotoFragment.setArguments(args);

            takePhotoFragment.show(getSupportFragmentManager(), getString(R.string.menu_edit_take_own_cover_image));

        } else {
            Toast.makeText(this, getText(R.string.toast_camera_intent_not_available), Toast.LENGTH_LONG).show();

        }

        return true;
    }

    /**
     * Any image type may be picked; the chosen image arrives in onActivityResult under
     * PHOTO_PICKER_REQUEST.
     */
    public boolean pickCoverPhotoFromGallery(MenuItem item) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PHOTO_PICKER_REQUEST);

        return true;
    }

    /**
     * Unlike the re-download dialogs, this one gets only the ean and no target fragment.
     */
    public boolean tmdbManualSelectMovie(MenuItem item) {
        DialogFragment infoFragment = new TmdbManualSelectDialogFragment();
        Bundle args = new Bundle();
        args.putString("ean", getIntent().getStringExtra("ean"));
        infoFragment.setArguments(args);
        infoFragment.show(getSupportFragmentManager(), getString(R.string.menu_tmdb_manual_select));
        return true;

    }

    /**
     * Same pattern as the cover dialog: the ean goes in as an argument and page 0 is the target
     * fragment.
     */
    public boolean theTvDbReload(MenuItem item) {
        DialogFragment infoFragment = new ReDownloadTheTvDbDialogFragment();
        Bundle args = new Bundle();
        args.putString("ean", getIntent().getStringExtra("ean"));
        infoFragment.setArguments(args);
        infoFragment.setTargetFragment(pagerAdapter.getItem(0), 0);

        infoFragment.show(getSupportFragmentManager(), getString(R.string.menu_thetvdb_redownload));
        return true;
    }

    /**
     * Book re-download dialog, wired to the ean and page 0 like the other re-download dialogs.
     */
    public boolean bookReload(MenuItem item) {
        DialogFragment infoFragment = new ReDownloadBookDialogFragment();
        Bundle args = new Bundle();
        args.putString("ean", getIntent().getStringExtra("ean"));
        infoFragment.setArguments(args);
        infoFragment.setTargetFragment(pagerAdapter.getItem(0), 0);

        infoFragment.show(getSupportFragmentManager(), getString(R.string.menu_book_reload));
        return true;
    }

    /**
     * Starts a trailer only when the stored TMDB movie lists exactly one video; zero or several
     * videos do nothing. Any exception while loading, such as no stored movie for the id, shows
     * the no-trailer toast, and the data source is closed in every case.
     */
    public boolean playTrailer(MenuItem item) {
        if (mItem != null) {
            TmdbMovieDataSource tmds = new TmdbMovieDataSource(this);
            try {
                tmds.open();
                TmdbMovie m = tmds.get(mItem.getTmdbId());
                VideosContainer vc = m.getVideos();
                if (vc != null) {
                    List<Video> videos = m.getVideos().getResults();
                    if (videos != null) {
                        if (videos.size() == 1) {
                            String youtubeVideoId = videos.get(0).getKey();
                            startVideoIntent(youtubeVideoId);
                        }
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, getText(R.string.no_trailer_found), Toast.LENGTH_LONG).show();
            } finally {
                tmds.close();
            }
        }

        return true;
    }

    private void startVideoIntent(String youtubeVideoId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeVideoId));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // no YouTube app installed, open in the browser
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/watch?v=" + youtubeVideoId));
            startActivity(intent);
        }
    }

    public boolean audioReload(MenuItem item) {
        DialogFragment infoFragment = new ReDownloadAudioDialogFragment();
        Bundle args = new Bundle();
        args.putString("ean", getIntent().getStringExtra("ean"));
        infoFragment.setArguments(args);
        infoFragment.setTargetFragment(pagerAdapter.getItem(0), 0);

        infoFragment.show(getSupportFragmentManager(), getString(R.string.menu_audio_reload));
        return true;
    }

    /**
     * True when the package manager resolves some activity for a view intent with this URI;
     * resolveActivity returns null when none exists.
     */
    public static boolean isUriAvailable(Context context, String uri) {

        Intent test = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));

        return context.getPackageManager().resolveActivity(test, 0) != null;
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept the default category, which
     * are the ones an implicit startActivity can reach. An empty list means no camera app.
     */
    public static boolean isPhotoIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    // ############################################
    // ###################### Tab Listener
    // ############################################


    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Tab index is used directly as the page index, which holds because refresh adds tabs in the
     * same order as the adapter's pages.
     */
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Loads the product for the ean into mItem. When none exists it shows a toast and requests
     * finish, but still returns, so callers must handle a null mItem.
     */
    private void refreshItem(String ean) {
        Log.d("REFRESH", "EAN = " + ean);
        /*
         * retrieve Item from database,
		 * close the activity if it doesn't exist
		 */
        ProductDataSource pds = new ProductDataSource(this);
        pds.open();
        // The data source is opened only for this single read and closed again right after.
        mItem = pds.get(ean);
        pds.close();

        if (mItem == null) {
            Toast.makeText(this, R.string.toast_no_product_entry_found,
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Rebuilds the whole screen from the database: product, pager adapter, page settings, tabs and
     * current page. It runs on every resume, after a finished download for this ean and after a
     * gallery cover is stored.
     */
    private void refresh() {
        // Stays null except for TheTvDb products, and is passed as-is to the default adapter as
        // well.
        Integer seasonNumber = null;
        String ean = getIntent().getStringExtra("ean");

        refreshItem(ean);

		/*
         * check for ID in mItem and
		 * open additional tabs if possible
		 */
        boolean hasAdditionalDetails = false;
        String id = null;
        if (mItem != null) {
            Log.d("MbmsDownloadService", "Product:"+mItem);
            // The first switch chooses the detail id and whether extra pages exist. For video
            // types a TMDB id wins over a TheTvDb id, so a product with both gets the TMDB id and
            // no season number.
            switch (mItem.getMediaType().getContentType()) {
                case MOVIES:
                case TVSHOWS:
                case MOVIES_AND_TVSHOWS:
                case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES:
                case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE:
                    id = null;
                    if (mItem.getTmdbId() != null) {
                        id = mItem.getTmdbId().toString();
                        hasAdditionalDetails = true;
                    } else if (mItem.getTheTvDbId() != null) {
                        id = mItem.getTheTvDbId().toString();
                        hasAdditionalDetails = true;
                        seasonNumber = mItem.getTheTvDbSeasonNumber();
                    }

                    // Video adapters also receive the TV show flag, the TheTvDb season number and
                    // the product's stored dontQuery flag.
                    pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager(),
                            getApplicationContext(), mItem.getTitle(), ean, id,
                            mItem.getMediaType(),
                            hasAdditionalDetails, mItem.isTvShow(), seasonNumber,
                            mItem.isDontQuery());

                    break;
                case BOOKS:
                    id = null;
                    if (mItem.getBookId() != null) {
                        hasAdditionalDetails = true;
                        id = mItem.getBookId();
                    }
                    // Books use the Google Books id; the TV show flag is false and the season is
                    // 0.
                    pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager(),
                            getApplicationContext(), mItem.getTitle(), ean, id,
                            mItem.getMediaType(),
                            hasAdditionalDetails , false, 0,
                            mItem.isDontQuery());

                    break;
                case AUDIO:
                case AUDIO_AND_SOFTWARE:
                    id = null;
                    // Audio products use the MusicBrainz release id as their detail id.
                    if (mItem.getMusicBrainzReleaseId() != null) {
                        hasAdditionalDetails = true;
                        id = mItem.getMusicBrainzReleaseId();
                    }
                    Log.d("MusicBrainz", "hasAdditionalDetails: " + hasAdditionalDetails + ", " + id);
                    pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager(),
                            getApplicationContext(), mItem.getTitle(), ean, id,
                             mItem.getMediaType(),
                            hasAdditionalDetails , false, 0,
                            mItem.isDontQuery());
                    break;
                default:
                    // Any other content type gets no id and no extra pages, and dontQuery is
                    // passed as true whatever the product has stored.
                    pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager(),
                            getApplicationContext(), mItem.getTitle(), ean, null,
                            mItem.getMediaType(),
                            false, false, seasonNumber, true);
            }

        }


		/*
         * setup the tab view navigation
		 */
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Each refresh hands the same pager a new adapter, and its drawing cache is dropped first.
        viewPager.destroyDrawingCache();
        viewPager.setAdapter(pagerAdapter);
        // The zoom-out transformer animates page swipes; true draws pages in reverse order.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setAlwaysDrawnWithCacheEnabled(true);
        viewPager.setDrawingCacheEnabled(true);
        viewPager.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Keeps up to two pages on each side alive, so with at most three pages every page stays
        // created while swiping.
        viewPager.setOffscreenPageLimit(2);

        final ActionBar actionBar = getActionBar();
        // Tabs from an earlier refresh are removed first so a refresh does not add duplicates.
        actionBar.removeAllTabs();
        /*
         * add tabs if the item has additional
		 * details, else simple title set off action bar
		 */
        if (mItem != null) {
            // The second switch decides the tabs. Video ids must be greater than zero here, and
            // tab mode is used only when the detail record can be loaded; otherwise standard
            // navigation with a single overview tab is used.
            switch (mItem.getMediaType().getContentType()) {
                case MOVIES:
                case TVSHOWS:
                case MOVIES_AND_TVSHOWS:
                case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES:
                case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE:
                    // The break sits inside this branch, so a video product without a TMDB id
                    // tries the TheTvDb id and then falls through to the book and audio checks.
                    if (mItem.getTmdbId() != null && mItem.getTmdbId() > 0) {
                        TmdbMovieDataSource tds = new TmdbMovieDataSource(this);
                        tds.open();
                        TmdbMovie movie = tds.get(mItem.getTmdbId());
                        tds.close();

                        if (movie != null) {


                            // Three tabs for overview, movie and cast, in the adapter's page
                            // order.
                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                            // For each of the sections in the app, add a tab to
                            // the
                            // action bar.
                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_overview)
                                    .setTabListener(this));

                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_movie)
                                    .setTabListener(this));
                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_tmdb_cast)
                                    .setTabListener(this));
                        } else {

                            // The TMDB id is set but no movie record is stored, so the screen
                            // stays in standard navigation.
                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_overview)
                                    .setTabListener(this));
                        }
                        break;
                    } else if (mItem.getTheTvDbId() != null && mItem.getTheTvDbId() > 0) {
                        TheTvDbDataSource tvdbDs = new TheTvDbDataSource(this);
                        tvdbDs.open();
                        TheTvDbSeries series = tvdbDs.get(mItem.getTheTvDbId());
                        tvdbDs.close();
                        if (series != null) {
                            // Overview and TV show tabs, plus a season tab only when a season
                            // number is stored.
                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                            // For each of the sections in the app, add a tab to
                            // the
                            // action bar.
                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_overview)
                                    .setTabListener(this));

                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_tvshow)
                                    .setTabListener(this));

                            if (mItem.getTheTvDbSeasonNumber() != null) {
                                actionBar.addTab(actionBar.newTab()
                                        .setText(R.string.tab_details_season)
                                        .setTabListener(this));
                            }
                        } else {

                            // The TheTvDb id is set but no series record is stored, so standard
                            // navigation is used.
                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_overview)
                                    .setTabListener(this));
                        }
                        break;
                    }
                    // no movie or tv show id, continue with the book check
                case BOOKS:
                    // Reached for books and for video products without usable TMDB or TheTvDb ids;
                    // this branch breaks only when a book id exists.
                    if (mItem.getBookId() != null) {
                        BooksDataSource bds = new BooksDataSource(this);
                        bds.open();
                        Book book = bds.get(mItem.getBookId());
                        bds.close();


                        if (book != null) {


                            // Books get two tabs, overview and book details.
                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                            // For each of the sections in the app, add a tab to
                            // the
                            // action bar.
                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_overview)
                                    .setTabListener(this));

                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_book)
                                    .setTabListener(this));
                        } else {

                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_overview)
                                    .setTabListener(this));
                        }
                        break;
                    }
                    // no book id, continue with the audio check
                case AUDIO:
                case AUDIO_AND_SOFTWARE:
                    // The audio check has no inner break; the break after it ends the switch
                    // whether or not a release id exists.
                    if (mItem.getMusicBrainzReleaseId() != null) {
                        MusicBrainzDataSource mbds = new MusicBrainzDataSource(this);
                        mbds.open();
                        Release release = mbds.get(mItem.getMusicBrainzReleaseId());
                        mbds.close();


                        if (release != null) {

                            // Audio releases get three tabs: overview, release and tracks.
                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                            // For each of the sections in the app, add a tab to
                            // the
                            // action bar.
                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_overview)
                                    .setTabListener(this));

                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_audio_release)
                                    .setTabListener(this));
                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_audio_tracks)
                                    .setTabListener(this));
                        } else {

                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            actionBar.addTab(actionBar.newTab()
                                    .setText(R.string.tab_details_overview)
                                    .setTabListener(this));
                        }
                    }
                    break;
                // Types without detail sources get no tabs.
                default:
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    break;
            }
        } else {
            // No product could be loaded, so no tabs are added.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        }


        // Swiping the pager selects the tab with the same index, the reverse of onTabSelected.
        viewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        getActionBar().setSelectedNavigationItem(position);
                    }
                });
        // Restores the saved page; any exception from an out-of-range position is only logged.
        try {
            viewPager.setCurrentItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tells the pager to reread the adapter's pages after all settings are applied.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        // Registered on every resume and always paired with the unregister in onPause, which keeps
        // registrations balanced.
        registerReceiver(receiver, new IntentFilter("ch.garrilin.barcodedvddb.notification.downloadservice"));
        try {
            // Reads back the page stored by onPause, so returning to this screen keeps the page
            // that was shown.
            position = getIntent().getIntExtra("position", 0);
            refresh();
        } catch (Exception e) {
            // Any failure while rebuilding, for example with no product or no adapter, closes the
            // screen instead of leaving it half built.
            Log.d("DVDDetailActivity", "Could not refresh DVDDetailActivity, finish Activity now", e);
            finish();
        }
        // Registration here is paired with unregisterActivity in onPause.
        TheTvDbSingleDownloadTask.registerActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The receiver is unregistered on every pause, matching the registration in onResume.
        super.onPause();
        unregisterReceiver(receiver);
        Log.d("DVDDetailActivity", "onPause");
        // Stores the visible page in this activity's own intent, which onResume reads back;
        // skipped when no refresh has built the pager yet.
        if (viewPager != null) {
            final Intent i = getIntent();
            i.putExtra("position", viewPager.getCurrentItem());
        }
        TheTvDbSingleDownloadTask.unregisterActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        // Only the gallery request is handled; other request codes, including the edit screen's 0,
        // are ignored.
        super.onActivityResult(requestCode, resultCode,
                imageReturnedIntent);

        switch (requestCode) {

            case PHOTO_PICKER_REQUEST:
                // Cancelled picks, where the result is not RESULT_OK, leave everything unchanged.
                if (resultCode == RESULT_OK) {

                    // return value with image path
                    Uri selectedImage = imageReturnedIntent.getData();
                    // The media store DATA column is queried to turn the picked content URI into a
                    // file path that can be copied.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // Document and cloud providers may give no cursor, no DATA column or no path.
                    String filePath = null;
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex >= 0 && cursor.moveToFirst()) {
                            filePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }

                    //get product
                    ProductDataSource pds = new ProductDataSource(this);
                    // The data source stays open for the rest of this case and is closed on the
                    // early exit and at the end.
                    pds.open();

                    // After the activity has been recreated, onActivityResult runs before
                    // onResume, so mItem may still be null and is loaded here from the intent's
                    // ean.
                    if (mItem == null) {
                        String ean = this.getIntent().getStringExtra("ean");
                        Log.d("REFRESH", "EAN = " + ean);
                        this.mItem = pds.get(ean);
                    }
                    // Without a file path or a stored product there is nothing to copy or to
                    // store the cover for.
                    if (filePath == null || mItem == null) {
                        Toast.makeText(this, R.string.toast_could_not_store_cover_image,
                                Toast.LENGTH_LONG).show();
                        pds.close();
                        break;
                    }

                    File srcFile = new File(filePath);
                    // The copy goes to the app data root under images, named by ean; ean
                    // 4006381333931 gives images/4006381333931.jpg.
                    File destFile = new File(SettingsFragment.getAppDataRootDir(this), "/images/" + mItem.getEan() + ".jpg");
                    try {
                        FileUtil.copyFile(srcFile, destFile);
                        if (mItem != null) {
                            // After a successful copy the stored gallery path is cleared and the
                            // product saved, and refresh redraws the pages.
                            mItem.setGalleryImageUrl(null);
                            pds.addOrUpdate(mItem);
                        }
                        refresh();
                    } catch (IOException e) {
                        // copy failed, reference the gallery image instead
                        Toast.makeText(this, R.string.pick_image_raised_an_exception, Toast.LENGTH_LONG).show();
                        if (mItem != null) {
                            // When copying fails, the product keeps the picked file's path
                            // instead, saved both in the database and in the shared list content
                            // entry before the screen is refreshed.
                            mItem.setGalleryImageUrl(filePath);
                            pds.addOrUpdate(mItem);
                            DvdListContent.getInstance(new MediaTypeDataSource(this)).getItem(mItem.getEan()).setGalleryImageUrl(filePath);
                            refresh();
                        } else {
                            Toast.makeText(this, R.string.toast_could_not_store_cover_image,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    // Closes the data source on the normal path after both the copy and the
                    // fallback.
                    pds.close();
                }
                break;

            default:
                break;
        }

    }


}
