/*
 * Settings screen for the app lock. onCreate reads flags from the default SharedPreferences to set
 * the switches, labels and whether the pattern or passcode rows show. Each switch, and the freeze
 * and re-lock choices, writes its flag back through one shared editor with commit. Lock changes go
 * to the pattern and passcode screens through startActivityForResult, and onActivityResult matches
 * each request code to record the new lock type. The lifecycle methods refresh the accessibility
 * state and run the flip-gesture accelerometer listener from onResume to onStop. After the screen
 * stops, they close the app's activities when another app is in front, a call is active or the
 * screen is off.
 */
package lorravio.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolix.lockpattern.CLockPatternActivity;
import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.AdManager;
import com.belnorex.privacyvault.AlarmReciever;
import com.belnorex.privacyvault.CClockActivity6;
import com.belnorex.privacyvault.CCoverActivity;
import com.belnorex.privacyvault.CHomeActivity;
import com.belnorex.privacyvault.CSettingsActivity;
import com.belnorex.privacyvault.CSoundListActivity;
import com.belnorex.privacyvault.PermissionDialogs;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CApplockSettingActivity extends Activity implements View.OnClickListener {

    /**
     * Each switch mirrors one preference key. Its checked state is set in onCreate before its
     * listener is attached.
     */
    SwitchCompat soundSwitch, vibSwitch, stealthSwitch, uninstallSwitch, lockNewSwitch;
    TextView freezeTimeText, immediatelyText, accessibilityStatusText, newFakeCoverBadge;
    TextView lockTypeText;
    View soundListRow;
    PowerManager pm;
    TelephonyManager telephonyManager;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Set to true just before the system accessibility settings are opened. The onStop timer reads
     * it so the app is not closed while the user is in settings, and onStart clears it when the
     * user comes back.
     */
    boolean returnedFromAccessibilitySettings;
    /**
     * Cached result of AccessibilityHelper.isAccessibilityEnabled, refreshed in onStart. It
     * decides which accessibility dialog the row opens, whether freeze-cancel starts the lock
     * service, and whether onDestroy sends the stop broadcast.
     */
    boolean accessibilityEnabled;
    /**
     * Request codes that onActivityResult matches: 998 checks the current pattern before a new one
     * is created, 987 is passcode setup, 654 is pattern creation. The password-change screen uses
     * the literal 121.
     */
    private int reLockRequestCode = 998;
    /**
     * Static reference set in onCreate. It is used as the Context for the lock-type dialog, for a
     * toast in onActivityResult, and for the foreground-app check in the onStop timer.
     */
    public static CApplockSettingActivity instance;
    private final int passcodeRequestCode = 987;
    private final int patternRequestCode = 654;
    SensorManager sensorManager;
    /**
     * True only when the device lists at least one accelerometer. The listener is registered and
     * unregistered only while this is true.
     */
    boolean hasSensor;
    Sensor accelerometer;
    private SensorEventListener sensorListener = new FlipGestureSensorListener();
    /**
     * Armed by a face-up reading and cleared when the flip fires, so one flip opens the clock
     * screen once.
     */
    boolean flipDetected = false;
    View patternLayout, passcodeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_applock_setting);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AdManager.loadBanner((AdView) findViewById(R.id.adView));
        instance = this;
        pm = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        prefsEditor = prefs.edit();

        lockTypeText = (TextView) findViewById(R.id.textView6);
        // With no stored value this is false, so a fresh install shows the passcode rows.
        final boolean isPattern = prefs.getBoolean("isPattern", false);
        lockTypeText.setText(isPattern ? "Pattern" : "Passcode");
        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        View lockTypeRow = findViewById(R.id.rl_LockType);
        patternLayout = findViewById(R.id.llPattern);
        passcodeLayout = findViewById(R.id.llPasscode);

        patternLayout.setVisibility(isPattern ? View.VISIBLE : View.GONE);
        passcodeLayout.setVisibility(isPattern ? View.GONE : View.VISIBLE);
        View changePatternRow = findViewById(R.id.rl_changePattern);
        View lockThemesRow = findViewById(R.id.rl_lock_themes);
        soundListRow = findViewById(R.id.rl_soundlist);
        if(prefs.getBoolean("sound_flag_app",true)){
            soundListRow.setVisibility(View.VISIBLE);
        }
        else {
            soundListRow.setVisibility(View.GONE);

        }
        changePatternRow.setOnClickListener(this);
        lockTypeRow.setOnClickListener(this);

        lockThemesRow.setOnClickListener(this);
        soundListRow.setOnClickListener(this);
        // Read once here and read again in onStart each time the screen becomes visible.
        accessibilityEnabled = AccessibilityHelper.isAccessibilityEnabled(getApplicationContext());
        findViewById(R.id.rl_fakecover).setOnClickListener(this);

        findViewById(R.id.rlAccess).setOnClickListener(this);
        findViewById(R.id.rlLockNew).setOnClickListener(this);

        freezeTimeText = (TextView) findViewById(R.id.tvFreezeTime);
        immediatelyText = (TextView) findViewById(R.id.tvImmediately);
        accessibilityStatusText = (TextView) findViewById(R.id.tvAccessibility);
        accessibilityStatusText.setText(accessibilityEnabled ? "Enabled" : "Turn on Accessibility Service");

        newFakeCoverBadge = (TextView) findViewById(R.id.tvNewFakeCover);
        // The "new" badge shows until the fake cover row is first tapped. That tap stores false,
        // so the badge stays hidden on later launches.
        newFakeCoverBadge.setVisibility(prefs.getBoolean("tvNewFakeCover", true) ? View.VISIBLE : View.GONE);

        boolean isFrozen = prefs.getBoolean("isFrozen", false);


        // When not frozen, the label keeps its layout text. frozenTime is the formatted time that
        // scheduleFreeze stored.
        if (isFrozen) {
            freezeTimeText.setText("Disabled until " + prefs.getString("frozenTime", ""));
        }
        // With no stored value, re-lock defaults to "Immediately".
        immediatelyText.setText(prefs.getBoolean("immediately", true) ? "Immediately" : "After screen turns off");

        soundSwitch = (SwitchCompat)findViewById(R.id.sound_btn);
        vibSwitch = (SwitchCompat)findViewById(R.id.vib_btn);
        stealthSwitch = (SwitchCompat)findViewById(R.id.stealth_btn);
        stealthSwitch.setChecked(prefs.getBoolean("stealthMode", false));

        soundSwitch.setChecked(prefs.getBoolean("sound_flag_app", true));
        vibSwitch.setChecked(prefs.getBoolean("vib_flag_app", false));

        soundSwitch.setOnCheckedChangeListener(new SoundCheckListener());
        vibSwitch.setOnCheckedChangeListener(new VibCheckListener());
        stealthSwitch.setOnCheckedChangeListener(new StealthCheckListener());

        findViewById(R.id.rlBack).setOnClickListener(new BackRowClickListener());
        findViewById(R.id.rl_stealth).setOnClickListener(new StealthRowClickListener());
        findViewById(R.id.rlSound).setOnClickListener(new SoundRowClickListener());
        findViewById(R.id.rlVib).setOnClickListener(new VibRowClickListener());

        uninstallSwitch = (SwitchCompat)findViewById(R.id.uninstall_btn);
        uninstallSwitch.setChecked(prefs.getBoolean("uninstallProtection", false));
        lockNewSwitch = (SwitchCompat) findViewById(R.id.lock_new_btn);
        lockNewSwitch.setChecked(prefs.getBoolean("instaLock", false));
        lockNewSwitch.setOnCheckedChangeListener(new LockNewCheckListener());

        uninstallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uninstall protection needs a pattern or passcode first; without one nothing is
                // saved or toggled, and the switch goes back.
                if (!prefs.getBoolean("isSetLock", false)) {
                    Toast.makeText(CApplockSettingActivity.this, "Set Pattern or Passcode",
                            Toast.LENGTH_LONG).show();
                    buttonView.setChecked(!isChecked);
                    return;
                }
                // commit writes at once, so the flag is stored before the package installer's
                // enabled state is changed.
                prefsEditor.putBoolean("uninstallProtection", isChecked);
                prefsEditor.commit();
                PackageComponentToggler packageComponentToggler = new PackageComponentToggler(getApplicationContext());
                // The installer package name depends on the API level: one name for Marshmallow
                // (API 23) and later, another for older releases.
                String packageInstaller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "com.google.android.packageinstaller" : "com.android.packageinstaller";

                // Passes 1 when protection is switched on and 0 when it is switched off.
                packageComponentToggler.setEnabledState(packageInstaller, isChecked ? 1 : 0);
                // Keep the package installer in the running lock service's list of locked apps
                if (isChecked) {
                    // Only one in-memory list is updated, and CMyAppLockService's list is used
                    // first if it is non-null. If both lists are null, only the preference
                    // changes.
                    if (CMyAppLockService.lockedApps != null) {
                        CMyAppLockService.lockedApps.add(packageInstaller);
                    } else if (WindowChangeDetectingService.lockedApps != null) {
                        WindowChangeDetectingService.lockedApps.add(packageInstaller);
                    }
                } else if (CMyAppLockService.lockedApps != null) {
                    CMyAppLockService.lockedApps.remove(packageInstaller);
                } else if (WindowChangeDetectingService.lockedApps != null) {
                    WindowChangeDetectingService.lockedApps.remove(packageInstaller);
                }

            }
        });

        findViewById(R.id.rlFreeze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFreezeDialog();
            }
        });

        findViewById(R.id.rlRelock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRelockDialog();
            }
        });

        findViewById(R.id.rlUninstallProtection).setOnClickListener(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // getSensorList returns an empty list on devices without an accelerometer. hasSensor then
        // stays false, and accelerometer stays null and is never used.
        List<Sensor> accelSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (accelSensors.size() > 0) {
            hasSensor = true;
            accelerometer = accelSensors.get(0);
        } else {
            hasSensor = false;
        }
    }

    /**
     * Shown when accessibility is off. The Enable button marks the trip to settings and opens
     * them; cancelling the dialog only closes it.
     */
    private void showAccessibilityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("BIND ACCESSIBILITY SERVICE");
        builder.setMessage(getResources().getString(R.string.ACCESSIBILITY));
        builder.setPositiveButton("Enable", new AccessibilityEnableListener());
        builder.setOnCancelListener(new DialogCancelListener());
        builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showFreezeDialog() {
        final CharSequence[] options = new CharSequence[]{"Enable App Lock", "Disable for 1 hour", "Disable for 3 hour",
                "Disable for 6 hour", "Disable for 9 hour", "Disable for 12 hour"};
        // These values line up with options by index. Index 0 is never used as a duration because
        // FreezeDurationListener treats it as "enable". The int products fit: the largest, 12 ×
        // 3,600,000 = 43,200,000 ms, is well below 2^31. For example, "Disable for 6 hour" gives
        // 21,600,000 ms.
        final long[] freezeOptions = new long[]{0, 1 * 60 * 60 * 1000, 3 * 60 * 60 * 1000,
                6 * 60 * 60 * 1000, 9 * 60 * 60 * 1000, 12 * 60 * 60 * 1000};
        AlertDialog.Builder builder;
        // The Material alert theme is used on Lollipop and later; older releases use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("Set Time");
        builder.setItems(options, new FreezeDurationListener(freezeOptions));
        builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showRelockDialog() {
        // Index 0 stores immediately=true and index 1 stores false. The label at tvImmediately is
        // updated to match.
        final CharSequence[] options = new CharSequence[]{"Immediately", "After screen turns off"};
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("Re-Lock App");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        prefsEditor.putBoolean("immediately", true);
                        immediatelyText.setText("Immediately");
                        break;
                    case 1:
                        prefsEditor.putBoolean("immediately", false);
                        immediatelyText.setText("After screen turns off");
                        break;
                    default:
                        break;
                }
                // Commit runs for any selection, including the default branch, which changes
                // nothing.
                prefsEditor.commit();
            }
        });
        builder.create().show();
    }

    /**
     * Shown when accessibility is already on. Confirming does not turn the service off here; it
     * opens the system accessibility settings so the user can turn it off.
     */
    private void showAccessibilityHelpDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        final View view = getLayoutInflater().inflate(R.layout.c_exit_dialog, null);
        dialog.setContentView(view);

        TextView dialogText = (TextView) view.findViewById(R.id.tv_dialogText);
        // The size is converted from 10 dp to pixels and applied with COMPLEX_UNIT_PX, so it is
        // not scaled a second time.
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AccessibilityHelper.dpToPx(10.0f, getApplicationContext()));
        dialogText.setText("Disable accessibily service for app lock?");

        view.findViewById(R.id.rlExit).setOnClickListener(new AccessibilityTurnOnClickListener(dialog));
        view.findViewById(R.id.rlCancel).setOnClickListener(new DialogDismissClickListener(dialog));
        dialog.show();
    }

    /**
     * The result returns under passcodeRequestCode. On success, onActivityResult switches the
     * screen to passcode mode.
     */
    public void openPasswordSetup() {
        Intent intent = new Intent(getApplicationContext(), CSetAppPwdActivity.class);
        startActivityForResult(intent, passcodeRequestCode);
    }

    /**
     * Schedules a single RTC_WAKEUP broadcast at an absolute wall-clock time. The PendingIntent
     * has request code 1, targets AlarmReciever and uses FLAG_UPDATE_CURRENT, so a new freeze
     * replaces any earlier alarm. The cancel path in FreezeDurationListener builds the same
     * PendingIntent to remove it.
     */
    public void scheduleFreeze(long triggerTime) {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, triggerTime,
                PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent(getApplicationContext(), AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT));

        // The pattern "hh:mm aa" is 12-hour time with an AM/PM marker and no date. For example, a
        // trigger at 14:05 is stored and shown as "02:05 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
        String timeStr = sdf.format(new Date(triggerTime));
        freezeTimeText.setText("Disabled until " + timeStr);
        prefsEditor.putString("frozenTime", timeStr);
        prefsEditor.commit();
    }

    /**
     * Opens the pattern screen in create mode. The result returns under patternRequestCode.
     */
    public void openPatternSetup() {
        Intent intent = new Intent(CLockPatternActivity.ACTION_CREATE_PATTERN, null, this, CLockPatternActivity.class);
        startActivityForResult(intent, patternRequestCode);
    }

    /**
     * Reads the stored lock type each time it is called, and falls back to passcode (false) when
     * the key is unset.
     */
    public boolean isPatternMode() {
        return prefs.getBoolean("isPattern", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a password change, only failure is reported; on success nothing here changes.
        if (requestCode == 121) {
            if (resultCode != Activity.RESULT_OK)
                Toast.makeText(CApplockSettingActivity.instance, "Password did not changed ", Toast.LENGTH_LONG).show();
        } else if (requestCode == passcodeRequestCode) {
            // A new passcode sets isPattern to false and swaps the visible rows, so the screen
            // matches the stored type without being reloaded.
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Passcode has been set", Toast.LENGTH_LONG).show();
                prefsEditor.putBoolean("isPattern", false);
                prefsEditor.commit();
                lockTypeText.setText("Passcode");
                patternLayout.setVisibility(View.GONE);
                passcodeLayout.setVisibility(View.VISIBLE);
            } else Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
        } else if (requestCode == patternRequestCode) {
            // A new pattern also sets isSetLock. The uninstall-protection switch and its row both
            // check that flag before they act.
            if (resultCode == Activity.RESULT_OK) {
                prefsEditor.putBoolean("isPattern", true);
                prefsEditor.putBoolean("isSetLock", true);
                prefsEditor.commit();
                lockTypeText.setText("Pattern");
                patternLayout.setVisibility(View.VISIBLE);
                passcodeLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Pattern has been set", Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
        } else if (requestCode == reLockRequestCode) {
            // The current pattern was confirmed in compare mode, so pattern creation starts next.
            // Its result returns under patternRequestCode. If the check is cancelled or fails,
            // nothing happens.
            if (resultCode == Activity.RESULT_OK) {
                openPatternSetup();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the interstitial is then shown and the next one is
        // loaded.
        super.onBackPressed();
        AdManager.showInterstitial();
        AdManager.loadInterstitial(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int requestCode;
        // Only rows registered with this listener arrive here. The switch rows and freeze/re-lock
        // rows have their own listeners.
        switch (v.getId()) {
            case R.id.rl_fakecover:
                intent = new Intent(getApplicationContext(), CCoverActivity.class);
                startActivity(intent);
                // The first visit hides the badge and stores false, so it stays hidden on later
                // launches.
                if (this.newFakeCoverBadge.getVisibility() == View.VISIBLE) {
                    this.newFakeCoverBadge.setVisibility(View.GONE);
                    this.prefsEditor.putBoolean("tvNewFakeCover", false);
                    this.prefsEditor.commit();
                    return;
                }
                return;
            case R.id.rlAccess:
                // Uses the cached state: the help dialog when the service is on, the enable dialog
                // when it is off.
                if (accessibilityEnabled) {
                    showAccessibilityHelpDialog();
                    return;
                }
                showAccessibilityDialog();
                return;
            case R.id.rlUninstallProtection:
            case R.id.rlLockNew:
                // The uninstall row checks isSetLock, as the switch's listener does. Without a
                // lock set, the switch is not toggled. Toggling the switch fires its listener,
                // which saves the flag and changes the installer state.
                if (v.getId() == R.id.rlUninstallProtection) {
                    if (!prefs.getBoolean("isSetLock", false)) {
                        Toast.makeText(this, "Set Pattern or Passcode",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    uninstallSwitch.setChecked(!uninstallSwitch.isChecked());
                    return;
                }
                // The lock-new row only toggles its switch; LockNewCheckListener saves instaLock.
                lockNewSwitch.setChecked(!lockNewSwitch.isChecked());
                return;
            case R.id.rl_LockType:
                PermissionDialogs.showLockTypeDialog(instance);
                return;
            case R.id.rl_changePassword:
                // The isFromReset extra goes to the passcode screen; its result uses request code
                // 121, which reports only failure.
                intent = new Intent(getApplicationContext(), CSetAppPwdActivity.class);
                intent.putExtra("isFromReset", true);
                requestCode = 121;
                startActivityForResult(intent, requestCode);
                return;
            case R.id.rl_changePattern:
                // Compare mode with fromReset true asks for the current pattern. Success comes
                // back under reLockRequestCode and leads to openPatternSetup.
                intent = new Intent(CLockPatternActivity.ACTION_COMPARE_PATTERN, null, this, CLockPatternActivity.class);
                intent.putExtra("isStealthMode", false);
                intent.putExtra("fromReset", true);

                requestCode = reLockRequestCode;
                startActivityForResult(intent, requestCode);
                return;
            case R.id.rl_lock_themes:
                intent = new Intent(getApplicationContext(), CBackGroundsActivity.class);
                startActivity(intent);
                return;
            case R.id.rl_soundlist:
                intent = new Intent(getApplicationContext(), CSoundListActivity.class);
                startActivity(intent);
                return;
            default:
        }


    }

    @Override
    protected void onStart() {
        // Runs each time the screen becomes visible, including after returning from system
        // accessibility settings. The label and the stored isAccess flag stay in step with the
        // real service state.
        accessibilityEnabled = AccessibilityHelper.isAccessibilityEnabled(getApplicationContext());
        accessibilityStatusText.setText(accessibilityEnabled ? "Enabled" : "Turn on Accessibility Service");
        prefsEditor.putBoolean("isAccess", accessibilityEnabled);
        prefsEditor.commit();
        // The flag is used once: the stop broadcast goes out only when the user came back from
        // settings with the service now enabled.
        if (this.returnedFromAccessibilitySettings) {
            this.returnedFromAccessibilitySettings = false;
            if (accessibilityEnabled) {
                sendBroadcast(new Intent(AccessibilityHelper.ACTION_STOP_LOCK_SERVICE));
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Same condition as in onResume, so the listener is removed only on the path where it was
        // added.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.unregisterListener(sensorListener);
        }
        if (this.telephonyManager != null) {
            // Each stop creates a new Timer. Its task runs once, 500 ms later, on the Timer's
            // background thread.
            Timer timer = new Timer();
            // After leaving the screen, close the app's screens if another app came to the front or the screen went off
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        // The screens are closed if a call is active or another package is in
                        // front, unless the user is away in accessibility settings. Each static
                        // activity reference is null-checked before finish. An exception from
                        // these checks is printed, and the screen-off check below still runs.
                        if ((AccessibilityHelper.isCallActive(telephonyManager) || !AccessibilityHelper.getForegroundPackage(instance).equals(getPackageName())) && !CApplockSettingActivity.this.returnedFromAccessibilitySettings) {
                            if (CHomeActivity.instance != null) {
                                CHomeActivity.instance.finish();
                            }
                            if (CSettingsActivity.instance != null) {
                                CSettingsActivity.instance.finish();
                            }

                            if (CListApplicationActivity.instance != null) {
                                CListApplicationActivity.instance.finish();
                            }

                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This check is independent of the one above. When the screen is off, the
                    // clock activity starts and the same screens are closed, whether or not the
                    // accessibility flag is set.
                    if (!AccessibilityHelper.isScreenOn(pm)) {
                        startActivity(new Intent(getApplicationContext(), CClockActivity6.class));
                        if (CHomeActivity.instance != null) {
                            CHomeActivity.instance.finish();
                        }
                        if (CSettingsActivity.instance != null) {
                            CSettingsActivity.instance.finish();
                        }
                        if (CListApplicationActivity.instance != null) {
                            CListApplicationActivity.instance.finish();
                        }

                        finish();
                    }
                }
            }, 500);
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The exit animation is set before super.onPause, so it applies to this screen leaving.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registered at normal delay only when an accelerometer exists and the face-down option is
        // on. onStop unregisters it under the same condition.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The stop broadcast goes out on destroy only when the accessibility service is on.
        if (accessibilityEnabled) {
            sendBroadcast(new Intent(AccessibilityHelper.ACTION_STOP_LOCK_SERVICE));
        }
        super.onDestroy();
    }

    /**
     * Saves stealthMode whenever the switch changes, whether it was tapped directly or toggled
     * from its row.
     */
    class StealthCheckListener implements CompoundButton.OnCheckedChangeListener {
        StealthCheckListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prefsEditor.putBoolean("stealthMode", isChecked);
            prefsEditor.commit();
        }
    }

    /**
     * Toggling the switch fires StealthCheckListener, which does the save.
     */
    class StealthRowClickListener implements View.OnClickListener {
        StealthRowClickListener() {
        }

        @Override
        public void onClick(View v) {
            stealthSwitch.setChecked(!stealthSwitch.isChecked());
        }
    }

    /**
     * Saves vib_flag_app on each change.
     */
    class VibCheckListener implements CompoundButton.OnCheckedChangeListener {
        VibCheckListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prefsEditor.putBoolean("vib_flag_app", isChecked);
            prefsEditor.commit();
        }
    }

    /**
     * Toggling the switch fires VibCheckListener, which does the save.
     */
    class VibRowClickListener implements View.OnClickListener {
        VibRowClickListener() {
        }

        @Override
        public void onClick(View v) {
            vibSwitch.setChecked(!vibSwitch.isChecked());
        }
    }

    /**
     * Writes sound_flag_app and then reads it back to show or hide the sound list row. Because
     * commit is synchronous, the value read is isChecked.
     */
    class SoundCheckListener implements CompoundButton.OnCheckedChangeListener {
        SoundCheckListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prefsEditor.putBoolean("sound_flag_app", isChecked);
            prefsEditor.commit();
            if(prefs.getBoolean("sound_flag_app", true)){
                soundListRow.setVisibility(View.VISIBLE);
            }
            else{
                soundListRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves instaLock on each change.
     */
    class LockNewCheckListener implements CompoundButton.OnCheckedChangeListener {
        LockNewCheckListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prefsEditor.putBoolean("instaLock", isChecked);
            prefsEditor.commit();
        }
    }

    /**
     * setChecked fires SoundCheckListener, which has already saved the flag and set the row.
     * Reading the flag here gives the same visibility again.
     */
    class SoundRowClickListener implements View.OnClickListener {
        SoundRowClickListener() {
        }

        @Override
        public void onClick(View v) {
            soundSwitch.setChecked(!soundSwitch.isChecked());
            if(prefs.getBoolean("sound_flag_app",true)){
                soundListRow.setVisibility(View.VISIBLE);
            }
            else{
                soundListRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the same path as the hardware back key, including the interstitial.
     */
    class BackRowClickListener implements View.OnClickListener {
        BackRowClickListener() {
        }

        @Override
        public void onClick(View v) {
        	onBackPressed();
        }
    }

    /**
     * Receives the duration array from showFreezeDialog and uses the tapped index to pick from it.
     */
    class FreezeDurationListener implements DialogInterface.OnClickListener {
        private final long[] freezeDurations;

        FreezeDurationListener(long[] freezeDurations) {
            this.freezeDurations = freezeDurations;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A nonzero index freezes the lock. For example, index 1 schedules the alarm at now +
            // 3,600,000 ms. It then stores startApplock=false and isFrozen=true and broadcasts a
            // stop to the lock service.
            if (which != 0) {
                scheduleFreeze(System.currentTimeMillis() + this.freezeDurations[which]);
                prefsEditor.putBoolean("startApplock", false);
                prefsEditor.putBoolean("isFrozen", true);
                prefsEditor.commit();
                sendBroadcast(new Intent(AccessibilityHelper.ACTION_STOP_LOCK_SERVICE));
            } else {
                // Rebuilds the same PendingIntent scheduleFreeze used (request code 1,
                // AlarmReciever), so both the intent and the pending alarm can be cancelled.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent(getApplicationContext(), AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent.cancel();
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                freezeTimeText.setText("App Lock Enabled");
                prefsEditor.putBoolean("startApplock", true);
                prefsEditor.putBoolean("isFrozen", false);
                prefsEditor.commit();
                // With accessibility on, only the flags are saved. Otherwise the lock service is
                // started and the start broadcast is sent.
                if (accessibilityEnabled) {
                    return;
                }
                startService(new Intent(getApplicationContext(), CMyAppLockService.class));
                sendBroadcast(new Intent(AccessibilityHelper.ACTION_START_LOCK_SERVICE));
            }
        }
    }

    /**
     * Sets returnedFromAccessibilitySettings before opening settings. The onStop timer then leaves
     * the app's screens open while the user is there, and onStart can send the stop broadcast on
     * return.
     */
    class AccessibilityEnableListener implements DialogInterface.OnClickListener {
        AccessibilityEnableListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            CApplockSettingActivity.this.returnedFromAccessibilitySettings = true;
            startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
            Toast.makeText(getApplicationContext(), "Tap on " + getResources().getString(R.string.app_name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing; cancelling only closes the dialog.
     */
    class DialogCancelListener implements DialogInterface.OnCancelListener {
        DialogCancelListener() {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    /**
     * Does the same as AccessibilityEnableListener, but from the help dialog, and closes that
     * dialog after settings open.
     */
    class AccessibilityTurnOnClickListener implements View.OnClickListener {
        private final Dialog dialog;

        AccessibilityTurnOnClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            CApplockSettingActivity.this.returnedFromAccessibilitySettings = true;
            startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
            Toast.makeText(getApplicationContext(), "Turn on " + getResources().getString(R.string.app_name), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }
    }

    /**
     * Closes the help dialog without changing anything.
     */
    class DialogDismissClickListener implements View.OnClickListener {
        private final Dialog dialog;

        DialogDismissClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    class FlipGestureSensorListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }


        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // values[2] is acceleration along the screen's z axis in m/s². Gravity gives about
            // +9.8 with the device face up and about -9.8 face down.
            float z = sensorEvent.values[2];
            Log.i("z_value", z + "");
            // Face up arms the gesture; turning the device face down then opens the clock cover
            if (z >= 0) {
                flipDetected = true;
            } else {
                // The face-down option is checked again on every event, as well as when the
                // listener is registered.
                if (z <= -8 && PrefsHelper.isFaceDown(getApplicationContext())) {
                    if (flipDetected) {
                        flipDetected = false;
                        Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                        // NEW_TASK with CLEAR_TASK clears the task, so the clock screen becomes
                        // its only activity; this screen is then finished.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            }

        }
    }
}
