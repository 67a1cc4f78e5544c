/*
 * Lists the vault's audio files by wrapping each path from VaultFolder.paths in a TimeLockVoice.
 */
package com.projectstar.clock.android.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The vault's hidden audio, real and decoy.
 */
public class TimeLockVoicesDataSource extends VaultFolder {
    /**
     * TimeLockContentsDataSource holds exactly the subfolders not named here, so each subfolder
     * belongs to one of the two sources.
     */
    static final List<String> AUDIO_FOLDERS = Arrays.asList("audio", "fakeaudio");

    public TimeLockVoicesDataSource(final Context context) {
        super(context);
    }

    @Override
    boolean holds(final String subfolder) {
        return AUDIO_FOLDERS.contains(subfolder);
    }

    public ArrayList<TimeLockVoice> query(final int offset, final int limit) {
        final ArrayList<TimeLockVoice> voices = new ArrayList<>();
        for (String path : paths(offset, limit)) {
            voices.add(new TimeLockVoice(path));
        }
        return voices;
    }
}
