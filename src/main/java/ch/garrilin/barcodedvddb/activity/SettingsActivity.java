package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.adapter.ChangeLogAdapter;
import ch.garrilin.barcodedvddb.adapter.MainLayoutImageAdapter;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.util.SlidingMenuWrapper;

/**
 * Hosts SettingsFragment as the whole content. Back and up navigation are delegated to the
 * sliding menu. A click on the changelog preference shows the changelog in a dialog.
 */
public class SettingsActivity extends Activity implements Preference.OnPreferenceClickListener {
	private SlidingMenuWrapper slidingMenuWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		slidingMenuWrapper = new SlidingMenuWrapper(this);

		// only add the fragment on first start, it is restored by the system when rotating the
		// device
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, new SettingsFragment()).commit();
			// Runs the fragment's onCreate now, so its preferences exist below.
			getFragmentManager().executePendingTransactions();
		}
		PreferenceFragment fragment = (PreferenceFragment) getFragmentManager()
				.findFragmentById(android.R.id.content);
		fragment.findPreference(SettingsFragment.KEY_PREF_CHANGELOG)
				.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		new AlertDialog.Builder(this).setTitle(preference.getTitle())
				.setAdapter(new ChangeLogAdapter(this), null)
				.setPositiveButton(android.R.string.ok, null).show();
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
		// Marks settings as the current selection each time this screen comes back to the
		// foreground.
		MainLayoutImageAdapter.setCurrentSelection(R.drawable.main_background_settings);
	}
}
