/*
 * Lists the media types, either for editing and deleting or, when started with the "order" extra,
 * for reordering and saving a new order. Each onResume starts an AsyncMediaTypeLoader with this
 * activity; setList builds the adapter and list view for a given list and keeps a baseline copy of
 * the first list it receives. In normal mode a tap opens MediaTypeEditActivity, and a long press
 * starts a multi-select action mode whose delete item opens MediaTypeDeleteDialogFragment, with
 * the deletion done in deleteDialogDelete. A static listener set is shared by all instances and
 * notified through fireTabUpdate.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.MainLayoutImageAdapter;
import ch.garrilin.barcodedvddb.adapter.MediaTypeArrayAdapter;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.dialog.MediaTypeDeleteDialogFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.task.AsyncMediaTypeLoader;
import ch.garrilin.barcodedvddb.util.DynamicListView;
import ch.garrilin.barcodedvddb.util.SlidingMenuWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaTypeListActivity extends Activity implements AdapterView.OnItemClickListener, MediaTypeDeleteDialogFragment.DeleteDialogListener {

	/**
	 * Intent extra key under which the id of the media type to edit is passed to
	 * MediaTypeEditActivity.
	 */
	public static final String ID = "id";

	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private SlidingMenuWrapper slidingMenuWrapper;

	private MediaTypeArrayAdapter adapter;
	/**
	 * Position of the checked row, or INVALID_POSITION when none is checked.
	 */
	private int mActivatedPosition = AbsListView.INVALID_POSITION;
	/**
	 * Read once from the "order" extra in onCreate; it switches the menu, Up navigation, setList,
	 * saveListOrder and finish between reorder mode and edit/delete mode.
	 */
	private boolean showOrderChange;

	/**
	 * The list currently shown; originalList holds the order as first loaded or last saved and is
	 * compared to it item by item by reference.
	 */
	private List<MediaType> list;
	private List<MediaType> originalList;

	/**
	 * First visible row, stored in onPause and restored by setList so a reload keeps the scroll
	 * position.
	 */
	private int listIndex;

	/**
	 * Static, so listeners registered here outlive any single activity instance until they are
	 * unregistered; the HashSet ignores duplicate registrations.
	 */
	private static Set<MbmsOnTabChangeListener> listeners = new HashSet<MbmsOnTabChangeListener>();


	public static void registerOnTabChangeListener(MbmsOnTabChangeListener listener){
		listeners.add(listener);
	}

	public static void unregisterOnTabChangeListener(MbmsOnTabChangeListener listener){
		listeners.remove(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenuWrapper = new SlidingMenuWrapper(this);
		setContentView(R.layout.activity_category);

		showOrderChange = getIntent().getBooleanExtra("order", false);
		if(showOrderChange)
			Toast.makeText(this, R.string.toast_longclick_to_move_items, Toast.LENGTH_SHORT).show();

		// Runs after setContentView, because setActivatedPosition looks up the list view.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	private void setActivatedPosition(int position) {
		DynamicListView listView = (DynamicListView) findViewById(R.id.listview);
		// INVALID_POSITION unchecks the previously checked row, not the given position.
		if(position == AbsListView.INVALID_POSITION)
			listView.setItemChecked(mActivatedPosition, false);
		else
			listView.setItemChecked(position, true);

		mActivatedPosition = position;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mediatypemenu, menu);
		// In reorder mode the sort and add entries are removed and only the save entry is shown.
		if(showOrderChange)
		{
			menu.removeItem(R.id.itemSortMediaType);
			menu.removeItem(R.id.itemAddMediaType);
			menu.findItem(R.id.itemSave).setVisible(true);
		} else
			menu.findItem(R.id.itemSave).setVisible(false);
		return true;
	}

	/* support for sliding menu */

	@Override
	public void onBackPressed() {
		slidingMenuWrapper.onBackPressed();
	}

	@Override
	public boolean onNavigateUp() {
		boolean retval ;
		if(showOrderChange)
		{
			onBackPressed();
			retval =  true;
		} else {
			retval = slidingMenuWrapper.onNavigateUp();
		}
		return retval;
	}

	protected void onResume() {
		super.onResume();
		// A fresh loader is needed on each resume, since an AsyncTask can be executed only once.
		AsyncMediaTypeLoader loader = new AsyncMediaTypeLoader(this);
		loader.execute();
		MainLayoutImageAdapter.setCurrentSelection(R.drawable.main_background_category);
	};

	@Override
	protected void onPause() {
		super.onPause();
		DynamicListView listView = (DynamicListView) findViewById(R.id.listview);
		listIndex = listView.getFirstVisiblePosition();
	}

	public boolean addMediaType(MenuItem menu){
		Intent editIntent = new Intent(this, MediaTypeEditActivity.class);
		startActivity(editIntent);
		return true;
	}

	/**
	 * Detects a change by comparing references at each index up to the shorter size: for [A,B,C]
	 * against a baseline of [A,C,B] index 1 differs, so all rows are saved. With no baseline, the
	 * list is saved unconditionally.
	 */
	public boolean saveListOrder(MenuItem menu){
		if(showOrderChange)
		{

			boolean hasUpdated = false;

			if(list != null)
			{
				
				if(originalList != null){
					for(int i = 0; i < list.size() && i < originalList.size(); i++)
					{
						MediaType mt = list.get(i);
						MediaType mtOrig = originalList.get(i);
						if(mt != mtOrig)
						{
							hasUpdated = true;
							break;
						}
					}
				} else {
					hasUpdated = true;
				}
				
				if(hasUpdated){
					MediaTypeDataSource ds = new MediaTypeDataSource(this);
					ds.open();
					try{
						if(originalList == null)
							originalList = new ArrayList<MediaType>(list.size());
						originalList.clear();
						for(int i = 0; i < list.size() ; i++){
							MediaType mt = list.get(i);
							// Order values are written as the list index, giving 0 to size-1.
							mt.setOrder(i);
							Log.d("saveListOrder",mt.toString());
							ds.addOrUpdate(mt);
							originalList.add(mt);
						}
					} finally {
						ds.close();
					}
					Toast.makeText(this, R.string.toast_mediatype_list_order_saved, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.toast_mediatype_list_order_notupdated, Toast.LENGTH_SHORT).show();
				}
			}

		}
		// The screen closes whether or not anything was saved, and in either mode.
		finish();
		return true;
	}

	public boolean cancel(MenuItem menu){
		adapter.setShowCheckBox(false);
		return true;
	}

	public boolean activateMediaTypes(MenuItem menu){
		Intent intent = new Intent(this, MediaTypeListActivity.class);
		intent.putExtra("activate", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		return true;
	}

	public boolean sortMediaTypes(MenuItem menu){
		// Starts a second instance of this activity in reorder mode without animation; finish
		// suppresses the matching exit animation.
		Intent intent = new Intent(this, MediaTypeListActivity.class);
		intent.putExtra("order", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		return true;
	}

	@Override
	public void finish(){
		super.finish();
		if(showOrderChange)
			overridePendingTransition(0, 0);
	}

	/**
	 * @param list the list of media types to be shown. 
	 */
	public void setList(List<MediaType> list){
		this.list = list;
		// The baseline is copied only on the first call, so later reloads from onResume keep it;
		// the copy holds the same MediaType objects, which makes the reference comparison in
		// saveListOrder work.
		if(originalList == null){
			originalList = new ArrayList<MediaType>(list.size());
			for(MediaType mt:list)
				originalList.add(mt);
		}
		adapter = new MediaTypeArrayAdapter(this,
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, list);

		// Checkboxes appear only outside reorder mode.
		adapter.setShowCheckBox(!showOrderChange);
		DynamicListView listView = (DynamicListView) findViewById(R.id.listview);
		// The list view receives the same list object as the adapter.
		listView.setMediaTypeList(list);
		listView.setAdapter(adapter);
		// Starts with no choice mode; only edit mode switches to modal multiple choice below.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		listView.setSelection(listIndex);

		listView.setFastScrollAlwaysVisible(true);
		listView.setFastScrollEnabled(true);
		if(!showOrderChange){
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			// Clearing the long-click listener lets a long press start the modal multi-choice
			// action mode.
			listView.setOnItemLongClickListener(null);
			final MediaTypeListActivity activity = this;
			listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					boolean retval = false;
					switch (item.getItemId()) {
					case R.id.itemDeleteMediaType:
						// The dialog is given the action mode, and deleteDialogDelete receives a
						// mode with the deletion callback.
						MediaTypeDeleteDialogFragment newFragment = new MediaTypeDeleteDialogFragment(mode);
						newFragment.show(activity.getFragmentManager(), activity
								.getResources().getString(R.string.delete));
						retval = true;
						break;
					default:
						// Any other action item ends the action mode and reports the click as not
						// handled.
						mode.finish();
						break;
					}
					return retval;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					mode.getMenuInflater().inflate(R.menu.mediatypemultimenu, menu);
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// False tells the framework the action menu was not changed.
					return false;
				}
			});
			listView.setOnItemClickListener(this);
		} else {
			// In reorder mode taps do nothing, leaving gestures to reordering.
			listView.setOnItemClickListener(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		MediaType mt = list.get(position);
		// The "all" entry is recognised by a null product type and the logo name "all"; the
		// "other" entry by type OTHER and a name equal to the localized tab_other string, so an
		// OTHER entry with another name can still be edited.
		if(mt.getProductType() == null  && mt.getResourceLogoName() != null && mt.getResourceLogoName().equals("all"))
		{
			// All media cannot be edited
			Toast.makeText(this, R.string.mediatype_all_not_editable, Toast.LENGTH_SHORT).show();
		}
		else if(mt.getProductType() == ProductType.OTHER && mt.getName().equals(this.getString(R.string.tab_other))){
			Toast.makeText(this, R.string.mediatype_other_not_editable, Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intent = new Intent(this, MediaTypeEditActivity.class);
			intent.putExtra(ID, mt.getId());
			startActivity(intent);	
		}
	}

	@Override
	public void deleteDialogDelete(MediaTypeDeleteDialogFragment fragment, ActionMode mode) {
		// Deletes every checked row that the data source actually removes and reassigns its
		// products to the media type fetched with id ProductType.OTHER.ordinal() + 2; both data
		// sources are closed in the finally block.
		DynamicListView listView = (DynamicListView) findViewById(R.id.listview);
		SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();

		if(checkedItemPositions != null){

			MediaTypeDataSource ds = new MediaTypeDataSource(this);
			ProductDataSource pds = new ProductDataSource(this);
			pds.open();
			ds.open();

			List<MediaType> toRemove = new ArrayList<MediaType>();
			List<MediaType> toReport = new ArrayList<MediaType>();

			try{


				DvdListContent content = DvdListContent.getInstance(new MediaTypeDataSource(this));
				MediaTypeDataSource mtDs = new MediaTypeDataSource(this);
				mtDs.open();
				MediaType other = mtDs.get((long) (ProductType.OTHER.ordinal() + 2));
				mtDs.close();

				// Positions are read from the checked array before anything is removed from the
				// adapter, so indices still match the rows.
				for(int i = 0; i < listView.getCount() ; i++){
					if(checkedItemPositions.get(i)){
						MediaType mt = adapter.getItem(i);
						// delete the mediatype
						ds.delete(mt.getId());
						// Deletion is verified by reading the row back. Rows that still exist are
						// reported to the user and stay in the list, with their products.
						if(ds.get(mt.getId()) == null) {
							toRemove.add(mt);
							// Move all products belonging to the deleted media type to other
							pds.moveProductsToMedia(mt.getId(), other.getId());
							// Products in the in-memory DvdListContent are moved as well, so they
							// match the database without a reload.
							List<Product> allProducts = content.getAllItems();
							for(Product p: allProducts){
								if(p.getMediaType().getId() == mt.getId())
									p.setMediaType(other);
							}
						} else {
							toReport.add(mt);
						}
					}
				}

				// remove from the adapter those who have been deleted
				for(MediaType mtToDelete:toRemove)
					adapter.remove(mtToDelete);

				// Joins the names of rows that could not be deleted, e.g. "A, B", for the message
				// below.
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for(MediaType mtToReport:toReport)
				{
					if(first)
						first = false;
					else
						sb.append(", ");
					sb.append(mtToReport.getName());
				}
				
				if(!toReport.isEmpty()){
					// One name picks the singular message, several the plural one.
					if(toReport.size()==1)
						Toast.makeText(this, getString(R.string.toast_cannot_delete_predefined_mediatype, sb.toString()),Toast.LENGTH_LONG).show();
					else
						Toast.makeText(this, getString(R.string.toast_cannot_delete_predefined_mediatypes, sb.toString()),Toast.LENGTH_LONG).show();
				}

				adapter.notifyDataSetChanged();
			} finally {
				pds.close();
				ds.close();
			}
		}
	}

	public interface MbmsOnTabChangeListener{
		void tabsRefreshed();
	}
	
	/**
	 * Calls tabsRefreshed on every listener currently registered by any instance.
	 */
	public void fireTabUpdate(){
		for(MbmsOnTabChangeListener l: listeners){
			l.tabsRefreshed();
		}
	}

}
