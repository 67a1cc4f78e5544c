/*
 * Drives the pattern lock screen end to end: creating a pattern from the app-lock settings,
 * unlocking a locked app, changing the pattern, the try limit, accessibility mode, break-in
 * photos, the Wi-Fi and Bluetooth locks and the captcha. Each test builds CLockPatternActivity
 * from the intent that the settings, the service or a helper produced, draws cells with synthetic
 * touches through draw(), and reads the prompt and pad state through info() and pad(). later()
 * moves the paused main looper's clock forward so that delayed steps run, such as clearing a wrong
 * pattern or the service's poll. The stored pattern "0367" is the RIGHT cell list written as
 * digits.
 */
package com.zennolix.lockpattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import app.util.PatternPrefs;

import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import lorravio.applock.CApplockSettingActivity;
import lorravio.applock.CMyAppLockService;
import lorravio.applock.PackageComponentToggler;
import lorravio.applock.WindowChangeDetectingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PatternJobsTest {
    /**
     * Cells are numbered row*3+column, so 0, 3, 6, 7 runs down the left column and then to the
     * bottom middle, and it is saved as "0367".
     */
    private static final int[] RIGHT = {0, 3, 6, 7};
    /**
     * Top row, then the middle of the right column: four dots, so it passes the minimum length and
     * is refused only because it does not match.
     */
    private static final int[] WRONG = {0, 1, 2, 5};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void runTasksAtOnce() {
        // the pattern checks run as AsyncTasks: run their work on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void patternSetInSettingsLetsTheLockedAppThroughOnlyWhenRight() {
        String chat = "com.example.chat";
        PackageInfo info = new PackageInfo();
        info.packageName = chat;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = chat;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Marks chat through the toggler; the lock service step later in this test relies on it.
        new PackageComponentToggler(app).setEnabledState(chat, 1);

        // settings: the lock type dialog's "Pattern" opens the pattern creation
        CApplockSettingActivity settings = Robolectric.buildActivity(CApplockSettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_LockType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent create = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(CLockPatternActivity.class, create).setup().get();
        assertEquals("Draw an unlock pattern", info(screen));
        // Three dots are one short of the minimum of four, so the pad shows Wrong and asks for
        // more.
        draw(screen, 0, 3, 6);
        assertEquals("Connect at least 4 dots", info(screen));
        assertEquals(CLockPatternView.DisplayMode.Wrong, pad(screen).getDisplayMode());
        // After one second the pad clears itself and the first prompt returns.
        later(1);
        assertTrue(pad(screen).getPattern().isEmpty());
        assertEquals("Draw an unlock pattern", info(screen));
        draw(screen, RIGHT);
        assertEquals("Pattern recorded", info(screen));
        // The first accepted pattern only enables confirm; the second drawing must match it before
        // the pattern is saved.
        screen.findViewById(R.id.alp_42447968_button_confirm).performClick();
        assertEquals("Draw pattern again to confirm", info(screen));
        draw(screen, RIGHT);
        assertEquals("Your new unlock pattern", info(screen));
        screen.findViewById(R.id.alp_42447968_button_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The saved pattern is the drawn cells as digit characters.
        assertEquals("0367", new String(PatternPrefs.PatternSettings.getPattern(app)));
        // The settings screen sets isPattern and its lock-type label only when it gets this
        // result.
        shadowOf(settings).receiveResult(create, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(prefs.getBoolean("isPattern", false));
        assertEquals("Pattern", ((TextView) settings.findViewById(R.id.textView6)).getText().toString());

        // the lock service puts the pattern lock over the locked app when it comes to the front
        ServiceController<CMyAppLockService> service = Robolectric.buildService(CMyAppLockService.class).create().startCommand(0, 1);
        // A foreground event one second old; the one-second advance after it lets the service
        // poll, see chat in front and start the lock.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(chat, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        later(1);
        screen = Robolectric.buildActivity(CLockPatternActivity.class, startedLock()).setup().get();
        assertEquals("Chat", ((TextView) screen.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals("Draw pattern to unlock", info(screen));
        draw(screen, WRONG);
        assertEquals(CLockPatternView.DisplayMode.Wrong, pad(screen).getDisplayMode());
        assertEquals("Wrong pattern, try again", info(screen));
        later(1);
        assertTrue(pad(screen).getPattern().isEmpty());
        assertEquals(CLockPatternView.DisplayMode.Correct, pad(screen).getDisplayMode());
        // While the lock is up, chat stays in unlockedPackages; the right pattern removes it
        // below.
        assertTrue(CMyAppLockService.unlockedPackages.contains(chat));
        draw(screen, RIGHT);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertFalse(CMyAppLockService.unlockedPackages.contains(chat));
        service.destroy();
    }

    @Test
    public void changingThePatternAsksForTheOldOneFirst() {
        // A pattern is already set, so the change row has to check it before a new one can be
        // made.
        prefs.edit().putBoolean("isPattern", true).commit();
        PatternPrefs.PatternSettings.setPattern(app, "0367".toCharArray());
        CApplockSettingActivity settings = Robolectric.buildActivity(CApplockSettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_changePattern).performClick();
        Intent compare = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(CLockPatternActivity.class, compare).setup().get();
        assertEquals("Draw your old pattern", info(screen));
        draw(screen, WRONG);
        assertEquals("Wrong pattern, try again", info(screen));
        later(1);
        assertEquals("Draw your old pattern", info(screen));
        draw(screen, RIGHT);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(settings).receiveResult(compare, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        ShadowActivity.IntentForResult next = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CLockPatternActivity.ACTION_CREATE_PATTERN, next.intent.getAction());
        // After the old pattern passes, the settings start pattern creation with request code 654.
        assertEquals(654, next.requestCode);
    }

    @Test
    public void theMaximumOfWrongPatternsEndsTheLock() {
        PatternPrefs.PatternSettings.setPattern(app, "0367".toCharArray());
        Activity screen = Robolectric.buildActivity(CLockPatternActivity.class, lockIntent("com.example.chat")).setup().get();
        for (int i = 0; i < 4; i++) {
            draw(screen, WRONG);
            later(1);
        }
        assertFalse(screen.isFinishing());
        draw(screen, WRONG);
        assertEquals("Maximum Try Over", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(2, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inAccessibilityModeTheRightPatternLetsTheAppThroughThere() {
        PatternPrefs.PatternSettings.setPattern(app, "0367".toCharArray());
        WindowChangeDetectingService.unlockedPackages.add("com.example.chat");
        Activity screen = Robolectric.buildActivity(CLockPatternActivity.class,
                lockIntent("com.example.chat").putExtra("fromAccess", true)).setup().get();
        draw(screen, RIGHT);
        assertFalse(WindowChangeDetectingService.unlockedPackages.contains("com.example.chat"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aConfirmationThatDiffersIsRefusedAndCancelReturnsNothing() {
        Intent create = new Intent(CLockPatternActivity.ACTION_CREATE_PATTERN, null, app, CLockPatternActivity.class);
        Activity screen = Robolectric.buildActivity(CLockPatternActivity.class, create).setup().get();
        draw(screen, RIGHT);
        screen.findViewById(R.id.alp_42447968_button_confirm).performClick();
        draw(screen, WRONG);
        assertEquals("Draw pattern again to confirm", info(screen));
        assertEquals(CLockPatternView.DisplayMode.Wrong, pad(screen).getDisplayMode());
        assertFalse(screen.findViewById(R.id.alp_42447968_button_confirm).isEnabled());
        // a line over a middle dot takes that dot too: 0 to 2 to 8 draws 0, 1, 2, 5, 8
        draw(screen, 0, 2, 8);
        assertEquals("01258", PatternHelper.patternToString(pad(screen).getPattern()));
        screen.findViewById(R.id.alp_42447968_button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals(null, PatternPrefs.PatternSettings.getPattern(app));
    }

    @Test
    public void aWrongPatternWithBreakInAlertTakesAPhotoWithFrontCameraZero() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        prefs.edit().putBoolean(PrefsHelper.KEY_BREAK_IN_ALERT, true).commit();
        File breakin = new File(app.getFilesDir(), app.getString(R.string.folder) + "/breakin");
        breakin.mkdirs();
        PatternPrefs.PatternSettings.setPattern(app, "0367".toCharArray());
        Activity screen = Robolectric.buildActivity(CLockPatternActivity.class, lockIntent("com.example.chat")).setup().get();
        draw(screen, WRONG);
        later(1);
        assertEquals(1, breakin.list().length);
        assertEquals(1, PrefsHelper.getBreakInCount(app));
    }

    @Test
    public void lockedWifiComesOnAgainOnlyThroughThePatternLock() {
        prefs.edit().putBoolean("isPattern", true).putBoolean("wifiLock", true).commit();
        PatternPrefs.PatternSettings.setPattern(app, "0367".toCharArray());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // the user switches Wi-Fi on: it goes off again and the pattern lock opens
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        later(1);
        assertFalse(wifi.isWifiEnabled());
        Activity screen = Robolectric.buildActivity(CLockPatternActivity.class, startedLock()).setup().get();
        assertEquals("Wifi", ((TextView) screen.findViewById(R.id.tvAppName)).getText().toString());
        draw(screen, RIGHT);
        assertTrue(wifi.isWifiEnabled());
        assertFalse(prefs.getBoolean("wifiDisabled", true));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void lockedBluetoothStaysOffAfterAWrongPattern() {
        prefs.edit().putBoolean("isPattern", true).putBoolean("btLock", true).commit();
        PatternPrefs.PatternSettings.setPattern(app, "0367".toCharArray());
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        later(1);
        assertFalse(bluetooth.isEnabled());
        Activity screen = Robolectric.buildActivity(CLockPatternActivity.class, startedLock()).setup().get();
        assertEquals("Bluetooth", ((TextView) screen.findViewById(R.id.tvAppName)).getText().toString());
        draw(screen, WRONG);
        assertFalse(bluetooth.isEnabled());
        later(1);
        draw(screen, RIGHT);
        assertTrue(bluetooth.isEnabled());
        assertFalse(prefs.getBoolean("btDisabled", true));
    }

    @Test
    public void theCaptchaShownIsTheOneThatPasses() {
        Intent captcha = new Intent(CLockPatternActivity.ACTION_VERIFY_CAPTCHA, null, app, CLockPatternActivity.class);
        Activity screen = Robolectric.buildActivity(CLockPatternActivity.class, captcha).setup().get();
        assertEquals(CLockPatternView.DisplayMode.Animate, pad(screen).getDisplayMode());
        List<CLockPatternView.Cell> shown = pad(screen).getPattern();
        assertFalse(shown.isEmpty());
        int[] cells = new int[shown.size()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = shown.get(i).getRow() * 3 + shown.get(i).getColumn();
        }
        draw(screen, cells);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    /** The intent the lock service gives the pattern lock for a locked app. */
    private Intent lockIntent(String packageName) {
        // Carries the package and the from-lock flag as extras, the same form the lock service
        // uses in the other test file.
        return new Intent(CLockPatternActivity.ACTION_COMPARE_PATTERN, null, app, CLockPatternActivity.class)
                .putExtra("packName", packageName).putExtra("isFromLock", true);
    }

    /** The last pattern lock started, skipping other started screens. */
    private Intent startedLock() {
        // Drains every started activity and keeps the last compare intent, so screens started in
        // between are skipped and the queue is empty afterwards.
        Intent lock = null;
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (CLockPatternActivity.ACTION_COMPARE_PATTERN.equals(i.getAction())) {
                lock = i;
            }
        }
        assertTrue(lock != null);
        return lock;
    }

    private static void later(int seconds) {
        // Advances the paused looper's clock by the given seconds and runs every message that
        // falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Draws the cells (row*3+column each) on the pad with one finger, then lifts it. */
    private static void draw(Activity screen, int... cells) {
        CLockPatternView pad = pad(screen);
        // Cell width and height inside the padding: with a 300-pixel-wide pad and no padding, w is
        // 100, and cell 7 (column 1, row 2) is touched at x 150, y 250.
        float w = (pad.getWidth() - pad.getPaddingLeft() - pad.getPaddingRight()) / 3f;
        float h = (pad.getHeight() - pad.getPaddingTop() - pad.getPaddingBottom()) / 3f;
        // Zero means the pad has not been laid out, and every touch would land at the padding
        // corner.
        assertTrue(w > 0 && h > 0);
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = pad.getPaddingLeft() + (cells[i] % 3 + 0.5f) * w;
            y = pad.getPaddingTop() + (cells[i] / 3 + 0.5f) * h;
            // Only the first cell is a DOWN; the rest are MOVEs, so the whole list is one stroke,
            // and all events share the time t.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The UP at the last cell ends the stroke, and idling lets the screen's handling of the
        // finished pattern run.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String info(Activity screen) {
        return ((TextView) screen.findViewById(R.id.alp_42447968_textview_info)).getText().toString();
    }

    private static CLockPatternView pad(Activity screen) {
        return (CLockPatternView) screen.findViewById(R.id.alp_42447968_view_lock_pattern);
    }
}
