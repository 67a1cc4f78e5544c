package com.projectstar.clock.android.data;

import android.content.Context;

import com.belnorex.privacyvault.R;
import com.common.base.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The vault's hidden items: the files under getFilesDir()/&lt;folder&gt;/, each subfolder being
 * one kind of item. Opening and closing hold nothing.
 */
abstract class VaultFolder implements DataSource {
    private final File root;

    VaultFolder(final Context context) {
        root = new File(context.getFilesDir(), context.getString(R.string.folder));
    }

    /** Whether the files of this subfolder of the vault belong to this source. */
    abstract boolean holds(String subfolder);

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    /** The paths of this source's files, in path order, from offset, at most limit of them. */
    List<String> paths(final int offset, final int limit) {
        final List<String> all = new ArrayList<>();
        final File[] subfolders = root.listFiles();
        if (subfolders != null) {
            for (File sub : subfolders) {
                if (holds(sub.getName())) {
                    collect(sub, all);
                }
            }
        }
        Collections.sort(all);
        final int from = Math.min(offset, all.size());
        return all.subList(from, from + Math.min(limit, all.size() - from));
    }

    /** Deletes this source's files and returns how many were deleted. */
    public int deleteAll() {
        int deleted = 0;
        for (String path : paths(0, Integer.MAX_VALUE)) {
            if (new File(path).delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    private static void collect(final File file, final List<String> into) {
        final File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile()) {
                into.add(file.getPath());
            }
            return;
        }
        for (File child : children) {
            collect(child, into);
        }
    }

    /** Deletes everything inside dir, keeping dir itself. */
    static void deleteContents(final File dir) {
        final File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }
}
