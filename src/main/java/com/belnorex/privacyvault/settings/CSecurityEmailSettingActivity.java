/*
 * Shows the security email settings layout under a toolbar with a back arrow, and carries the same
 * face-down behaviour as the other settings screens. onCreate looks up the first accelerometer
 * once. onResume registers FaceDownListener only when PrefsHelper.isFaceDown is set and a sensor
 * exists, and onStop unregisters it under the same test. The listener shares wasFaceUp with the
 * activity, so a flip fires once and then needs a face-up reading to re-arm.
 */
package com.belnorex.privacyvault.settings;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.belnorex.privacyvault.CClockActivity6;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.List;

public class CSecurityEmailSettingActivity extends AppCompatActivity {


    Toolbar toolbar;
    SensorManager sensorManager;
    Sensor sensor;
    private SensorEventListener sensorListener = new FaceDownListener();

    boolean hasSensor;
    int tapCount = 0;
    int flipCount = 0;
    boolean wasFaceUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_security_email_setting);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_securityemail);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);


        // hasSensor is decided once here; with an empty list, sensor stays null and both onResume
        // and onStop skip the sensor manager.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            hasSensor = true;
            sensor = sensors.get(0);
        } else {
            hasSensor = false;
        }

    }


    /**
     * The up arrow finishes the activity, yet the item still goes on to the default handling,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed only when the option is on at the moment the screen stops, using
        // the same test onResume used to add it.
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
            // A reading of exactly 0.0 counts as face up. Only z at or below -8, with the option
            // still on and a prior face-up reading, opens CClockActivity6. It also clears
            // wasFaceUp, so the next trigger needs the phone face up again.
            float z = event.values[2];
            Log.i("z_value", z + "");
            if (z >= 0) {
                wasFaceUp = true;
            } else if (z <= -8 && PrefsHelper.isFaceDown(getApplicationContext()) && wasFaceUp) {
                wasFaceUp = false;

                Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }

    }
}
