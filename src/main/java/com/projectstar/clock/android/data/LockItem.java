package com.projectstar.clock.android.data;

import com.belnorex.privacyvault.ClockVaultApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * An unlocked item with the temporary files made for it.
 */
public class LockItem {
    private final List<ClockVaultApplication.FileReference> fileReferences = new ArrayList<>();

    public Iterable<ClockVaultApplication.FileReference> getFileReferences() {
        return fileReferences;
    }
}
