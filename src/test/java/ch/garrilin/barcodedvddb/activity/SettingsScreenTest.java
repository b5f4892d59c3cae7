package ch.garrilin.barcodedvddb.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	@Test
	public void explore() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idleUntil("grid", () -> ((GridView) main.findViewById(R.id.main_gridview)).getAdapter() != null);
		GridView grid = (GridView) main.findViewById(R.id.main_gridview);
		grid.performItemClick(null, 6, grid.getAdapter().getItemId(6));
		Intent intent = shadowOf(main).getNextStartedActivity();
		System.out.println("started " + intent);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			System.out.println(i + " " + ((Preference) o).getKey() + " " + ((Preference) o).getTitle() + " / " + ((Preference) o).getSummary());
		}
		TestSupport.idleUntil("summary", () -> f.findPreference("key_use_title_downloader_ean_bz").getSummary() != null);
		System.out.println(f.findPreference("key_use_title_downloader_ean_bz").getSummary());
		System.out.println(f.findPreference("key_storage_size").getSummary());
	}
}
