/*
 * Declares an activity with no behaviour beyond Activity's own.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;

public class SyncActivity extends Activity {
}
