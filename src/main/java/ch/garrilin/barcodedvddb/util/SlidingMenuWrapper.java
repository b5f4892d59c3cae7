/*
 * Adds an optional slide-in navigation menu to a host activity, switched by the boolean preference
 * "key_use_slidein_menu". The constructor picks the theme, and when the preference is on it also
 * attaches the menu and wires a grid of items that start other activities. The host forwards back
 * and up navigation to onBackPressed and onNavigateUp, which re-read the preference on every call
 * and branch on whether the menu exists and is showing. The current menu choice is kept through
 * static accessors on MainLayoutImageAdapter rather than in this object.
 */
package ch.garrilin.barcodedvddb.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.ImportExportActivity;
import ch.garrilin.barcodedvddb.activity.MediaTypeListActivity;
import ch.garrilin.barcodedvddb.activity.PersonListActivity;
import ch.garrilin.barcodedvddb.activity.SettingsActivity;
import ch.garrilin.barcodedvddb.activity.ShelfListActivity;
import ch.garrilin.barcodedvddb.activity.SyncActivity;
import ch.garrilin.barcodedvddb.activity.TagListActivity;
import ch.garrilin.barcodedvddb.adapter.MainLayoutImageAdapter;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingMenuWrapper implements OnSharedPreferenceChangeListener {
	/**
	 * Null when the preference was off at construction, or after onSharedPreferenceChanged saw it
	 * turned off.
	 */
	private SlidingMenu slidingMenu;
	private final Activity context;
	private SharedPreferences sharedPref;
	/**
	 * Assigned only on the menu-enabled path of the constructor.
	 */
	private MainLayoutImageAdapter mainLayoutAdapter;

	public SlidingMenuWrapper(final Activity context) {
		this.context = context;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The grid is looked up only after initSlidingMenu has attached the menu layout to the
		// activity.
		if (sharedPref.getBoolean("key_use_slidein_menu", false)) {
			context.setTheme(R.style.SlidingTheme);

			initSlidingMenu();

			GridView gridview = (GridView) context
					.findViewById(R.id.main_gridview);
			mainLayoutAdapter = new MainLayoutImageAdapter(context);
			gridview.setAdapter(mainLayoutAdapter);
			gridview.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = null;
					// Item ids are compared against R.drawable ids, so the adapter's ids must be
					// those drawable resource ids; tapping the already chosen item only closes the
					// menu.
					if (MainLayoutImageAdapter.getCurrentSelection() == id) {
						// already selected: just close the menu
						slidingMenu.showContent(true);
					} else {
						if (id == R.drawable.main_background_products) {
							intent = new Intent(context, ListTabActivity.class);
						} else if (id == R.drawable.main_background_persons) {
							intent = new Intent(context, PersonListActivity.class);
						} else if (id == R.drawable.main_background_shelf) {
							intent = new Intent(context, ShelfListActivity.class);
						} else if (id == R.drawable.main_background_tag) {
							intent = new Intent(context, TagListActivity.class);
						} else if (id == R.drawable.main_background_import_export) {
							intent = new Intent(context, ImportExportActivity.class);
						} else if (id == R.drawable.main_background_settings) {
							intent = new Intent(context, SettingsActivity.class);
						} else if (id == R.drawable.main_background_sync) {
							intent = new Intent(context, SyncActivity.class);
						} else if (id == R.drawable.main_background_category) {
							intent = new Intent(context,
									MediaTypeListActivity.class);
							// setFlags replaces any flags set earlier; the later addFlags in the
							// Runnable keeps this one.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						} else {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.toast_not_yet_implemented),
									Toast.LENGTH_SHORT).show();
						}
						// The selection is recorded even for items that only show the toast.
						MainLayoutImageAdapter.setCurrentSelection((int) id);
					}
					if (intent != null) {
						// A final copy is needed because the anonymous Runnable cannot capture the
						// reassigned local intent.
						final Intent startIntent = intent;
						// The menu animates closed, and the activity starts 350 ms later without a
						// transition animation, so the close animation can play first.
						slidingMenu.showContent(true);
						// start the activity once the menu has closed
						slidingMenu.postOnAnimationDelayed(new Runnable() {
							public void run() {
								startIntent
										.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								context.startActivity(startIntent);
							}
						}, 350);
					}
				}
			});
		} else {
			context.setTheme(R.style.AppTheme);
		}
	}

	/**
	 * Sets the menu up with high-quality drawing caches, dragging from anywhere on screen, a
	 * shadow, dimension-based offset and width, and a 0.75 fade. It then attaches the menu over
	 * the whole window and sets its layout.
	 */
	private void initSlidingMenu() {
		slidingMenu = new SlidingMenu(context);
		slidingMenu.setAlwaysDrawnWithCacheEnabled(true);
		slidingMenu.setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_HIGH);
		slidingMenu.setAnimationCacheEnabled(true);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);
		slidingMenu.setFadeDegree(0.75f);
		slidingMenu.attachToActivity(context, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(R.layout.slidemenu_layout);
	}

	/**
	 * With the menu enabled: if it is open, the activity finishes. Otherwise a non-root activity
	 * finishes, while the task root opens the menu instead of leaving. Without a menu, a root
	 * activity starts its parent activity and then finishes.
	 */
	public void onBackPressed() {
		if (sharedPref.getBoolean("key_use_slidein_menu", false)) {
			if ((slidingMenu != null) && slidingMenu.isMenuShowing()) {
				context.finish();
			} else {
				if (!context.isTaskRoot()) {
					context.finish();
				} else if (slidingMenu != null) {
					slidingMenu.showMenu(true);
				} else {
					Intent intent = context.getParentActivityIntent();
					context.startActivity(intent);
					context.finish();
				}
			}
		} else {
			if (!context.isTaskRoot()) {
				context.finish();
			} else {
				Intent intent = context.getParentActivityIntent();
				context.startActivity(intent);
				context.finish();
			}
		}
	}

	/**
	 * Toggles the menu when one exists. Otherwise it goes to the parent activity with CLEAR_TOP
	 * and finishes this one. It always returns true, reporting the event as handled.
	 */
	public boolean onNavigateUp() {
		if (sharedPref.getBoolean("key_use_slidein_menu", false)) {
			if ((slidingMenu != null) && slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			} else if (slidingMenu != null) {
				slidingMenu.showMenu(true);
			} else {
				Intent intent = context.getParentActivityIntent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				context.finish();
			}
		} else {
			Intent intent = context.getParentActivityIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			context.finish();
		}
		return true;
	}

	/**
	 * Does nothing when there is no menu.
	 */
	public void setTouchModeAbove(int touchModeAbove) {
		if (slidingMenu != null) {
			slidingMenu.setTouchModeAbove(touchModeAbove);
		}
	}

	/**
	 * Reacts only to the preference being turned off. Turning it back on creates no menu until a
	 * new wrapper is built; the methods above take their no-menu branches meanwhile.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("key_use_slidein_menu")) {
			if (!sharedPreferences.getBoolean(key, false)) {
				// destroy slidingMenu
				slidingMenu = null;
			}
		}

	}

}
