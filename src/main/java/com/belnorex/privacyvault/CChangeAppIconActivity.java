/*
 * Lets the user pick one of six launcher icons and keeps that choice across launches. Each tile's
 * click handler builds the full component name of its icon plus the names of the other five,
 * passes them to AppIconSwitcher, moves the tick mark, and saves the choice as 1 to 6 under
 * "isFirstLauncher". It also mirrors that value in StoragePaths.launcherIcon. onCreate reads the
 * saved value (default 1) to restore the tick. When the face-down preference is on and the device
 * has an accelerometer, a z-axis listener runs between onResume and onStop. Flipping the phone
 * from face up to face down then opens CClockActivity6 in a fresh task and closes this screen.
 */
package com.belnorex.privacyvault;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class CChangeAppIconActivity extends AppCompatActivity {

    Toolbar toolbar;
    FrameLayout iconFrame0;
    FrameLayout iconFrame1;
    FrameLayout iconFrame2;
    FrameLayout iconFrame3;
    FrameLayout iconFrame4;
    FrameLayout iconFrame5;
    ImageView tickIcon0;
    ImageView tickIcon1;
    ImageView tickIcon2;
    ImageView tickIcon3;
    ImageView tickIcon4;
    ImageView tickIcon5;
    /**
     * Replaced with a new list in every click handler; holds the five component names that were
     * not chosen, each exactly once.
     */
    List<String> otherComponents;
    /**
     * Full component name of the chosen icon, built as the pack_name string, a dot, then that
     * icon's resource string.
     */
    String componentName;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    SensorManager sensorManager;
    /**
     * Set once in onCreate; it gates both registering and unregistering, so the listener is never
     * attached when accelerometer is null.
     */
    boolean hasSensor;
    Sensor accelerometer;
    /**
     * A single instance is kept so that unregisterListener in onStop removes the same object that
     * onResume registered.
     */
    private SensorEventListener sensorListener = new ZAxisFlipListener();
    /**
     * Shared state across sensor callbacks that arms the flip trigger: it becomes true only when z
     * is at least 0 and is cleared when the clock screen is launched.
     */
    boolean wasFaceUp = false;

    /**
     * Hides all six ticks before showing the given one, so among the six only the passed view
     * stays visible whatever was shown before.
     */
    public void showTick(ImageView tick) {
        tickIcon0.setVisibility(View.GONE);
        tickIcon1.setVisibility(View.GONE);
        tickIcon2.setVisibility(View.GONE);
        tickIcon3.setVisibility(View.GONE);
        tickIcon4.setVisibility(View.GONE);
        tickIcon5.setVisibility(View.GONE);

        tick.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the chosen component, the other components and this app's package name to
     * AppIconSwitcher's builder, then calls applyIconChoice on the result; what is done with the
     * components is decided in AppIconSwitcher.
     */
    public void changeIcon(String whichComponent, List<String> otherComps) {
        AppIconSwitcher.AppIconSwitcherBuilder builder = new AppIconSwitcher.AppIconSwitcherBuilder(CChangeAppIconActivity.this)
                .setMainComponent(whichComponent).setComponentNames(otherComps).setPackageName(this.getPackageName());
        builder.build().applyIconChoice();
    }

    boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_change_appicon);

        // Loads the banner ad through AdManager; it does not affect the icon logic below.
        AdView adView = (AdView) findViewById(R.id.adView);
        AdManager.loadBanner(adView);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_change_appicon);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        isActive = true;
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // getting sensor stuff for face down lock
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Takes the first accelerometer reported; an empty list leaves accelerometer null and
        // hasSensor false, which turns off the face-down feature on this screen.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if ((sensors.size() > 0)) {
            hasSensor = true;
            accelerometer = sensors.get(0);
        } else {
            hasSensor = false;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is reused by all six click handlers, and each handler commits its own write
        // immediately.
        prefsEditor = prefs.edit();

        iconFrame0 = (FrameLayout) findViewById(R.id.flIcon0);
        iconFrame1 = (FrameLayout) findViewById(R.id.flIcon1);
        iconFrame2 = (FrameLayout) findViewById(R.id.flIcon2);
        iconFrame3 = (FrameLayout) findViewById(R.id.flIcon3);
        iconFrame4 = (FrameLayout) findViewById(R.id.flIcon4);
        iconFrame5 = (FrameLayout) findViewById(R.id.flIcon5);

        tickIcon0 = (ImageView) findViewById(R.id.ivTick0);
        tickIcon1 = (ImageView) findViewById(R.id.ivTick1);
        tickIcon2 = (ImageView) findViewById(R.id.ivTick2);
        tickIcon3 = (ImageView) findViewById(R.id.ivTick3);
        tickIcon4 = (ImageView) findViewById(R.id.ivTick4);
        tickIcon5 = (ImageView) findViewById(R.id.ivTick5);

        // Maps the stored value to a tick index of value minus one, so a stored 4 shows tickIcon3.
        // When nothing is stored, the default of 1 ticks the first icon. A value outside 1 to 6
        // matches no branch, and the ticks keep whatever visibility the layout gave them.
        if (prefs.getInt("isFirstLauncher", 1) == 1) {
            showTick(tickIcon0);
        } else if (prefs.getInt("isFirstLauncher", 1) == 2) {
            showTick(tickIcon1);
        } else if (prefs.getInt("isFirstLauncher", 1) == 3) {
            showTick(tickIcon2);
        } else if (prefs.getInt("isFirstLauncher", 1) == 4) {
            showTick(tickIcon3);
        } else if (prefs.getInt("isFirstLauncher", 1) == 5) {
            showTick(tickIcon4);
        } else if (prefs.getInt("isFirstLauncher", 1) == 6) {
            showTick(tickIcon5);
        }

        // Copies the stored choice (default 1) into the static field; each handler below sets it
        // to the same number it saves, so the two stay equal.
        StoragePaths.launcherIcon = prefs.getInt("isFirstLauncher", 1);

        // First tile: icon1 becomes the main component and icons 2 to 6 are passed as the others;
        // the static field and the saved value are both 1.
        iconFrame0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoragePaths.launcherIcon = 1;

                otherComponents = new ArrayList<>();
                // Every name concatenates the pack_name resource, a dot and the icon's resource
                // string, so both resources must together form a real component class name.
                componentName = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1);
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                // The icon switch runs first; the tick, the toast and the saved preference are
                // updated only after changeIcon returns without throwing.
                changeIcon(componentName, otherComponents);
                showTick(tickIcon0);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();

                // commit writes synchronously, so the next onCreate reads 1 and ticks this tile
                // again.
                prefsEditor.putInt("isFirstLauncher", 1);
                prefsEditor.commit();
            }
        });

        // Second tile: icon2 is the main component with 3, 1, 4, 5 and 6 as the others; the list
        // order differs between handlers, but the set is always the five unchosen icons. Saved
        // value 2.
        iconFrame1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoragePaths.launcherIcon = 2;

                otherComponents = new ArrayList<>();
                componentName = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2);
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                changeIcon(componentName, otherComponents);
                showTick(tickIcon1);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();

                prefsEditor.putInt("isFirstLauncher", 2);
                prefsEditor.commit();
            }
        });

        // Third tile: icon3 is the main component with 1, 2, 4, 5 and 6 as the others. Saved value
        // 3, which maps to tickIcon2 on the next launch.
        iconFrame2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoragePaths.launcherIcon = 3;

                otherComponents = new ArrayList<>();
                componentName = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3);
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                changeIcon(componentName, otherComponents);
                showTick(tickIcon2);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();

                prefsEditor.putInt("isFirstLauncher", 3);
                prefsEditor.commit();
            }
        });

        // Fourth tile: icon4 is the main component with 2, 3, 1, 5 and 6 as the others. Saved
        // value 4, which maps to tickIcon3.
        iconFrame3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoragePaths.launcherIcon = 4;

                otherComponents = new ArrayList<>();
                componentName = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4);
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                changeIcon(componentName, otherComponents);
                showTick(tickIcon3);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();

                prefsEditor.putInt("isFirstLauncher", 4);
                prefsEditor.commit();
            }
        });

        // Fifth tile: icon5 is the main component with 3, 1, 4, 2 and 6 as the others. Saved value
        // 5, which maps to tickIcon4.
        iconFrame4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoragePaths.launcherIcon = 5;

                otherComponents = new ArrayList<>();
                componentName = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5);
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                changeIcon(componentName, otherComponents);
                showTick(tickIcon4);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();

                prefsEditor.putInt("isFirstLauncher", 5);
                prefsEditor.commit();
            }
        });

        // Sixth tile: icon6 is the main component with 1, 2, 4, 5 and 3 as the others. Saved value
        // 6, which maps to tickIcon5.
        iconFrame5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoragePaths.launcherIcon = 6;

                otherComponents = new ArrayList<>();
                componentName = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6);
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                otherComponents.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));

                changeIcon(componentName, otherComponents);
                showTick(tickIcon5);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();

                prefsEditor.putInt("isFirstLauncher", 6);
                prefsEditor.commit();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, and the superclass result is still returned
        // for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered only while the face-down preference is on and an
        // accelerometer exists, at the normal sensor delay.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The listener is removed in onStop rather than onPause, so flips are still seen while the
        // screen is partly covered. Both preference and sensor are checked again, which matches
        // the test done in onResume.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Turns z-axis readings into a one-shot face-up to face-down trigger, using wasFaceUp from the
     * enclosing activity.
     */
    class ZAxisFlipListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is the acceleration along the axis out of the screen. It is about +9.8
            // when the phone lies flat face up and about -9.8 when it lies face down.
            float zValue = event.values[2];
            Log.i("z_value", "" + zValue);
            // Zero arms the trigger and -8 fires it, so readings between -8 and 0 change nothing.
            // For example, 9.7 arms it, a later -5 is ignored, and -9.6 launches the clock.
            float wasUpValue = 0;
            float wasDownValue = -8;

            if (zValue >= wasUpValue) {
                wasFaceUp = true;
            } else if (zValue <= wasDownValue
                    && PrefsHelper.isFaceDown(getApplicationContext())) {
                // Because the trigger needs a prior face-up reading, it fires once per flip: a
                // phone left face down does not relaunch the clock, and opening this screen
                // already face down does nothing until it is turned up.
                if (wasFaceUp) {
                    wasFaceUp = false;
                    Intent clockIntent = new Intent(getApplicationContext(), CClockActivity6.class);
                    // NEW_TASK with CLEAR_TASK starts the clock activity in a task with its
                    // earlier activities cleared, and finish also closes this screen.
                    clockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(clockIntent);
                    finish();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }


}
