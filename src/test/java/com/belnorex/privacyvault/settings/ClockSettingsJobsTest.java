/*
 * Robolectric tests that use the lock-screen settings and change-time screens as a user would.
 * They seed preferences and sensor or fingerprint shadows before a screen opens, tap preference
 * rows through the fragment's ListView and drive the clock with the shared ClockJobsTest helpers.
 * Results are checked through PrefsHelper, the latest toast, which activities were started and
 * whether sensor listeners are registered. Hardware shadows and preferences are set before each
 * screen is created so the screen sees them when it builds.
 */
package com.belnorex.privacyvault.settings;

import static com.belnorex.privacyvault.ClockJobsTest.SETTLE;
import static com.belnorex.privacyvault.ClockJobsTest.enterTime;
import static com.belnorex.privacyvault.ClockJobsTest.firstRunDone;
import static com.belnorex.privacyvault.ClockJobsTest.frames;
import static com.belnorex.privacyvault.ClockJobsTest.setTime;
import static com.belnorex.privacyvault.ClockJobsTest.start;
import static com.belnorex.privacyvault.ClockJobsTest.started;
import static com.belnorex.privacyvault.ClockJobsTest.storeTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belnorex.privacyvault.CChangeClockActivity;
import com.belnorex.privacyvault.CClockActivity6;
import com.belnorex.privacyvault.CHomeActivity;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.SettingsJobsTest;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The lock-screen settings' jobs: change the secret time, fingerprint, and the switches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClockSettingsJobsTest {
    /**
     * Robolectric gives each test a fresh application, so preferences and shadows start empty in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper after start lets the fragment commit so the tag lookup finds it; the
     * fragment is null if no fragment carries that tag.
     */
    PreferenceFragment openLockscreenSettings() {
        CLockscreenSettingsActivity settings = start(CLockscreenSettingsActivity.class,
                new Intent(app, CLockscreenSettingsActivity.class)).get();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("my_lockscreen_preference_fragment");
    }

    /** Taps the row of the preference key in the fragment's list, as the user does. */
    static void tap(PreferenceFragment fragment, String key) {
        // A PreferenceFragment shows its rows in the ListView with the platform list id.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Every adapter item, category rows included, is a Preference, so the cast holds for each
        // position.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // A null view is allowed, and the click still reaches the list's item listener, so
                // the preference's own click handling runs just as on a real tap.
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        // A key that is absent or removed from the screen fails the test here rather than passing
        // silently.
        throw new AssertionError("no row " + key);
    }

    /**
     * Sets both the package-manager feature and the FingerprintManager shadow; enrolled maps to
     * one default fingerprint or none.
     */
    void fingerprintHardware(boolean present, boolean enrolled) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, present);
        FingerprintManager manager = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager shadow = Shadow.extract(manager);
        shadow.setIsHardwareDetected(present);
        shadow.setDefaultFingerprints(enrolled ? 1 : 0);
    }

    /** Turns the face-down option on and gives the device an accelerometer. */
    Sensor faceDownOn() {
        // commit() writes synchronously, so the flag is stored before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PrefsHelper.KEY_FACE_DOWN, true).commit();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering the sensor with the shadow manager lets the screen find an accelerometer
        // when it asks for one.
        sensors().addSensor(accelerometer);
        return accelerometer;
    }

    ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    void tilt(Sensor accelerometer, float z) {
        // SettingsJobsTest.z builds an accelerometer event carrying the given z value, and it goes
        // to every registered listener.
        sensors().sendSensorEventToListeners(SettingsJobsTest.z(accelerometer, z));
    }

    @Test
    public void job6_changePasscodeFromLockscreenSettings() {
        // Seeds a stored secret time of 3:30 so the change screen has an old time to check
        // against.
        firstRunDone(app);
        storeTime(app, 3, 30);
        tap(openLockscreenSettings(), "changepasscode");
        Intent toChange = started(CChangeClockActivity.class);
        // The default of true makes the test fail unless the settings row passes isForgot=false
        // explicitly.
        assertFalse(toChange.getBooleanExtra("isForgot", true));

        ActivityController<CChangeClockActivity> controller = start(CChangeClockActivity.class, toChange);
        CChangeClockActivity change = controller.get();
        // The prompt toast appears on creation, before any frame runs.
        assertEquals("Enter old password", ShadowToast.getTextOfLatestToast());
        frames(change, 1);
        // Three entries in turn: the old time 3:30, the new time 9:00, then 9:00 again to confirm.
        // SETTLE frames after each click let that step finish before the next.
        for (int[] time : new int[][] {{3, 30}, {9, 0}, {9, 0}}) {
            setTime(change, time[0], time[1]);
            change.findViewById(R.id.clockCenterButton).performClick();
            frames(change, SETTLE);
        }
        assertEquals("Time has been reset", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        // The change screen is torn down fully before the clock screen opens.
        controller.pause().stop().destroy();

        CClockActivity6 clock = start(CClockActivity6.class, new Intent(app, CClockActivity6.class)).get();
        // The old 3:30 now fails and no home screen starts; only 9:00 opens it.
        enterTime(clock, 3, 30);
        assertEquals(app.getString(R.string.clock_password_fail), ShadowToast.getTextOfLatestToast());
        assertNull(started(CHomeActivity.class));
        enterTime(clock, 9, 0);
        assertNotNull(started(CHomeActivity.class));
    }

    @Test
    public void job7_fingerprintSwitchShowsOnlyWithFingerprintHardware() {
        // With no hardware the fingerprint row is removed from the screen entirely, so
        // findPreference returns null.
        fingerprintHardware(false, false);
        assertNull(openLockscreenSettings().findPreference("usefingerprint"));

        // With hardware present and a finger enrolled, the row is enabled and a tap turns the
        // preference on.
        fingerprintHardware(true, true);
        PreferenceFragment fragment = openLockscreenSettings();
        assertTrue(fragment.findPreference("usefingerprint").isEnabled());
        tap(fragment, "usefingerprint");
        assertTrue(PrefsHelper.isUseFingerprint(app));
    }

    @Test
    public void fingerprintSwitchIsOffWithoutAnEnrolledFingerAndTheOtherSwitchesSetWhatPrefsHelperReads() {
        // With hardware but zero enrolled fingers, the row stays but is disabled and shows the
        // first description string as its summary.
        fingerprintHardware(true, false);
        PreferenceFragment fragment = openLockscreenSettings();
        Preference fingerprint = fragment.findPreference("usefingerprint");
        assertFalse(fingerprint.isEnabled());
        assertEquals(app.getString(R.string.pref_use_fingerprint_desc1), fingerprint.getSummary().toString());

        // Both switches start off in fresh preferences, so one tap on each must turn on the value
        // that PrefsHelper reads.
        tap(fragment, "facedown");
        tap(fragment, "breakinalert");
        assertTrue(PrefsHelper.isFaceDown(app));
        assertTrue(PrefsHelper.isBreakInAlert(app));
    }

    @Test
    public void faceDownTurnedOffHereStillLetsGoOfTheSensorOnLeaving() {
        // Face-down is turned on before start, so the screen registers an accelerometer listener
        // while resumed, as the next assertion checks.
        faceDownOn();
        ActivityController<CLockscreenSettingsActivity> controller = start(CLockscreenSettingsActivity.class,
                new Intent(app, CLockscreenSettingsActivity.class));
        ShadowLooper.idleMainLooper();
        assertFalse(sensors().getListeners().isEmpty());
        tap((PreferenceFragment) controller.get().getFragmentManager().findFragmentByTag("my_lockscreen_preference_fragment"), "facedown");
        assertFalse(PrefsHelper.isFaceDown(app));
        // Even though the preference is now off, pausing and stopping must still remove the
        // listener registered at resume.
        controller.pause().stop();
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void changeTimeScreenStillTurnsFaceDownAfterLeavingAndComingBack() {
        firstRunDone(app);
        storeTime(app, 3, 30);
        Sensor accelerometer = faceDownOn();
        ActivityController<CChangeClockActivity> controller = start(CChangeClockActivity.class,
                new Intent(app, CChangeClockActivity.class));
        // A full stop and return cycle checks that the listener is registered again on resume.
        controller.pause().stop().restart().start().resume();
        // A z of 9.8 reads as face up and -9.5 as face down, so this pair is a flip onto the face,
        // which must open CClockActivity6 and finish the change screen.
        tilt(accelerometer, 9.8f);
        tilt(accelerometer, -9.5f);
        assertNotNull(started(CClockActivity6.class));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aWrongOldTimeIsRefusedAndKeepsTheOldPasscode() {
        firstRunDone(app);
        storeTime(app, 3, 30);
        ActivityController<CChangeClockActivity> controller = start(CChangeClockActivity.class,
                new Intent(app, CChangeClockActivity.class));
        CChangeClockActivity change = controller.get();
        frames(change, 1);
        // The wrong old time 6:45 is refused three times in a row, each time with the same toast.
        for (int i = 0; i < 3; i++) {
            setTime(change, 6, 45);
            change.findViewById(R.id.clockCenterButton).performClick();
            assertEquals("Enter correct old time", ShadowToast.getTextOfLatestToast());
            frames(change, SETTLE);
        }
        controller.pause().stop().destroy();

        CClockActivity6 clock = start(CClockActivity6.class, new Intent(app, CClockActivity6.class)).get();
        // The original 3:30 still opens the home screen, so the refusals left the stored time
        // unchanged.
        enterTime(clock, 3, 30);
        assertNotNull(started(CHomeActivity.class));
    }
}
