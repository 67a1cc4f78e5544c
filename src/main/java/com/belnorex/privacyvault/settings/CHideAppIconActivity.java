/*
 * Lets the user hide or show the app's launcher entry by enabling or disabling one of six launcher
 * components, chosen by StoragePaths.launcherIcon, which onCreate loads from the "isFirstLauncher"
 * preference. A switch and its surrounding row both drive that change and record it through
 * PrefsHelper.setHideAppIcon, while the status text mirrors the switch. A note dialog lists the
 * accessibility and, for some vendors, auto-start permissions the feature relies on, and onStart
 * records whether accessibility is on. When face-down is enabled and an accelerometer exists, a
 * sensor listener registered in onResume and removed in onStop opens CClockActivity6 once the
 * phone turns from face up to face down. A dial button opens the dialer only while the icon is
 * hidden.
 */
package com.belnorex.privacyvault.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.AdManager;
import com.belnorex.privacyvault.CClockActivity6;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.StoragePaths;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.List;

import lorravio.applock.AccessibilityHelper;

/**
 * View and sensor fields are assigned in onCreate and read by the inner listener classes, so none
 * of those listeners can do useful work before onCreate has run.
 */
public class CHideAppIconActivity extends android.support.v7.app.AppCompatActivity {
    RelativeLayout switchLayout, hintLayout;
    TextView statusText;
    SwitchCompat hideIconSwitch;
    SensorManager sensorManager;
    Sensor sensor;
    Toolbar toolbar;
    ImageButton manageSpaceButton, dialButton;
    boolean hasSensor;
    SharedPreferences prefs;
    /**
     * Static so the neutral button inside the static showHideNoteDialog can reach it; it is
     * assigned in onCreate, so "Ok Got it" needs an instance created first. Each new instance
     * replaces it with an editor for the same default preferences.
     */
    static SharedPreferences.Editor editor;
    /**
     * Arms the face-down trigger: set by any reading with z at or above zero and cleared when the
     * trigger fires, so one turn-over launches once rather than on every face-down sample.
     */
    boolean wasFaceUp = false;
    /**
     * Result of the accessibility check made in onStart, also persisted under "isAccess".
     */
    public boolean accessGranted = false;
    /**
     * One listener instance is kept so the unregisterListener call in onStop removes the same
     * object that onResume registered.
     */
    private SensorEventListener sensorListener = new SensorListener();


    /**
     * Builds a non-cancelable note whose text grows in steps: the app_hide_note string, an
     * accessibility hint when that service is off, a device-specific auto-start paragraph when
     * PrefsHelper.isSpecialVendor holds, then a closing line. The neutral button writes through
     * the static editor field rather than the editor argument.
     */
    public static void showHideNoteDialog(final Activity activity, SharedPreferences.Editor editor) {
        final AlertDialog noteDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
        noteDialog.setTitle("Welcome! Read carefully.");
        noteDialog.setIcon(R.drawable.warning_icon);
        String msg = activity.getResources().getString(R.string.app_hide_note);
        // The hint is appended with no separator, so it continues directly after the last
        // character of the base string.
        if (!AccessibilityHelper.isAccessibilityEnabled(activity.getApplicationContext())) {
            msg = msg + "Click on accessibilty button to allow it.";

        }
        if (PrefsHelper.isSpecialVendor()) {
            // Two line separators leave a blank line between paragraphs, and Build.MANUFACTURER
            // puts the device maker's name into the sentence.
            msg = (msg + System.getProperty("line.separator") + System.getProperty("line.separator") + "2. your " + Build.MANUFACTURER + " Device also need auto start permission for hide app icon otherwise unhide app icon functionality not work properly.it allow from app setting.");

        }
        msg = (msg + System.getProperty("line.separator") + System.getProperty("line.separator") + " IF YOU ALLOW ABOVE PERMISSION THEN IGNORE IT.");
        noteDialog.setMessage(msg);
        // Back presses and outside taps do not close the dialog; only one of its buttons does.
        noteDialog.setCancelable(false);

        // The positive button exists only when accessibility is off. Otherwise the dialog
        // shows just Cancel and "Ok Got it".
        if (!AccessibilityHelper.isAccessibilityEnabled(activity.getApplicationContext())) {
            noteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Accessibility", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the system accessibility settings list; the long toast names the entry
                    // to pick, taken from the app_name string.
                    Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                    activity.startActivity(intent);
                    Toast.makeText(activity.getApplicationContext(), "Tap on " + activity.getResources().getString(R.string.app_name), Toast.LENGTH_LONG).show();
                    noteDialog.dismiss();
                }
            });
        }
        // Cancel records nothing, so onCreate shows the note again the next time this screen
        // opens.
        noteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                noteDialog.dismiss();
            }
        });
        // The neutral button records "hideinfoshow" so onCreate stops showing the note
        // automatically. The menu entry can still open it.
        noteDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok Got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // commit writes synchronously, so the flag is on disk before the dialog closes.
                CHideAppIconActivity.editor.putBoolean("hideinfoshow", true);
                CHideAppIconActivity.editor.commit();
                noteDialog.dismiss();
            }
        });

        // If show throws, the user is sent to CClockActivity6 in a new task with CLEAR_TOP and
        // told about it by a toast; a failure there is swallowed, so no exception reaches the
        // caller.
        try {
            noteDialog.show();
        } catch (Exception e) {
            try {
                Intent intent = new Intent(activity, CClockActivity6.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                Toast.makeText(activity, "Unexpected Exit occured", Toast.LENGTH_LONG).show();
            } catch (Exception exception) {
            }
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.c_activity_hide_app_icon);
        toolbar = (Toolbar) findViewById(R.id.toolbar);


        AdManager.loadBanner((AdView) findViewById(R.id.adView));

        // Default preferences hold hideinfoshow, isFirstLauncher and isAccess, and back the static
        // editor used by the dialog.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        toolbar.setTitle(R.string.activity_hideappicon);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);


        switchLayout = (RelativeLayout) findViewById(R.id.btn_hideicon_switch);
        hintLayout = (RelativeLayout) findViewById(R.id.lout_vaultdroid_hint_hideicon);


        hideIconSwitch = (SwitchCompat) findViewById(R.id.switch_hideicon);
        statusText = (TextView) findViewById(R.id.txt_hideicon);
        manageSpaceButton = (ImageButton) findViewById(R.id.btn_trynow_managespace);
        dialButton = (ImageButton) findViewById(R.id.btn_trynow_dialcode);
        // The blink animation is started once on the hint row when the screen is created.
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.blink);
        hintLayout.startAnimation(anim);


        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only the first accelerometer is used; with none, hasSensor stays false and both onResume
        // and onStop skip the listener entirely.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            hasSensor = true;
            sensor = sensors.get(0);
        } else {
            hasSensor = false;
        }


        // The switch is set from the stored flag before any listener is attached, so this initial
        // setChecked fires no listener and changes no component.
        if (PrefsHelper.isHideAppIcon(getApplicationContext())) {
            hideIconSwitch.setChecked(true);
            statusText.setText("Enabled");
        } else {
            hideIconSwitch.setChecked(false);
            statusText.setText("Disabled");

        }


        // Both the switch and the row around it change the state; the row's listener flips the
        // switch itself, which then also reaches this listener.
        hideIconSwitch.setOnCheckedChangeListener(new CheckedChangeListener());
        switchLayout.setOnClickListener(new IconToggleClickListener());
        manageSpaceButton.setOnClickListener(new AppSettingsClickListener());
        dialButton.setOnClickListener(new DialClickListener());


        // Selects which of the six launcher components the listeners act on; with no stored value
        // the first is used. It is set before onCreate returns, so before any click can reach the
        // listeners.
        StoragePaths.launcherIcon = prefs.getInt("isFirstLauncher", 1);


        // Shown automatically until hideinfoshow has been stored as true.
        if (!prefs.getBoolean("hideinfoshow", false)) {
            showHideNoteDialog(this, editor);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hide, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; the info item reopens the note even after it has been
        // acknowledged.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_hide_info:
                showHideNoteDialog(this, editor);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only when face-down is enabled and an accelerometer exists.
        if (!PrefsHelper.isFaceDown(getApplicationContext()) || !hasSensor) {
            return;
        }
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rechecked on every start, so returning from the accessibility settings opened by the
        // dialog refreshes the flag and, when the service is on, sends ACTION_STOP_LOCK_SERVICE.
        accessGranted = AccessibilityHelper.isAccessibilityEnabled(getApplicationContext());
        editor.putBoolean("isAccess", accessGranted).commit();
        if (accessGranted) {
            Intent intent = new Intent(AccessibilityHelper.ACTION_STOP_LOCK_SERVICE);
            sendBroadcast(intent);

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the test in onResume so the listener is unregistered under the same conditions
        // it was registered.
        if (!PrefsHelper.isFaceDown(getApplicationContext()) || !hasSensor) {
            return;
        }
        sensorManager.unregisterListener(sensorListener);
    }


    /**
     * Unchecked stores hide as false and sets the chosen launcher component ENABLED; checked
     * stores hide as true and sets it DISABLED, which takes that entry out of the launcher. Only
     * launcherIcon values 1 to 6 have a branch; any other value changes the status text but
     * neither the preference nor a component.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {


        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (!isChecked) {

                statusText.setText("Disabled");
                if (StoragePaths.launcherIcon == 1) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                    PackageManager p = getPackageManager();
                    // The component name is the package name, a dot and a class name from a string
                    // resource, one resource per launcherIcon value; for example launcherIcon 2
                    // uses call_MainLauncher_icon2. DONT_KILL_APP keeps the process running while
                    // the component state changes.
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);

                } else if (StoragePaths.launcherIcon == 2) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 3) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 4) {

                    PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 5) {

                    PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else {
                    if (StoragePaths.launcherIcon == 6) {
                        PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                        PackageManager p = getPackageManager();
                        ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }

                }
            } else {

                statusText.setText("Enabled");
                if (StoragePaths.launcherIcon == 1) {

                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                    // DISABLED is what removes the entry; the unchecked branch sets ENABLED
                    // explicitly rather than returning to the manifest default.
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);

                } else if (StoragePaths.launcherIcon == 2) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 3) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 4) {

                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 5) {

                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 6) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }

            }
        }
    }

    /**
     * A row click flips the switch, then repeats the same preference and component update as
     * CheckedChangeListener. Since setChecked on a changed state fires that listener too, each
     * click applies the update twice with identical values, ending in the same state.
     */
    class IconToggleClickListener implements View.OnClickListener {


        @Override
        public void onClick(View view) {

            if (hideIconSwitch.isChecked()) {
                // Fires CheckedChangeListener, which finishes before the lines below run.
                hideIconSwitch.setChecked(false);


                statusText.setText("Disabled");
                if (StoragePaths.launcherIcon == 1) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);

                } else if (StoragePaths.launcherIcon == 2) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 3) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 4) {

                    PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 5) {

                    PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else {
                    if (StoragePaths.launcherIcon == 6) {
                        PrefsHelper.setHideAppIcon(getApplicationContext(), false);
                        PackageManager p = getPackageManager();
                        ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                }
            } else {


                // Likewise fires CheckedChangeListener with isChecked true before the hide steps
                // below run again.
                hideIconSwitch.setChecked(true);


                statusText.setText("Enabled");
                if (StoragePaths.launcherIcon == 1) {

                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);

                } else if (StoragePaths.launcherIcon == 2) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 3) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 4) {

                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 5) {

                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                } else if (StoragePaths.launcherIcon == 6) {
                    PrefsHelper.setHideAppIcon(getApplicationContext(), true);
                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName(CHideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }

            }
        }
    }

    /**
     * Opens this app's system details page through a "package:" URI built from the package name,
     * where per-app permissions such as the auto-start setting mentioned in the note can be
     * granted.
     */
    class AppSettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", CHideAppIconActivity.this.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }

    }

    /**
     * Decides from the stored hide flag, not the switch view; with hiding off it only shows a
     * toast. ACTION_DIAL with no data opens the dialer with an empty number.
     */
    class DialClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (PrefsHelper.isHideAppIcon(getApplicationContext())) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                startActivity(callIntent);
            } else {
                Toast.makeText(CHideAppIconActivity.this, "Please Enable Hide App Icon Functionality!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives readings only between onResume and onStop, and only when face-down is enabled and
     * an accelerometer was found.
     */
    class SensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is acceleration along the axis out of the screen in m/s², about +9.8 when
            // the phone lies flat face up and about -9.8 when flat face down.
            float z = event.values[2];
            Log.i("z_value", "" + z);
            // Any reading at or above zero arms the trigger, even one close to zero from a phone
            // held upright.
            if (z >= 0.0f) {
                wasFaceUp = true;
            } else {
                // Fires only when armed, when z is -8 or lower and when face-down is still
                // enabled. Trace: 9.7 arms, -9.5 launches and disarms, and a later -9.6 does
                // nothing until z returns to 0 or above. Readings between -8 and 0 change nothing.
                if (z <= -8.0f && PrefsHelper.isFaceDown(getApplicationContext()) &&
                        wasFaceUp) {
                    wasFaceUp = false;
                    Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                    // NEW_TASK with CLEAR_TASK replaces the whole existing task with
                    // CClockActivity6, and finish closes this screen as well.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
}
