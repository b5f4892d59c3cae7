/*
 * Shows the products of one tab in a list fragment, optionally filtered by a media type looked up
 * from the database with the "tabType" argument. The instance is retained, and its adapter is
 * filled in the background by AsyncDataLoader through refresh(). The hosting activity must be both
 * ItemClickCallback and TitleChangeListener; a data-set observer pushes the adapter's count to the
 * listener whenever the data changes. A long press on a row starts a multi-select action mode
 * whose menu opens dialogs that all share this fragment's adapter, list view and action mode.
 * While the fragment is resumed, a broadcast receiver reloads the list when the download service
 * reports it has finished. On pause, the first visible row is kept per media type in
 * CountableListFragment.POSITION_MAP, and setPosition scrolls back to it.
 */
package ch.garrilin.barcodedvddb.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.DVDArrayAdapter;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.dialog.LoanDialogFragment;
import ch.garrilin.barcodedvddb.dialog.MoveToMediaTypeFragment;
import ch.garrilin.barcodedvddb.dialog.MoveToShelfFragment;
import ch.garrilin.barcodedvddb.dialog.MoveToTagFragment;
import ch.garrilin.barcodedvddb.dialog.ProductDeleteDialogFragment;
import ch.garrilin.barcodedvddb.dialog.RatingFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.service.MbmsDownloadService;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import ch.garrilin.barcodedvddb.tabs.TitleChangeListener;
import ch.garrilin.barcodedvddb.task.AsyncDataLoader;

import java.util.ArrayList;

/**
 * A list fragment representing a list of DVDs. List items can be given an 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link ItemClickCallback} interface.
 */
public class DVDListFragment extends ListFragment implements CountableListFragment, PositionAwareFragment
{
    /**
     * Bundle key for the activated row, written in onSaveInstanceState only when a row is
     * activated, and read back in onViewCreated.
     */
    private static final String          STATE_ACTIVATED_POSITION  = "activated_position";

    /**
     * The attached activity, set in onAttach, which receives this tab's item count keyed by
     * tabPosition.
     */
    private TitleChangeListener          titleChangeListener;

    /**
     * Built once in onCreate and kept with the retained instance across activity recreation;
     * refresh(), the action-mode dialogs and getCount all use this same object.
     */
    private DVDArrayAdapter              adapter                   = null;

    /**
     * Set in onViewCreated and used by onPause, onResume and the position helpers; it is null
     * until the view exists.
     */
    private ListView                     listView;

    /**
     * First visible row, saved in onPause and scrolled back to at the end of onResume.
     */
    private int                          listIndex;

    /**
     * The fragment's current callback object, which is notified of list item clicks.
     */
    private ItemClickCallback            mCallbacks                = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int                          mActivatedPosition        = ListView.INVALID_POSITION;

    /**
     * Media type passed to the loader and used as the key in POSITION_MAP; it stays null when the
     * fragment has no arguments, and then no scroll position is stored.
     */
    private MediaType                    mediaType                 = null;

    /**
     * Tab index from the "position" argument, 0 without arguments; it keys both the title listener
     * and the loader.
     */
    private int                          tabPosition               = 0;

    /**
     * Becomes true at the end of the adapter setup in onCreate; until then getCount returns -1.
     */
    private boolean                      init                      = false;

    /**
     * Registered on the application context in onResume and unregistered in onPause, so download
     * broadcasts only reload the list while the fragment is resumed.
     */
    private BroadcastReceiver            receiver                  = new BroadcastReceiver()
                                                                   {
                                                                       @Override
                                                                       public void onReceive(Context context, Intent intent)
                                                                       {
                                                                           Bundle bundle = intent.getExtras();
                                                                           if(bundle != null)
                                                                           {
                                                                               // Only RESULT_FINISHED causes a reload; any other
                                                                               // result code is ignored.
                                                                               int resultCode = bundle.getInt("result");
                                                                               switch(resultCode)
                                                                               {
                                                                                   case MbmsDownloadService.RESULT_FINISHED:
                                                                                   {
                                                                                       // The adapter does not exist before onCreate has
                                                                                       // run, so there is nothing to refresh yet.
                                                                                       if(DVDListFragment.this.adapter != null)
                                                                                       {
                                                                                           DVDListFragment.this.refresh();
                                                                                       }
                                                                                       break;
                                                                                   }
                                                                                   default:
                                                                                   {
                                                                                       break;
                                                                                   }
                                                                               }
                                                                           }
                                                                       }
                                                                   };

    /**
     * A dummy implementation of the {@link ItemClickCallback} interface that does nothing. Used only when this fragment
     * is not attached to an activity.
     */
    private static ItemClickCallback sDummyCallbacks = new ItemClickCallback()
                                                     {
                                                         @Override
                                                         public void onItemSelected(String id)
                                                         {
                                                         }
                                                     };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation
     * changes).
     */
    public DVDListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("DVDListFragement", "onCreate enter");
        super.onCreate(savedInstanceState);
        // A retained fragment survives configuration changes, and onCreate is not called again for
        // it, so the adapter and media type built here are reused by the new activity.
        this.setRetainInstance(true);
        Bundle args = this.getArguments();
        if(args != null)
        {
            Long mediaTypeId = args.getLong("tabType");
            if(mediaTypeId == null)
            {
                this.mediaType = null;
            }
            else
            {
                // The data source is opened only for this single lookup and closed straight away.
                MediaTypeDataSource mtds = new MediaTypeDataSource(this.getActivity());
                mtds.open();
                MediaType mt = mtds.get(mediaTypeId);
                mtds.close();
                this.mediaType = mt;
            }
            // The same "position" argument is read again in onAttach and onDetach, so the three
            // places refer to the same tab.
            this.tabPosition = args.getInt("position");
        }
        else
        {
            this.mediaType = null;
        }
        this.mActivatedPosition = ListView.INVALID_POSITION;

        Log.d("DVDListFragement", "onCreate create adapter");

        // Starts empty. refresh() fills it through AsyncDataLoader. It outlives the activity with
        // the retained fragment, so it gets the application's context, with the activities' theme.
        this.adapter = new DVDArrayAdapter(new ContextThemeWrapper(this.getActivity().getApplicationContext(),
                                                                   this.getActivity().getApplicationInfo().theme),
                                           android.R.layout.simple_list_item_activated_1,
                                           android.R.id.text1,
                                           new ArrayList<Product>(0));
        Log.d("DVDListFragement", "onCreate set adapter");
        this.setListAdapter(adapter);
        Log.d("DVDListFragement", "onCreate adapter set");
        // init is set before the first refresh, so getCount reports the adapter's real count from
        // this point on, even while it is still 0.
        this.init = true;
        this.refresh();

        // Each change to the adapter, for example when the loader fills it, re-registers this tab
        // with its new count and asks the activity to redraw the title for this tab.
        this.adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                if(titleChangeListener != null)
                {
                    titleChangeListener.registerFragment(tabPosition, adapter.getCount());
                    titleChangeListener.refreshCurrentTitle(tabPosition);
                }
            }
        });
    }

    /**
     * Runs for each new view, including after rotation, when the retained instance gets a new
     * view; so the list setup is done here and not in onCreate.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
        {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        this.listView = this.getListView();

        // Multiple-modal choice mode lets a long press check rows and opens the action mode
        // defined by the listener below.
        this.listView.setBackgroundResource(R.drawable.bg5);
        this.listView.setFastScrollEnabled(true);
        this.listView.setFastScrollAlwaysVisible(true);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
            }

            // Each known menu item opens a dialog that receives the shared adapter, list view and
            // action mode. An unknown item finishes the mode and returns false, so the click is
            // not treated as handled.
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                boolean result = true;
                DialogFragment newFragment;
                switch(item.getItemId())
                {
                    case R.id.itemMoveToTag:
                    {
                        newFragment = new MoveToTagFragment(adapter, listView, mode);
                        // Every dialog gets this fragment's own arguments, including "tabType" and
                        // "position".
                        newFragment.setArguments(getArguments());
                        newFragment.onAttach(DVDListFragment.this.getActivity());
                        newFragment.setRetainInstance(true);
                        // The tag dialog is shown through this fragment's child fragment manager;
                        // the other dialogs use the activity's support fragment manager.
                        newFragment.show(getChildFragmentManager(), getResources().getString(R.string.dialog_set_tags));
                        break;
                    }
                    case R.id.itemMoveToMediaType:
                    {
                        newFragment = new MoveToMediaTypeFragment(adapter, listView, mode, (ListTabActivity)getActivity());
                        newFragment.setArguments(getArguments());
                        newFragment.setRetainInstance(true);
                        newFragment.show(getActivity().getSupportFragmentManager(),
                                         getResources().getString(R.string.dialog_move_to_mediatype));
                        break;
                    }
                    case R.id.itemMoveToShelf:
                    {
                        newFragment = new MoveToShelfFragment(adapter, listView, mode);
                        newFragment.setArguments(getArguments());
                        newFragment.setRetainInstance(true);
                        newFragment.show(getActivity().getSupportFragmentManager(),
                                         getResources().getString(R.string.dialog_move_to_shelf));
                        break;
                    }
                    case R.id.itemRating:
                    {
                        newFragment = new RatingFragment(adapter, listView, mode);
                        newFragment.setArguments(getArguments());
                        newFragment.setRetainInstance(true);
                        newFragment.show(getActivity().getSupportFragmentManager(),
                                         getResources().getString(R.string.menu_product_rating));
                        break;
                    }
                    case R.id.itemDeleteDisc:
                    {
                        newFragment = new ProductDeleteDialogFragment(adapter, listView, mode);
                        newFragment.setArguments(getArguments());
                        // Like the tag dialog, the delete dialog is handed the activity through
                        // onAttach before it is shown.
                        newFragment.onAttach(DVDListFragment.this.getActivity());
                        newFragment.setRetainInstance(true);
                        newFragment.show(getActivity().getSupportFragmentManager(),
                                         getResources().getString(R.string.delete));
                        break;
                    }
                    case R.id.itemLoanDisc:
                    {
                        newFragment = new LoanDialogFragment(adapter, listView, mode);
                        newFragment.setArguments(getArguments());
                        newFragment.setRetainInstance(true);
                        newFragment.show(getActivity().getSupportFragmentManager(),
                                         getResources().getString(R.string.menu_loan));
                        break;
                    }
                    default:
                    {
                        mode.finish();
                        result = false;
                        break;
                    }
                }
                return result;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater = mode.getMenuInflater();
                // The action mode's menu comes from R.menu.dvdmenu, whose item ids are matched in
                // onActionItemClicked.
                inflater.inflate(R.menu.dvdmenu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false means the menu is not changed after it is created.
                return false;
            }
        });
    }

    /**
     * Throws IllegalStateException unless the activity implements both callback interfaces. The
     * tab is then registered with a count of -1, the same value getCount returns while the list is
     * not ready.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if(!(activity instanceof ItemClickCallback))
        {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        if(!(activity instanceof TitleChangeListener))
        {
            throw new IllegalStateException("Activity must implement TitleChangeListener.");
        }

        titleChangeListener = (TitleChangeListener)activity;
        titleChangeListener.registerFragment(this.getArguments().getInt("position"), -1);

        mCallbacks = (ItemClickCallback)activity;
    }

    /**
     * After detaching, item clicks go to the do-nothing callbacks, and this tab's entry is removed
     * from the title listener.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
        titleChangeListener.unregisterFragment(this.getArguments().getInt("position"));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);
        // The adapter holds Product objects; the product's EAN is what the activity receives as
        // the selected id.
        Product p = (Product)listView.getAdapter().getItem(position);
        mCallbacks.onItemSelected(p.getEan());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(mActivatedPosition != ListView.INVALID_POSITION)
        {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when
     * touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick)
    {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the row that was activated before; any other value checks that
     * row. For example, going from 3 to INVALID_POSITION unchecks row 3, and the stored position
     * becomes INVALID_POSITION.
     */
    private void setActivatedPosition(int position)
    {
        if(position == ListView.INVALID_POSITION)
        {
            getListView().setItemChecked(mActivatedPosition, false);
        }
        else
        {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Each call starts a new AsyncDataLoader that fills the shared adapter for this tab and media
     * type, using the fragment's arguments as its input; calls are not merged, so two refreshes
     * mean two loads.
     */
    private void refresh()
    {
        AsyncDataLoader dataLoader = new AsyncDataLoader(this.tabPosition,
                                                         (ListTabActivity)getActivity(),
                                                         this.adapter,
                                                         this.mediaType,
                                                         this);
        dataLoader.execute(this.getArguments());
    }

    /**
     * Stops receiving download broadcasts and remembers the first visible row. When a media type
     * is set, the row is also stored under that media type's id for setPosition.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        this.getActivity().getApplicationContext().unregisterReceiver(this.receiver);
        this.listIndex = this.listView.getFirstVisiblePosition();
        if(this.mediaType != null)
        {
            CountableListFragment.POSITION_MAP.put(this.mediaType.getId(), this.listIndex);
        }
    }

    /**
     * Starts listening for download broadcasts again, then reloads and reports the count that is
     * current now, which can be the count from before the reload finishes. The data-set observer
     * reports again once the adapter changes. Finally the list scrolls back to the row saved in
     * onPause.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        this.getActivity()
            .getApplicationContext()
            .registerReceiver(this.receiver,
                              new IntentFilter("ch.garrilin.barcodedvddb.notification.downloadservice"));
        if(this.adapter != null)
        {
            this.refresh();
            this.adapter.notifyDataSetChanged();
            this.titleChangeListener.registerFragment(this.tabPosition, this.getCount());
            ((ListTabActivity)this.getActivity()).onTabChanged(null);
        }
        this.listView.setSelection(this.listIndex);
    }

    /**
     * Returns -1 until both the adapter exists and init is set, and otherwise the adapter's size.
     * For example, a call made from onAttach, before onCreate, gives -1.
     */
    @Override
    public int getCount()
    {

        Log.d("DVDListFragment", "adapter==null = " + (adapter == null));
        Log.d("DVDListFragment", "init = " + init);
        if(adapter == null || init == false)
        {
            Log.d("DVDListFragment", "getCount returnvalue = -1");
            return -1;
        }
        else
        {
            Log.d("DVDListFragment", "count = " + this.adapter.getCount());
            return this.adapter.getCount();
        }
    }

    /**
     * @return the currentFirstVisiblePosition
     */
    public int getCurrentFirstVisiblePosition()
    {
        if(this.listView != null)
        {
            return this.listView.getFirstVisiblePosition();
        }
        return -1;
    }

    /**
     * Scrolls to the row stored in POSITION_MAP for this media type. Nothing happens without a
     * media type, without a view, or when no row has been stored yet.
     */
    @Override
    public void setPosition()
    {
        if(this.mediaType != null)
        {
            Integer position = CountableListFragment.POSITION_MAP.get(this.mediaType.getId());
            if(listView != null && position != null)
            {
                this.listView.setSelection(position);
            }
        }
    }
}
