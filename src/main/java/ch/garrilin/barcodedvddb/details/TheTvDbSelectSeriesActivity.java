/*
 * Hosts the series selection screen, whose layout supplies the content, and closes itself on Up
 * navigation.
 */
package ch.garrilin.barcodedvddb.details;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ch.garrilin.barcodedvddb.R;

public class TheTvDbSelectSeriesActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thetvdb_series_select);
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

}
