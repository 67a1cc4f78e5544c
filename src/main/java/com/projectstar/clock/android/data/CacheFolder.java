package com.projectstar.clock.android.data;

import android.content.Context;

import com.common.base.DataSource;

import java.io.File;

/**
 * A folder of copies made of the vault's items; clearing it deletes what it holds. Opening and
 * closing hold nothing.
 */
abstract class CacheFolder implements DataSource {
    final Context context;

    CacheFolder(final Context context) {
        this.context = context;
    }

    abstract File folder();

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    public void clear() {
        VaultFolder.deleteContents(folder());
    }
}
