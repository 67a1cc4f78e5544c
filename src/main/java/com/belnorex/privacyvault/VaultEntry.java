package com.belnorex.privacyvault;

import java.io.File;

/**
 * Plain data holder; all four fields are public and can be reassigned after construction.
 */
public class VaultEntry {
    public String name;
    public String path;
    public String alias;
    public File file;

    public VaultEntry(
            String name,
            String path,
            String alias,
            File file) {
        this.name = name;
        this.path = path;
        this.alias = alias;
        this.file = file;
    }
}
