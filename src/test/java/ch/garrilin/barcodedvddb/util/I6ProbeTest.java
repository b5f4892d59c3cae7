package ch.garrilin.barcodedvddb.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.util.ReflectionHelpers;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.ImportExportActivity;

@RunWith(RobolectricTestRunner.class)
public class I6ProbeTest {
	@Test
	public void probe() throws Exception {
		System.out.println("EXT " + Environment.getExternalStorageDirectory() + " writable " + Environment.getExternalStorageDirectory().canWrite());
		DbBackupHelper agent = BackupAgentController.of(new DbBackupHelper()).create().get();
		Object disp = ReflectionHelpers.getField(agent, "mDispatcher");
		java.util.Map<?, ?> helpers = ReflectionHelpers.getField(disp, "mHelpers");
		System.out.println("helpers " + helpers);
		for (Object h : helpers.values()) {
			String[] files = ReflectionHelpers.getField(h, "mFiles");
			System.out.println("files " + java.util.Arrays.toString(files));
		}
		File st = File.createTempFile("state", "");
		ParcelFileDescriptor old = ParcelFileDescriptor.open(st, ParcelFileDescriptor.MODE_READ_WRITE);
		BackupDataOutput out = BackupDataOutputFactory.newInstance();
		try {
			ReflectionHelpers.callInstanceMethod(agent, "onBackup", ReflectionHelpers.ClassParameter.from(ParcelFileDescriptor.class, old),
					ReflectionHelpers.ClassParameter.from(BackupDataOutput.class, out),
					ReflectionHelpers.ClassParameter.from(ParcelFileDescriptor.class, old));
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}

		ImportExportActivity a = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
		Menu m = shadowOf(a).getOptionsMenu();
		System.out.println("menu " + m);
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		System.out.println("lv " + lv);
	}
}
