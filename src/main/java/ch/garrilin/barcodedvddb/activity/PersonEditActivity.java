/*
 * Edits an existing person or creates a new one. A non-negative "ID" extra selects update mode and
 * fills the fields from the entry in PersonListContent; otherwise the fields are empty and a
 * contact picker can fill in name and phone. save checks the name, splits it into first and second
 * name, parses the maximum loan days and writes the person to PersonListContent and the database
 * before closing.
 */
package ch.garrilin.barcodedvddb.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.PersonListContent;
import ch.garrilin.barcodedvddb.model.Person;

/**
 * Edit a persons details
 */
public class PersonEditActivity extends Activity {

	private EditText personEtName;
	private EditText personEtMail;
	private EditText personEtPhone;
	private EditText personEtMaxLoanDays;
	/**
	 * True when the screen was opened for an existing person.
	 */
	private boolean update;

	private Person storedPerson;
	/**
	 * Request code that identifies the contact picker's result in onActivityResult.
	 */
	private static final int PICK_CONTACT_REQUEST = 122;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_edit);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// getLongExtra returns a primitive, so id is never null; -1 marks a new person.
		Long id = getIntent().getLongExtra("ID",-1);

		final Button buttonPickContact = (Button) findViewById(R.id.buttonPickContact);
		personEtName = (EditText) findViewById(R.id.editPersonName);
		personEtMail = (EditText) findViewById(R.id.editPersonMail);
		personEtPhone = (EditText) findViewById(R.id.editPersonPhone);
		personEtMaxLoanDays = (EditText) findViewById(R.id.editPersonMaxLoanDays);

		if(id != null && id > -1){
			update = true;
			buttonPickContact.setVisibility(View.INVISIBLE);
			// The person is read from the in-memory list, not from the database.
			storedPerson = PersonListContent.getInstance().getItem(id);

			// Name parts are joined with one space, the separator save splits on.
			StringBuilder sb = new StringBuilder(storedPerson.getFirstName().trim());
			if(storedPerson.getSecondName() != null){
				sb.append(" ");
				sb.append(storedPerson.getSecondName().trim());
			} 
			personEtName.setText(sb.toString());
			personEtMail.setText(storedPerson.geteMailAddress());
			personEtPhone.setText(storedPerson.getPhoneNumber());
			personEtMaxLoanDays.setText(storedPerson.getMaxLoanDays() + "");
		} else {
			update = false;
			// pick contacts is only allowed when creating a new person
			buttonPickContact.setVisibility(View.VISIBLE);
			buttonPickContact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The button is hidden once the picker starts, so only one pick is offered.
					buttonPickContact.setVisibility(View.INVISIBLE);
					Intent pickContactIntent = new Intent(
							Intent.ACTION_PICK, Uri.parse("content://contacts"));
					// Restricting the picker to phone entries makes the returned row carry a phone
					// number column.
					pickContactIntent.setType(Phone.CONTENT_TYPE); 
					startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
				}
			});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == PICK_CONTACT_REQUEST)
		{
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				Cursor cursor = null;
				try{
					cursor =  getContentResolver().query(contactData, null, null, null, null);
					// Only the first row is read; any exception, including a SecurityException
					// from the query, ends in a toast, and the cursor is closed in finally.
					cursor.moveToFirst();
					String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					if(name != null)
						personEtName.setText(name);
					String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					if(number != null)
						personEtPhone.setText(number);
				} catch (Exception e){
					if(e instanceof SecurityException)
					{
						Toast toast = Toast.makeText(this, R.string.pick_contact_not_supported_on_your_device, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Toast toast = Toast.makeText(this, R.string.pick_contact_raised_an_exception, Toast.LENGTH_LONG);
						toast.show();
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

			}	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_person_edit, menu);
		return true;
	}

	public boolean save(MenuItem menu) {
		boolean retval = true;
		String nameFieldContent = personEtName.getText().toString();
		// Empty or whitespace-only names are rejected; the screen stays open and false is
		// returned.
		if (nameFieldContent == null || nameFieldContent.trim().equals("")) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.toast_person_name_empty), Toast.LENGTH_LONG);
			toast.show();
			retval = false;
		} else {
			Person person = new Person();
			// Split at the last space. "a b c" gives first name "a b" and second name "c".
			if (nameFieldContent.contains(" ")) {
				person.setFirstName(nameFieldContent.substring(0,
						nameFieldContent.lastIndexOf(' ')));
				person.setSecondName(nameFieldContent.substring(nameFieldContent
						.lastIndexOf(' ') + 1));
			} else
				person.setFirstName(nameFieldContent);

			person.seteMailAddress(personEtMail.getText().toString());
			person.setPhoneNumber(personEtPhone.getText().toString());
			try
			{
				person.setMaxLoanDays(Integer.parseInt(personEtMaxLoanDays.getText().toString()));
			} catch (NumberFormatException e){
				// An empty or non-numeric entry falls back to 365 days.
				person.setMaxLoanDays(365);
			}

			PersonListContent c = PersonListContent.getInstance();
			// For an update the in-memory entry is replaced under the same id, so addOrUpdate
			// addresses the existing row; a new person gets no id here.
			if (update && storedPerson != null) {
				c.removeItem(storedPerson.getId());
				person.setId(storedPerson.getId());
				c.addItem(person);
			} else {
				c.addItem(person);
			}

			PersonDataSource dataSource = new PersonDataSource(this);
			dataSource.open();
			dataSource.addOrUpdate(person);
			dataSource.close();
			
			String secondName = person.getSecondName();
			// A missing second name becomes "" so the message does not show "null".
			if(secondName == null)
				secondName = "";

			if (update)
			{
				Toast.makeText(this, getResources().getString(R.string.toast_person_updated, person.getFirstName() + " "
						+ secondName), Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, getResources().getString(R.string.toast_person_added, person.getFirstName() + " "
						+ secondName), Toast.LENGTH_LONG).show();
			}
			// The screen closes only after a successful save.
			this.finish();
		}
		return retval;
	}
}
