/*
 * Runs the application under Robolectric and checks three of its jobs: what a process start loads
 * (settings, sounds, language), what cleanAll wipes, and whether a settings row survives closing
 * and reopening the store. Each test works on the application Robolectric built for it and calls
 * its methods directly, draining the main looper where results are posted back.
 */
package com.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.belnorex.privacyvault.ClockVaultApplication;
import com.belnorex.privacyvault.R;
import com.projectstar.clock.android.data.ClockSettingsStore;
import com.projectstar.clock.android.data.TimeLockContentsCache;
import com.projectstar.clock.android.data.TimeLockContentsDataSource;
import com.projectstar.clock.android.data.TimeLockVoicesCache;
import com.projectstar.clock.android.data.TimeLockVoicesDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClockVaultApplicationTest {
    /**
     * The cast is needed because the tests call getBooleanSetting, applyLanguage and cleanAll,
     * which plain Application lacks.
     */
    private final ClockVaultApplication app = (ClockVaultApplication) RuntimeEnvironment.getApplication();

    @Test
    public void processStartLoadsSettingsSoundsAndLanguage() throws Exception {
        // the settings table loads in the background, then the built-in keys are on
        long until = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s. Each pass drains the main looper so the posted load result is
        // delivered, then sleeps 20 ms. The loop ends once key 0 reads true or the deadline
        // passes, so a slow load fails the checks below instead of hanging.
        while (!app.getBooleanSetting(ClockSettingsStore.settingKeys[0]) && System.currentTimeMillis() < until) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The indexes point into the store's own key array, so reordering that array changes which
        // settings these three checks cover.
        assertTrue(app.getBooleanSetting(ClockSettingsStore.settingKeys[1]));
        assertTrue(app.getBooleanSetting(ClockSettingsStore.settingKeys[6]));
        assertFalse(app.getBooleanSetting(ClockSettingsStore.settingKeys[2]));
        assertEquals(6, SoundManager.getInstance().soundIds.size());

        // The pool from this start is kept so the check after the second onCreate can see it was
        // released.
        SoundPool first = SoundManager.getInstance().soundPool;
        // commit() writes synchronously, so the index is stored before onCreate and applyLanguage
        // read it; the test expects index 3 to select French.
        app.getSharedPreferences("MeobuLanguage", Context.MODE_PRIVATE).edit().putInt("languageIndex", 3).commit();
        app.onCreate();
        // the sounds load again into a new pool and the old one is released (state 0)
        assertEquals(0, (int) ReflectionHelpers.getField(first, "mState"));
        app.applyLanguage();
        assertEquals(Locale.FRENCH, app.getResources().getConfiguration().locale);
    }

    @Test
    public void cleanAllRemovesTheHiddenItems() throws Exception {
        // The vault folder name comes from a string resource, so the test follows that resource
        // rather than a fixed path.
        File vault = new File(app.getFilesDir(), app.getString(R.string.folder));
        File photo = write(new File(vault, "images/a.jpg"));
        File note = write(new File(vault, "notes/b.txt"));
        File song = write(new File(vault, "audio/c.mp3"));
        // A file under the cache directory checks that cleanAll reaches past the vault folder as
        // well.
        File thumb = write(new File(app.getCacheDir(), "thumbs/d"));

        app.cleanAll(new TimeLockContentsDataSource(app), new TimeLockContentsCache(app),
                new TimeLockVoicesCache(app), new TimeLockVoicesDataSource(app));

        assertFalse(photo.exists());
        assertFalse(note.exists());
        assertFalse(song.exists());
        assertFalse(thumb.exists());
        // The files are gone but their folder is still there, so cleanAll is expected to empty the
        // layout, not remove it.
        assertTrue(new File(vault, "images").isDirectory());
    }

    @Test
    public void settingWrittenThroughTheStoreReadsBackAfterReopening() {
        SettingsStore store = new ClockSettingsStore(app);
        store.open();
        ContentValues row = new ContentValues();
        row.put("name", "playsound");
        row.put("value", "false");
        // The row goes straight into the settings table through the store's helper, so only
        // loadAll's reading back from disk is under test.
        store.dbHelper.getWritableDatabase().insert("settings", null, row);
        store.close();

        // A fresh store forces the value to be read from the database file rather than from the
        // first store object.
        SettingsStore reopened = new ClockSettingsStore(app);
        reopened.open();
        Hashtable<String, SettingsStore.Setting> all = reopened.loadAll();
        reopened.close();
        assertEquals("false", all.get("playsound").value);
    }

    /**
     * Creates any missing parent folders and writes one byte so the file exists and is not empty;
     * returns the same File for later checks.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }
}
