/*
 * Shows one of four question and answer pairs, picked by the "FaqPos" extra, under a toolbar whose
 * back arrow finishes the screen, with a banner loaded through AdManager. While the screen is
 * visible, and only when the face-down preference is on and an accelerometer exists, FlipListener
 * watches the z axis. A reading at or above 0 arms it, and a later reading at or below -8 opens
 * CClockActivity6 in a cleared task and finishes this screen. onResume registers the listener and
 * onStop removes it under the same condition.
 */
package com.belnorex.privacyvault;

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
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.List;

public class CFAQAnswerActivity extends AppCompatActivity {

    TextView questionView, answerView;
    /**
     * These arrays run in parallel: index i of questionIds goes with index i of answerIds, so
     * position must be 0 to 3.
     */
    int[] answerIds = {R.string.faq1_answer, R.string.faq2_answer, R.string.faq3_answer, R.string.faq4_answer};
    int[] questionIds = {R.string.faq1, R.string.faq2, R.string.faq3, R.string.faq4};
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_faqanswer);

        AdManager.loadBanner((AdView) findViewById(R.id.adView));


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_faq);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // Without the extra, position keeps its default of 0 and the first FAQ is shown.
        if (getIntent().hasExtra("FaqPos")) {
            position = getIntent().getIntExtra("FaqPos", 0);
        }

        // Only the first accelerometer in the list is used; hasSensor gates registration in
        // onResume and onStop, so devices without one never register.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensorList.size() > 0) {
            hasSensor = true;
            sensor = sensorList.get(0);
        } else {
            hasSensor = false;
        }

        questionView = (TextView) findViewById(R.id.txt_faq);
        answerView = (TextView) findViewById(R.id.txt_faq_answer);

        questionView.setText(questionIds[position]);
        answerView.setText(answerIds[position]);
    }

    /**
     * FlipListener shares this flag. It is set while the device faces up and cleared when a flip
     * fires, so lying face down fires once rather than on every event.
     */
    boolean armed = false;
    int position = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        // Home is handled by finishing, but the call still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    class FlipListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float zValue = sensorEvent.values[2];
            Log.i("z_value", "" + zValue);
            // With the screen facing up z reads about +9.8, and face down about -9.8. For example,
            // 9.7 arms the listener and a later -9.5 launches the clock; readings between -8 and 0
            // change nothing.
            if (zValue >= 0) {
                armed = true;
            } else if (zValue <= -8) {
                if (PrefsHelper.isFaceDown(getApplicationContext()))
                    if (armed) {
                        armed = false;
                        Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                        // NEW_TASK together with CLEAR_TASK replaces the whole task stack, so back
                        // from the clock screen does not return to this activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }

    private SensorEventListener flipListener = new FlipListener();
    SensorManager sensorManager;
    Sensor sensor;
    boolean hasSensor;

    @Override
    protected void onResume() {
        super.onResume();
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor)
            sensorManager.registerListener(flipListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor)
            sensorManager.unregisterListener(flipListener);
    }
}
