package com.projectstar.clock.android.data;

/**
 * One hidden audio item of the vault. It has no temporary copy: that path is null.
 */
public class TimeLockVoice {
    private final String path;

    public TimeLockVoice(final String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getTempPath() {
        return null;
    }
}
