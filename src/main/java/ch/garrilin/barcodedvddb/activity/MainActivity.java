/*
 * Shows the app's main menu and, after an install or version change, prepares the database before
 * showing any menu. onCreate loads preferences and the layout. onResume sets up the online lookup
 * clients once per process, creates the data folders on a background thread, then compares the
 * stored app version with the installed one. If they differ, an AsyncTask opens the database,
 * seeds media types on the first run, stores the new version and only then calls
 * goToCorrectActivity. That method either forwards to the last selected screen (slide-in menu) or
 * shows the grid, whose clicks go through switchCurrentSelection.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.MainLayoutImageAdapter;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.SQLiteDbConnector;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.ContentType;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import ch.garrilin.barcodedvddb.thetvdb.TheTvDb;
import ch.garrilin.barcodedvddb.tmdb.Tmdb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Listens for preference changes so that turning off the slide-in menu while this activity is
 * alive opens the settings screen.
 */
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener  {

	/**
	 * Keeps "UNKNOWN" when the package lookup fails, so it then never matches the stored version
	 * and the update path runs.
	 */
	private String currentAppVersion = "UNKNOWN";
	/**
	 * Read from the "app.version" preference on every resume; "0.0" means no version was ever
	 * stored.
	 */
	private String lastInstalledAppVersion = "UNKNOWN";
	private SharedPreferences sharedPref;
	private GridView gridView;
	private MainLayoutImageAdapter mainLayoutAdapter;
	/**
	 * Static, so it lasts as long as the process and is shared by every instance of this activity;
	 * the API clients and media type seeding depend on it being true only until the first resume
	 * completes.
	 */
	private static boolean firstRun = true;
	/**
	 * Created only on the install or update path and dismissed in onPostExecute of the same task.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Intent extra that, with the slide-in menu enabled, makes this activity finish at once
	 * instead of forwarding to the stored selection.
	 */
	public static final String FLAG_FINISH = "finish";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			this.currentAppVersion = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Log.d("AppVersion", "Could not lookup current app version");
		}
		// With readAgain false, the defaults from the preference XML are written only if they were
		// never applied before, so user choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.mbms_preferencescreen,
				false);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPref.registerOnSharedPreferenceChangeListener(this);

		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.main_layout);
	}

	/**
	 * Starts the activity belonging to the selected main menu item.
	 * 
	 * @param id drawable id of the selected item
	 * @param useSlideMenu whether this activity finishes after starting the target
	 */
	public void switchCurrentSelection(long id, boolean useSlideMenu) {
		// Stays null for an unknown id; only a toast is shown and the stored selection is left
		// unchanged.
		Intent targetIntent = null;
		//a long cannot be used in a switch
		if(id == R.drawable.main_background_products) {
			targetIntent = new Intent(this, ListTabActivity.class);
		} else if(id == R.drawable.main_background_persons) {
			targetIntent = new Intent(this, PersonListActivity.class);
		} else if(id == R.drawable.main_background_shelf) {
			targetIntent = new Intent(this, ShelfListActivity.class);
		} else if(id == R.drawable.main_background_tag) {
			targetIntent = new Intent(this, TagListActivity.class);
		} else if(id == R.drawable.main_background_import_export) {
			targetIntent = new Intent(this, ImportExportActivity.class);
		} else if(id == R.drawable.main_background_settings) {
			targetIntent = new Intent(this, SettingsActivity.class);
		} else if(id == R.drawable.main_background_sync) {
			targetIntent = new Intent(this, SyncActivity.class);
		} else if(id == R.drawable.main_background_category) {
			targetIntent = new Intent(this, MediaTypeListActivity.class);
			// setFlags replaces any earlier flags; the slide-menu branch below ORs onto these
			// instead of replacing them, so this flag survives.
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			Toast.makeText(MainActivity.this, this.getResources().getString(R.string.toast_not_yet_implemented), Toast.LENGTH_SHORT).show();
		}
		Log.d("switch currentSelection", id+"");
		
			
		if(targetIntent!=null){
			// The selection is stored only for ids that produced an intent, so the slide-in path
			// can later reopen the same screen; drawable ids fit in an int.
			MainLayoutImageAdapter.setCurrentSelection((int)id);
			// In slide-in mode this activity acts only as a router: the target starts without
			// animation and this activity closes, so back does not return to an empty menu.
			if(useSlideMenu){
				targetIntent.setFlags(targetIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				this.startActivity(targetIntent);
				this.finish();
			} else {
				this.startActivity(targetIntent);
			}
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs only on the first resume of the process, so later resumes reuse the client settings
		// already set.
		if(firstRun){
			Thread t = new Thread() {
				public void run() {
					// The screen size in pixels and the device language are passed unchanged to
					// both clients.
					DisplayMetrics metrics = getApplicationContext()
							.getResources().getDisplayMetrics();
					int width = metrics.widthPixels;
					int height = metrics.heightPixels;

					String currentLanguage = Locale.getDefault().getLanguage();

					Tmdb.setApiKey("YOUR_TMDB_API_KEY");
					Tmdb.setLanguage(currentLanguage);

					Tmdb.setScreenSize(width, height);
					Tmdb.setThrottler(25, 10);
					
					TheTvDb.setApiKey("YOUR_THETVDB_API_KEY");
					TheTvDb.setScreenSize(width, height);
					TheTvDb.setLanguage(currentLanguage);
					TheTvDb.setThrottler(100, 5);
				};
			};

			t.start();
		}
		
		// Runs on every resume; mkdirs on existing folders does nothing, so repeating it is
		// harmless.
		Thread t = new Thread() {
			public void run() {
				MainActivity.this.createDataDirectories();
			};
		};

		t.start();
		this.lastInstalledAppVersion = sharedPref
				.getString("app.version", "0.0");
		// Example: a fresh install has no stored value, so "0.0" is read and the install message
		// is shown; an upgrade reads the old version string and shows the update message.
		if (!this.lastInstalledAppVersion.equals(this.currentAppVersion)) {
			//show the splash background while the database is prepared
			findViewById(R.id.splash_background).setVisibility(View.VISIBLE);
			if (this.lastInstalledAppVersion.equals("0.0")) {
				progressDialog = ProgressDialog.show(this, null, this
						.getString(R.string.running_install_message,
								this.currentAppVersion));
			} else {
				progressDialog = ProgressDialog.show(this, null, this
						.getString(R.string.running_update_message,
								this.currentAppVersion));
			}

			AsyncTask<Void, Void, Void> adt = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					SQLiteDbConnector dbConnector = new SQLiteDbConnector(MainActivity.this);
					dbConnector.getWritableDatabase(); //open the database once before filling the media types
					// Seeding depends on both a version change and the first resume of this
					// process; later resumes skip it even if the version check fails again.
					if(firstRun){
						fillMediaTypes();
					}
					return null;
				}

				// Runs on the UI thread after doInBackground, so the version is written only after
				// the database work finished and the dialog can be dismissed here.
				protected void onPostExecute(Void empty) {
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("app.version", currentAppVersion);
					editor.commit();
					progressDialog.dismiss();
					// The products entry becomes the default selection, so the slide-in path has a
					// target to forward to on first start.
					if(firstRun){
						MainLayoutImageAdapter.setCurrentSelection(R.drawable.main_background_products);
					}
					firstRun = false;
					MainActivity.this.findViewById(R.id.splash_background).setVisibility(View.GONE);
					
					// Called only after the splash is hidden, so the menu or forwarded screen
					// appears only once the database is ready.
					MainActivity.this.goToCorrectActivity();
				};
			};
			adt.execute();
		} else {
			// Same first-run selection and routing as in onPostExecute, but with no database work
			// because the version is unchanged.
			if(firstRun){
				MainLayoutImageAdapter.setCurrentSelection(R.drawable.main_background_products);
			}
			firstRun = false;
			this.goToCorrectActivity();
		}
	}

	/**
	 * Decides between forwarding and showing the grid from the "key_use_slidein_menu" preference
	 * on each call, so a changed setting applies on the next resume.
	 */
	private void goToCorrectActivity() {
		if (sharedPref.getBoolean("key_use_slidein_menu", false)) {
			Intent intent = getIntent();
			// A caller that sets FLAG_FINISH true gets this activity closed at once without
			// opening any screen.
			if(intent!=null && intent.getBooleanExtra(FLAG_FINISH, false)){
				this.finish();
			} else {
				long id = MainLayoutImageAdapter.getCurrentSelection();
				this.switchCurrentSelection(id, true);
			}
		} else {
			// use a normal gridlayout
			gridView = (GridView) findViewById(R.id.main_gridview);
			mainLayoutAdapter = new MainLayoutImageAdapter(this);
			gridView.setAdapter(mainLayoutAdapter);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The item id from the adapter is passed unchanged and must match one of the
					// drawable ids tested in switchCurrentSelection.
					MainActivity.this.switchCurrentSelection(id, false);
				}
			});
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		if (key.equals("key_use_slidein_menu")) {
			// Only turning the option off reacts; the settings screen opens without finishing this
			// activity.
			if (!sharedPreferences.getBoolean(key, false)) {
				this.switchCurrentSelection(R.drawable.main_background_settings,false);
			}
		}
	}

	/**
	 * Seeds the media type table and moves products to the matching media type ids; both data
	 * sources stay open for the whole method.
	 */
	private void fillMediaTypes() {
		// This local preference object shadows the field of the same name.
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);

		ProductDataSource pds = new ProductDataSource(this);
		pds.open();

		MediaTypeDataSource ds = new MediaTypeDataSource(this);
		ds.open();

		try {

			List<MediaType> list = ds.getAll();
			// Seeding runs only while fewer than 41 media types are stored; once that many exist,
			// the method only opens and closes the data sources.
			if (list.isEmpty() || list.size()<41) {
				// Id 1 is the "all" entry: it is reused if present, and always gets order 0, no
				// product type and cannot be deleted.
				MediaType mt = ds.get(1L);
				if(mt==null){
					mt = new MediaType();
				}
				mt.setName(this.getResources().getString(
						R.string.tab_all));
				mt.setOrder(0);
				mt.setResourceLogoName("all");
				mt.setProductType(null);
				mt.setContentType(ContentType.UNSPECIFIED);
				mt.setActivated(sharedPref.getBoolean("key_show_all", false));
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);
				
				List<MediaType> ownMove = new ArrayList<MediaType>();
				ProductType[] prodTypes = ProductType.values();
				for (int i = 0; i < prodTypes.length; i++) {
					// Product types occupy ids from 2 upward, one per enum value in declaration
					// order; an existing non-deletable entry at that id is kept as it is.
					MediaType mt1 = ds.get(Long.valueOf(i+2));
					// A deletable entry in a reserved slot is one the user added; it is queued for
					// relocation at the end and a built-in entry is built in its place.
					if(mt1!=null && mt1.isDeletable()){
						ownMove.add(mt1);
						mt1=null;
					}
					
					if(mt1==null){
						mt1 = new MediaType();
						ProductType pt = prodTypes[i];
						mt1.setProductType(pt);
						// Example: ordinal 0 gets order 1, directly after the "all" entry with
						// order 0.
						mt1.setOrder(pt.ordinal()+1);
						mt1.setResourceLogoName(pt.getResourceLogoName());
						mt1.setDeletable(false);
						
						// A resource id of 0 or less means the product type has no name string, so
						// an empty name is stored.
						if (pt.getStringResourceId() > 0)
							mt1.setName(this.getResources().getString(
									pt.getStringResourceId()));
						else
							mt1.setName("");
						
						switch(pt){
						case DVD:
							mt1.setContentType(ContentType.MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE);
							// Only the first six product types take their activation from
							// preferences; the remaining ones with a setActivated call start
							// deactivated.
							mt1.setActivated(sharedPref.getBoolean("key_show_dvd", false));
							break;
						case BD:
							mt1.setContentType(ContentType.MOVIES_AND_TVSHOWS);
							mt1.setActivated(sharedPref.getBoolean("key_show_bluray", false));
							break;
						case BD3D:
							mt1.setContentType(ContentType.MOVIES_AND_TVSHOWS);
							mt1.setActivated(sharedPref.getBoolean("key_show_bluray3d", false));
							break;
						case HD:
							mt1.setContentType(ContentType.MOVIES_AND_TVSHOWS);
							mt1.setActivated(sharedPref.getBoolean("key_show_hddvd", false));
							break;
						case BOOK:
							mt1.setContentType(ContentType.BOOKS);
							mt1.setActivated(sharedPref.getBoolean("key_show_book", false));
							break;
						case GAME:
							mt1.setContentType(ContentType.VIDEOGAMES);
							mt1.setActivated(sharedPref.getBoolean("key_show_game", false));
							break;
						case CD:
							mt1.setContentType(ContentType.AUDIO_AND_SOFTWARE);
							mt1.setActivated(false);
							break;
						case UMD:
							mt1.setContentType(ContentType.MOVIES_AND_TVSHOWS_AND_VIDEOGAMES);
							mt1.setActivated(false);
							break;
						case MINIDISC:
							mt1.setContentType(ContentType.AUDIO);
							mt1.setActivated(false);
							break;
						case MEMORYCARD:
							mt1.setContentType(ContentType.DATA_AND_SOFTWARE);
							mt1.setActivated(false);
							break;
						case HDD:
							mt1.setContentType(ContentType.DATA_AND_SOFTWARE);
							mt1.setActivated(false);
							break;
						case CARTRIDGE:
							mt1.setContentType(ContentType.VIDEOGAMES);
							mt1.setActivated(false);
							break;
						case VHS:
							mt1.setContentType(ContentType.MOVIES);
							mt1.setActivated(false);
							break;
						case CASSETTE:
							mt1.setContentType(ContentType.AUDIO);
							mt1.setActivated(false);
							break;
						case MAGAZINE:
							mt1.setContentType(ContentType.UNSPECIFIED);
							mt1.setActivated(false);
							break;
						case OTHER:
							mt1.setContentType(ContentType.UNSPECIFIED);
							break;
						case LASERDISC:
							mt1.setContentType(ContentType.UNSPECIFIED);
							mt1.setActivated(false);
							break;
						}
						
						ds.addOrUpdate(mt1);
					}
				}
				
				// Reloaded after the writes above, so newly added entries are included when
				// products are reassigned.
				List<MediaType> mtlist = ds.getAll();
				for(MediaType mt1 : mtlist){
					// Only entries with a product type and an id below 17 take part; entries
					// queued in ownMove are skipped because their products move later.
					if(mt1.getProductType()!=null && mt1.getId()<17){
						boolean doSkip = false;
						for(MediaType own: ownMove){
							if(own.getId() == mt1.getId()){
								doSkip = true;
								break;
							}
						}
						if(doSkip){
							continue;
						}
						Log.d("MOVE",mt1.getName() +" "+ mt1.getProductType().name() +" "+ mt1.getProductType().ordinal() +" "+ mt1.getId() );
						// The product type's ordinal is passed as the source and the media type's
						// id as the target.
						pds.moveProductsToMedia(mt1.getProductType().ordinal(), mt1.getId());
					}
				}
				
				//default mediatypes
				// The fixed default types take orders 18 through 40, one per entry (23 entries in
				// all).
				int count = 18;
				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_gameboy));
				mt.setOrder(count++);
				mt.setResourceLogoName("gameboy_white");
				mt.setProductType(ProductType.CARTRIDGE);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_gameboy_color));
				mt.setOrder(count++);
				mt.setResourceLogoName("gameboy_color");
				mt.setProductType(ProductType.CARTRIDGE);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_gameboy_advance));
				mt.setOrder(count++);
				mt.setResourceLogoName("gameboy_advance");
				mt.setProductType(ProductType.CARTRIDGE);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_nintendods));
				mt.setOrder(count++);
				mt.setResourceLogoName("nintendo_ds_white");
				mt.setProductType(ProductType.CARTRIDGE);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_nintendo2ds));
				mt.setOrder(count++);
				mt.setResourceLogoName("nintendo_2ds_white");
				mt.setProductType(ProductType.CARTRIDGE);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_nintendo3ds));
				mt.setOrder(count++);
				mt.setResourceLogoName("nintendo_3ds_white");
				mt.setProductType(ProductType.CARTRIDGE);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(R.string.gametype_nes));
				mt.setOrder(count++);
				mt.setResourceLogoName("nes_white");
				mt.setProductType(ProductType.CARTRIDGE);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources()
						.getString(R.string.gametype_snes));
				mt.setOrder(count++);
				mt.setResourceLogoName("snes");
				mt.setProductType(ProductType.CARTRIDGE);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(R.string.gametype_n64));
				mt.setOrder(count++);
				mt.setResourceLogoName("n64");
				mt.setProductType(ProductType.CARTRIDGE);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_nintendogamecube));
				mt.setOrder(count++);
				mt.setResourceLogoName("nintendo_gamecube");
				mt.setProductType(ProductType.DVD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(R.string.gametype_wii));
				mt.setOrder(count++);
				mt.setResourceLogoName("wii");
				mt.setProductType(ProductType.DVD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_wiiu));
				mt.setOrder(count++);
				mt.setResourceLogoName("wiiu");
				mt.setProductType(ProductType.DVD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_xbox));
				mt.setOrder(count++);
				mt.setResourceLogoName("xbox");
				mt.setProductType(ProductType.DVD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_xbox360));
				mt.setOrder(count++);
				mt.setResourceLogoName("xbox360");
				mt.setProductType(ProductType.DVD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_xboxone));
				mt.setOrder(count++);
				mt.setResourceLogoName("xboxone");
				mt.setProductType(ProductType.BD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources()
						.getString(R.string.gametype_ps));
				mt.setOrder(count++);
				mt.setResourceLogoName("ps");
				mt.setProductType(ProductType.CD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_ps2));
				mt.setOrder(count++);
				mt.setResourceLogoName("ps2_white");
				mt.setProductType(ProductType.DVD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_ps3));
				mt.setOrder(count++);
				mt.setResourceLogoName("ps3_white");
				mt.setProductType(ProductType.BD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_ps4));
				mt.setOrder(count++);
				mt.setResourceLogoName("ps4_white");
				mt.setProductType(ProductType.BD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources()
						.getString(R.string.gametype_psp));
				mt.setOrder(count++);
				mt.setResourceLogoName("psp_white");
				mt.setProductType(ProductType.UMD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.gametype_psvita));
				mt.setOrder(count++);
				mt.setResourceLogoName("psvita_white");
				mt.setProductType(ProductType.MEMORYCARD);
				mt.setContentType(ContentType.VIDEOGAMES);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.softwaretype_microsoft));
				mt.setOrder(count++);
				mt.setResourceLogoName("software_microsoft");
				mt.setProductType(ProductType.DVD);
				mt.setContentType(ContentType.SOFTWARE);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				mt = new MediaType();
				mt.setName(this.getResources().getString(
						R.string.softwaretype_apple));
				mt.setOrder(count++);
				mt.setResourceLogoName("software_apple");
				mt.setProductType(ProductType.DVD);
				mt.setContentType(ContentType.SOFTWARE);
				mt.setDeletable(false);
				
				ds.addOrUpdate(mt);

				// move own added mediatypes to the right position
				count=0;
				// Queued user entries are stored again after all built-in entries, and their
				// products follow them.
				for(MediaType own: ownMove){
					// The old id is read before it is set to -1, because products move from that
					// old id; example: the first queued entry's products go to id 41, the second's
					// to 42.
					long tempId = own.getId();
					own.setId(-1);
					ds.addOrUpdate(own);
					pds.moveProductsToMedia(tempId, Long.valueOf(++count+40));
				}
			}
		} finally {
			// Both sources are closed even when seeding throws, and the exception still reaches
			// the AsyncTask.
			ds.close();
			pds.close();
		}
	}


	/**
	 * Creates the app's data folder tree under the root from the settings; any failure is not
	 * reported.
	 */
	private	void createDataDirectories() {
		File root = SettingsFragment.getAppDataRootDir(getApplicationContext());
		
		root.mkdirs();
	    // A ".nomedia" file keeps the Android media scanner from indexing the pictures stored
	    // below this root.
	    final File nomedia = new File(root, ".nomedia");
	    if(!nomedia.exists()) {
	        try { nomedia.createNewFile(); }
	        catch(final IOException ignored) { }
	    }

	    
	    // Subfolders are created only when the root is writable, which covers the case where
	    // mkdirs failed.
	    if (root.canWrite()) {
			File dir = new File(root, "/importexport/");
			dir.mkdirs();
			
			dir = new File(root, "/images/");
			dir.mkdirs();
			
			dir = new File(root, "/images/tmdb/cast");
			//not created here
			
			dir = new File(root, "/images/logo/");
			dir.mkdirs();
			
			dir = new File(root, "/backup/");
			dir.mkdirs();
		}
	}


}
