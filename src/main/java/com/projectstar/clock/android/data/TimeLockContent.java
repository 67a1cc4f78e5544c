package com.projectstar.clock.android.data;

/**
 * One hidden item of the vault. Items are kept as plain files, so they have no separate preview
 * or thumbnail file: those paths are null.
 */
public class TimeLockContent {
    private final String path;

    public TimeLockContent(final String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getPreviewPath() {
        return null;
    }

    public String getThumbnailPath() {
        return null;
    }
}
