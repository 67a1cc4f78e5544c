package com.projectstar.clock.android.data;

import android.content.Context;

import java.io.File;

/**
 * The thumbnails and pictures the image loaders cache of the vault's items, in the app's cache
 * folder.
 */
public class TimeLockContentsCache extends CacheFolder {
    public TimeLockContentsCache(final Context context) {
        super(context);
    }

    @Override
    File folder() {
        return context.getCacheDir();
    }
}
