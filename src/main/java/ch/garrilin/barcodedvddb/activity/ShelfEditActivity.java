/*
 * Creates a shelf or renames an existing one. onCreate picks the mode from the "ID" extra: an id
 * of 0 or more means update, loads the shelf from the in-memory ShelfContent and pre-fills its
 * name. Any other id means create. save rejects blank names, builds a new Shelf, replaces or adds
 * it in ShelfContent, persists it through ShelfDataSource, shows a toast and finishes.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.ShelfContent;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.model.Shelf;

public class ShelfEditActivity extends Activity {
	/**
	 * Both fields are set once in onCreate and decide in save whether the cached entry is replaced
	 * or a new one added.
	 */
	private boolean update;
	private Shelf storedShelf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shelf_edit);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Long id = getIntent().getLongExtra("ID", -1);
		if (id != null && id > -1) {
			// updating shelf
			update = true;
			// The shelf is read from the in-memory ShelfContent rather than the database, so it
			// must already be cached under this id.
			storedShelf = ShelfContent.getInstance().getItem(id);
			EditText shelfEtName = (EditText) findViewById(R.id.editShelfName);
			shelfEtName.setText(storedShelf.getName());
		} else {
			// creating new one
			update = false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_shelf_edit, menu);
		return true;
	}
	
	public boolean save(MenuItem item) {
		EditText shelfEtName = (EditText) findViewById(R.id.editShelfName);
		String nameFieldContent = shelfEtName.getText().toString();
		
		// Whitespace-only names are rejected too; returning false keeps the screen open.
		if (nameFieldContent == null || nameFieldContent.trim().equals("")) {
			Toast.makeText(this, getResources().getString(R.string.toast_shelf_name_empty), Toast.LENGTH_LONG).show();
			return false;
		}
		
		Shelf shelf = new Shelf();
		shelf.setName(nameFieldContent);
		
		ShelfContent content = ShelfContent.getInstance();
			
		// A new Shelf object takes over the stored id, and the old cache entry is removed first so
		// the id is not listed twice.
		if (update && storedShelf != null) {
			content.removeItem(storedShelf.getId());
			shelf.setId(storedShelf.getId());
			content.addItem(shelf);
		} else {
			content.addItem(shelf);
		}
		
		// save it
		ShelfDataSource dataSource = new ShelfDataSource(this);
		dataSource.open();
		// Persisted only after the cache is updated, so the cache and the database hold the same
		// name.
		dataSource.addOrUpdate(shelf);
		dataSource.close();
		
		if (update) {
			Toast.makeText(this, getResources().getString(R.string.toast_shelf_updated, shelf.getName()), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.toast_shelf_added, shelf.getName()), Toast.LENGTH_LONG).show();
		}
		
		finish();
		
		return true;
	}
}
