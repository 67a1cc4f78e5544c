/*
 * Keeps a private list of phone contacts. Picking a contact copies its name and distinct numbers
 * into ContactsDatabase and then deletes it from the device's contacts. Removing one from the
 * bottom sheet deletes its vault rows. A FakePasscode intent extra, read once in onCreate, sends
 * every vault read and write to the fake tables instead of the real ones, so one screen serves
 * both lists. After each change the list is reread from the database and handed to
 * ContactListAdapter, and the empty-state layout shows when there are no rows. While face-down
 * detection is on in PrefsHelper, an accelerometer listener opens CClockActivity6 when the phone
 * is turned over.
 */
package com.belnorex.privacyvault;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import com.belnorex.privacyvault.adapter.ContactListAdapter;
import com.belnorex.privacyvault.contacts.Contact;
import com.belnorex.privacyvault.contacts.ContactNumber;
import com.belnorex.privacyvault.contacts.ContactsDatabase;
import com.belnorex.privacyvault.contacts.DividerItemDecoration;
import com.belnorex.privacyvault.contacts.PrefsHelper;
import com.belnorex.privacyvault.view.ContactSheetFragment;

import java.util.ArrayList;
import java.util.List;

public class CContactVaultActivity extends AppCompatActivity implements ContactSheetFragment.ContactActionListener {

	private RecyclerView recyclerView;
	private ContactListAdapter adapter;


	/**
	 * Rows currently shown; after every add or remove this list is replaced by a fresh database
	 * read and passed to the adapter through setItems.
	 */
	List<Contact> contacts;
	ImageButton fab;
	ContactsDatabase vault;
	/**
	 * Numbers of the most recently tapped contact, loaded from whichever set of tables
	 * fakePasscode selects.
	 */
	List<ContactNumber> selectedContacts;
	RelativeLayout noContactsLayout;
	Toolbar toolbar;

	@Override
	public void onContactRemoved(int contactID) {
		if(fakePasscode){
			vault.deleteFakeContact(new Contact(contactID,""));
			vault.deleteFakeContactNumbers(new Contact(contactID, ""));
			contacts = vault.getFakeContacts();
		}else{
			vault.deleteContact(new Contact(contactID,""));
			vault.deleteContactNumbers(new Contact(contactID, ""));
			contacts = vault.getContacts();
		}
		// A count of 0 shows the empty-state layout and any other count hides it; onCreate and
		// onActivityResult make the same check.
		if(contacts.size()<=0){
			noContactsLayout.setVisibility(View.VISIBLE);
		}else{
			noContactsLayout.setVisibility(View.GONE);
		}
		adapter.setItems(contacts);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 matches the pick started by PickContactClickListener; any other code is
		// ignored.
		switch (requestCode) {
			case (1) :
				// A cancelled pick returns a code other than RESULT_OK and is skipped without
				// touching the vault.
				if (resultCode == RESULT_OK) {
					// Get the URI that points to the selected contact
					Uri contactUri = data.getData();

					Cursor cursor = getContentResolver().query(contactUri,
							null, null, null, null);

					if (cursor != null && cursor.moveToFirst()) {

						// HAS_PHONE_NUMBER comes back as text; only "1" stores the contact, and
						// any other value shows a toast instead.
						String hasPhone = cursor.getString(
								cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

						if (hasPhone.equalsIgnoreCase("1")) {
							// The lookup key serves twice: to query the contact's phone rows and
							// to build the URI used to delete the contact afterwards.
							String lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
							long contactID;
							String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

							// The row id returned by the add becomes the key that links the stored
							// numbers to this contact.
							if(fakePasscode){
								contactID = vault.addFakeContact(new Contact(contactName));
							}else{
								contactID = vault.addContact(new Contact(contactName));
							}

							// Numbers are copied before the phone contact is deleted, because
							// addContactNumbers reads them from the phone's provider by this
							// lookup key.
							addContactNumbers(lookupKey, contactID);

							if(fakePasscode){
								contacts = vault.getFakeContacts();
							}else{
								contacts = vault.getContacts();
							}
							if(contacts.size()<=0){
								noContactsLayout.setVisibility(View.VISIBLE);
							}else{
								noContactsLayout.setVisibility(View.GONE);
							}
							adapter.setItems(contacts);
							// The contact is kept in the vault only, so it is removed from the phone's contacts
							Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
							getContentResolver().delete(uri, null, null);

						} else {

							Context context = getApplicationContext();
							Toast.makeText(context, "Contact has no phone number",Toast.LENGTH_SHORT).show();
						}

						cursor.close();
					}
				}
				break;
		}
	}

	/**
	 * Copies each phone row matching the lookup key into the vault under contactID, skipping
	 * repeats. For rows 555-0100, 555-0100 and 555-0199, only two ContactNumber rows are written.
	 * The long id from the database add is narrowed to int for ContactNumber.
	 */
	private void addContactNumbers(String lookupKey, long contactID){

		ArrayList<String> numbers = new ArrayList<String>();

		Cursor contactNumbers = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // Uri
				null,
				ContactsContract.Data.LOOKUP_KEY + "=?",
				new String[]{lookupKey},
				"display_name COLLATE LOCALIZED ASC");

		if (contactNumbers != null) {
			contactNumbers.moveToFirst();
			do {
				// data1 is the column that Phone.NUMBER names, so this reads the number text.
				String number = contactNumbers.getString(contactNumbers.getColumnIndex("data1"));

				// Repeats are found by exact string match, so the same number written in two
				// formats is stored twice.
				if(!numbers.contains(number)){
					int id = (int)contactID;
					numbers.add(number);
					if(fakePasscode){
						vault.addFakeContactNumber(new ContactNumber(id, number));
					}else{
						vault.addContactNumber(new ContactNumber(id, number));
					}
				}

			} while (contactNumbers.moveToNext());
			contactNumbers.close();
		}
	}
	/**
	 * Stays false unless the launching intent carries FakePasscode; it selects the tables used by
	 * every vault call and is passed on to the contact sheet.
	 */
	boolean fakePasscode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_activity_contact_vault);
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdManager.loadBanner(mAdView);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Contacts");
		toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

		// Read before the contacts are loaded below, so the first list already comes from the
		// right tables.
		if(getIntent().hasExtra("FakePasscode")){
			fakePasscode = getIntent().getBooleanExtra("FakePasscode", false);
		}
		// Only the first accelerometer is kept. hasSensor guards registration and unregistration,
		// so a device without one never registers a listener.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if(sensorList.size() > 0){
			hasSensor = true;
			sensor = sensorList.get(0);
		}else{
			hasSensor = false;
		}

		vault = new ContactsDatabase(this);

		if(fakePasscode){
			contacts = vault.getFakeContacts();
		}else{
			contacts = vault.getContacts();
		}

		fab = (ImageButton) findViewById(R.id.fab);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		noContactsLayout = (RelativeLayout) findViewById(R.id.lout_no_contacts);

		if(contacts.size()<=0){
			noContactsLayout.setVisibility(View.VISIBLE);
		}else{
			noContactsLayout.setVisibility(View.GONE);
		}
		// The adapter starts with the loaded list and calls ContactSelectListener when a row is
		// tapped.
		adapter = new ContactListAdapter(contacts, new ContactSelectListener());

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		fab.setOnClickListener(new PickContactClickListener());

	}





	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			// The toolbar's up arrow finishes this screen; the item is still passed on to super.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	SensorManager sensorManager;
	Sensor sensor;
	boolean hasSensor;

	@Override
	protected void onResume() {
		super.onResume();

		// The listener is registered only if face-down is enabled at resume time; onStop checks
		// the preference again before unregistering.
		if(PrefsHelper.isFaceDown(CContactVaultActivity.this.getApplicationContext())){
			if(hasSensor){
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(PrefsHelper.isFaceDown(CContactVaultActivity.this.getApplicationContext())){
			if(hasSensor){
				sensorManager.unregisterListener(sensorListener);
			}
		}
	}

	class PickContactClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The result comes back to onActivityResult under request code 1.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 1);
		}
	}

	class ContactSelectListener implements ContactListAdapter.OnContactClickListener {

		@Override
		public void onContactClick(Contact contact) {
			if(fakePasscode){
				selectedContacts = vault.getFakeContactNumbers(contact.getId());
			}else{
				selectedContacts = vault.getContactNumbers(contact.getId());
			}
			String string = "";
			for(int i=0;i<selectedContacts.size();i++){
				string += " -- "+selectedContacts.get(i).getNumber();
			}

			ContactSheetFragment bottomSheetDialogFragment = new ContactSheetFragment();
			Bundle args = new Bundle();
			args.putInt("ContactID", contact.getId());
			args.putString("ContactName", contact.getName());
			args.putBoolean("FakePasscode", fakePasscode);
			bottomSheetDialogFragment.setArguments(args);
			bottomSheetDialogFragment.show(
					CContactVaultActivity.this.getSupportFragmentManager(),
					bottomSheetDialogFragment.getTag());
		}
	}

	// Turning the phone face down after it was face up switches to the clock screen
	class ZAxisSensorListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor changedSensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// values[2] is the z axis. A reading of 0 or more arms wasFlat. A later reading of -8
			// or below, such as -9.5, fires once and clears wasFlat, so lying face down does not
			// relaunch the clock again and again. Readings between the two, such as -3, change
			// nothing.
			float z = event.values[2];
			Log.i("z_value", z+"");
			if(z >= 0){
				wasFlat = true;
			}else{
				if(z<=-8){
					if(PrefsHelper.isFaceDown(CContactVaultActivity.this.getApplicationContext())){
						if(wasFlat){
							wasFlat = false;
							// NEW_TASK with CLEAR_TASK starts the clock in a fresh task with no
							// vault screens behind it, and finish closes this one as well.
							Intent startMain = new Intent(CContactVaultActivity.this.getApplicationContext(), CClockActivity6.class);
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_CLEAR_TASK);
							CContactVaultActivity.this.startActivity(startMain);
							CContactVaultActivity.this.finish();
						}
					}
				}
			}
		}
	}

	private SensorEventListener sensorListener = new ZAxisSensorListener();
	/**
	 * Starts false, so a screen opened while the phone is already face down only reacts after the
	 * phone has been face up once.
	 */
	boolean wasFlat = false;

}
