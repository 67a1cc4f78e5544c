package com.projectstar.clock.android.core;

/**
 * Keys of the paid features in the settings table (ClockSettingsStore).
 */
public class Constants {
    /** KEYS[0]: self-destruction after five wrong times (ClockSettingsStore.settingKeys[2]). */
    public static final String[] KEYS = {"feature3"};
}
