/*
 * Stores hidden contacts and their phone numbers in SQLite, with a second, parallel pair of tables
 * for the decoy set. Each public method picks the real or fake table name and passes it to a
 * shared private insert or query helper, or runs a delete or count on that table. Numbers are
 * linked to a contact only by contact_id, with no foreign key. Deleting a contact therefore leaves
 * its numbers in place until deleteContactNumbers or its fake counterpart is also called.
 */
package com.belnorex.privacyvault.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts hidden in the vault and their numbers. The real vault and the decoy vault (opened
 * with the fake passcode) each have their own pair of tables.
 */
public class ContactsDatabase extends SQLiteOpenHelper {

    /**
     * These names are concatenated straight into SQL, so they must stay plain identifiers; the
     * real and fake tables share one schema.
     */
    private static final String CONTACTS = "contacts";
    private static final String NUMBERS = "contact_numbers";
    private static final String FAKE_CONTACTS = "fake_contacts";
    private static final String FAKE_NUMBERS = "fake_contact_numbers";

    public ContactsDatabase(Context context) {
        // Version 1 with an empty onUpgrade: raising the version would leave the existing tables
        // unchanged.
        super(context, "vault_contacts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Autoincrement ids are never reused after a delete, so a leftover contact_id can't point
        // to a contact added later.
        for (String table : new String[]{CONTACTS, FAKE_CONTACTS}) {
            db.execSQL("create table " + table + "("
                    + "id integer primary key autoincrement, "
                    + "name text);");
        }
        for (String table : new String[]{NUMBERS, FAKE_NUMBERS}) {
            db.execSQL("create table " + table + "("
                    + "id integer primary key autoincrement, "
                    + "contact_id integer not null, "
                    + "number text);");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //No-op
    }

    /**
     * Returns the new row id, or -1 if the insert fails; this id is the value to give
     * ContactNumber as contactId.
     */
    public long addContact(Contact contact) {
        return insertContact(CONTACTS, contact);
    }

    public long addFakeContact(Contact contact) {
        return insertContact(FAKE_CONTACTS, contact);
    }

    public void addContactNumber(ContactNumber number) {
        insertNumber(NUMBERS, number);
    }

    public void addFakeContactNumber(ContactNumber number) {
        insertNumber(FAKE_NUMBERS, number);
    }

    /** A new list on each call, in the order the contacts were added. */
    public List<Contact> getContacts() {
        return queryContacts(CONTACTS);
    }

    public List<Contact> getFakeContacts() {
        return queryContacts(FAKE_CONTACTS);
    }

    public List<ContactNumber> getContactNumbers(int contactId) {
        return queryNumbers(NUMBERS, contactId);
    }

    public List<ContactNumber> getFakeContactNumbers(int contactId) {
        return queryNumbers(FAKE_NUMBERS, contactId);
    }

    public void deleteContact(Contact contact) {
        // Removes only the contact row; its numbers need a separate deleteContactNumbers call.
        getWritableDatabase().delete(CONTACTS, "id=?", new String[]{String.valueOf(contact.getId())});
    }

    public void deleteFakeContact(Contact contact) {
        getWritableDatabase().delete(FAKE_CONTACTS, "id=?", new String[]{String.valueOf(contact.getId())});
    }

    public void deleteContactNumbers(Contact contact) {
        getWritableDatabase().delete(NUMBERS, "contact_id=?", new String[]{String.valueOf(contact.getId())});
    }

    public void deleteFakeContactNumbers(Contact contact) {
        getWritableDatabase().delete(FAKE_NUMBERS, "contact_id=?", new String[]{String.valueOf(contact.getId())});
    }

    public int getContactCount() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), CONTACTS);
    }

    public int getFakeContactCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), FAKE_CONTACTS);
    }

    private long insertContact(String table, Contact contact) {
        ContentValues values = new ContentValues();
        // getName never returns null or empty: such a name is stored as "?".
        values.put("name", contact.getName());
        return getWritableDatabase().insert(table, null, values);
    }

    private void insertNumber(String table, ContactNumber number) {
        ContentValues values = new ContentValues();
        values.put("contact_id", number.getContactId());
        values.put("number", number.getNumber());
        getWritableDatabase().insert(table, null, values);
    }

    private List<Contact> queryContacts(String table) {
        List<Contact> list = new ArrayList<>();
        // Ordered by id, which under autoincrement is insertion order.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"id", "name"},
                null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is id and 1 is name.
                list.add(new Contact(cursor.getInt(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private List<ContactNumber> queryNumbers(String table, int contactId) {
        List<ContactNumber> list = new ArrayList<>();
        // The bound argument restricts rows to one contact; a contact with no numbers gives an
        // empty list.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"contact_id", "number"},
                "contact_id=?", new String[]{String.valueOf(contactId)}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                list.add(new ContactNumber(cursor.getInt(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
