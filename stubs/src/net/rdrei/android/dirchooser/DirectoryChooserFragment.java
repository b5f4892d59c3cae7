// Stand-in for the DirectoryChooser library's net.rdrei.android.dirchooser.DirectoryChooserFragment:
// a dialog, built in code, that lists the folders of the current directory, goes into one on a tap
// or up to the parent, can create the named new folder, and reports the chosen directory or the
// cancel to the host activity, which implements OnFragmentInteractionListener. Only what
// activity/StorageDirChooserActivity calls.
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryChooserFragment extends DialogFragment {

	/**
	 * To be implemented by the host activity.
	 */
	public interface OnFragmentInteractionListener {
		void onSelectDirectory(String path);

		void onCancelChooser();
	}

	private static final String ARG_NEW_DIRECTORY_NAME = "new_directory_name";
	private static final String ARG_INITIAL_DIRECTORY = "initial_directory";
	private static final String STATE_CURRENT_DIRECTORY = "current_directory";

	private OnFragmentInteractionListener listener;
	private File currentDir;
	private final ArrayList<String> folderNames = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView pathView;

	/**
	 * @param newDirectoryName name of the folder the "New folder" button creates
	 * @param initialDirectory directory shown first (or its nearest existing parent)
	 */
	public static DirectoryChooserFragment newInstance(String newDirectoryName, String initialDirectory) {
		DirectoryChooserFragment fragment = new DirectoryChooserFragment();
		Bundle args = new Bundle();
		args.putString(ARG_NEW_DIRECTORY_NAME, newDirectoryName);
		args.putString(ARG_INITIAL_DIRECTORY, initialDirectory);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (OnFragmentInteractionListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String start = getArguments().getString(ARG_INITIAL_DIRECTORY);
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CURRENT_DIRECTORY)) {
			start = savedInstanceState.getString(STATE_CURRENT_DIRECTORY);
		}
		currentDir = new File(start);
		// a directory that does not exist yet starts the chooser at its nearest existing parent
		while (!currentDir.isDirectory() && currentDir.getParentFile() != null) {
			currentDir = currentDir.getParentFile();
		}

		final Activity activity = getActivity();
		int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, 0);

		pathView = new TextView(activity);
		layout.addView(pathView);

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button upButton = new Button(activity);
		upButton.setText("Up");
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File parent = currentDir.getParentFile();
				if (parent != null) {
					changeDirectory(parent);
				}
			}
		});
		buttons.addView(upButton);
		Button newFolderButton = new Button(activity);
		newFolderButton.setText("New folder");
		newFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File newDir = new File(currentDir, getArguments().getString(ARG_NEW_DIRECTORY_NAME));
				if (newDir.isDirectory() || newDir.mkdir()) {
					changeDirectory(newDir);
				} else {
					Toast.makeText(activity, "Could not create folder " + newDir.getName(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		buttons.addView(newFolderButton);
		layout.addView(buttons);

		ListView listView = new ListView(activity);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, folderNames);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeDirectory(new File(currentDir, folderNames.get(position)));
			}
		});
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		changeDirectory(currentDir);

		return new AlertDialog.Builder(activity)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// with a trailing separator, like the default storage location
							listener.onSelectDirectory(currentDir.getAbsolutePath() + File.separator);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onCancelChooser();
						}
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancelChooser();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentDir != null) {
			outState.putString(STATE_CURRENT_DIRECTORY, currentDir.getAbsolutePath());
		}
	}

	/**
	 * Shows dir and lists its folders by name; hidden folders are left out.
	 */
	private void changeDirectory(File dir) {
		currentDir = dir;
		folderNames.clear();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !f.getName().startsWith(".")) {
					folderNames.add(f.getName());
				}
			}
		}
		Collections.sort(folderNames, String.CASE_INSENSITIVE_ORDER);
		pathView.setText(dir.getAbsolutePath());
		adapter.notifyDataSetChanged();
	}
}
