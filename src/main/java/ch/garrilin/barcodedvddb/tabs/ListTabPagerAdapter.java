/*
 * Supplies one view-pager page per activated media type. Each page is a grid or list fragment,
 * chosen by a boolean preference read in the constructor. Every page gets the same filter
 * arguments given to the constructor, plus its own media type id and position. The media type list
 * is loaded from the data source in the constructor and reloaded when the preference callback
 * fires for the grid-layout key. Because getItemPosition reports every page as changed, the pager
 * rebuilds all pages on the next data-set change.
 */
package ch.garrilin.barcodedvddb.tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.fragment.DVDGridFragment;
import ch.garrilin.barcodedvddb.fragment.DVDListFragment;
import ch.garrilin.barcodedvddb.model.MediaType;

import java.util.ArrayList;
import java.util.List;

public class ListTabPagerAdapter extends FragmentStatePagerAdapter implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private List<MediaType> mediaTypes;
	private long[] personIds;
	private long[] shelveIds;
	private long[] tagIds;
	private boolean showOnlyOverdueItems;
	private boolean showOnlyFailedTitles;
	private boolean showOnlyLoanedItems;
	private int showRating;
	private SharedPreferences sharedPref;
	private Context context;
	/**
	 * Read once from preferences in the constructor and only consulted in getItem to pick the
	 * fragment class.
	 */
	private boolean showGridLayout = false;

	public ListTabPagerAdapter(Context context, FragmentManager fm,
			long[] mPersonIds, long[] mShelveIds, long[] mTagIds,
			boolean mShowOnlyOverdueItems, boolean mShowOnlyFailedTitles,
			boolean mShowOnlyLoanedItems, int mShowRating) {
		super(fm);
		this.context = context;
		this.personIds = mPersonIds;
		this.shelveIds = mShelveIds;
		this.tagIds = mTagIds;
		this.showOnlyOverdueItems = mShowOnlyOverdueItems;
		this.showOnlyFailedTitles = mShowOnlyFailedTitles;
		this.showOnlyLoanedItems = mShowOnlyLoanedItems;
		this.showRating = mShowRating;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		showGridLayout = sharedPref.getBoolean("key_show_grid_layout", false);

		refreshFragments(sharedPref, context);
		onSharedPreferenceChanged(sharedPref, null);
	}

	private void refreshFragments(SharedPreferences sharedPreferences,
			Context context) {
		Log.d("ListTabPagerAdapter", "refresh started");

		// A new list replaces the old one, so getCount reflects only the latest load; activated
		// types are kept in the order the data source returns them.
		this.mediaTypes = new ArrayList<MediaType>();

		MediaTypeDataSource ds = new MediaTypeDataSource(context);
		ds.open();
		List<MediaType> mtList = ds.getAll();
		ds.close();
		for (MediaType mt : mtList) {
			if (mt.isActivated()) {
				this.mediaTypes.add(mt);
			}
		}
		Log.d("ListTabPagerAdapter", "refresh ended");
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment;

		Bundle args = new Bundle();
		args.putLongArray("personlist", this.personIds);
		args.putLongArray("shelflist", this.shelveIds);
		args.putLongArray("taglist", this.tagIds);
		args.putBoolean("onlyoverdue", this.showOnlyOverdueItems);
		args.putBoolean("onlyFailed", this.showOnlyFailedTitles);
		args.putBoolean("onlyLoaned", this.showOnlyLoanedItems);
		args.putInt("onlyRating", this.showRating);
		// Position indexes the activated media types, so it must be below getCount.
		args.putLong("tabType", this.mediaTypes.get(position).getId());
		args.putInt("position", position);

		if (showGridLayout) {
			DVDGridFragment f = new DVDGridFragment();
			f.setArguments(args);
			fragment = f;
		} else {
			DVDListFragment f = new DVDListFragment();
			f.setArguments(args);
			fragment = f;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return this.mediaTypes.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the state pager adapter drop and recreate every page after
		// notifyDataSetChanged, so a reloaded media type list is picked up.
		return POSITION_NONE;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// A null key returns at once; the constructor's call passes null.
		if (key == null)
			return;
		// Only the grid-layout key triggers a reload; any other key is ignored.
		if (key.equals("key_show_grid_layout")) {
			refreshFragments(sharedPreferences, context);
		}
	}
}
