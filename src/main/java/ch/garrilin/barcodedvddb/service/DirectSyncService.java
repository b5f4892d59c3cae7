/*
 * An IntentService whose work handler does nothing, so any intent it receives has no effect.
 */
package ch.garrilin.barcodedvddb.service;

import android.app.IntentService;
import android.content.Intent;

public class DirectSyncService extends IntentService {
    public DirectSyncService() {
        super("DirectSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
}
