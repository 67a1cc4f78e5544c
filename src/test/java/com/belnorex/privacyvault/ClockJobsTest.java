/*
 * Drives CClockActivity6 and the screens it leads to under Robolectric: first run, setting and
 * entering a secret time on the dial, recovery through the security question, outgoing-call codes,
 * the alarm and privacy buttons, lockouts after wrong times and the background crop. Static
 * helpers seed preferences (firstRunDone, storeTime), start screens with a paused choreographer
 * (start) and step frames by hand (frames). Others turn dial angles into touches (touch, drag,
 * setTime, enterTime) and read the shown digits and hand angles back (showsTime). started consumes
 * the shadow application's record of launches, so each launch check follows the step that causes
 * it.
 */
package com.belnorex.privacyvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorex.privacyvault.contacts.PrefsHelper;
import com.lib.deskclock.DeskClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The clock's jobs, each run from its start, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClockJobsTest {
    /**
     * Tests read and seed the same application preferences the screens use, such as "hour",
     * "minute" and "breakinalert".
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    // ---- helpers shared with settings.ClockSettingsJobsTest ----

    /** Frames enough for the hands to go back to 12:00 and for the clock to act on a result. */
    public static final int SETTLE = 50;

    /** The state after the first run: intro seen, question answered, e-mail given. */
    public static void firstRunDone(Context c) {
        // job2 runs without these values and is sent to each missing step in turn, so a test that
        // wants the plain clock must set all four.
        PrefsHelper.setAppIntro(c, true);
        PrefsHelper.setSecurityQuestion(c, "What is your favorite song?");
        PrefsHelper.setSecurityAnswer(c, "Blue Moon");
        PrefsHelper.setSecurityEmail(c, "me@example.com");
    }

    /** A secret time as the clock stores it once set. */
    public static void storeTime(Context c, int hour, int minute) {
        // Writes the token to the "passcode" file and the hour and minute to the default
        // preferences; job3 checks that the clock itself writes this same pair once a time is set.
        c.getSharedPreferences("passcode", 0).edit().putString("storedPassword", CClockActivity6.generateToken(hour, minute)).commit();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("hour", hour).putInt("minute", minute)
                .putBoolean("isFirstTimesetTime", true).commit();
    }

    /**
     * Starts a screen and shows its first frame. The clock animates for ever, so the choreographer
     * draws only when the test moves the clock on (see {@link #frames}).
     */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // Paused before setup so no frame is drawn on its own; the single frame below then draws
        // the first one.
        ShadowChoreographer.setPaused(true);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        frames(controller.get(), 1);
        return controller;
    }

    /** The latest started activity's intent if it opens screen, else null; clears the list. */
    public static Intent started(Class<?> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Clearing the rest after taking one means a later call sees only launches made after this
        // one, so an earlier screen's launch cannot pass for a new one.
        shadowOf(app).clearNextStartedActivities();
        // An intent with no component, or for another class, gives null, which tests assert
        // against.
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(screen.getName()) ? intent : null;
    }

    /**
     * Frames of the screen: the clock advances one frame, the choreographer runs the frame (the
     * hands' animations move one step and end on their last one) and the posted work runs. The
     * clock's updater polls by posting itself again while nothing changes, so at most 50 tasks run
     * per frame.
     */
    public static void frames(Activity a, int count) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int f = 0; f < count; f++) {
            // Moving the clock by one frame delay lets the paused choreographer run exactly one
            // frame; SETTLE calls cover 50 such delays.
            ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
            // The cap keeps the loop finite: the updater that reposts itself would otherwise keep
            // the looper busy for ever; the loop also stops early once the looper is idle.
            for (int i = 0; i < 50 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    /** A touch on the dial at deg degrees clockwise from 12, half a radius from the centre. */
    static void touch(View dial, int action, float deg) {
        float c = dial.getWidth() / 2f;
        float r = c / 2f;
        double rad = Math.toRadians(deg);
        // Example for a dial 720 pixels wide: c is 360 and r is 180; 0 degrees gives (360, 180)
        // above the centre, 90 gives (540, 360) on the right, 180 gives (360, 540) below, because
        // screen y grows downward, hence c minus r·cos.
        MotionEvent e = MotionEvent.obtain(0, 0, action, (float) (c + r * Math.sin(rad)), (float) (c - r * Math.cos(rad)), 0);
        // Dispatched to the dial so its own touch handling runs; the event is recycled after use.
        dial.dispatchTouchEvent(e);
        e.recycle();
    }

    static void drag(View dial, float fromDeg, float toDeg) {
        // Down, one move straight to the target and up: the dial sees a single jump rather than a
        // path.
        touch(dial, MotionEvent.ACTION_DOWN, fromDeg);
        touch(dial, MotionEvent.ACTION_MOVE, toDeg);
        touch(dial, MotionEvent.ACTION_UP, toDeg);
    }

    /**
     * Drags the hands, which stand at 12:00 in input mode, to hour:minute: the minute hand to the 6
     * (both hands lie at 12 and the minute hand is taken first), the hour hand, then the minute
     * hand. A hand is let go just past its mark, so the time read from its angle is exact.
     */
    public static void setTime(Activity a, int hour, int minute) {
        View dial = a.findViewById(R.id.clockBaseView);
        // Example for 3:30: the minute hand goes from 0 to 180, the hour hand from 0 to 92
        // (3·30+2), then the minute hand from 180 to 181 (30·6+1). Hours are placed as 0 to 11 on
        // the dial face.
        drag(dial, 0, 180);
        drag(dial, 0, hour * 30 + 2);
        drag(dial, 180, minute * 6 + 1);
    }

    /** Taps the centre, sets the time and taps the centre again, as the user enters a time. */
    public static void enterTime(Activity a, int hour, int minute) {
        // The first tap puts the clock in input mode and SETTLE frames let the hands return to
        // 12:00; after the second tap SETTLE frames let the clock act, such as starting the vault,
        // before a test checks started.
        a.findViewById(R.id.clockCenterButton).performClick();
        frames(a, SETTLE);
        setTime(a, hour, minute);
        a.findViewById(R.id.clockCenterButton).performClick();
        frames(a, SETTLE);
    }

    static int digit(Activity a, int id) {
        // getCreatedFromResId gives the resource the shown drawable was loaded from, which is
        // compared with digitDrawables.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean showsDigits(Activity a, int h0, int h1, int m0, int m1) {
        int[] ids = {R.id.clockHour0, R.id.clockHour1, R.id.clockMinute0, R.id.clockMinute1};
        int[] digits = {h0, h1, m0, m1};
        for (int i = 0; i < 4; i++) {
            // digitDrawables is indexed by the digit 0 to 9.
            if (digit(a, ids[i]) != CClockActivity6.digitDrawables[digits[i]]) {
                return false;
            }
        }
        return true;
    }

    /** Degrees clockwise from 12 at which a hand ends its current animation (its art points to 9). */
    static float handAngle(Activity a, int id) {
        // Reads the end angle of the hand's running rotation from its private field, since the
        // animation exposes no getter for it.
        float to = ReflectionHelpers.getField(a.findViewById(id).getAnimation(), "mToDegrees");
        // Art pointing to 9 sits at 270 from 12, so a rotation of to ends at to−90. Example: to =
        // 180 gives 90 (3 o'clock); to = 30 gives −60, which the second modulo turns into 300.
        return ((to - 90) % 360 + 360) % 360;
    }

    static boolean showsTime(Activity a, Calendar t) {
        int h = t.get(Calendar.HOUR_OF_DAY);
        int m = t.get(Calendar.MINUTE);
        // HOUR runs 0 to 11 and the hour hand moves half a degree per minute: 3:30 gives 90 + 15 =
        // 105. The minute hand check allows one minute (6 degrees), the hour hand almost none.
        float hourHand = t.get(Calendar.HOUR) * 30 + m / 2f;
        // Digits use HOUR_OF_DAY, so 15:30 shows 1, 5, 3, 0 while the hour hand uses 3.
        return showsDigits(a, h / 10, h % 10, m / 10, m % 10)
                && Math.abs(handAngle(a, R.id.clockHourView) - hourHand) < 0.01
                && Math.abs(handAngle(a, R.id.clockMinuteView) - m * 6) <= 6;
    }

    // ---- jobs ----

    @Test
    public void job1_startShowsTheCurrentTimeInDigitsAndHands() {
        firstRunDone(app);
        storeTime(app, 3, 30);
        // Times are taken both before and after start because the minute can roll over in between;
        // either may match.
        Calendar before = Calendar.getInstance();
        CClockActivity6 clock = start(CClockActivity6.class, new Intent(app, CClockActivity6.class)).get();
        Calendar after = Calendar.getInstance();

        assertFalse(clock.isFinishing());
        assertTrue(showsTime(clock, before) || showsTime(clock, after));
        // GONE means no lockout countdown is showing.
        assertEquals(View.GONE, clock.findViewById(R.id.hackerBlock).getVisibility());
    }

    @Test
    public void job2_firstRunGoesThroughIntroQuestionAndEmailBackToTheClock() {
        CClockActivity6 clock = start(CClockActivity6.class, new Intent(app, CClockActivity6.class)).get();
        // With no first-run preferences the clock finishes and launches the intro.
        assertTrue(clock.isFinishing());
        CAppIntroActivity intro = start(CAppIntroActivity.class, started(CAppIntroActivity.class)).get();
        intro.findViewById(R.id.btn_intro_start).performClick();
        assertTrue(PrefsHelper.isAppIntro(app));

        // Each restart of the clock after a step sends the flow to the next missing step.
        start(CClockActivity6.class, started(CClockActivity6.class));
        CSecurityQuestionActivity question = start(CSecurityQuestionActivity.class, started(CSecurityQuestionActivity.class)).get();
        TextView answer = question.findViewById(R.id.txtbx_security_question);
        question.findViewById(R.id.btn_security_question).performClick();
        // An empty answer sets an error on the field and stores nothing.
        assertEquals("Please enter answer", answer.getError().toString());
        assertNull(PrefsHelper.getSecurityQuestion(app));
        answer.setText("Blue Moon");
        question.findViewById(R.id.btn_security_question).performClick();
        assertEquals("Who was your childhood hero?", PrefsHelper.getSecurityQuestion(app));
        assertEquals("Blue Moon", PrefsHelper.getSecurityAnswer(app));

        start(CClockActivity6.class, started(CClockActivity6.class));
        Intent toEmail = started(CLockerSetEmailActivity.class);
        // The first-run path opens the e-mail screen with fromReset false; with true it acts as in
        // emailFromSettingsKeepsTheStoredAddressAndSavesATrimmedOne.
        assertFalse(toEmail.getBooleanExtra("fromReset", true));
        CLockerSetEmailActivity email = start(CLockerSetEmailActivity.class, toEmail).get();
        EditText address = email.findViewById(R.id.editText1);
        address.setText("me@example");
        // An address without a dot-suffixed domain is refused by toast and the stored address
        // stays empty.
        email.findViewById(R.id.btn_next).performClick();
        assertEquals("Please enter valid mail address", ShadowToast.getTextOfLatestToast());
        assertEquals("", PrefsHelper.getSecurityEmail(app));
        address.setText("me@example.com");
        email.findViewById(R.id.btn_next).performClick();
        assertEquals("me@example.com", PrefsHelper.getSecurityEmail(app));

        clock = start(CClockActivity6.class, started(CClockActivity6.class)).get();
        assertFalse(clock.isFinishing());
        // With every step done the clock stays open, launches nothing and only asks for the time.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.clock_password_require), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job3_settingTheSameTimeTwiceStoresItAndOpensTheVault() {
        firstRunDone(app);
        ActivityController<CClockActivity6> controller = start(CClockActivity6.class, new Intent(app, CClockActivity6.class));
        CClockActivity6 clock = controller.get();
        frames(clock, 1);
        setTime(clock, 3, 30);
        clock.findViewById(R.id.clockCenterButton).performClick();
        // The first submit of a new time asks for it again; the second, equal one succeeds.
        assertEquals(app.getString(R.string.clock_password_repeat), ShadowToast.getTextOfLatestToast());
        frames(clock, SETTLE);
        setTime(clock, 3, 30);
        clock.findViewById(R.id.clockCenterButton).performClick();
        assertEquals(app.getString(R.string.clock_password_success), ShadowToast.getTextOfLatestToast());
        frames(clock, SETTLE);

        Intent home = started(CHomeActivity.class);
        // The vault receives the hour and minute as extras.
        assertEquals(3, home.getIntExtra("intent_cache_passcode1", -1));
        assertEquals(30, home.getIntExtra("intent_cache_passcode2", -1));
        // The stored values are checked after pause, by which point they are in both preference
        // stores.
        controller.pause();
        assertEquals(CClockActivity6.generateToken(3, 30), app.getSharedPreferences("passcode", 0).getString("storedPassword", ""));
        assertEquals(3, prefs.getInt("hour", -1));
        assertEquals(30, prefs.getInt("minute", -1));
    }

    @Test
    public void job4_theStoredTimeUnlocks() {
        firstRunDone(app);
        storeTime(app, 9, 45);
        CClockActivity6 clock = start(CClockActivity6.class, new Intent(app, CClockActivity6.class)).get();
        enterTime(clock, 9, 45);

        Intent home = started(CHomeActivity.class);
        assertEquals(9, home.getIntExtra("intent_cache_passcode1", -1));
        assertEquals(45, home.getIntExtra("intent_cache_passcode2", -1));
    }

    @Test
    public void job5_forgotThenAnswerThenNewTimeUnlocks() {
        firstRunDone(app);
        storeTime(app, 3, 30);
        CClockActivity6 clock = start(CClockActivity6.class, new Intent(app, CClockActivity6.class)).get();
        // The forget button opens the recovery screen; started takes that launch so the later
        // check sees only the one made by 10:10.
        clock.findViewById(R.id.btn_setfrgt).performClick();
        assertNotNull(started(CForgetPasscodeActivity.class));

        clock = start(CClockActivity6.class, new Intent(app, CClockActivity6.class)).get();
        // On a clock whose time is set, entering 10:10 closes the clock and opens the recovery
        // screen.
        enterTime(clock, 10, 10);
        assertTrue(clock.isFinishing());
        CForgetPasscodeActivity forgot = start(CForgetPasscodeActivity.class, started(CForgetPasscodeActivity.class)).get();
        assertEquals("What is your favorite song?", ((TextView) forgot.findViewById(R.id.txt_security_question)).getText().toString());
        ((TextView) forgot.findViewById(R.id.txtbx_security_answer)).setText("blue MOON");
        forgot.findViewById(R.id.btn_security_answer).performClick();

        Intent toChange = started(CChangeClockActivity.class);
        // The change screen is told it was reached through recovery and greets with a toast.
        assertTrue(toChange.getBooleanExtra("isForgot", false));
        ActivityController<CChangeClockActivity> controller = start(CChangeClockActivity.class, toChange);
        CChangeClockActivity change = controller.get();
        assertEquals("Enter New password", ShadowToast.getTextOfLatestToast());
        frames(change, 1);
        setTime(change, 6, 15);
        change.findViewById(R.id.clockCenterButton).performClick();
        frames(change, SETTLE);
        setTime(change, 6, 15);
        change.findViewById(R.id.clockCenterButton).performClick();
        assertEquals("Time has been reset", ShadowToast.getTextOfLatestToast());
        frames(change, SETTLE);
        // A reset closes both the change screen and the recovery screen below it.
        assertTrue(change.isFinishing());
        assertTrue(forgot.isFinishing());
        // Destroyed before the next clock starts, so only one clock screen is live.
        controller.pause().stop().destroy();

        clock = start(CClockActivity6.class, new Intent(app, CClockActivity6.class)).get();
        enterTime(clock, 6, 15);
        assertNotNull(started(CHomeActivity.class));
    }

    @Test
    public void job8_alarmOpensTheDeskClockAfterWriteSettingsAndPrivacyShowsTheOfflinePage() throws Exception {
        firstRunDone(app);
        storeTime(app, 3, 30);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access refused, so the alarm button asks for it by dialog instead of
        // opening the desk clock.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        CClockActivity6 clock = start(CClockActivity6.class, new Intent(app, CClockActivity6.class)).get();
        clock.findViewById(R.id.btn_alarm).performClick();
        assertNull(started(DeskClock.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.modify_per), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(clock, 1);
        // The dialog's positive button sends the user to the write-settings page for a result;
        // once access is granted, the result opens the desk clock.
        Intent request = shadowOf(clock).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(clock).receiveResult(request, Activity.RESULT_OK, null);
        assertNotNull(started(DeskClock.class));

        clock.findViewById(R.id.btn_privacy).performClick();
        Intent toPolicy = started(CPrivacyPolicyActivity.class);
        // No active network: the policy page loads its bundled copy and warns with a toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CPrivacyPolicyActivity policy = start(CPrivacyPolicyActivity.class, toPolicy).get();
        assertEquals("file:///android_asset/Privacypolicy.html", shadowOf((WebView) policy.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("Please connect to internet! ", ShadowToast.getTextOfLatestToast());
        // The bundled page the screen falls back to exists and is not empty.
        assertTrue(app.getAssets().open("Privacypolicy.html").read() > 0);
    }

    @Test
    public void privacyPolicyOnlineFetchesTheHostedPageOverHttpsWithoutScript() {
        CPrivacyPolicyActivity policy = start(CPrivacyPolicyActivity.class, new Intent(app, CPrivacyPolicyActivity.class)).get();
        WebView page = policy.findViewById(R.id.webView1);
        // With a network the hosted page is loaded over https, and scripts stay off.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://"));
        assertFalse(page.getSettings().getJavaScriptEnabled());
    }

    /** Sends the outgoing call of number as the phone app does; returns the number left to dial. */
    String dial(String number) {
        // A marker other than null, so a final receiver that never ran is not taken for a
        // cancelled call.
        final String[] result = {"not delivered"};
        // An ordered broadcast with the number as its initial result data; the final receiver
        // reads what the app's receiver left, and null means the call was cancelled.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Runs the app's receiver and the final one on the main looper.
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    @Test
    public void job9_dialCodesCancelTheCallAndOpenForgotOrTheHiddenClock() {
        // This code cancels the call and opens recovery; the shorter code does so only once the
        // app icon is hidden.
        assertNull(dial("##123456789"));
        assertNotNull(started(CForgetPasscodeActivity.class));

        PrefsHelper.setHideAppIcon(app, true);
        assertNull(dial("##1234"));
        assertNotNull(started(CClockActivity6.class));
    }

    @Test
    public void dialledRecoveryCodeWithNoClockOpenResetsTheTime() {
        firstRunDone(app);
        storeTime(app, 3, 30);
        // a new process: no clock or forgot screen was created in it
        CClockActivity6.instance = null;
        CForgetPasscodeActivity.instance = null;
        assertNull(dial("##123456789"));
        CForgetPasscodeActivity forgot = start(CForgetPasscodeActivity.class, started(CForgetPasscodeActivity.class)).get();
        ((TextView) forgot.findViewById(R.id.txtbx_security_answer)).setText("Blue Moon");
        forgot.findViewById(R.id.btn_security_answer).performClick();

        ActivityController<CChangeClockActivity> controller = start(CChangeClockActivity.class, started(CChangeClockActivity.class));
        CChangeClockActivity change = controller.get();
        frames(change, 1);
        // The same time is set twice, as a new time is confirmed.
        for (int time = 1; time <= 2; time++) {
            setTime(change, 6, 15);
            change.findViewById(R.id.clockCenterButton).performClick();
            frames(change, SETTLE);
        }
        assertEquals("Time has been reset", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        assertTrue(forgot.isFinishing());
        controller.pause().stop().destroy();

        CClockActivity6 clock = start(CClockActivity6.class, new Intent(app, CClockActivity6.class)).get();
        enterTime(clock, 3, 30);
        // The old time 3:30 no longer opens the vault; the new 6:15 does.
        assertNull(started(CHomeActivity.class));
        enterTime(clock, 6, 15);
        assertNotNull(started(CHomeActivity.class));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job10_cropWritesTheLockBackground() throws Exception {
        // Background tasks run inline, so the crop finishes before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File image = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 500 by 800 image written to the cache as the picture to crop.
            Bitmap.createBitmap(500, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CCropBgActivity crop = start(CCropBgActivity.class, new Intent(app, CCropBgActivity.class).putExtra("path", image.getPath())).get();
        // 100 ms of main-looper time lets the screen load the image before next is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        crop.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();

        File background = new File(app.getFilesDir(), "lock_bg.jpg");
        // The cropped background is written to the app's files and the screen finishes with
        // RESULT_OK.
        assertTrue(background.length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
    }

    // ---- rules and error paths ----

    @Test
    public void setTimeRefusesTenPastTenAndStartsOverWhenTheSecondTimeDiffers() {
        firstRunDone(app);
        ActivityController<CClockActivity6> controller = start(CClockActivity6.class, new Intent(app, CClockActivity6.class));
        CClockActivity6 clock = controller.get();
        frames(clock, 1);
        // 10:10 is refused as a secret time.
        setTime(clock, 10, 10);
        clock.findViewById(R.id.clockCenterButton).performClick();
        assertEquals("Do not set 10:10", ShadowToast.getTextOfLatestToast());
        frames(clock, SETTLE);
        // 3:30 then 6:00 differ, so the clock asks to retry and drops 3:30; 6:00 is then taken as
        // a new first entry, which asks for a repeat, and nothing is stored.
        setTime(clock, 3, 30);
        clock.findViewById(R.id.clockCenterButton).performClick();
        frames(clock, SETTLE);
        setTime(clock, 6, 0);
        clock.findViewById(R.id.clockCenterButton).performClick();
        assertEquals(app.getString(R.string.clock_password_retry), ShadowToast.getTextOfLatestToast());
        frames(clock, SETTLE);
        setTime(clock, 6, 0);
        clock.findViewById(R.id.clockCenterButton).performClick();
        assertEquals(app.getString(R.string.clock_password_repeat), ShadowToast.getTextOfLatestToast());
        frames(clock, SETTLE);
        assertNull(started(CHomeActivity.class));
        controller.pause();
        assertEquals("", app.getSharedPreferences("passcode", 0).getString("storedPassword", ""));
    }

    @Test
    public void wrongTimesTakeBreakInPhotosThenLockOutLongerEachTryAndSelfDestructStaysPaid() {
        firstRunDone(app);
        storeTime(app, 3, 30);
        // Break-in photos and self-destruction on, a front camera present and the folder for the
        // photos created.
        prefs.edit().putBoolean("breakinalert", true).commit();
        app.getSharedPreferences("setting", 0).edit().putBoolean("self_destruction_activate", true).commit();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        File breakin = new File(app.getFilesDir(), app.getString(R.string.folder) + "/breakin");
        breakin.mkdirs();
        ActivityController<CClockActivity6> controller = start(CClockActivity6.class, new Intent(app, CClockActivity6.class));
        CClockActivity6 clock = controller.get();
        View centre = clock.findViewById(R.id.clockCenterButton);

        // Input mode first, so the loop below only sets times and submits.
        centre.performClick();
        frames(clock, SETTLE);
        for (int attempt = 1; attempt <= 2; attempt++) {
            setTime(clock, 6, 15);
            centre.performClick();
            assertEquals(app.getString(R.string.clock_password_fail), ShadowToast.getTextOfLatestToast());
            // One second passes between tries, and each wrong time adds one to the break-in count.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            frames(clock, SETTLE);
            assertEquals(attempt, PrefsHelper.getBreakInCount(app));
        }
        // At least one photo was saved under the break-in name.
        assertTrue(breakin.list()[0].endsWith("_breakin.jpg"));

        // The third wrong time starts a 60 second lockout: the countdown shows, the centre is
        // disabled, and this try adds no break-in count.
        setTime(clock, 6, 15);
        centre.performClick();
        assertEquals("Try again in 60 seconds.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        frames(clock, SETTLE);
        TextView countdown = clock.findViewById(R.id.hackerBlock);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(Integer.parseInt(countdown.getText().toString()) > 55);
        assertFalse(centre.isEnabled());
        assertEquals(2, PrefsHelper.getBreakInCount(app));

        controller.pause().stop().destroy();
        // The lockout survives a restart of the screen.
        controller = start(CClockActivity6.class, new Intent(app, CClockActivity6.class));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.hackerBlock).getVisibility());
        // Each later wrong try doubles the wait, 120 then 240 seconds; the stored lockout end is
        // moved into the past so each restart begins unlocked.
        for (String wait : new String[] {"120", "240"}) {
            controller.pause().stop().destroy();
            // the lockout is over (its end is kept in the preferences; the clock reads the real time)
            app.getSharedPreferences("alarm", 0).edit().putLong("passwordAttemptDate4Delay", System.currentTimeMillis() - 1).commit();
            controller = start(CClockActivity6.class, new Intent(app, CClockActivity6.class));
            assertEquals(View.GONE, controller.get().findViewById(R.id.hackerBlock).getVisibility());
            enterTime(controller.get(), 6, 15);
            assertEquals("Try again in " + wait + " seconds.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // After all these wrong tries the stored time is still 3:30.
        assertEquals(CClockActivity6.generateToken(3, 30), app.getSharedPreferences("passcode", 0).getString("storedPassword", ""));
    }

    @Test
    public void forgotRefusesEmptyAndWrongAnswersAndAfterThreeOffersToMailThePasscode() {
        firstRunDone(app);
        storeTime(app, 3, 30);
        CForgetPasscodeActivity forgot = start(CForgetPasscodeActivity.class, new Intent(app, CForgetPasscodeActivity.class)).get();
        TextView answer = forgot.findViewById(R.id.txtbx_security_answer);
        View check = forgot.findViewById(R.id.btn_security_answer);
        View mailRow = forgot.findViewById(R.id.llMail);
        answer.setText("");
        // An empty answer sets a field error; each wrong one toasts.
        check.performClick();
        assertEquals("Please enter answer", answer.getError().toString());
        for (String wrong : new String[] {"Yellow Submarine", "Hey Jude"}) {
            answer.setText(wrong);
            check.performClick();
            assertEquals("Incorrect Answer!!!", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.GONE, mailRow.getVisibility());
        answer.setText("Let It Be");
        check.performClick();
        // The third wrong answer shows the mail row and still opens no change screen.
        assertEquals(View.VISIBLE, mailRow.getVisibility());
        assertNull(started(CChangeClockActivity.class));

        forgot.findViewById(R.id.send_btn).performClick();
        // The send button starts a chooser whose wrapped intent mails the stored address with the
        // time at the end of the text.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:me@example.com", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("3:30"));
    }

    @Test
    public void emailFromSettingsKeepsTheStoredAddressAndSavesATrimmedOne() {
        firstRunDone(app);
        CLockerSetEmailActivity email = start(CLockerSetEmailActivity.class,
                new Intent(app, CLockerSetEmailActivity.class).putExtra("fromReset", true)).get();
        EditText address = email.findViewById(R.id.editText1);
        assertEquals("me@example.com", address.getText().toString());
        assertEquals(View.GONE, email.findViewById(R.id.listView1).getVisibility());
        address.setText("  vault+new@mail.example.org ");
        email.findViewById(R.id.btn_next).performClick();
        // Spaces around the new address are trimmed before it is stored; the screen then finishes
        // without returning to the clock.
        assertEquals("vault+new@mail.example.org", PrefsHelper.getSecurityEmail(app));
        assertEquals("Email address Upated Successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(email.isFinishing());
        assertNull(started(CClockActivity6.class));
    }

    @Test
    public void dialCodeWhileTheIconShowsIsDialledAndOtherNumbersPass() {
        // With the icon shown, the short code passes through unchanged, as do ordinary numbers,
        // and nothing is launched.
        assertEquals("##1234", dial("##1234"));
        assertEquals("5551234", dial("5551234"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropOfAnUndecodableImageSaysSoAndCloses() {
        // Background tasks run inline so the failed load is reported before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CCropBgActivity crop = start(CCropBgActivity.class,
                new Intent(app, CCropBgActivity.class).putExtra("path", new File(app.getCacheDir(), "none.jpg").getPath())).get();
        ShadowLooper.idleMainLooper();
        // A path with no file makes the screen toast, finish and write no background.
        assertEquals("could not find image", ShadowToast.getTextOfLatestToast());
        assertTrue(crop.isFinishing());
        assertFalse(new File(app.getFilesDir(), "lock_bg.jpg").exists());
    }
}
