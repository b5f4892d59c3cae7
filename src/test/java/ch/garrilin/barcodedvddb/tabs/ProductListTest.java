package ch.garrilin.barcodedvddb.tabs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.MainActivity;
import ch.garrilin.barcodedvddb.fragment.DVDListFragment;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

	@Test
	public void explore() throws Exception {
		ProductTestSupport.resetStatics();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProductTestSupport.waitForSeeding(main);
		ProductTestSupport.addProduct("4006381333931", "Alien", 2, null);
		ProductTestSupport.addProduct("4006381333932", "Brazil", 3, null);
		GridView grid = (GridView) main.findViewById(R.id.main_gridview);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("next " + next);
		ListTabActivity a = Robolectric.buildActivity(ListTabActivity.class, next).setup().get();
		TestSupport.idleUntil("list", () -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				if (f instanceof DVDListFragment && ((DVDListFragment) f).getCount() > 0) return true;
			}
			return false;
		});
		System.out.println("tabs " + a.getActionBar().getTabCount() + " sub " + a.getActionBar().getSubtitle());
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof DVDListFragment) System.out.println(f.getArguments().getInt("position") + " count " + ((DVDListFragment) f).getCount());
		}
	}
}
