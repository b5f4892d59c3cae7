/*
 * Hosts the tag list and sends a selected tag to its details, either in a side pane of the same
 * screen or in a separate TagDetailActivity. Which path is taken is decided once in onCreate, by
 * whether the layout contains a detail container. Back and up navigation are handed to a
 * SlidingMenuWrapper created before the content view is set.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.MainLayoutImageAdapter;
import ch.garrilin.barcodedvddb.fragment.TagDetailsFragment;
import ch.garrilin.barcodedvddb.fragment.TagListFragment;
import ch.garrilin.barcodedvddb.util.SlidingMenuWrapper;

public class TagListActivity extends Activity implements TagListFragment.Callbacks {

    private boolean mTwoPane;
    private SlidingMenuWrapper slidingMenuWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        slidingMenuWrapper = new SlidingMenuWrapper(this);

        setContentView(R.layout.activity_tag_list);

        // The detail container exists only in a two-pane layout; there the list fragment is told
        // to keep the clicked item highlighted.
        if (findViewById(R.id.tag_detail_container) != null) {
            mTwoPane = true;
            ((TagListFragment) getFragmentManager()
                    .findFragmentById(R.id.tag_list))
                    .setActivateOnItemClick(true);
        }
    }

    @Override
    public void onItemSelected(long id) {
        // Two-pane replaces whatever detail fragment is shown with a fresh one for the new id;
        // otherwise a detail activity is started. Both paths pass the id under the "ID" key.
        if (mTwoPane) {
            TagDetailsFragment fragment = new TagDetailsFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("ID", id);
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .replace(R.id.tag_detail_container, fragment)
                    .commit();

        } else {
            Intent detailIntent = new Intent(this, TagDetailActivity.class);
            detailIntent.putExtra("ID", id);
            startActivity(detailIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tagmenu, menu);
        return true;
    }


    /**
     * No "ID" extra is added, so TagEditActivity opens in add mode.
     */
    public boolean addTag(MenuItem item) {
        Intent editIntent = new Intent(this, TagEditActivity.class);
        startActivity(editIntent);

        return true;
    }

    @Override
    public void onBackPressed() {
        slidingMenuWrapper.onBackPressed();
    }

    @Override
    public boolean onNavigateUp() {
        return slidingMenuWrapper.onNavigateUp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the tag background is marked again after
        // coming back from another screen.
        MainLayoutImageAdapter.setCurrentSelection(R.drawable.main_background_tag);
    }
}
