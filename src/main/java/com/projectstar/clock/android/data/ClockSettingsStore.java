package com.projectstar.clock.android.data;

import android.content.Context;

import com.common.base.SettingsStore;

/**
 * The clock's settings table (mbs.db, table settings) with the names of its feature settings.
 */
public class ClockSettingsStore extends SettingsStore {
    public static String[] settingKeys = {"feature1", "feature2", "feature3", "feature4", "feature5", "feature6", "feature7"};

    public ClockSettingsStore(final Context context) {
        super(context);
    }
}
