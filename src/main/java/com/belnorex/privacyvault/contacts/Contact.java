package com.belnorex.privacyvault.contacts;

/**
 * A contact kept in the vault: its row id and its display name.
 */
public class Contact {
    private int id;
    private String name;

    public Contact(String name) {
        this.name = name;
    }

    public Contact(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /** Never empty: the list's letter avatar takes its first character. */
    public String getName() {
        return name == null || name.length() == 0 ? "?" : name;
    }
}
