package com.projectstar.clock.android.data;

import android.content.Context;

import java.util.ArrayList;

/**
 * The vault's hidden items other than audio: photos, videos, files, notes, downloads and
 * break-in photos, real and decoy.
 */
public class TimeLockContentsDataSource extends VaultFolder {
    public TimeLockContentsDataSource(final Context context) {
        super(context);
    }

    @Override
    boolean holds(final String subfolder) {
        return !TimeLockVoicesDataSource.AUDIO_FOLDERS.contains(subfolder);
    }

    public ArrayList<TimeLockContent> query(final int offset, final int limit) {
        final ArrayList<TimeLockContent> contents = new ArrayList<>();
        for (String path : paths(offset, limit)) {
            contents.add(new TimeLockContent(path));
        }
        return contents;
    }
}
