/*
 * Hosts the lock-screen preference fragment under a toolbar with a back arrow and a banner ad.
 * When a preference asks to open a sub-screen, it swaps in a new LockscreenSettingsFragment. While
 * the face-down option in PrefsHelper is on, it also watches the first accelerometer. setupSensor
 * registers FaceDownListener from both onCreate and onResume, and onStop removes it. The listener
 * and the activity share wasFaceUp, so turning the phone face down moves to CClockActivity6 only
 * after a face-up reading has been seen since the last trigger.
 */
package com.belnorex.privacyvault.settings;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.AdManager;
import com.belnorex.privacyvault.CClockActivity6;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.List;

@SuppressLint("NewApi")
public class CLockscreenSettingsActivity extends AppCompatActivity implements PreferenceFragment.OnPreferenceStartFragmentCallback {


    Toolbar toolbar;
    SensorManager sensorManager;
    /**
     * Set by setupSensor: true only when at least one accelerometer exists, in which case sensor
     * holds the first one; otherwise sensor stays null.
     */
    boolean hasSensor;
    Sensor sensor;
    private SensorEventListener sensorListener = new FaceDownListener();
    /**
     * Set to true by any reading with z >= 0 and back to false when the face-down action fires, so
     * the phone must come face up again before a second trigger.
     */
    boolean wasFaceUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_lockscreen_settings);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdManager.loadBanner(mAdView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_lockscreen_settings);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        setupSensor();

        // Only on a fresh start; after recreation the framework restores the attached fragment
        // itself, and committing another here would stack a duplicate over it.
        if (savedInstanceState == null) {
            Fragment fragment = getFragmentManager().findFragmentByTag("my_lockscreen_preference_fragment");
            if (fragment == null) {
                fragment = new LockscreenSettingsFragment();
            }
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment, "my_lockscreen_preference_fragment");
            transaction.commit();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs when a preference requests a sub-screen. A new LockscreenSettingsFragment gets the
     * preference key in its arguments and replaces the current one. The transaction goes on the
     * back stack under that key, so Back returns to the previous screen. Returning true tells the
     * caller the request was handled.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        PreferenceFragment frag = new LockscreenSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", pref.getKey());
        frag.setArguments(bundle);

        ft.replace(R.id.content_frame, frag, pref.getKey());
        ft.addToBackStack(pref.getKey());

        ft.commit();

        return true;
    }


    /**
     * Registers the listener only when an accelerometer exists and PrefsHelper.isFaceDown is set;
     * with no accelerometer, hasSensor stays false and nothing is registered. Because onResume
     * calls it too, it runs again each time the screen comes back.
     */
    public void setupSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            hasSensor = true;
            sensor = sensors.get(0);
        } else {
            hasSensor = false;
        }
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    // Opens the clock screen when the device is turned face down after having been face up.
    class FaceDownListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is the z axis. Lying flat screen up reads about +9.8, which sets
            // wasFaceUp. Flat screen down reads about -9.8, which passes the -8 bound. A tilt
            // giving -5 falls between the two branches and changes nothing.
            float z = event.values[2];
            Log.i("z_value", z + "");
            if (z >= 0) {
                wasFaceUp = true;
            } else if (z <= -8 && PrefsHelper.isFaceDown(getApplicationContext()) && wasFaceUp) {
                wasFaceUp = false;

                Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                // NEW_TASK with CLEAR_TASK clears the task the clock screen starts in, so Back
                // from it does not lead into these settings; finish() ends this screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        setupSensor();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The face-down option may have been turned off on this screen since the listener was
        // added, so it is removed whenever a sensor exists.
        if (hasSensor) {
            sensorManager.unregisterListener(sensorListener);
        }
    }


}
