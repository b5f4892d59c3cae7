/*
 * Application subclass whose only added work is closing the shared data-source connector when the
 * application terminates.
 */
package ch.garrilin.barcodedvddb;

import android.app.Application;

import ch.garrilin.barcodedvddb.db.AbstractDataSource;

public class MBMSApplication extends Application {

	@Override
	public void onTerminate() {
		AbstractDataSource.closeConnector();
		super.onTerminate();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
