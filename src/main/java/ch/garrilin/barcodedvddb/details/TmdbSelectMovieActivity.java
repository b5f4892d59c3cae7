/*
 * Hosts the movie selection layout and lets Up navigation finish the activity.
 */
package ch.garrilin.barcodedvddb.details;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ch.garrilin.barcodedvddb.R;

public class TmdbSelectMovieActivity extends FragmentActivity { 
     
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 setContentView(R.layout.activity_tmdb_movie_select);
	 }
	 
	 @Override
	 public boolean onNavigateUp() {
		 this.finish();
		 // Reports the Up event as handled after finishing.
		 return true;
	 }

}
