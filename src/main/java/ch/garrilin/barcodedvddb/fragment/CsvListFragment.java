package ch.garrilin.barcodedvddb.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.CsvArrayAdapter;
import ch.garrilin.barcodedvddb.db.CsvContent;
import ch.garrilin.barcodedvddb.dialog.GenericDeleteDialogFragment;
import ch.garrilin.barcodedvddb.dialog.ImportDialogFragment;
import ch.garrilin.barcodedvddb.model.CsvFile;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.ModelType;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.service.CsvImportService;
import ch.garrilin.barcodedvddb.task.AsyncCsvExportTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list fragment representing the CSV files of the import/export directory.
 * List items can be given an 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class CsvListFragment extends ListFragment implements CanDeleteFragment, CanImportFragment, CanExportFragment {
    /**
     * Base name passed to the export task, together with the same /importexport/ folder that
     * refresh scans.
     */
    public static final String DATA_EXPORT_FILE = "mbms";

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private ListView listView;
    private ActionMode actionModeHolder;
    /**
     * First visible row, saved in onPause and restored in onResume; starts at 0, the top.
     */
    private int listIndex;
    private CsvArrayAdapter adapter;
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks callback;

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks mDummyCallback = new Callbacks() {
        @Override
        public void onItemSelected(CsvFile item) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CsvListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refresh only refills CsvContent and notifies the adapter, so new rows show only if
        // getAllItems returns the list the adapter holds.
        adapter = new CsvArrayAdapter(
                getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                CsvContent.getInstance().getAllItems()
        );
        setListAdapter(adapter);

        // Activities containing this fragment must implement its callbacks.
        callback = (Callbacks) getActivity();


        // The worker resolves ROOT_DIR through getActivity() when the thread object is built on
        // this thread; only the file reading runs in the background.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = getListView();
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        // A long press opens the contextual action bar; delete and runImport read its checked
        // positions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Inside the listener, this is the listener, so the dialogs get the fragment as target
        // through this copy.
        final ListFragment fragment = this;
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = true;
                // Kept so that the delete and import callbacks, and their cancel paths, can close
                // the bar after the dialog answers.
                actionModeHolder = mode;
                switch (item.getItemId()) {
                    case R.id.itemDeleteFile:
                        DialogFragment newFragment = new GenericDeleteDialogFragment();
                        newFragment.setTargetFragment(fragment, 0);
                        newFragment.show(getActivity().getFragmentManager(), getResources().getString(R.string.delete));
                        break;
                    case R.id.itemImport:
                        DialogFragment importFragment = new ImportDialogFragment();
                        importFragment.setTargetFragment(fragment, 0);
                        importFragment.show(getActivity().getFragmentManager(), getResources().getString(R.string.menu_csv_import));
                        break;
                    default:
                        handled = false;
                        break;
                }
                // Unknown items close the bar instead of leaving it open.
                if (!handled) {
                    mode.finish();
                }
                return handled;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Also kept here: after the screen is turned, the list starts the mode again
                // itself, and the delete and import dialogs answer to this new mode.
                actionModeHolder = mode;
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.csvcontextmenu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The inflated menu never changes, so nothing is updated here.
                return false;
            }
        });
    }

    /**
     * The item is looked up in CsvContent rather than the adapter, so both must share the same
     * order.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        callback.onItemSelected(CsvContent.getInstance().getAllItems().get(position));
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        callback = mDummyCallback;
    }

    public void refresh() {
        // Null once the fragment is detached, e.g. when an export ends after the screen was left;
        // the list is then not read again.
        if (getActivity() == null) {
            return;
        }
        Thread t = new Thread() {
            private final File ROOT_DIR = SettingsFragment.getAppDataRootDir(getActivity());

            @Override
            public void run() {
                // Resolves to ROOT_DIR/importexport; the leading slash does not make the child
                // path absolute.
                File directory = new File(ROOT_DIR, "/importexport/");
                // The result is ignored; if the folder is still missing, listFiles returns null
                // and the list keeps its old items.
                directory.mkdir();

                // Only the .csv and .CSV suffixes match; mixed case such as .Csv is skipped.
                File[] files = directory.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String fileName = pathname.getName();
                        return fileName.endsWith(".csv") || fileName.endsWith(".CSV");
                    }
                });
                if (files != null) {
                    List<CsvFile> csvList = new ArrayList<>(files.length);
                    for (File f : files) {
                        // Media type ids apply within one file, so the map starts empty for each
                        // file.
                        Map<Long, MediaType> mediaTypes = new HashMap<>();
                        CsvFile csvFile = new CsvFile();
                        csvFile.setFile(f);
                        csvFile.setCreated(new Date(f.lastModified()));
                        // Added before parsing so files that cannot be read still appear, with
                        // zero counts.
                        csvList.add(csvFile);
                        // files without a VERSION line store product types instead of media type ids
                        boolean isOldType = true;
                        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                            String line;
                            while ((line = br.readLine()) != null) {
                                // There is no quoting, and split drops trailing empty fields, so
                                // the length checks count only up to the last non-empty field.
                                String[] token = line.split(";");
                                // A line made only of ';' splits to an empty array and is ignored
                                // here.
                                if (token.length > 0) {
                                    try {
                                        String typeName = token[0];
                                        // An unknown first field makes valueOf throw
                                        // IllegalArgumentException; the catch below logs and skips
                                        // the line.
                                        ModelType type = ModelType.valueOf(typeName);
                                        switch (type) {
                                            case MEDIATYPE:
                                                // Rows with fewer than three fields are counted but
                                                // not added to the map.
                                                if (token.length >= 3) {
                                                    MediaType mt = new MediaType();
                                                    // NumberFormatException is an
                                                    // IllegalArgumentException, so a non-numeric id
                                                    // skips the row before it is counted.
                                                    mt.setId(Long.parseLong(token[1]));
                                                    mt.setName(token[2]);
                                                    mediaTypes.put(mt.getId(), mt);
                                                }
                                                csvFile.incrementMediaType();
                                                break;
                                            case SHELF:
                                                csvFile.incrementShelvesCount();
                                                break;
                                            case TAG:
                                                csvFile.incrementTagCount();
                                                break;
                                            case TAG_RELATION:
                                                csvFile.incrementTagRelationCount();
                                                break;
                                            case PERSON:
                                                csvFile.incrementPersonsCount();
                                                break;
                                            case PRODUCT:
                                                // The type is the fourth field; a product row
                                                // without it is not counted.
                                                if (token.length > 3) {
                                                    // Line order matters: VERSION affects only the
                                                    // PRODUCT rows after it, and an id with no earlier
                                                    // MEDIATYPE row passes null.
                                                    if (isOldType) {
                                                        // Old files store a ProductType name here; an
                                                        // unknown name throws and the line is skipped.
                                                        csvFile.incrementOldProduct(ProductType.valueOf(token[3]));
                                                    } else {
                                                        csvFile.incrementProduct(mediaTypes.get(Long.valueOf(token[3])));
                                                    }
                                                }
                                                break;
                                            case VERSION:
                                                isOldType = false;
                                                Log.d("isOldType set", isOldType + "");
                                                break;
                                            default:
                                                break;
                                        }
                                    } catch (IllegalArgumentException e) {
                                        // invalid lines are logged and skipped
                                        Log.d("CsvListFragment", "invalid: " + csvFile.getFile().getName() + ": " + line);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // unreadable files stay in the list without counts
                        }
                    }


                    // The store is the adapter's list, so replacing it, sorting and notifying
                    // must run on the UI thread; the update is posted from this worker.
                    notifyUpdate(csvList);
                }
            }
        };
        t.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        listIndex = listView.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The row offset is reset to 0, so a partly scrolled row snaps to the top edge.
        listView.setSelectionFromTop(listIndex, 0);
    }

    public void notifyUpdate(final List<CsvFile> csvList) {
        Activity activity = getActivity();
        // Null once the fragment is detached during the refresh; the list is then left as it is.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The store is replaced in one step, after every file has been read.
                CsvContent content = CsvContent.getInstance();
                content.removeAllItems();
                content.addAllItems(csvList);
                adapter.sort(new Comparator<CsvFile>() {
                    @Override
                    public int compare(CsvFile lhs, CsvFile rhs) {
                        // Descending by path, since File.compareTo compares path names, so names
                        // that sort later come first.
                        return rhs.getFile().compareTo(lhs.getFile());
                    }
                });
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void delete() {
        // Positions are collected first, so removing rows from the adapter does not shift the
        // indices still being checked.
        SparseBooleanArray items = listView.getCheckedItemPositions();
        List<CsvFile> toRemove = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++) {
            if (items.get(i)) {
                CsvFile f = adapter.getItem(i);
                toRemove.add(f);
            }
        }
        for (CsvFile f : toRemove) {
            adapter.remove(f);
            // The row is removed even if the file deletion fails; the result is ignored.
            f.getFile().delete();
        }
        adapter.notifyDataSetChanged();
        actionModeHolder.finish();
    }

    @Override
    public void cancelDelete() {
        actionModeHolder.finish();
    }

    @Override
    public void runImport() {
        SparseBooleanArray items = listView.getCheckedItemPositions();
        List<CsvFile> toImport = new ArrayList<>();

        for (int i = 0; i < listView.getCount(); i++) {
            if (items.get(i)) {
                CsvFile f = adapter.getItem(i);
                toImport.add(f);
            }
        }
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(),
                CsvImportService.class);
        // These extra keys must match the ones CsvImportService reads.
        serviceIntent.putExtra("showNotification", true);
        String[] filePath = new String[toImport.size()];
        for (int i = 0; i < toImport.size(); i++) {
            filePath[i] = toImport.get(i).getFile().getAbsolutePath();
        }
        serviceIntent.putExtra("fileList",
                filePath);
        getActivity().startService(serviceIntent);
        actionModeHolder.finish();
    }

    @Override
    public void cancelRunImport() {
        actionModeHolder.finish();
    }

    @Override
    public void runExport() {
        AsyncCsvExportTask task = new AsyncCsvExportTask(getActivity(), true, null, this);
        task.execute("/importexport/", DATA_EXPORT_FILE, "true");
    }

    /**
     * Empty: export is not started from the action bar, so there is no mode to close as in the
     * other cancel methods.
     */
    @Override
    public void cancelRunExport() {

    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(CsvFile csv);
    }
}
