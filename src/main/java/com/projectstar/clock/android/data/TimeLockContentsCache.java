package com.projectstar.clock.android.data;

import android.content.Context;

import com.common.base.DataSource;

/**
 * The thumbnails and pictures the image loaders cache of the vault's items, in the app's cache
 * folder.
 */
public class TimeLockContentsCache implements DataSource {
    private final Context context;

    public TimeLockContentsCache(final Context context) {
        this.context = context;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    public void clear() {
        VaultFolder.deleteContents(context.getCacheDir());
    }
}
