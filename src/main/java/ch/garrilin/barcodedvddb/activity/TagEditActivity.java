/*
 * Edits or creates one tag: onCreate picks update or add mode from the "ID" intent extra, and save
 * validates the name field, writes the tag into the shared TagContent list and then into the
 * database through TagDataSource. The update and storedTag fields carry the mode from onCreate
 * over to save, so save relies on onCreate having run first. A successful save shows a toast and
 * closes the activity.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.TagContent;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.model.Tag;

public class TagEditActivity extends Activity {

    /**
     * True only when a non-negative ID came with the intent; it also decides which toast save
     * shows.
     */
    private boolean update;
    private Tag storedTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_edit);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // An intent without an "ID" extra yields -1, which selects add mode; any value from 0 up
        // selects update mode, e.g. ID 5 loads tag 5 from TagContent and puts its name in the
        // field.
        Long id = getIntent().getLongExtra("ID",-1);
        if(id != null && id > -1) {
            update = true;
            storedTag = TagContent.getInstance().getItem(id);
            EditText tagEtName = (EditText) findViewById(R.id.editTagName);
            tagEtName.setText(storedTag.getName());
        } else {
            update = false;
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shelf_edit, menu);

        return true;
    }

    public boolean save(MenuItem item) {
        boolean saved = true;
        EditText tagEtName = (EditText) findViewById(R.id.editTagName);
        String nameFieldContent = tagEtName.getText().toString();
        // Whitespace-only names count as empty: the toast is shown, false is returned and the
        // activity stays open.
        if(nameFieldContent == null || nameFieldContent.trim().equals("") ) {
            CharSequence text = getResources().getString(R.string.toast_tag_name_empty);
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.show();
            saved = false;
        } else {
            Tag tag = new Tag();
            tag.setName(nameFieldContent);

            TagContent content = TagContent.getInstance();
            // The old entry is removed before the replacement with the same id is added, so the
            // in-memory list keeps one entry for that id, not two.
            if(update && storedTag != null) {
                content.removeItem(storedTag.getId());
                tag.setId(storedTag.getId());
                content.addItem(tag);

            } else {
                content.addItem(tag);
            }


            // The database handle is opened just for this write and closed right after.
            TagDataSource dataSource = new TagDataSource(this);
            dataSource.open();
            dataSource.addOrUpdate(tag);
            dataSource.close();

            if (update) {
                CharSequence text = getResources().getString(R.string.toast_tag_updated,tag.getName());
                Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                toast.show();
            } else {
                CharSequence text = getResources().getString(R.string.toast_tag_added,tag.getName());
                Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                toast.show();
            }

            this.finish();
        }
        return saved;
    }
}
