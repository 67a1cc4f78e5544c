/*
 * Holds one phone number and the row id of the vault contact it belongs to, as written and read by
 * ContactsDatabase.
 */
package com.belnorex.privacyvault.contacts;

/**
 * One phone number of a vault contact.
 */
public class ContactNumber {
    private int contactId;
    private String number;

    public ContactNumber(int contactId, String number) {
        this.contactId = contactId;
        this.number = number;
    }

    public int getContactId() {
        return contactId;
    }

    public String getNumber() {
        return number;
    }
}
