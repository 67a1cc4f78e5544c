/*
 * Robolectric tests that walk the vault's settings screens the way a user would: they start
 * activities, click views, and then check the next started intent, stored preferences,
 * launcher-alias component states, toasts and dialogs. The helpers chain together. A click records
 * an intent on the application shadow, next() pops and checks that intent, and start() builds the
 * target activity from it so the walk can continue. All tests in one run share the application's
 * default SharedPreferences and package manager, so a value one screen writes is read back by a
 * later screen in the same test. The main looper is idled after each start and dialog click so
 * posted work has run before any assertion.
 */
package com.belnorex.privacyvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belnorex.privacyvault.contacts.PrefsHelper;
import com.belnorex.privacyvault.receiver.CMyDevicePolicyReceiver;
import com.belnorex.privacyvault.settings.CBreakInAlertActivity;
import com.belnorex.privacyvault.settings.CHideAppIconActivity;
import com.belnorex.privacyvault.settings.CLockscreenSettingsActivity;
import com.belnorex.privacyvault.settings.CUninstallProtectionActivity;
import com.belnorex.privacyvault.view.WheelView;
import com.zennolix.lockpattern.CLockPatternActivity;

import lorravio.applock.CApplockSettingActivity;
import lorravio.applock.CSetAppPwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Robolectric supplies a fresh application for each test, so every test starts from empty
     * preferences and untouched component states.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests both seed and assert keys through this default file, so they only hold while the
     * screens read and write the same file.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * setup() drives the activity through create, start, resume and visible. Idling the main
     * looper afterwards runs anything the screen posted, such as a dialog shown on open, so
     * callers see settled state.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The vault home's Settings menu, as the user opens the hub. */
    CSettingsActivity openSettings() {
        // The home screen is started first so the settings hub is reached through its real menu
        // entry rather than by a direct intent.
        CHomeActivity home = start(CHomeActivity.class, new Intent(app, CHomeActivity.class));
        // Whatever the home screen launched while starting is discarded; otherwise next() would
        // pick that intent up instead of the settings screen.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(R.id.menu_setting);
        // next() both pops and verifies the intent, and the same intent, with any extras, is used
        // to build the settings activity.
        return start(CSettingsActivity.class, next(CSettingsActivity.class));
    }

    /** The next screen started, which must be the given one. */
    Intent next(Class<?> screen) {
        // Each call pops the oldest recorded start, so calls must follow launch order. An extra
        // start left in the queue is returned by the following call.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A null intent means the click started nothing at all. The message names the screen that
        // was expected.
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        // Fully qualified names are compared, so a class with the same simple name in another
        // package fails.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the view and returns the screen it starts, which must be the given one. */
    <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        // performClick runs the click listener synchronously, so the started intent is already
        // recorded when next() reads it.
        from.findViewById(viewId).performClick();
        return start(screen, next(screen));
    }

    /**
     * The view must be a TextView or a subclass; any other view type throws ClassCastException
     * here.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts. INVISIBLE and GONE both give false.
     */
    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Builds the name of launcher alias n. For example, n = 3 gives the package name plus
     * ".MainLauncher_icon3". It returns the package manager's COMPONENT_ENABLED_STATE_* value for
     * that alias, which stays DEFAULT until something sets it.
     */
    int aliasState(int n) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app,
                app.getPackageName() + ".MainLauncher_icon" + n));
    }

    /**
     * The looper is idled after the button click so the dialog's dismissal and callbacks have run
     * before the caller checks anything.
     */
    void click(MaterialDialog dialog, DialogAction which) {
        dialog.getActionButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hubRowsOpenTheirScreensAndSoundRowStoresPlaysound() {
        CSettingsActivity settings = openSettings();
        // With the default maker in the test environment, the hub keeps the autostart row and the
        // ll_appsetting block hidden.
        assertFalse(shown(settings, R.id.setting_autostart));
        assertFalse(shown(settings, R.id.ll_appsetting));

        // Each entry pairs a hub row with the screen it must start. The loop pops exactly one
        // start per click, so a row that started two screens would leave one behind for the next
        // row's check.
        Object[][] rows = {
                {R.id.setting_lockscreen, CLockscreenSettingsActivity.class},
                {R.id.setting_breakinalert, CBreakInAlertActivity.class},
                {R.id.setting_appsetting, CApplockSettingActivity.class},
                {R.id.setting_uninstall_protection, CUninstallProtectionActivity.class},
                {R.id.setting_hideicon, CHideAppIconActivity.class},
                {R.id.setting_changeicon, CChangeAppIconActivity.class},
                {R.id.setting_help, CHelpActivity.class}};
        for (Object[] row : rows) {
            settings.findViewById((Integer) row[0]).performClick();
            next((Class<?>) row[1]);
        }
        settings.findViewById(R.id.setting_security_email).performClick();
        // The security rows pass boolean extras so the target screens can tell they were opened
        // from settings rather than from first-time setup.
        assertTrue(next(CSecurityQuestionActivity.class).getBooleanExtra("FromSetting", false));
        settings.findViewById(R.id.change_security_email).performClick();
        assertTrue(next(CLockerSetEmailActivity.class).getBooleanExtra("fromReset", false));

        // Robolectric does not check whether activities resolve by default, so the store's market
        // URI is started directly here.
        settings.findViewById(R.id.settings_rate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.settings_recommend).performClick();
        // The recommend row wraps an ACTION_SEND in a chooser. The shared text ends with the store
        // details path for this package.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));

        CompoundButton sound = (CompoundButton) settings.findViewById(R.id.switch_soundonoff);
        // The sound switch is on when nothing is stored yet.
        assertTrue(sound.isChecked());
        sound.performClick();
        // The default passed here is the opposite of the expected value, so a missing key fails
        // the check instead of passing by accident.
        assertFalse(prefs.getBoolean("playsound", true));
        // Tapping the row, not only the switch, flips the same switch back on and writes the same
        // key, so both entry points stay in step.
        settings.findViewById(R.id.setting_soundonoff).performClick();
        assertTrue(sound.isChecked());
        assertTrue(prefs.getBoolean("playsound", false));
    }

    @Test
    public void rateFallsBackToTheWebPageWithoutAStoreApp() {
        CSettingsActivity settings = openSettings();
        // With activity checking on, starting an intent nothing resolves throws
        // ActivityNotFoundException. The market intent therefore fails, and only the web intent
        // registered below can start.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, resolveInfo("com.browser"));

        settings.findViewById(R.id.settings_rate).performClick();
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Builds a minimal ResolveInfo. A package name and class name are enough for the shadow
     * package manager to treat a matching intent as resolvable.
     */
    static ResolveInfo resolveInfo(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    @Test
    public void autostartRowAndHideNoteFollowTheMaker() {
        // The real value is saved so the finally block can restore it. Build fields are static and
        // would otherwise leak into later tests in the same JVM.
        String maker = Build.MANUFACTURER;
        // The field is static final, so reflection is used to set it to a maker string that the
        // screens single out.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        try {
            CSettingsActivity settings = openSettings();
            // For this maker, the hub shows the autostart row that was hidden in the default case.
            assertTrue(shown(settings, R.id.setting_autostart));
            CAutostartActivity autostart = open(settings, R.id.setting_autostart, CAutostartActivity.class);
            assertTrue(text(autostart, R.id.txt_autostart).contains("Xiaomi"));
            autostart.findViewById(R.id.btn_autostart).performClick();
            // The first attempt targets the maker's own security-center package. Activity checking
            // is still off at this point, so that start is not refused.
            assertEquals("com.miui.securitycenter",
                    shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

            // where the maker's screen can't be opened, the app's details page opens
            shadowOf(app).checkActivities(true);
            // Once activity checking is on, only the app-details intent resolves. The maker's
            // screen therefore fails, and the button falls back to the app's details page.
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.fromParts("package", app.getPackageName(), null));
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, resolveInfo("com.android.settings"));
            autostart.findViewById(R.id.btn_autostart).performClick();
            assertEquals(details.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());

            // Because the hide-icon note has not been confirmed yet, opening the screen shows it
            // again, now with an extra maker-specific sentence about auto start.
            open(settings, R.id.setting_hideicon, CHideAppIconActivity.class);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .contains("your Xiaomi Device also need auto start permission"));
        } finally {
            // This runs even when an assertion above throws, so later tests see the real maker.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void faceDownExitNeedsTheDeviceFaceUpFirst() {
        // The face-down flag is set before the screen starts so the screen has it when it sets up
        // its sensor listening.
        prefs.edit().putBoolean(PrefsHelper.KEY_FACE_DOWN, true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The accelerometer is registered before the screen starts, so the screen can find it when
        // it looks for a sensor.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        CSettingsActivity settings = start(CSettingsActivity.class, new Intent(app, CSettingsActivity.class));

        // A face-down reading with no face-up reading before it starts nothing, because the device
        // must first be seen face up.
        shadowSensors.sendSensorEventToListeners(z(accelerometer, -9.5f));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowSensors.sendSensorEventToListeners(z(accelerometer, 9.8f));
        // After a face-up reading, z = -4 is not far enough negative to count as face down, so
        // still nothing starts.
        shadowSensors.sendSensorEventToListeners(z(accelerometer, -4f));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Face up (9.8) followed by a strong face-down reading (-9.5) triggers the exit.
        shadowSensors.sendSensorEventToListeners(z(accelerometer, -9.5f));
        Intent clock = next(CClockActivity6.class);
        // The sequence starts exactly one screen, not one per qualifying reading.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The flags must match exactly. The clock screen replaces the whole task, and the settings
        // screen finishes along with it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, clock.getFlags());
        assertTrue(settings.isFinishing());
    }

    /**
     * Builds an accelerometer event with x and y at zero, so only z varies. z near +9.8 means the
     * screen faces up, and a strongly negative z means it faces down.
     */
    public static SensorEvent z(Sensor accelerometer, float z) {
        return SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, z}).build();
    }

    @Test
    public void securityQuestionAndEmailChangedFromSettings() {
        // The stored question, answer and email are seeded so the screens can be checked for
        // prefilling from them.
        PrefsHelper.setSecurityQuestion(app, "What is your favorite book?");
        PrefsHelper.setSecurityAnswer(app, "Dune");
        PrefsHelper.setSecurityEmail(app, "old@mail.com");
        CSettingsActivity settings = openSettings();

        CSecurityQuestionActivity question = open(settings, R.id.setting_security_email, CSecurityQuestionActivity.class);
        EditText answer = (EditText) question.findViewById(R.id.txtbx_security_question);
        assertEquals("Dune", answer.getText().toString());
        WheelView wheel = (WheelView) question.findViewById(R.id.security_question_wheel);
        // The looper is idled before reading the wheel so any posted positioning of the saved
        // question has run.
        ShadowLooper.idleMainLooper();
        assertEquals("What is your favorite book?", wheel.getSelectedItem());
        // Index 2 is the pet question, as the saved value checked below confirms. The looper is
        // idled again so the selection settles before saving.
        wheel.setSelection(2);
        ShadowLooper.idleMainLooper();
        answer.setText("Rex");
        question.findViewById(R.id.btn_security_question).performClick();
        assertEquals("What is the name of first pet?", PrefsHelper.getSecurityQuestion(app));
        assertEquals("Rex", PrefsHelper.getSecurityAnswer(app));
        assertTrue(question.isFinishing());
        // A fresh forgot-passcode screen shows the new question, which proves it was persisted and
        // is not just held by the question screen.
        CForgetPasscodeActivity forgot = start(CForgetPasscodeActivity.class, new Intent(app, CForgetPasscodeActivity.class));
        assertEquals("What is the name of first pet?", text(forgot, R.id.txt_security_question));

        CLockerSetEmailActivity email = open(settings, R.id.change_security_email, CLockerSetEmailActivity.class);
        EditText field = (EditText) email.findViewById(R.id.editText1);
        assertEquals("old@mail.com", field.getText().toString());
        // This address is rejected. A toast is shown, the stored email stays unchanged and the
        // screen stays open. A rejected entry never overwrites the old value.
        field.setText("new@mail");
        email.findViewById(R.id.btn_next).performClick();
        assertEquals("Please enter valid mail address", ShadowToast.getTextOfLatestToast());
        assertEquals("old@mail.com", PrefsHelper.getSecurityEmail(app));
        assertFalse(email.isFinishing());
        // This fuller address is accepted, stored, and closes the screen.
        field.setText("new@mail.org");
        email.findViewById(R.id.btn_next).performClick();
        assertEquals("Email address Upated Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("new@mail.org", PrefsHelper.getSecurityEmail(app));
        assertTrue(email.isFinishing());
    }

    @Test
    public void hideIconHidesTheAliasAndTheDialCodeOpensTheApp() {
        CSettingsActivity settings = openSettings();
        CHideAppIconActivity hide = open(settings, R.id.setting_hideicon, CHideAppIconActivity.class);
        // On first entry, with hideinfoshow unset, the screen shows an explanatory note right
        // away.
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(note.isShowing());
        // The neutral button confirms the note and stores hideinfoshow as true, which stops it
        // from showing by itself on later visits.
        note.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("hideinfoshow", false));
        assertEquals("Disabled", text(hide, R.id.txt_hideicon));

        // Turning hiding on disables alias 1, which is the icon in use when none was chosen
        // (isFirstLauncher defaults to 1).
        hide.findViewById(R.id.switch_hideicon).performClick();
        assertTrue(PrefsHelper.isHideAppIcon(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState(1));
        assertEquals("Enabled", text(hide, R.id.txt_hideicon));
        // While the icon is hidden, the try-now button opens the dialer.
        hide.findViewById(R.id.btn_trynow_dialcode).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        // Dialling the code is simulated as the system's outgoing-call broadcast. The looper is
        // idled so the receiver runs and starts the clock screen, the same screen the face-down
        // exit opens.
        Intent dialled = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "##1234");
        app.sendOrderedBroadcast(dialled, null);
        ShadowLooper.idleMainLooper();
        next(CClockActivity6.class);

        // The row button is a second way to toggle hiding. It turns hiding off and enables alias 1
        // again.
        hide.findViewById(R.id.btn_hideicon_switch).performClick();
        assertFalse(PrefsHelper.isHideAppIcon(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState(1));
        assertEquals("Disabled", text(hide, R.id.txt_hideicon));

        // the note was confirmed: it doesn't open by itself again, only from the menu
        open(settings, R.id.setting_hideicon, CHideAppIconActivity.class);
        // assertSame proves that no new dialog was created on this visit.
        assertSame(note, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void hideIconRefusesTheDialerAndCodeWhileShownAndCancelKeepsTheNote() {
        CSettingsActivity settings = openSettings();
        CHideAppIconActivity hide = open(settings, R.id.setting_hideicon, CHideAppIconActivity.class);
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the note without storing hideinfoshow.
        note.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(note.isShowing());
        assertFalse(prefs.getBoolean("hideinfoshow", false));

        // While the icon is still shown, the try-now button is refused with a toast and starts no
        // dialer.
        hide.findViewById(R.id.btn_trynow_dialcode).performClick();
        assertEquals("Please Enable Hide App Icon Functionality!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The dial code also starts nothing while hiding is off.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "##1234"), null);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());

        open(settings, R.id.setting_hideicon, CHideAppIconActivity.class);
        // Because the note was never confirmed, the next visit builds and shows a new one.
        assertNotSame(note, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void changeIconEnablesOnlyTheChosenAliasAndMovesTheTick() {
        CSettingsActivity settings = openSettings();
        CChangeAppIconActivity change = open(settings, R.id.setting_changeicon, CChangeAppIconActivity.class);
        // With no stored choice, tile 0 carries the tick.
        assertTrue(shown(change, R.id.ivTick0));

        // Tile numbers are offset by one from alias numbers. Tile 2 enables alias 3, disables all
        // five others including the default alias 1, and stores 3 under isFirstLauncher.
        change.findViewById(R.id.flIcon2).performClick();
        for (int n = 1; n <= 6; n++) {
            assertEquals("alias " + n, n == 3 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState(n));
        }
        assertTrue(shown(change, R.id.ivTick2));
        assertFalse(shown(change, R.id.ivTick0));
        assertEquals(3, prefs.getInt("isFirstLauncher", 1));
        assertEquals("App Icon Changed. Please read 'Note'", ShadowToast.getTextOfLatestToast());
        // A freshly opened screen reads the stored choice, so the tick stays on tile 2.
        assertTrue(shown(open(settings, R.id.setting_changeicon, CChangeAppIconActivity.class), R.id.ivTick2));
    }

    @Test
    public void iconChangeKeepsAHiddenIconHiddenAndUnhidingShowsTheNewOne() {
        // hideinfoshow is stored in advance so the note does not appear and the switch can be
        // tapped right away.
        prefs.edit().putBoolean("hideinfoshow", true).commit();
        CSettingsActivity settings = openSettings();
        open(settings, R.id.setting_hideicon, CHideAppIconActivity.class).findViewById(R.id.switch_hideicon).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState(1));

        // While the icon is hidden, choosing tile 4 keeps all six aliases disabled and leaves the
        // hide flag set.
        open(settings, R.id.setting_changeicon, CChangeAppIconActivity.class).findViewById(R.id.flIcon4).performClick();
        for (int n = 1; n <= 6; n++) {
            assertEquals("alias " + n, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState(n));
        }
        assertTrue(PrefsHelper.isHideAppIcon(app));

        CHideAppIconActivity hide = open(settings, R.id.setting_hideicon, CHideAppIconActivity.class);
        // The reopened screen reads the hidden state into its switch.
        assertTrue(((CompoundButton) hide.findViewById(R.id.switch_hideicon)).isChecked());
        // Unhiding enables alias 5 (tile 4 plus one). This shows that the choice made while hidden
        // was remembered rather than lost.
        hide.findViewById(R.id.switch_hideicon).performClick();
        for (int n = 1; n <= 6; n++) {
            assertEquals("alias " + n, n == 5 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState(n));
        }
    }

    @Test
    public void uninstallProtectionAsksForAdminAndFollowsTheResult() {
        // The test reaches this system service through its Robolectric shadow to grant admin and
        // to read whether admin is active.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, CMyDevicePolicyReceiver.class);
        CSettingsActivity settings = openSettings();
        CUninstallProtectionActivity protection = open(settings, R.id.setting_uninstall_protection, CUninstallProtectionActivity.class);
        CompoundButton toggle = (CompoundButton) protection.findViewById(R.id.switch_uninstall_protection);
        assertEquals("Disabled", text(protection, R.id.txt_uninstall_protection));

        // Tapping the switch shows an instruction dialog first instead of requesting admin
        // directly.
        toggle.performClick();
        MaterialDialog instruction = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Instruction", instruction.getTitleView().getText().toString());
        click(instruction, DialogAction.POSITIVE);
        // Admin is requested for a result on the protection screen, and the request's extra names
        // the app's policy receiver.
        ShadowActivity.IntentForResult request = shadowOf(protection).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The shadow reports admin as active before the result is delivered, as it would after the
        // user grants it on the system screen.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(protection).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(toggle.isChecked());
        assertEquals("Enabled", text(protection, R.id.txt_uninstall_protection));

        // A second tap while admin is active removes admin at once. No dialog button is pressed
        // and the label returns to Disabled.
        toggle.performClick();
        assertFalse(dpm.isAdminActive(admin));
        assertEquals("Disabled", text(protection, R.id.txt_uninstall_protection));
    }

    @Test
    public void uninstallRowDialogButtonsAndTheAdminResultResync() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, CMyDevicePolicyReceiver.class);
        CUninstallProtectionActivity protection = open(openSettings(), R.id.setting_uninstall_protection, CUninstallProtectionActivity.class);
        CompoundButton toggle = (CompoundButton) protection.findViewById(R.id.switch_uninstall_protection);
        // The row button and the switch are separate entry points, and both lead to the same
        // instruction dialog.
        View row = protection.findViewById(R.id.btn_uninstall_protection_switch);

        // row: "Cancel" asks for nothing
        row.performClick();
        click((MaterialDialog) ShadowDialog.getLatestDialog(), DialogAction.NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(toggle.isChecked());

        // switch: the user declines on the system screen
        toggle.performClick();
        click((MaterialDialog) ShadowDialog.getLatestDialog(), DialogAction.POSITIVE);
        Intent request = shadowOf(protection).getNextStartedActivityForResult().intent;
        // A declined request leaves admin inactive, so the switch and label stay off.
        shadowOf(protection).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(toggle.isChecked());
        assertEquals("Disabled", text(protection, R.id.txt_uninstall_protection));

        // row: "I Know" asks for admin; once granted, the switch follows without asking again
        row.performClick();
        MaterialDialog instruction = (MaterialDialog) ShadowDialog.getLatestDialog();
        click(instruction, DialogAction.POSITIVE);
        request = shadowOf(protection).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(protection).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(toggle.isChecked());
        assertEquals("Enabled", text(protection, R.id.txt_uninstall_protection));
        // The same dialog object is still the latest one, so no further dialog was shown after a
        // granted result.
        assertSame(instruction, ShadowDialog.getLatestDialog());
        // The admin state stays active, matching the switch.
        assertTrue(dpm.isAdminActive(admin));
    }

    @Test
    public void helpOpensEachFaqAndSendsFeedback() {
        CHelpActivity help = open(openSettings(), R.id.setting_help, CHelpActivity.class);
        // These arrays run in parallel. Index i ties a help row to its question and answer
        // strings.
        int[] rows = {R.id.faq1, R.id.faq2, R.id.faq3, R.id.faq4};
        int[] questions = {R.string.faq1, R.string.faq2, R.string.faq3, R.string.faq4};
        int[] answers = {R.string.faq1_answer, R.string.faq2_answer, R.string.faq3_answer, R.string.faq4_answer};
        for (int i = 0; i < 4; i++) {
            // Each row opens a fresh answer screen whose two texts come from that row's string
            // pair.
            CFAQAnswerActivity faq = open(help, rows[i], CFAQAnswerActivity.class);
            assertEquals(app.getString(questions[i]), text(faq, R.id.txt_faq));
            assertEquals(app.getString(answers[i]), text(faq, R.id.txt_faq_answer));
        }

        help.findViewById(R.id.contact_feedback).performClick();
        // The feedback row wraps the mail intent in a chooser.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The message/rfc822 type is the usual way to aim a send intent at mail apps.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject is the app name, a space, and the feedback label.
        assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.settings_contact_feedback),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Presses button1 of the trial at x=10 and lifts it the given distance to the right. */
    static void swipe(Activity trial, int dx) {
        // Only down and up events are sent, with no move events in between, so the screen sees
        // just the start and end points 100 ms apart.
        View button = trial.findViewById(R.id.button1);
        // Robolectric's controlled uptime clock supplies the gesture's down time.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    @Test
    public void fakeCoverIsSetOnlyAfterTheSwipeTrial() {
        // The app-lock settings screen is started directly, without going through the hub.
        CApplockSettingActivity lockSettings = start(CApplockSettingActivity.class, new Intent(app, CApplockSettingActivity.class));
        CCoverActivity cover = open(lockSettings, R.id.rl_fakecover, CCoverActivity.class);
        // With no stored cover, tile 0 carries the tick. Choosing tile 0 turns the fake cover off
        // and confirms with a toast.
        assertTrue(shown(cover, R.id.ivTick0));
        cover.findViewById(R.id.flIcon0).performClick();
        assertFalse(prefs.getBoolean("isFakeCover", true));
        assertEquals("Fake Cover Disabled", ShadowToast.getTextOfLatestToast());

        cover.findViewById(R.id.flIcon1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(cover).getNextStartedActivityForResult();
        // The cover screen starts the trial for a result under this request code.
        assertEquals(131, request.requestCode);
        CCoverTrialActivity trial = start(CCoverTrialActivity.class, request.intent);
        View button = trial.findViewById(R.id.button1);
        // A plain click is not a swipe. It only shows the hint toast.
        button.performClick();
        assertEquals("Swipe from left to right on button.", ShadowToast.getTextOfLatestToast());
        // The second button reveals an image without ending the trial.
        trial.findViewById(R.id.button2).performClick();
        assertTrue(shown(trial, R.id.imageView1));
        assertFalse(trial.isFinishing());

        // A rightward swipe of half the button's width is enough to finish the trial with
        // RESULT_OK.
        swipe(trial, button.getWidth() / 2);
        assertTrue(trial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trial).getResultCode());
        // Robolectric does not route results between separately built activities, so the trial's
        // result is handed to the cover screen by hand.
        shadowOf(cover).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isFakeCover", false));
        assertEquals("Fake Cover has been set", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(cover, R.id.ivTick1));
        assertFalse(shown(cover, R.id.ivTick0));
    }

    @Test
    public void coverTrialRefusesShortAndLeftSwipesAndALeftTrialSetsNothing() {
        CCoverActivity cover = start(CCoverActivity.class, new Intent(app, CCoverActivity.class));
        cover.findViewById(R.id.flIcon1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(cover).getNextStartedActivityForResult();
        CCoverTrialActivity trial = start(CCoverTrialActivity.class, request.intent);
        int width = trial.findViewById(R.id.button1).getWidth();
        // The width must be at least 50 for the percentage arithmetic to separate the two cases.
        // The pinned boundary is 45 percent of the width: with a 200 px button, 89 px keeps the
        // trial open and 90 px finishes it.
        assertTrue(width >= 50);

        swipe(trial, width * 45 / 100 - 1);
        assertFalse(trial.isFinishing());
        // A leftward swipe, even across the full width, never finishes the trial.
        swipe(trial, -width);
        assertFalse(trial.isFinishing());
        swipe(trial, width * 45 / 100);
        assertTrue(trial.isFinishing());

        // A canceled result is delivered on purpose to check the cover screen's refusal path. It
        // shows a toast, leaves the flag unset and keeps tile 0 ticked.
        shadowOf(cover).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Please complete action to apply cover.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("isFakeCover", false));
        assertTrue(shown(cover, R.id.ivTick0));
    }

    @Test
    public void lockTypeDialogRefusesTheTypeAlreadySet() {
        CApplockSettingActivity lockSettings = start(CApplockSettingActivity.class, new Intent(app, CApplockSettingActivity.class));
        // Starts recorded while the lock settings screen was opening are discarded so next() below
        // sees only the dialog's launch.
        shadowOf(app).clearNextStartedActivities();

        lockSettings.findViewById(R.id.rl_LockType).performClick();
        // Item 0 is the passcode and item 1 is the pattern. With isPattern unset, the passcode is
        // the current type, so choosing it again is refused with a toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Passcode Already set", ShadowToast.getTextOfLatestToast());
        lockSettings.findViewById(R.id.rl_LockType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Choosing the type not yet set opens the pattern screen with its create-pattern action.
        assertEquals(CLockPatternActivity.ACTION_CREATE_PATTERN, next(CLockPatternActivity.class).getAction());

        // Marking the pattern as the current type reverses which choice is refused and which one
        // proceeds.
        prefs.edit().putBoolean("isPattern", true).commit();
        lockSettings.findViewById(R.id.rl_LockType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Pattern lock Already set", ShadowToast.getTextOfLatestToast());
        // A refused choice starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        lockSettings.findViewById(R.id.rl_LockType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choosing the passcode now opens the passcode-setting screen.
        next(CSetAppPwdActivity.class);
    }
}
