/*
 * Shows the product list as a ViewPager of per-media-type lists, with its pages kept in step with
 * action-bar tabs built from the activated media types. Filter state lives in fields: person,
 * shelf and tag ids, a search query, overdue, failed and loaned flags, and a rating. onResume
 * rebuilds the pager adapter from that state and starts AsyncFilterDisplayLoader, so menu handlers
 * change the fields and then call onResume. Barcode scans come back through onActivityResult,
 * which starts MbmsDownloadService for an unknown code or opens the existing product. A tab
 * position is an index among activated media types, an order that setTabs, onActivityResult and
 * getFilterSubtitleMediaType all count the same way.
 */
package ch.garrilin.barcodedvddb.tabs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.DVDDetailActivity;
import ch.garrilin.barcodedvddb.activity.EditActivity;
import ch.garrilin.barcodedvddb.activity.MediaTypeListActivity;
import ch.garrilin.barcodedvddb.adapter.DVDArrayAdapter;
import ch.garrilin.barcodedvddb.adapter.MainLayoutImageAdapter;
import ch.garrilin.barcodedvddb.db.BooksDataSource;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.db.TmdbMovieDataSource;
import ch.garrilin.barcodedvddb.dialog.ProductDeleteDialogFragment;
import ch.garrilin.barcodedvddb.fragment.DVDDetailFragment;
import ch.garrilin.barcodedvddb.fragment.ItemClickCallback;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.task.AsyncFilterDisplayLoader;
import ch.garrilin.barcodedvddb.util.SlidingMenuWrapper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the callbacks this screen receives: item clicks, the delete dialog, action-bar tab
 * events, title counts from list fragments and media-type list changes.
 */
public class ListTabActivity extends FragmentActivity implements ItemClickCallback,
        ProductDeleteDialogFragment.DeleteDialogListener, ActionBar.TabListener, TabHost.OnTabChangeListener,
        TitleChangeListener, MediaTypeListActivity.MbmsOnTabChangeListener {
    
    /**
     * Keys for intent extras and bundles. onCreate reads PERSONLIST, SHELFLIST, TAGLIST,
     * ONLY_OVERDUE and ONLY_FAILED from the starting intent, and deleteDialogDelete reads TAB_TYPE
     * from the dialog's arguments.
     */
    public static final String MEDIATYPELIST = "mediatypelist";
    public static final String PERSONLIST = "personlist";
    public static final String SHELFLIST = "shelflist";
    public static final String TAGLIST = "taglist";
    public static final String ONLY_OVERDUE = "onlyoverdue";
    public static final String ONLY_FAILED = "onlyFailed";
    public static final String ONLY_LOANED = "onlyLoaned";
    public static final String ONLY_RATING = "onlyRating";
    public static final String TAB_TYPE = "tabType";
    
    /**
     * Lets onActivityResult tell a return from EditActivity apart from a scanner result.
     */
    private static final int MANUAL_ADD_REQUEST_CODE = 773;
    
    private ListTabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private boolean mTwoPane;
    /**
     * Filter id lists, passed both to the pager adapter and to the loader bundle; clearFilter
     * resets them to null.
     */
    private long[] personIds;
    private long[] shelveIds;
    private long[] tagIds;
    private boolean showOnlyFailedTitles;
    private boolean showOnlyOverdueItems;
    private boolean showOnlyLoanedItems;
    /**
     * Rating filter in half-star steps from 0 to 10; -1 means no rating filter, because
     * setFilterSubtitle only appends a rating above -1.
     */
    private short showRating = -1;
    /**
     * Item counts that list fragments report through registerFragment, keyed by tab position. The
     * field is static, so every instance of this activity shares it.
     */
    private static final SparseIntArray titleCount = new SparseIntArray(8);
    /**
     * Index of the selected tab, set by pager swipes and by tab selection. Being static, it
     * survives a recreated activity, and refreshPagerAdapter reselects it.
     */
    private static int currentTab = 0;
    private String filterQuery;
    private SlidingMenuWrapper slidingMenuWrapper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        slidingMenuWrapper = new SlidingMenuWrapper(this);
        setContentView(R.layout.main_tab_layout);
        
        // Only these filters come from the intent, so the loaned flag starts false and the rating
        // starts at -1.
        personIds = getIntent().getLongArrayExtra(PERSONLIST);
        shelveIds = getIntent().getLongArrayExtra(SHELFLIST);
        tagIds = getIntent().getLongArrayExtra(TAGLIST);
        showOnlyOverdueItems = getIntent().getBooleanExtra(ONLY_OVERDUE, false);
        showOnlyFailedTitles = getIntent().getBooleanExtra(ONLY_FAILED, false);
        // Set when the activity is launched by a search; it is passed to the loader as
        // FILTERQUERY.
        filterQuery = getIntent().getStringExtra(SearchManager.QUERY);
        
        pagerAdapter = new ListTabPagerAdapter(this, getSupportFragmentManager(), personIds, shelveIds, tagIds,
                showOnlyOverdueItems, showOnlyFailedTitles, showOnlyLoanedItems, showRating);
        
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive instead of recreating
        // their fragments on every swipe.
        viewPager.setOffscreenPageLimit(3);
        
        final ActionBar actionBar = getActionBar();
        // Tab navigation mode has to be set before setTabs adds tabs to the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setTabs();
        
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the matching tab keeps the tab bar in step with the swipe; the tab
                // listener then reloads the list through onTabSelected.
                actionBar.setSelectedNavigationItem(position);
                Log.d("CURRENTTAB", "146 = " + position);
                currentTab = position;
                // first tab: sliding menu reacts to touches on the whole screen, other tabs only at the margin
                switch(position) {
                case 0:
                    slidingMenuWrapper.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    break;
                default:
                    slidingMenuWrapper.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                    break;
                }
            }
        });
        
        // Typing while no input field has focus starts a local search with the typed keys.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
    }
    
    /**
     * Callback method from {@link ItemClickCallback} indicating that the item with the given EAN was selected.
     */
    @Override
    public void onItemSelected(String ean) {
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            DVDDetailFragment fragment = new DVDDetailFragment();
            Bundle arguments = new Bundle();
            arguments.putString("ean", ean);
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.dvd_detail_container, fragment).commit();
            
        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, DVDDetailActivity.class);
            detailIntent.putExtra("ean", ean);
            startActivity(detailIntent);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back handling is passed to the sliding menu wrapper, and super.onBackPressed is not
        // called here.
        slidingMenuWrapper.onBackPressed();
    }
    
    @Override
    public boolean onNavigateUp() {
        return slidingMenuWrapper.onNavigateUp();
    }
    
    /**
     * Menu handler that starts an external barcode scanner; item is not read, so the bulk-scan
     * path in onActivityResult calls it with null.
     */
    public boolean scanBarcode(MenuItem item) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // These texts set up the dialog IntentIntegrator shows when no scanner app is installed.
        integrator.setTitle(null);
        integrator.setMessageByID(R.string.dialog_install_software_title_barcode);
        integrator.setButtonYesByID(R.string.yes);
        integrator.setButtonNoByID(R.string.no);
        // Extras forwarded to the scanner app: a 500 by 300 scan area and a 500 ms display of the
        // result.
        integrator.addExtra("SCAN_WIDTH", 500);
        integrator.addExtra("SCAN_HEIGHT", 300);
        integrator.addExtra("RESULT_DISPLAY_DURATION_MS", 500L);
        integrator.addExtra("PROMPT_MESSAGE",
                this.getResources().getString(R.string.scan_dvdblurayhddvdbookgameother));
        // Limits scanning to product barcode formats; the scanned code arrives later in
        // onActivityResult.
        integrator.initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
        
        return true;
    }
    
    public boolean addManually(MenuItem item) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Passes the current tab index so EditActivity can preselect the matching media type.
        intent.putExtra("mediatypeActivatedPosition", currentTab);
        // The request code makes onActivityResult refresh the pager on return instead of parsing a
        // scan.
        startActivityForResult(intent, MANUAL_ADD_REQUEST_CODE);
        return true;
    }
    
    /**
     * Resets every filter field to its unfiltered value.
     */
    public boolean clearFilter(MenuItem item) {
        personIds = null;
        shelveIds = null;
        tagIds = null;
        showOnlyOverdueItems = false;
        showOnlyFailedTitles = false;
        showOnlyLoanedItems = false;
        showRating = -1;
        filterQuery = null;
        
        // An instance launched by a search finishes rather than showing the unfiltered list.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            this.finish();
        } else {
            // Calling onResume directly rebuilds the pager adapter and reloads titles from the
            // cleared fields.
            onResume();
        }
        return true;
    }
    
    /**
     * Each menu item sets one filter without clearing the others, so filters add up. A rating is
     * stored as stars times two: "two and a half" gives 5 and "five" gives 10.
     */
    public boolean filter(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.item_showfailedtitles:
            showOnlyFailedTitles = true;
            break;
        
        case R.id.item_loaned:
            showOnlyLoanedItems = true;
            break;
        
        case R.id.item_onlyoverdue:
            showOnlyOverdueItems = true;
            break;
        
        case R.id.item_rating_zero:
            showRating = 0;
            break;
        
        case R.id.item_rating_half:
            showRating = 1;
            break;
        
        case R.id.item_rating_one:
            showRating = 2;
            break;
        
        case R.id.item_rating_onehalf:
            showRating = 3;
            break;
        
        case R.id.item_rating_two:
            showRating = 4;
            break;
        
        case R.id.item_rating_twohalf:
            showRating = 5;
            break;
        
        case R.id.item_rating_three:
            showRating = 6;
            break;
        
        case R.id.item_rating_threehalf:
            showRating = 7;
            break;
        
        case R.id.item_rating_four:
            showRating = 8;
            break;
        
        case R.id.item_rating_fourhalf:
            showRating = 9;
            break;
        
        case R.id.item_rating_five:
            showRating = 10;
            break;
        }
        
        // Applies the new filter by rebuilding the pager and reloading the current tab.
        onResume();
        return true;
    }
    
    /**
     * Only sets the flag; the caller has to refresh afterwards, as onActivityResult does through
     * onResume.
     */
    public void setFailedTitleFilter() {
        showOnlyFailedTitles = true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Preferences are read first because both the scan branch and the no-result branch use
        // them.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableBulkScan = sharedPref.getBoolean("key_enable_bulkscan", false);
        boolean setFilter = sharedPref.getBoolean("key_edit_when_no_title", false);
        
        if (requestCode == MANUAL_ADD_REQUEST_CODE) {
            // Rebuilds the pages after a manual add; the scan handling below is skipped.
            pagerAdapter.notifyDataSetChanged();
            return;
        }
        
        // IntentIntegrator.parseActivityResult returns null for request codes other than its own
        // scan request.
        final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
            String eanResult = scanResult.getContents();
            
            // Codes that are not EAN-13 and shorter than 13 digits get leading zeros, so lookups
            // always use a 13-digit key.
            if (!scanResult.getFormatName().equals("EAN_13") && eanResult.length() < 13) {
                StringBuilder sb = new StringBuilder(eanResult);
                // The bound uses the unchanged original length, because sb is a separate copy. A
                // 12-digit UPC-A code "012345678905" gets one zero and becomes "0012345678905".
                for (int i = 0; i < 13 - eanResult.length(); i++) {
                    sb.insert(0, '0');
                }
                eanResult = sb.toString();
            }
            
            MediaTypeDataSource mtds = new MediaTypeDataSource(this);
            mtds.open();
            List<MediaType> list;
            try {
                list = mtds.getAll();
            } finally {
                mtds.close();
            }
            MediaType currentSelectedMediaType = null;
            // Counts only activated media types, so i matches the tab index that setTabs assigns.
            int i = -1;
            Log.d("CURRENTTAB", "onActivityResult = " + currentTab);
            if (list != null) {
                for (final MediaType mt : list) {
                    if (mt.isActivated()) {
                        i++;
                        if (i == currentTab) {
                            // The "all" tab and types without a product type are skipped, so the
                            // download service then gets no media type.
                            if ((mt.getProductType() != null) && ((mt.getResourceLogoName() == null)
                                    || (!mt.getResourceLogoName().equals(getString(R.string.tab_all))))) {
                                currentSelectedMediaType = mt;
                                Log.d("CURRENTTAB", "currentSelectedMediaType = " + currentSelectedMediaType);
                            }
                            break;
                        }
                    }
                }
            }
            
            ProductDataSource pds = new ProductDataSource(getApplicationContext());
            pds.open();
            
            Product product = pds.get(eanResult);
            try {
                // An unknown EAN is handed to MbmsDownloadService to fetch its data, tagged with
                // the current tab's media type when one was found.
                if (product == null) {
                    Intent serviceIntent = new Intent(this, MbmsDownloadService.class);
                    serviceIntent.putExtra("ean", eanResult);
                    if (currentSelectedMediaType != null) {
                        serviceIntent.putExtra("mediaType", currentSelectedMediaType.getId());
                    }
                    startService(serviceIntent);
                    
                    // In bulk-scan mode the scanner reopens straight away, which keeps the scan
                    // loop going.
                    if (enableBulkScan) {
                        scanBarcode(null);
                    }
                    
                } else {
                    
                    // An existing product is reported by title and, outside bulk-scan mode, opened
                    // in EditActivity.
                    Toast.makeText(this, this.getResources()
                            .getString(R.string.toast_medialist_already_exists, product.getTitle()), Toast.LENGTH_LONG)
                            .show();
                    
                    if (!enableBulkScan) {
                        Intent detailIntent = new Intent(this, EditActivity.class);
                        detailIntent.putExtra("ean", product.getEan());
                        startActivity(detailIntent);
                    }
                }
            } finally {
                pds.close();
            }
        } else if (enableBulkScan) {
            if (setFilter) {
                setFailedTitleFilter();
            }
            onResume();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.listmenu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.item_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        return true;
    }
    
    @Override
    public void deleteDialogDelete(ProductDeleteDialogFragment deleteFragment, ActionMode mode) {
        // Four data sources stay open for the whole batch and are all closed in the finally block.
        ProductDataSource ds = new ProductDataSource(this);
        ds.open();
        TmdbMovieDataSource tds = new TmdbMovieDataSource(this);
        tds.open();
        BooksDataSource bds = new BooksDataSource(this);
        bds.open();
        TagDataSource tagDs = new TagDataSource(this);
        tagDs.open();
        try {
            File appRoot = SettingsFragment.getAppDataRootDir(this);
            File tmdbImageDir = new File(appRoot.getAbsolutePath() + "/images/tmdb/");
            File imageDir = new File(appRoot.getAbsolutePath() + "/images/");
            
            // The dialog supplies the list or grid the user checked items in; for any other view
            // count stays 0 and nothing is deleted.
            View view = deleteFragment.getMyView();
            int count = 0;
            AbsListView absListView = (AbsListView) view;
            SparseBooleanArray checkedItemPositions = null;
            if (view instanceof ListView) {
                ListView listView = (ListView) view;
                count = listView.getCount();
                checkedItemPositions = listView.getCheckedItemPositions();
            } else if (view instanceof GridView) {
                GridView gridView = (GridView) view;
                count = gridView.getCount();
                checkedItemPositions = gridView.getCheckedItemPositions();
            }
            
            // The shared DvdListContent instance; deleted EANs are removed from it as well.
            DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(this));
            List<Product> toRemove = new ArrayList<Product>();
            List<Product> failedToRemove = new ArrayList<Product>();
            
            // Walks every position and handles only the checked ones, reading each product from
            // the view at that position.
            for (int i = 0; i < count; i++) {
                if (checkedItemPositions != null && checkedItemPositions.get(i)) {
                    Bundle args = deleteFragment.getArguments();
                    MediaType mediaType = new MediaType();
                    mediaType.setId(args.getLong(TAB_TYPE));
                    try {
                        // Each product's row, image file, TMDb data and images, book data and tag
                        // relations are removed. A product whose deletion throws is recorded
                        // separately.
                        final Product product = ((Product) absListView.getItemAtPosition(i));
                        ds.delete(product.getEan());
                        deleteAll(new File(imageDir, product.getEan() + ".jpg"));
                        if (product.getTmdbId() != null) {
                            // delete TMDb data and its images
                            tds.delete(product.getTmdbId());
                            deleteAll(new File(tmdbImageDir, product.getTmdbId().toString()));
                        }
                        if (product.getBookId() != null) {
                            bds.delete(product.getBookId());
                        }
                        tagDs.deleteTagRelation(product.getEan());
                        toRemove.add(product);
                    } catch (Exception e) {
                        failedToRemove.add((Product) absListView.getItemAtPosition(i));
                    }
                }
            }
            
            // Adapter removal waits until after the loop, because removing items earlier would
            // shift the positions that getItemAtPosition still reads.
            DVDArrayAdapter adapter = deleteFragment.getAdapter();
            for (Product product : toRemove) {
                if (adapter != null) {
                    adapter.remove(product);
                }
                content.removeItem(product.getEan());
            }
            // Products whose deletion threw are also removed from the adapter, but they stay in
            // DvdListContent.
            for (Product p : failedToRemove) {
                if (adapter != null) {
                    adapter.remove(p);
                }
            }
            // The toast appears only if at least one product was deleted.
            if (!toRemove.isEmpty()) {
                Toast.makeText(this, this.getResources().getString(R.string.toast_medialist_deleted_items),
                        Toast.LENGTH_SHORT).show();
            }
            // Reloads the pages so counts and lists reflect the deletion.
            onResume();
            
        } finally {
            ds.close();
            tds.close();
            bds.close();
            tagDs.close();
        }
        
        // Ends the selection action mode only after the data sources are closed.
        mode.finish();
    }
    
    /**
     * Rebuilds the action-bar tabs, one per activated media type in getAll order. Icons are
     * preferred, and text is used when isForceText is set or no logo is available.
     */
    public void setTabs() {
        MediaTypeDataSource ds = new MediaTypeDataSource(this);
        ds.open();
        List<MediaType> list = ds.getAll();
        ds.close();
        ActionBar actionBar = getActionBar();
        
        // Without an action bar there are no tabs to build, and the method returns.
        if (actionBar == null) {
            return;
        }
        
        // Clearing first lets tabsRefreshed call this again without creating duplicate tabs.
        actionBar.removeAllTabs();
        
        for (final MediaType mt : list) {
            if (mt.isActivated()) {
                Log.d("setTabs", mt.getName());
                if ((mt.getResourceLogoName() != null) && (!mt.isForceText())) {
                    try {
                        if (!mt.getResourceLogoName().contains("_white")) {
                            // Prefers a "_white" variant of the logo. getIdentifier returns 0 when
                            // no such drawable exists, so the plain logo name is tried next.
                            int resourceId = getResources().getIdentifier(mt.getResourceLogoName() + "_white",
                                    "drawable", getPackageName());
                            if (resourceId == 0) {
                                resourceId = getResources().getIdentifier(mt.getResourceLogoName(), "drawable",
                                        getPackageName());
                            }
                            actionBar.addTab(actionBar
                                    .newTab()
                                    .setTabListener(this)
                                    .setIcon(
                                            resourceId));
                        } else {
                            actionBar.addTab(actionBar
                                    .newTab()
                                    .setTabListener(this)
                                    .setIcon(
                                            getResources().getIdentifier(
                                                    mt.getResourceLogoName(), "drawable", getPackageName())));
                        }
                        
                    } catch (Resources.NotFoundException e) {
                        // If the icon resource cannot be loaded, the tab falls back to the media
                        // type's name as text.
                        actionBar.addTab(actionBar.newTab().setTabListener(this).setText(mt.getName()));
                    }
                } else if ((mt.getProductType() != null) && (mt.getProductType().getResourceLogoName() != null)
                        && (!mt.isForceText())) {
                    // Media types without their own logo use the logo of their product type.
                    actionBar.addTab(actionBar
                            .newTab()
                            .setTabListener(this)
                            .setIcon(
                                    getResources().getIdentifier(mt.getProductType().getResourceLogoName(), "drawable",
                                            getPackageName())));
                } else {
                    actionBar.addTab(actionBar.newTab().setTabListener(this).setText(mt.getName()));
                }
            }
        }
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // do nothing
    }
    
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Moves the pager to the tab and records it as current before the titles are reloaded.
        if (viewPager != null && tab != null) {
            viewPager.setCurrentItem(tab.getPosition());
            Log.d("CURRENTTAB", "518 = " + tab.getPosition());
            currentTab = tab.getPosition();
        }
        Log.d("onTabSelected", "Selected tab: " + currentTab);
        // Starts a reload of the current tab's titles and subtitle.
        onTabChanged(null);
    }
    
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Reselecting a tab reloads it the same way as selecting it.
        onTabSelected(tab, ft);
    }
    
    /**
     * Public entry point for other code to rebuild the pager and reload titles.
     */
    public void forceRefresh() {
        onResume();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens here and unregistration in onStop, so media-type changes reach this
        // screen only while it is started.
        MediaTypeListActivity.registerOnTabChangeListener(this);
        MainLayoutImageAdapter.setCurrentSelection(R.drawable.main_background_products);
        // Builds a fresh pager adapter from the current filter fields; filter and clearFilter
        // depend on this.
        refreshPagerAdapter();
        onTabChanged(null);
    }
    
    public void refreshPagerAdapter() {
        // A new adapter, not an update to the old one, is what carries changed filter fields into
        // the pages.
        pagerAdapter = new ListTabPagerAdapter(this, getSupportFragmentManager(), personIds, shelveIds, tagIds,
                showOnlyOverdueItems, showOnlyFailedTitles, showOnlyLoanedItems, showRating);
        
        viewPager.setAdapter(pagerAdapter);
        
        final ActionBar actionBar = getActionBar();
        try {
            // If the tab at currentTab cannot be selected, the exception is logged and the current
            // selection stays.
            actionBar.setSelectedNavigationItem(currentTab);
        } catch (Exception e) {
            Log.d("refreshPagerAdapter", "Cannot set currentTab as current navigation item: " + e.getMessage());
        }
    }
    
    /**
     * Deletes a file, or a directory together with everything below it, by recursing into
     * subdirectories before deleting the directory itself.
     */
    private void deleteAll(final File dir) {
        if (dir.isDirectory()) {
            final File[] files = dir.listFiles();
            for (final File f : files) {
                if (f.isDirectory()) {
                    deleteAll(f);
                } else {
                    f.delete();
                }
            }
        }
        
        dir.delete();
    }
    
    @Override
    public void onTabChanged(String tabId) {
        // call the AsyncTask to filter and display titles
        final Bundle bundle = new Bundle();
        // Only the id lists and the query go in this bundle; the boolean and rating filters reach
        // the lists through the pager adapter.
        bundle.putLongArray(ListTabActivity.PERSONLIST, personIds);
        bundle.putLongArray(ListTabActivity.SHELFLIST, shelveIds);
        bundle.putLongArray(ListTabActivity.TAGLIST, tagIds);
        bundle.putString("FILTERQUERY", filterQuery);
        Log.d("ListTabActivity", "onTabChanged called with tabId " + tabId);
        // A new loader is started for every call, using the current tab rather than tabId, which
        // is only logged.
        new AsyncFilterDisplayLoader(this, currentTab).execute(bundle);
    }
    
    /**
     * Builds the count part of the subtitle. When tab tabId is an activated type with a product
     * type, the type's name comes first, as in "<name>: " plus the count text. Otherwise only the
     * count text is used. A count of 1 takes the singular string, any other count takes item_count
     * with the number, and a negative count gives null.
     */
    public String getFilterSubtitleMediaType(int tabId, int count) {
        String filterSubtitleMediaType = null;
        MediaTypeDataSource ds = new MediaTypeDataSource(this);
        ds.open();
        List<MediaType> list = ds.getAll();
        ds.close();
        int i = 0;
        
        for (final MediaType mt : list) {
            // Inactive types are skipped without advancing i, so i matches the tab index that
            // setTabs assigns.
            if (!mt.isActivated()) {
                continue;
            }
            if ((tabId == i) && (mt.getProductType() != null)) {
                if (count >= 0) {
                    if (count == 1) {
                        filterSubtitleMediaType = mt.getName() + ": "
                                + getResources().getString(R.string.item_count_one);
                    } else {
                        filterSubtitleMediaType = mt.getName() + ": "
                                + getResources().getString(R.string.item_count, count);
                    }
                }
                break;
            }
            
            i++;
        }
        
        // Fallback for tabs such as "all", which have no product type: count text with no media
        // type name.
        if (filterSubtitleMediaType == null && count >= 0) {
            if (count == 1) {
                filterSubtitleMediaType = getResources().getString(R.string.item_count_one);
            } else {
                filterSubtitleMediaType = getResources().getString(R.string.item_count, count);
            }
        }
        
        return filterSubtitleMediaType;
    }
    
    /**
     * Builds the action-bar subtitle in this order: count, then the loaned, overdue and failed
     * flags, then the rating, then the person, shelf, tag and query filters. Synchronized so that
     * calls from several threads build one subtitle at a time.
     */
    public synchronized void setFilterSubtitle(final List<String> filterList, final int tabId) {
        Log.d("ListTabActivity", "setFiltersubtitle(" + filterList + ", " + tabId + ")");
        
        final ActionBar actionBar = getActionBar();
        Resources res = getResources();
        StringBuilder subTitle = new StringBuilder();
        // SparseIntArray.get returns 0 for a tab that has not registered a count.
        Integer count = titleCount.get(currentTab);
        if (count != null) {
            if (count >= 0) {
                String sub = getFilterSubtitleMediaType(tabId, count);
                if (sub != null) {
                    subTitle.append(sub);
                }
            }
        }
        
        if (showOnlyLoanedItems) {
            subTitle.append(" ").append(res.getString(R.string.item_loaned));
        }
        
        if (showOnlyOverdueItems) {
            subTitle.append(" ").append(res.getString(R.string.item_overdue));
        }
        
        if (showOnlyFailedTitles) {
            subTitle.append(" ").append(res.getString(R.string.item_notitle));
        }
        if (showRating > -1) {
            subTitle.append(" ");
            
            int resourceId = -1;
            // Maps the rating values 0 to 10 that filter stores back to their half-star subtitle
            // strings.
            switch (showRating) {
            case 0:
                resourceId = R.string.subtitle_rating_zero;
                break;
            case 1:
                resourceId = R.string.subtitle_rating_half;
                break;
            case 2:
                resourceId = R.string.subtitle_rating_one;
                break;
            case 3:
                resourceId = R.string.subtitle_rating_onehalf;
                break;
            case 4:
                resourceId = R.string.subtitle_rating_two;
                break;
            case 5:
                resourceId = R.string.subtitle_rating_twohalf;
                break;
            case 6:
                resourceId = R.string.subtitle_rating_three;
                break;
            case 7:
                resourceId = R.string.subtitle_rating_threehalf;
                break;
            case 8:
                resourceId = R.string.subtitle_rating_four;
                break;
            case 9:
                resourceId = R.string.subtitle_rating_fourhalf;
                break;
            case 10:
                resourceId = R.string.subtitle_rating_five;
                break;
            }
            
            subTitle.append(res.getString(resourceId));
        }
        
        // The subtitle is set only for the current tab and only when the loader supplied filter
        // texts, so results for other tabs are ignored.
        if (tabId == currentTab) {
            if (filterList != null && !filterList.isEmpty()) {
                // filterList is read by index: person, shelf, tag and then query, so it must hold
                // at least four entries.
                final String personFilter = filterList.get(0);
                final String shelfFilter = filterList.get(1);
                final String tagFilter = filterList.get(2);
                final String filter = filterList.get(3);
                if (personFilter != null && !personFilter.isEmpty()) {
                    subTitle.append(" - ")
                            .append(getResources().getString(R.string.details_loaner))
                            .append(": ")
                            .append(personFilter);
                }
                if (shelfFilter != null && !shelfFilter.isEmpty()) {
                    subTitle.append(" - ")
                            .append(getResources().getString(R.string.details_shelf))
                            .append(": ")
                            .append(shelfFilter);
                }
                if (tagFilter != null && !tagFilter.isEmpty()) {
                    subTitle.append(" - ")
                            .append(getResources().getString(R.string.details_tag))
                            .append(": ")
                            .append(tagFilter);
                }
                if (filter != null && !filter.isEmpty()) {
                    subTitle.append(" - '")
                            .append(filter)
                            .append("'");
                }
                actionBar.setSubtitle(subTitle.toString());
            }
        }
    }
    
    @Override
    public void registerFragment(Integer position, Integer count) {
        // List fragments report their item count per tab position; setFilterSubtitle reads it back
        // for the current tab.
        titleCount.put(position, count);
    }
    
    @Override
    public void unregisterFragment(Integer position) {
        // Drops the count of a fragment that is going away, so a later read for that tab gives 0.
        titleCount.delete(position);
    }
    
    @Override
    public void refreshCurrentTitle(Integer position) {
        // Reloads the titles; the position is passed only as the tabId that onTabChanged logs.
        onTabChanged(position.toString());
    }
    
    @Override
    public void tabsRefreshed() {
        // Called when the media type list changes, so the tabs are rebuilt from the new list.
        setTabs();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        MediaTypeListActivity.unregisterOnTabChangeListener(this);
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            // For action-bar overflow menus backed by MenuBuilder, reflection calls
            // setOptionalIconsVisible(true) so menu items show their icons.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (final NoSuchMethodException e) {
                    // A missing method is only logged, and the menu opens without icons.
                    Log.e("ListTabActivity", "onMenuOpened", e);
                } catch (final Exception e) {
                    // Any other reflection failure is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }
    
}
