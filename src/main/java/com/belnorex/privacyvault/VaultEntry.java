/*
 * Bundles a file with its name, extension and type in public, mutable fields that the constructor
 * sets without checks.
 */
package com.belnorex.privacyvault;

import java.io.File;

public class VaultEntry {
    public String name;
    public String extension;
    public String type;
    public File file;

    public VaultEntry(
            String name,
            String extension,
            String type,
            File file) {
        this.name = name;
        this.extension = extension;
        this.type = type;
        this.file = file;
    }
}
