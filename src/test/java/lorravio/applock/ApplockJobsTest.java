/*
 * Robolectric tests of the vault's app lock, grouped by what a user does: choose what to lock, set
 * the passcode and lock type, meet the lock over a locked app, lock Wi-Fi, and change the lock
 * settings, followed by tests of the rules those jobs rest on. setUp empties the static sets and
 * current package of CMyAppLockService and WindowChangeDetectingService and installs two fake
 * apps, Notes and Maps. Screens are reached the way a user reaches them: openAppList and
 * openLockSettings go from the home screen, and next() takes each started activity from the queue.
 * The lock service is driven by adding usage events with toFront and moving the looper by one poll
 * interval. lockReady puts the passcode 1234 in shared preferences, which type() enters through
 * the keypad.
 */
package lorravio.applock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnorex.privacyvault.AlarmReciever;
import com.belnorex.privacyvault.CCropBgActivity;
import com.belnorex.privacyvault.CHomeActivity;
import com.belnorex.privacyvault.CSettingsActivity;
import com.belnorex.privacyvault.CSoundListActivity;
import com.belnorex.privacyvault.R;
import com.zennolix.lockpattern.CLockPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApplockJobsTest {
    static final String NOTES = "com.example.notes";
    static final String MAPS = "com.example.maps";
    /**
     * Indexed by digit value, so type() can look up a key with c - '0'; for example '7' selects
     * R.id.r7.
     */
    static final int[] DIGITS = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7, R.id.r8, R.id.r9};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Starts a minute in the past, and each toFront adds 10 ms, so every new foreground event is
     * later than the one before and counts as the newest.
     */
    private long eventTime = System.currentTimeMillis() - 60_000;

    @Before
    public void setUp() {
        // The lock screen loads the app's icon and name in an AsyncTask: run it in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics would otherwise carry locked, unlocked and current packages from one test
        // into the next.
        CMyAppLockService.lockedApps.clear();
        CMyAppLockService.unlockedPackages.clear();
        CMyAppLockService.currentPackage = null;
        WindowChangeDetectingService.unlockedPackages.clear();
        WindowChangeDetectingService.currentPackage = null;
        install(NOTES, "Notes");
        install(MAPS, "Maps");
    }

    void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The app passcode 1234 set, and usage access granted. */
    void lockReady() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Stores the passcode, sets isSetLock and leaves passSet false.
        prefs.edit().putString("password", "1234").putBoolean("isSetLock", true).putBoolean("passSet", false).commit();
    }

    void usageAccess(int mode) {
        // Sets the usage-stats app-op for this app's uid and package; job2 uses MODE_DEFAULT and
        // the others use MODE_ALLOWED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling after setup lets work the screen posted while starting, such as list loading,
        // finish before the caller asserts.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The next screen started, which must be the given one. */
    Intent next(Class<?> screen) {
        // Takes the intent off the queue, so each call checks one launch, in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The vault home's app-lock tile. */
    CListApplicationActivity openAppList() {
        CHomeActivity home = start(CHomeActivity.class, new Intent(app, CHomeActivity.class));
        // Clears the home screen's own launches so that next() sees only what the tile starts.
        shadowOf(app).clearNextStartedActivities();
        home.findViewById(R.id.img_maingrid_applock).performClick();
        return start(CListApplicationActivity.class, next(CListApplicationActivity.class));
    }

    /** The vault settings' app-lock row. */
    CApplockSettingActivity openLockSettings() {
        CHomeActivity home = start(CHomeActivity.class, new Intent(app, CHomeActivity.class));
        shadowOf(app).clearNextStartedActivities();
        // The settings screen opens from the home options menu, and its app-setting row opens the
        // app-lock settings.
        shadowOf(home).clickMenuItem(R.id.menu_setting);
        CSettingsActivity settings = start(CSettingsActivity.class, next(CSettingsActivity.class));
        settings.findViewById(R.id.setting_appsetting).performClick();
        return start(CApplockSettingActivity.class, next(CApplockSettingActivity.class));
    }

    /** Taps the row of the list that shows the label. */
    static void tapRow(CListApplicationActivity list, String label) {
        ListView rows = (ListView) list.findViewById(R.id.lvApps);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Finds the row by its label rather than its position, and passes the position as the
            // item id.
            if (label.equals(((CListApplicationActivity.AppItem) rows.getAdapter().getItem(i)).label)) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    static boolean rowLocked(CListApplicationActivity list, String label) {
        ListView rows = (ListView) list.findViewById(R.id.lvApps);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (label.equals(((CListApplicationActivity.AppItem) rows.getAdapter().getItem(i)).label)) {
                // Builds a new row view for that position, so the switch shows the adapter's
                // current state.
                View row = rows.getAdapter().getView(i, null, rows);
                return ((SwitchCompat) row.findViewById(R.id.swLock)).isChecked();
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /** Presses a key as a finger does: down and up, so the click goes through the touch listener. */
    static void press(View key) {
        long t = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Down and up 50 ms apart at (5, 5) inside the key, which counts as a tap.
        key.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity screen, String digits) {
        for (char c : digits.toCharArray()) {
            // Only digit characters work; any other character falls outside DIGITS.
            press(screen.findViewById(DIGITS[c - '0']));
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean checked(Activity screen, int id) {
        return ((ToggleButton) screen.findViewById(id)).isChecked();
    }

    /** Brings the package to the front, as the usage events show it, and lets the service poll. */
    void toFront(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(packageName, eventTime += 10, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Moves the clock by one poll interval so that the service's next check runs and sees the
        // new event.
        ShadowLooper.idleMainLooper(CMyAppLockService.POLL_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /** Whether the lock service was among the services started since the last call. */
    boolean lockServiceStarted() {
        Intent started;
        boolean found = false;
        // Drains the started-service queue, so a second call returns false unless something
        // started the service again.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            found |= CMyAppLockService.class.getName().equals(started.getComponent().getClassName());
        }
        return found;
    }

    /** Runs the lock service as the app list starts it. */
    ServiceController<CMyAppLockService> runService(Intent started) {
        assertNotNull("the lock service was not started", started);
        assertEquals(CMyAppLockService.class.getName(), started.getComponent().getClassName());
        // The service is built from the same intent the app started it with; startCommand(0, 1)
        // passes no flags and start id 1.
        ServiceController<CMyAppLockService> service = Robolectric.buildService(CMyAppLockService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return service;
    }

    // ---- job 1: choose what to lock ------------------------------------------------------------

    @Test
    public void job1_listShowsAppsWifiAndBluetoothAndItsTogglesAreKept() {
        lockReady();
        CListApplicationActivity list = openAppList();
        assertTrue(lockServiceStarted());
        ListView rows = (ListView) list.findViewById(R.id.lvApps);
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("Wifi", ((CListApplicationActivity.AppItem) rows.getAdapter().getItem(0)).label);
        assertEquals("Bluetooth", ((CListApplicationActivity.AppItem) rows.getAdapter().getItem(1)).label);
        assertEquals("Maps", ((CListApplicationActivity.AppItem) rows.getAdapter().getItem(2)).label);
        assertEquals("Notes", ((CListApplicationActivity.AppItem) rows.getAdapter().getItem(3)).label);
        assertFalse(rowLocked(list, "Notes"));

        tapRow(list, "Notes");
        tapRow(list, "Bluetooth");
        assertTrue(rowLocked(list, "Notes"));
        assertTrue(CMyAppLockService.lockedApps.contains(NOTES));
        // A locked Bluetooth row is kept in lockedApps under com.bt and also sets the btLock
        // preference.
        assertTrue(CMyAppLockService.lockedApps.contains("com.bt"));
        assertTrue(prefs.getBoolean("btLock", false));
        tapRow(list, "Bluetooth");
        assertFalse(prefs.getBoolean("btLock", true));
        assertFalse(CMyAppLockService.lockedApps.contains("com.bt"));

        list.finish();
        // A new instance has to read the saved state, so this checks persistence rather than the
        // old screen's memory.
        CListApplicationActivity again = start(CListApplicationActivity.class, new Intent(app, CListApplicationActivity.class));
        assertTrue(rowLocked(again, "Notes"));
        assertFalse(rowLocked(again, "Bluetooth"));
        assertFalse(rowLocked(again, "Maps"));
    }

    // ---- job 2: set the app passcode; switch the lock type --------------------------------------

    @Test
    public void job2_firstVisitSetsThePasscodeAndSettingsSwitchTheLockType() {
        usageAccess(AppOpsManager.MODE_DEFAULT);
        CListApplicationActivity list = openAppList();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CSetAppPwdActivity.class.getName(), request.intent.getComponent().getClassName());
        CSetAppPwdActivity setPwd = start(CSetAppPwdActivity.class, request.intent);
        type(setPwd, "1234");
        assertEquals("Enter the passcode again", text(setPwd, R.id.tvPwdTitle));
        type(setPwd, "5678");
        // A second entry that differs resets to the first step and stores nothing, so the user
        // must enter both again.
        assertEquals("The passcodes do not match. Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter a new 4-digit passcode", text(setPwd, R.id.tvPwdTitle));
        assertFalse(setPwd.isFinishing());
        assertFalse(prefs.contains("password"));
        type(setPwd, "2580");
        type(setPwd, "2580");
        // The passcode is stored only after two matching entries, and then the screen finishes
        // with RESULT_OK.
        assertTrue(setPwd.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setPwd).getResultCode());
        assertEquals("2580", prefs.getString("password", null));
        assertTrue(prefs.getBoolean("isSetLock", false));

        // Then the usage-access explanation; its button opens the system screen.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(app).clearNextStartedActivities();
        // This is the button on the usage-access explanation dialog shown after the passcode
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(lockServiceStarted());

        CApplockSettingActivity settings = openLockSettings();
        settings.findViewById(R.id.rl_LockType).performClick();
        // Item 1 of the lock-type dialog is Pattern; an OK result from pattern creation sets
        // isPattern and shows the pattern rows instead of the passcode rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CLockPatternActivity.ACTION_CREATE_PATTERN, request.intent.getAction());
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isPattern", false));
        assertEquals("Pattern", text(settings, R.id.textView6));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llPattern).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.llPasscode).getVisibility());

        settings.findViewById(R.id.rl_LockType).performClick();
        // Item 0 is Passcode, which sets a new passcode through the same two-entry screen and
        // clears isPattern.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        request = shadowOf(settings).getNextStartedActivityForResult();
        setPwd = start(CSetAppPwdActivity.class, request.intent);
        type(setPwd, "1357");
        type(setPwd, "1357");
        shadowOf(settings).receiveResult(request.intent, shadowOf(setPwd).getResultCode(), null);
        assertFalse(prefs.getBoolean("isPattern", true));
        assertEquals("1357", prefs.getString("password", null));
        assertEquals("Passcode", text(settings, R.id.textView6));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llPasscode).getVisibility());
    }

    // ---- job 3: a locked app, the passcode lock ------------------------------------------------

    @Test
    public void job3_lockOpensOverTheLockedAppAndTheRightCodeLetsItThrough() {
        lockReady();
        CListApplicationActivity list = openAppList();
        tapRow(list, "Notes");
        assertTrue(lockServiceStarted());
        runService(new Intent(app, CMyAppLockService.class));
        shadowOf(app).clearNextStartedActivities();

        toFront(MAPS);
        assertNull(shadowOf(app).getNextStartedActivity());
        toFront(NOTES);
        Intent lockIntent = next(CAppLockActivity.class);
        assertEquals(NOTES, CMyAppLockService.currentPackage);
        // The lock is started from the service, which is not an activity, and carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((lockIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        CAppLockActivity lock = start(CAppLockActivity.class, lockIntent);
        // The lock screen's own package coming to the front must not start another lock.
        toFront(lock.getPackageName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Notes", text(lock, R.id.lock_textView1));
        assertNotNull(lock.findViewById(R.id.iv_appicon).getBackground());
        type(lock, "12");
        assertTrue(checked(lock, R.id.imageView2));
        assertFalse(checked(lock, R.id.imageView3));
        press(lock.findViewById(R.id.rDelete));
        assertFalse(checked(lock, R.id.imageView2));
        // The dots follow the digits entered: "12", then delete leaves "1", and "234" makes 1234,
        // which is accepted.
        type(lock, "234");
        assertTrue(lock.isFinishing());
        // The right code removes Notes from unlockedPackages.
        assertFalse(CMyAppLockService.unlockedPackages.contains(NOTES));

        // The app, let through, stays open.
        toFront(NOTES);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- job 5: Wi-Fi locked -------------------------------------------------------------------

    @Test
    public void job5_wifiSwitchedOnIsTurnedOffUntilTheRightCode() {
        lockReady();
        CListApplicationActivity list = openAppList();
        tapRow(list, "Wifi");
        assertTrue(prefs.getBoolean("wifiLock", false));
        shadowOf(app).clearNextStartedActivities();

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        ShadowLooper.idleMainLooper();
        assertFalse(wifi.isWifiEnabled());
        // The lock screen starts only after the clock moves one second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent lockIntent = next(CAppLockActivity.class);
        assertTrue(lockIntent.getBooleanExtra("wifiLock", false));

        CAppLockActivity lock = start(CAppLockActivity.class, lockIntent);
        assertEquals("Wifi", text(lock, R.id.lock_textView1));
        type(lock, "1234");
        assertTrue(wifi.isWifiEnabled());
        assertFalse(prefs.getBoolean("wifiDisabled", true));
        assertTrue(lock.isFinishing());
    }

    // ---- job 6: the app-lock settings ----------------------------------------------------------

    @Test
    public void job6_settingsFreezeRelockStealthSoundVibrationBackgroundAccessUninstallLockNew() {
        lockReady();
        CApplockSettingActivity settings = openLockSettings();
        shadowOf(app).clearNextStartedActivities();

        // Freeze for an hour; the alarm ends it.
        settings.findViewById(R.id.rlFreeze).performClick();
        // Item 1 of the freeze dialog is one hour. The alarm is checked against now plus 3,600,000
        // ms, within 5 seconds, and firing it unfreezes the lock and starts the service again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(prefs.getBoolean("isFrozen", false));
        assertFalse(prefs.getBoolean("startApplock", true));
        assertTrue(text(settings, R.id.tvFreezeTime).startsWith("Disabled until "));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(60 * 60 * 1000, alarm.triggerAtTime - System.currentTimeMillis(), 5000);
        assertEquals(AlarmReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        shadowOf(alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertTrue(prefs.getBoolean("startApplock", false));
        assertTrue(lockServiceStarted());

        // Re-lock after the screen turns off.
        settings.findViewById(R.id.rlRelock).performClick();
        // Item 1 of the re-lock dialog sets immediately to false.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(prefs.getBoolean("immediately", true));
        assertEquals("After screen turns off", text(settings, R.id.tvImmediately));

        settings.findViewById(R.id.rl_stealth).performClick();
        assertTrue(prefs.getBoolean("stealthMode", false));
        settings.findViewById(R.id.rlVib).performClick();
        assertTrue(prefs.getBoolean("vib_flag_app", false));

        // Keypad sound: none.
        settings.findViewById(R.id.rl_soundlist).performClick();
        CSoundListActivity sounds = start(CSoundListActivity.class, next(CSoundListActivity.class));
        ListView soundRows = (ListView) sounds.findViewById(R.id.lvSounds);
        // The sound list opens with item 1 checked; picking item 0 stores keypad_sound 0.
        assertEquals(1, soundRows.getCheckedItemPosition());
        soundRows.performItemClick(soundRows.getAdapter().getView(0, null, soundRows), 0, 0);
        assertEquals(0, prefs.getInt("keypad_sound", -1));

        // Background: a built-in picture.
        settings.findViewById(R.id.rl_lock_themes).performClick();
        CBackGroundsActivity backgrounds = start(CBackGroundsActivity.class, next(CBackGroundsActivity.class));
        android.widget.GridView grid = (android.widget.GridView) backgrounds.findViewById(R.id.gvBackgrounds);
        // Picking the built-in picture at position 1 writes lock_bg.jpg into the files directory
        // and finishes with RESULT_OK.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertTrue(new File(app.getFilesDir(), "lock_bg.jpg").length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(backgrounds).getResultCode());
        assertTrue(backgrounds.isFinishing());

        // Accessibility mode: the system screen.
        settings.findViewById(R.id.rlAccess).performClick();
        AlertDialog access = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        access.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // Uninstall protection locks the package installer.
        settings.findViewById(R.id.rlUninstallProtection).performClick();
        assertTrue(prefs.getBoolean("uninstallProtection", false));
        // Uninstall protection locks the installer package both in the service's set and through
        // the toggler.
        assertTrue(CMyAppLockService.lockedApps.contains("com.google.android.packageinstaller"));
        assertTrue(new PackageComponentToggler(app).isLocked("com.google.android.packageinstaller"));

        settings.findViewById(R.id.rlLockNew).performClick();
        assertTrue(prefs.getBoolean("instaLock", false));
    }

    // ---- the rules the jobs rest on ------------------------------------------------------------

    @Test
    public void listWithoutAPasscodeCloses() {
        CListApplicationActivity list = openAppList();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        CSetAppPwdActivity setPwd = start(CSetAppPwdActivity.class, request.intent);
        setPwd.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setPwd).getResultCode());
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());
        assertFalse(lockServiceStarted());
    }

    @Test
    public void wrongCodeBuzzesClearsAndWithTheBreakInAlertTakesAPhoto() {
        lockReady();
        prefs.edit().putBoolean("breakinalert", true).commit();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        File breakIn = new File(app.getFilesDir(), app.getString(R.string.folder) + "/breakin");
        breakIn.mkdirs();
        // The lock screen here is started without extras, so it works on the service's current
        // package.
        CMyAppLockService.currentPackage = NOTES;
        CMyAppLockService.unlockedPackages.add(NOTES);

        CAppLockActivity lock = start(CAppLockActivity.class, new Intent(app, CAppLockActivity.class));
        type(lock, "1111");
        assertFalse(lock.isFinishing());
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("", lock.enteredPasscode);
        assertFalse(checked(lock, R.id.imageView1));
        type(lock, "1");
        assertTrue(checked(lock, R.id.imageView1));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, com.belnorex.privacyvault.contacts.PrefsHelper.getBreakInCount(app));
        assertEquals(1, breakIn.list().length);
        // A wrong code leaves Notes in unlockedPackages, so the app stays locked.
        assertTrue(CMyAppLockService.unlockedPackages.contains(NOTES));
    }

    @Test
    public void fakeCoverShowsTheCrashFirstAndASwipeUncoversTheKeypad() {
        lockReady();
        prefs.edit().putBoolean("isFakeCover", true).commit();
        CMyAppLockService.currentPackage = NOTES;
        CAppLockActivity lock = start(CAppLockActivity.class, new Intent(app, CAppLockActivity.class));
        assertEquals("Unfortunately, Notes has stopped", text(lock, R.id.textView1));
        View button = lock.findViewById(R.id.button1);
        View cover = (View) button.getParent().getParent();
        button.performClick();
        assertEquals("Swipe from left to right on button.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, cover.getVisibility());

        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 2 + button.getWidth() / 2, 5, 0));
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void galleryImageGoesThroughTheCropperAndAnUnreadableOneIsRefused() throws Exception {
        CBackGroundsActivity backgrounds = start(CBackGroundsActivity.class,
                new Intent(app, CBackGroundsActivity.class).putExtra("fromLock", true));
        backgrounds.findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(backgrounds).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        shadowOf(backgrounds).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing.jpg"))));
        assertEquals("Could not read the image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(backgrounds).getNextStartedActivityForResult());

        byte[] image = {1, 2, 3, 4};
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), image);
        shadowOf(backgrounds).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(backgrounds).getNextStartedActivityForResult();
        assertEquals(CCropBgActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The copy must match the picked bytes exactly.
        assertArrayEquals(image, Files.readAllBytes(new File(crop.intent.getStringExtra("path")).toPath()));
        assertFalse(backgrounds.isFinishing());
        // The backgrounds screen finishes with OK only after the cropper returns OK.
        shadowOf(backgrounds).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(backgrounds).getResultCode());
        assertTrue(backgrounds.isFinishing());
    }

    @Test
    public void serviceRelocksOnLeavingOrOnlyAfterTheScreenGoesOff() {
        lockReady();
        new PackageComponentToggler(app).setEnabledState(NOTES, 1);
        runService(new Intent(app, CMyAppLockService.class));

        // immediately (the default): leaving the app locks it again.
        toFront(NOTES);
        next(CAppLockActivity.class);
        CMyAppLockService.unlockedPackages.remove(NOTES);
        toFront(MAPS);
        toFront(NOTES);
        next(CAppLockActivity.class);

        // after the screen turns off: leaving is not enough.
        prefs.edit().putBoolean("immediately", false).commit();
        CMyAppLockService.unlockedPackages.remove(NOTES);
        toFront(MAPS);
        toFront(NOTES);
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        toFront(NOTES);
        next(CAppLockActivity.class);
    }

    @Test
    public void serviceOpensThePatternLockAndItsBroadcastLetsTheAppThrough() {
        lockReady();
        prefs.edit().putBoolean("isPattern", true).putBoolean("stealthMode", true).commit();
        new PackageComponentToggler(app).setEnabledState(NOTES, 1);
        runService(new Intent(app, CMyAppLockService.class));

        toFront(NOTES);
        Intent pattern = next(CLockPatternActivity.class);
        assertEquals(CLockPatternActivity.ACTION_COMPARE_PATTERN, pattern.getAction());
        assertEquals(NOTES, pattern.getStringExtra("packName"));
        assertTrue(pattern.getBooleanExtra("isFromLock", false));
        assertTrue(pattern.getBooleanExtra("isStealthMode", false));
        assertNotNull(pattern.getParcelableExtra(CLockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN));

        app.sendBroadcast(new Intent(app.getPackageName() + ".removeapp").putExtra("packName", NOTES));
        ShadowLooper.idleMainLooper();
        assertFalse(CMyAppLockService.unlockedPackages.contains(NOTES));
    }

    @Test
    public void serviceStopsWhileFrozenOrInAccessibilityModeAndOnTheStopBroadcast() {
        lockReady();
        prefs.edit().putBoolean("isFrozen", true).commit();
        ServiceController<CMyAppLockService> frozen = runService(new Intent(app, CMyAppLockService.class));
        assertTrue(shadowOf(frozen.get()).isStoppedBySelf());

        prefs.edit().putBoolean("isFrozen", false).putBoolean("isAccess", true).commit();
        ServiceController<CMyAppLockService> access = runService(new Intent(app, CMyAppLockService.class));
        assertTrue(shadowOf(access.get()).isStoppedBySelf());

        prefs.edit().putBoolean("isAccess", false).commit();
        ServiceController<CMyAppLockService> running = runService(new Intent(app, CMyAppLockService.class));
        assertFalse(shadowOf(running.get()).isStoppedBySelf());
        app.sendBroadcast(new Intent(AccessibilityHelper.ACTION_STOP_LOCK_SERVICE));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
    }

    @Test
    public void accessibilityServiceLocksAndTheLockLetsTheAppThroughThere() {
        lockReady();
        new PackageComponentToggler(app).setEnabledState(NOTES, 1);
        WindowChangeDetectingService service = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        service.onServiceConnected();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(NOTES);
        service.onAccessibilityEvent(event);
        Intent lockIntent = next(CAppLockActivity.class);
        assertTrue(lockIntent.getBooleanExtra("fromAccess", false));
        assertEquals(NOTES, WindowChangeDetectingService.currentPackage);

        CAppLockActivity lock = start(CAppLockActivity.class, lockIntent);
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertFalse(WindowChangeDetectingService.unlockedPackages.contains(NOTES));
    }

    @Test
    public void newAppsAreLockedOnlyWithLockNewApps() {
        lockReady();
        runService(new Intent(app, CMyAppLockService.class));
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MAPS));
        app.sendBroadcast(added);
        ShadowLooper.idleMainLooper();
        assertFalse(CMyAppLockService.lockedApps.contains(MAPS));

        prefs.edit().putBoolean("instaLock", true).commit();
        app.sendBroadcast(added);
        ShadowLooper.idleMainLooper();
        assertTrue(CMyAppLockService.lockedApps.contains(MAPS));
        assertTrue(new PackageComponentToggler(app).isLocked(MAPS));
    }

    @Test
    public void uninstallProtectionLocksTheInstallerAtOnceInTheRunningServiceAndOffLetsItBe() {
        String installer = "com.google.android.packageinstaller";
        lockReady();
        runService(new Intent(app, CMyAppLockService.class));
        CApplockSettingActivity settings = openLockSettings();
        shadowOf(app).clearNextStartedActivities();

        settings.findViewById(R.id.rlUninstallProtection).performClick();
        toFront(installer);
        next(CAppLockActivity.class);
        assertEquals(installer, CMyAppLockService.currentPackage);

        settings.findViewById(R.id.rlUninstallProtection).performClick();
        // Bringing Maps to the front in between makes the installer's return a new foreground
        // change.
        toFront(MAPS);
        toFront(installer);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void uninstallProtectionIsRefusedUntilALockIsSet() {
        prefs.edit().putBoolean("passSet", false).commit();
        CApplockSettingActivity settings = openLockSettings();
        settings.findViewById(R.id.rlUninstallProtection).performClick();
        assertEquals("Set Pattern or Passcode", ShadowToast.getTextOfLatestToast());
        SwitchCompat uninstall = (SwitchCompat) settings.findViewById(R.id.uninstall_btn);
        uninstall.setChecked(true);
        assertFalse(uninstall.isChecked());
        assertFalse(prefs.getBoolean("uninstallProtection", false));
        assertFalse(CMyAppLockService.lockedApps.contains("com.google.android.packageinstaller"));
    }
}
