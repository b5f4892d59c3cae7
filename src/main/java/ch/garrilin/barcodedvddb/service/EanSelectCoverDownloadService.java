/*
 * Downloads one cover image in the background for the EAN and base path given in the intent, using
 * CoverDownloadUtil with the app data root from SettingsFragment. It then broadcasts the EAN, the
 * list position and a result code so that a listener can update that entry.
 */
package ch.garrilin.barcodedvddb.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.util.CoverDownloadUtil;

public class EanSelectCoverDownloadService extends IntentService {
    public final static String NOTIFICATION = "ch.garrilin.barcodedvddb.notification.eanselectcoverdownload";
    public final static String POSITION = "position";
    public final static String EAN = "ean";
    public final static String BASEPATH = "basePath";
    public final static String RESULT = "result";

    public final static int RESULT_OK = 1;
    public final static int RESULT_NOK = 2;

    public EanSelectCoverDownloadService() {
        super(EanSelectCoverDownloadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String ean = intent.getStringExtra(EAN);
        final String basePath = intent.getStringExtra(BASEPATH);
        // Position defaults to -1 when the extra is missing and is only passed back in the
        // broadcast.
        final int position = intent.getIntExtra(POSITION, -1);

        // The EAN and base path are passed in as one two-element array.
        CoverDownloadUtil.downloadCoverImage(null,SettingsFragment.getAppDataRootDir(getApplicationContext()), new String[] {ean, basePath});
        Log.d(EanSelectCoverDownloadService.class.getSimpleName(), "call to publishResult()");
        // The broadcast carries RESULT_OK once downloadCoverImage returns.
        publishResult(ean, position, RESULT_OK);
    }

    private void publishResult(String ean, int position, int result) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(EAN, ean);
        intent.putExtra(POSITION, position);
        intent.putExtra(RESULT, result);
        getApplicationContext().sendBroadcast(intent);
    }
}
