package ch.garrilin.barcodedvddb.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PersonScreensTest {

	@Test
	public void probe() throws Exception {
		java.lang.reflect.Field f = MainActivity.class.getDeclaredField("firstRun");
		f.setAccessible(true);
		f.setBoolean(null, true);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		android.content.SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
		long t0 = System.currentTimeMillis();
		TestSupport.idleUntil("seed", () -> !sp.getString("app.version", "0.0").equals("0.0"));
		System.out.println("seed took " + (System.currentTimeMillis() - t0));
		GridView grid = (GridView) main.findViewById(R.id.main_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItemId(i) == R.drawable.main_background_persons) {
				shadowOf(grid).performItemClick(i);
			}
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("next " + next);
		PersonListActivity pl = Robolectric.buildActivity(PersonListActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Menu m = shadowOf(pl).getOptionsMenu();
		System.out.println("menu " + m + " " + (m == null ? "" : m.getClass() + " " + m.size()));
		System.out.println("actionbar " + pl.getActionBar());
	}
}
