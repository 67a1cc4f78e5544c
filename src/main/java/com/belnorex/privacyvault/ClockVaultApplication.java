/*
 * Configures the BaseApplication framework and holds app-wide state. Its overrides switch on the
 * image loader, memory cache, image downloader, language, sound player and storage. They also
 * supply the settings store, the settings table handed in by loadSettings, and the sound list. A
 * static hour, minute and hashed time key follow the current selection through setSelection and
 * resetSelection, both of which call updateTime. cleanAll wipes the content and voice stores with
 * their files, clearCaches deletes the temporary files of cached lock items, and onCreate
 * publishes the running instance.
 */
package com.belnorex.privacyvault;

import android.content.Context;
import android.util.Log;

import com.common.base.BaseApplication;
import com.app.core.HashUtil;
import com.common.base.SettingsStore;
import com.projectstar.clock.android.data.ClockSettingsStore;
import com.projectstar.clock.android.data.ContentDownloader;
import com.projectstar.clock.android.data.LockItem;
import com.projectstar.clock.android.data.TimeLockContent;
import com.projectstar.clock.android.data.TimeLockContentsCache;
import com.projectstar.clock.android.data.TimeLockContentsDataSource;
import com.projectstar.clock.android.data.TimeLockVoice;
import com.projectstar.clock.android.data.TimeLockVoicesCache;
import com.projectstar.clock.android.data.TimeLockVoicesDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class ClockVaultApplication extends BaseApplication
{
    /**
     * Last hour given to updateTime, shared across the whole process. Unlike minute and timeKey,
     * it is public.
     */
    public static int hour;
    private static int minute;
    /**
     * Hash of the current hour and minute, recomputed only when either one changes; null when
     * hashing failed.
     */
    private static String timeKey;

    /**
     * Assigned in onCreate after the base setup has run.
     */
    static ClockVaultApplication instance;
    int selectedHour;
    int selectedMinute;
    String selectedKey;
    /**
     * Settings table received in loadSettings and handed back by getSettingsTable; null until
     * loadSettings runs.
     */
    Hashtable<String, SettingsStore.Setting> cache;
    private Hashtable<Integer, LockItem> lockItems;
    /**
     * Sound resources in a fixed order. getSoundResources returns this same array, not a copy.
     */
    private final int[] soundResIds = {R.raw.click, R.raw.wrongpass, R.raw.selfdestruction, R.raw.open, R.raw.delete, R.raw.close};
    boolean resourcesReady = false;
    private boolean enabled = true;

    /**
     * Starts at -2 so the first updateTime call never matches, even with -1, -1 from
     * resetSelection, and always computes timeKey.
     */
    static
    {
        hour = -2;
        minute = -2;
    }


    /**
     * Skips rehashing when the time is unchanged, so calling updateTime(9, 5) twice computes the
     * key only once. The parameters shadow the static fields, which is why the fields use
     * class-qualified names.
     */
    public static void updateTime(final int hour, final int minute)
    {
        if (ClockVaultApplication.hour != hour || ClockVaultApplication.minute != minute) {
            ClockVaultApplication.hour = hour;
            ClockVaultApplication.minute = minute;
            ClockVaultApplication.timeKey = hashTime(hour, minute);
        }
    }

    // Hashes the "HH:mm" text twice and keeps the first 32 characters.
    public static String hashTime(final int hour, final int minute) {
        try {
            // Example: hour 9 and minute 5 format as "09:05", while resetSelection's -1, -1
            // formats as "-1:-1". A hash shorter than 32 characters makes substring throw, which
            // also returns null.
            return HashUtil.hash(HashUtil.hash(String.format("%02d:%02d", hour, minute))).substring(0, 32);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Created on first use. cleanAll and clearCaches set the field to null, so the next call
     * returns a new empty table.
     */
    private Hashtable<Integer, LockItem> getLockItems() {
        if (this.lockItems == null) {
            this.lockItems = new Hashtable<>();
        }
        return this.lockItems;
    }

    @Override
    public Locale getLocaleForIndex(final int index) {
        // Indexes 1 to 7 select English, Spanish, French, German, Brazilian Portuguese, Italian
        // and Simplified Chinese; 0 and any other value give null. For example, 5 returns pt_BR.
        switch (index) {
            default: {
                return null;
            }
            case 1: {
                return Locale.ENGLISH;
            }
            case 2: {
                return new Locale("es");
            }
            case 3: {
                return Locale.FRENCH;
            }
            case 4: {
                return Locale.GERMAN;
            }
            case 5: {
                return new Locale("pt", "BR");
            }
            case 6: {
                return Locale.ITALIAN;
            }
            case 7: {
                return Locale.SIMPLIFIED_CHINESE;
            }
        }
    }

    /**
     * Also moves the static time to the selected hour and minute, so timeKey follows the
     * selection.
     */
    public void setSelection(final int selectedHour, final int selectedMinute, final String selectedKey) {
        this.selectedHour = selectedHour;
        this.selectedMinute = selectedMinute;
        this.selectedKey = selectedKey;
        updateTime(selectedHour, selectedMinute);
    }

    /**
     * Runs four independent steps, each in its own try, so a failure in one cache or data source
     * does not stop the others. lockItems is dropped first without deleting its files, unlike in
     * clearCaches.
     */
    public void cleanAll(final TimeLockContentsDataSource timeLockContentsDataSource, final TimeLockContentsCache timeLockContentsCache, final TimeLockVoicesCache timeLockVoicesCache, final TimeLockVoicesDataSource timeLockVoicesDataSource) {
        this.lockItems = null;
        try {
            timeLockContentsCache.clear();
        }
        catch (Exception ex) {}
        try {
            // Rows are queried before deleteAll so their file paths are still known after the rows
            // are gone. A count mismatch is only logged.
            final ArrayList<TimeLockContent> contents = timeLockContentsDataSource.query(0, Integer.MAX_VALUE);
            final int deletedCount = timeLockContentsDataSource.deleteAll();
            if (deletedCount != contents.size()) {
                Log.e("appvaulterror", "TimeLockApplication.cleanAll(TimeLockContentsDataSource)#Cleaned not clear! " + deletedCount + "/" + contents.size());
            }
            for (int i = 0; i < contents.size(); ++i) {
                final TimeLockContent content = contents.get(i);
                // Each of the three files per item is deleted under its own try, so a null or
                // missing path does not skip the others.
                try {
                    new File(content.getPath()).delete();
                }
                catch (Exception ex2) {}
                try {
                    new File(content.getPreviewPath()).delete();
                }
                catch (Exception ex3) {}
                try {
                    new File(content.getThumbnailPath()).delete();
                }
                catch (Exception ex4) {}
            }
        }
        catch (Exception ex5) {}
        try {
            timeLockVoicesCache.clear();
        }
        catch (Exception ex6) {}
        try {
            // Same pattern as for contents: query all voices, delete the rows, log a mismatch,
            // then delete each voice's main file and temporary file.
            final ArrayList<TimeLockVoice> voices = timeLockVoicesDataSource.query(0, Integer.MAX_VALUE);
            final int deletedVoiceCount = timeLockVoicesDataSource.deleteAll();
            if (deletedVoiceCount != voices.size()) {
                Log.e("appvaulterror", "TimeLockApplication.cleanAll(TimeLockVoicesDataSource)#Cleaned not clear! " + deletedVoiceCount + "/" + voices.size());
            }
            for (int j = 0; j < voices.size(); ++j) {
                final TimeLockVoice voice = voices.get(j);
                try {
                    new File(voice.getPath()).delete();
                }
                catch (Exception ex7) {}
                try {
                    new File(voice.getTempPath()).delete();
                }
                catch (Exception ex8) {}
            }
        }
        catch (Exception ex9) {}
    }



    @Override
    protected void loadSettings(Hashtable<String, SettingsStore.Setting> cache) {
        // Stores the table before initImageLoader writes its three flags through putSetting.
        this.cache = cache;
        initImageLoader();
    }

    @Override
    public boolean isImageLoaderEnabled() {
        return true;
    }

    @Override
    protected boolean isMemoryCacheEnabled() {
        return true;
    }

    @Override
    protected boolean isImageDownloaderEnabled() {
        return true;
    }

    @Override
    protected com.nostra13.universalimageloader.core.download.ImageDownloader getImageDownloader() {
        return new ContentDownloader(this.getApplicationContext());
    }

    @Override
    protected boolean isLanguageEnabled() {
        return true;
    }

    @Override
    public boolean isSoundPlayerEnabled() {
        return true;
    }

    @Override
    public int[] getSoundResources() {
        return this.soundResIds;
    }

    @Override
    protected boolean isStorageEnabled() {
        return true;
    }

    @Override
    protected SettingsStore getSettingsStore() {
        return new ClockSettingsStore(this);
    }

    @Override
    protected Hashtable<String, SettingsStore.Setting> getSettingsTable() {
        return this.cache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned after super.onCreate, so code that runs during the base setup still sees the
        // earlier value of instance.
        ClockVaultApplication.instance = this;
    }

    /**
     * A value of -1, -1 marks no selection. updateTime still hashes it, because -1 differs from
     * the starting -2.
     */
    public void resetSelection() {
        this.selectedMinute = -1;
        this.selectedHour = -1;
        this.selectedKey = null;
        updateTime(-1, -1);
    }

    protected void initImageLoader() {
        // Sets the settings at indexes 1, 0 and 6 of settingKeys to true each time loadSettings
        // runs.
        this.putSetting(ClockSettingsStore.settingKeys[1], true);
        this.putSetting(ClockSettingsStore.settingKeys[0], true);
        this.putSetting(ClockSettingsStore.settingKeys[6], true);

    }
    public boolean isSelfDestructEnabled() {
        // All three flags are read from the private "setting" preferences file. This one defaults
        // to false, and the two sound flags default to true.
        return this.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("self_destruction_activate", false);
    }

    public boolean isClickSoundEnabled() {
        return this.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("sound_indicator_activate", true);
    }

    /**
     * Also works when no table exists, because getLockItems creates an empty one. Each non-null
     * path is deleted and then set to null, so a later pass over the same references skips it; the
     * table is dropped afterwards.
     */
    public void clearCaches() {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
        final Enumeration<LockItem> elements = this.getLockItems().elements();
        while (elements.hasMoreElements()) {
            for (final FileReference fileReference : elements.nextElement().getFileReferences()) {
                if (fileReference.getPath() != null) {
                    new File(fileReference.getPath()).delete();
                    fileReference.setPath(null);
                }
            }
        }
        this.lockItems = null;
    }

    public boolean isUnlockSoundEnabled() {
        return this.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("sound_safe_activate", true);
    }

    /**
     * Implemented by the file references of a LockItem; a null path means there is nothing to
     * delete.
     */
    public interface FileReference
    {
        String getPath();

        void setPath(final String p0);
    }
}
