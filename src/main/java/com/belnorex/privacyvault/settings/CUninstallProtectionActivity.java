/*
 * Lets the user turn the app's device-admin registration for CMyDevicePolicyReceiver on and off,
 * through a switch and a clickable row, with a text showing Enabled or Disabled. Turning it on
 * goes through an instruction dialog and then the system's add-device-admin screen; turning it off
 * calls removeActiveAdmin directly. onActivityResult re-reads the real admin state rather than
 * trusting the switch, since the user can decline on the system screen. The same face-down
 * accelerometer listener as the other settings screens runs between onResume and onStop.
 */
package com.belnorex.privacyvault.settings;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.AdManager;
import com.belnorex.privacyvault.CClockActivity6;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.contacts.PrefsHelper;
import com.belnorex.privacyvault.receiver.CMyDevicePolicyReceiver;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class CUninstallProtectionActivity extends AppCompatActivity {

    SwitchCompat protectionSwitch;
    RelativeLayout toggleRow;
    TextView statusText;
    Toolbar toolbar;

    boolean hasSensor;
    Sensor sensor;

    SensorManager sensorManager;
    private SensorEventListener sensorListener = new FaceDownListener();
    boolean wasFaceUp = false;

    DevicePolicyManager devicePolicyManager;
    /**
     * Names CMyDevicePolicyReceiver; each isAdminActive, add and remove call in this screen
     * targets this component.
     */
    ComponentName adminComponent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_uninstall_protection);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdManager.loadBanner(mAdView);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_uninstall_protection);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);



        toggleRow = (RelativeLayout) findViewById(R.id.btn_uninstall_protection_switch);
        protectionSwitch = (SwitchCompat) findViewById(R.id.switch_uninstall_protection);
        statusText = (TextView) findViewById(R.id.txt_uninstall_protection);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            hasSensor = true;
            sensor = sensors.get(0);
        } else {
            hasSensor = false;
        }

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, CMyDevicePolicyReceiver.class);

        // The initial state is applied before the listeners are attached below, so this setChecked
        // neither opens the dialog nor removes the admin.
        if (isAdminActive()) {
            protectionSwitch.setChecked(true);
            statusText.setText("Enabled");
        } else {
            protectionSwitch.setChecked(false);
            statusText.setText("Disabled");
        }

        protectionSwitch.setOnCheckedChangeListener(new CheckedChangeListener());
        toggleRow.setOnClickListener(new ToggleClickListener());

        

    }

    /**
     * Fires on every change of the switch, whether from the user or from code. Checking only opens
     * the instruction dialog. The admin becomes active once the system screen started from its
     * positive button is accepted, and onActivityResult then syncs the switch.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                // cancelable(false) keeps Back and outside touches from closing the dialog, so it
                // is left through its buttons, each of which either starts the request or unchecks
                // the switch.
                new com.e.b.a.b_2.StyledDialogBuilder(CUninstallProtectionActivity.this)
                        .title("Instruction")
                        .cancelable(false)
                        .autoDismiss(true)
                        .content(getResources().getString(R.string.device_admin_description))
                        .positiveText("I Know")
                        .negativeText("Cancel")
                        .style(com.e.b.a.a.HeaderStyle.HEADER_WITH_TITLE)
                        .headerColor(R.color.colorAccent)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description));
                                // Request code 1 brings the outcome to onActivityResult, which
                                // ignores both the code and resultCode and just re-reads
                                // isAdminActive.
                                startActivityForResult(intent, 1);
                                dialog.dismiss();
                                dialog.cancel();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                protectionSwitch.setChecked(false);
                                dialog.dismiss();
                                dialog.cancel();

                            }
                        })
                        .show();
            } else {
                // Also reached from a programmatic setChecked(false), such as the dialog's
                // Cancel.
                devicePolicyManager.removeActiveAdmin(adminComponent);
                statusText.setText("Disabled");
            }
        }

    }

    /**
     * Acts on the switch's current state. When it is checked, the admin is removed, and
     * setChecked(false) then also runs CheckedChangeListener's unchecked branch, repeating the
     * remove and the text update. When it is unchecked, the dialog opens without touching the
     * switch, which changes only when onActivityResult syncs it.
     */
    class ToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (protectionSwitch.isChecked()) {
                devicePolicyManager.removeActiveAdmin(adminComponent);
                protectionSwitch.setChecked(false);
                statusText.setText("Disabled");
            } else {
                new com.e.b.a.b_2.StyledDialogBuilder(CUninstallProtectionActivity.this)
                        .title("Instruction")
                        .cancelable(false)
                        .content(getResources().getString(R.string.device_admin_description))
                        .positiveText("I Know")
                        .negativeText("Cancel")
                        .style(com.e.b.a.a.HeaderStyle.HEADER_WITH_TITLE)
                        .autoDismiss(true)
                        .headerColor(R.color.colorAccent)
                        .onPositive(new AddAdminCallback())
                        .onNegative(new CancelAdminCallback())
                        .show();


            }

        }


        /**
         * Builds the same ACTION_ADD_DEVICE_ADMIN request as the switch's dialog: the component to
         * activate plus the explanation text that the system screen shows.
         */
        class AddAdminCallback implements MaterialDialog.SingleButtonCallback {

            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description));
                startActivityForResult(intent, 1);

                dialog.dismiss();
                dialog.cancel();
            }
        }

        /**
         * On this path the switch is already unchecked, so setChecked(false) changes nothing and,
         * since CompoundButton only notifies on a real change, does not fire
         * CheckedChangeListener.
         */
        class CancelAdminCallback implements MaterialDialog.SingleButtonCallback {

            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                protectionSwitch.setChecked(false);
                dialog.dismiss();
                dialog.cancel();
            }
        }
    }



    /**
     * Re-syncs the switch and text from the actual admin state. The listener is detached
     * meanwhile: after a grant through the row, setChecked(true) would otherwise show the
     * instruction dialog again, and its Cancel would remove the admin just granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        protectionSwitch.setOnCheckedChangeListener(null);
        if (isAdminActive()) {
            protectionSwitch.setChecked(true);
            statusText.setText("Enabled");
        } else {
            protectionSwitch.setChecked(false);
            statusText.setText("Disabled");
        }
        protectionSwitch.setOnCheckedChangeListener(new CheckedChangeListener());
    }

    /**
     * Queries DevicePolicyManager on every call instead of caching, so callers see the current
     * grant state, including changes made outside this screen.
     */
    private boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * The up arrow goes through onBackPressed, so it closes the screen just as Back does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registration here and removal in onStop each read isFaceDown at the time of the call.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    // Opens the clock screen when the device is turned face down after having been face up.
    class FaceDownListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Same thresholds as the other settings screens. For example, z = 9.8 arms wasFaceUp;
            // z = -9.8 with the option on fires; z = -3 does neither.
            float z = event.values[2];
            Log.i("z_value", z + "");
            if (z >= 0) {
                wasFaceUp = true;
            } else if (z <= -8 && PrefsHelper.isFaceDown(getApplicationContext()) && wasFaceUp) {
                wasFaceUp = false;

                Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                // The clock screen starts in a cleared task, and this activity finishes right
                // after.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

            }

        }
    }

}
