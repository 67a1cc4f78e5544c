/*
 * Presents a help menu with four FAQ rows and a contact row, under a back-arrow toolbar and a
 * banner loaded through AdManager. Each FAQ row opens CFAQAnswerActivity with a "FaqPos" of 0 to 3
 * matching its place in the list, and that screen uses the value to index its question and answer
 * arrays. The contact row builds an email with a fixed recipient, a subject made from the app name
 * and the contact label, and a preset body, then offers it through a chooser. A face-down flip
 * detector, registered in onResume and removed in onStop when the preference is on and an
 * accelerometer exists, jumps to CClockActivity6.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.List;

public class CHelpActivity extends AppCompatActivity {
    /**
     * The four FAQ rows map in order to FaqPos 0, 1, 2 and 3; contactLayout starts the feedback
     * email.
     */
    RelativeLayout faq1Layout, faq2Layout, faq3Layout, faq4Layout, contactLayout;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_help);
        AdManager.loadBanner((AdView) findViewById(R.id.adView));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_help);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        faq1Layout = (RelativeLayout) findViewById(R.id.faq1);
        faq2Layout = (RelativeLayout) findViewById(R.id.faq2);
        faq3Layout = (RelativeLayout) findViewById(R.id.faq3);
        faq4Layout = (RelativeLayout) findViewById(R.id.faq4);
        contactLayout = (RelativeLayout) findViewById(R.id.contact_feedback);

        // Only the first accelerometer is kept, and hasSensor records whether any exists so the
        // lifecycle methods can skip registration.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (sensorList.size() > 0) {
            hasSensor = true;
            sensor = sensorList.get(0);
        } else {
            hasSensor = false;
        }
        faq1Layout.setOnClickListener(new Faq1ClickListener());
        // The second row uses an anonymous listener, while the others use named classes; all four
        // differ only in the FaqPos value they send.
        faq2Layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CFAQAnswerActivity.class);
                // Positions are zero-based, so the second row sends 1, which selects index 1 in
                // the answer screen's arrays.
                intent.putExtra("FaqPos", 1);
                startActivity(intent);
            }
        });
        faq3Layout.setOnClickListener(new Faq3ClickListener());
        faq4Layout.setOnClickListener(new Faq4ClickListener());
        contactLayout.setOnClickListener(new EmailClickListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    class Faq4ClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), CFAQAnswerActivity.class);
            // The fourth row sends 3, the last valid index of the four-entry arrays in
            // CFAQAnswerActivity.
            intent.putExtra("FaqPos", 3);
            startActivity(intent);
        }
    }

    class Faq3ClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), CFAQAnswerActivity.class);
            intent.putExtra("FaqPos", 2);
            startActivity(intent);
        }
    }

    class Faq1ClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), CFAQAnswerActivity.class);
            // The first row sends 0, which is also what CFAQAnswerActivity shows when the extra is
            // absent.
            intent.putExtra("FaqPos", 0);
            startActivity(intent);
        }
    }

    class EmailClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The "message/rfc822" type narrows the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
            // The subject is the app name, one space, then the contact label, for example "Vault
            // Contact" if those were the two strings.
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.app_name) + " " + getResources()
                            .getString(R.string.settings_contact_feedback));
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    "We appreciate your feedback and suggestions");
            // Wrapping the intent in a chooser makes the app picker appear each time, titled "Send
            // Email".
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }

    }

    class FlipListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float zValue = sensorEvent.values[2];
            Log.i("z_value", "" + zValue);
            // Any reading at or above 0 arms the detector; readings strictly between -8 and 0
            // leave it unchanged.
            if (zValue >= 0) {
                armed = true;
            } else if (zValue <= -8) {
                // The preference is checked again on each event, so turning it off while the
                // listener is registered stops further jumps.
                if (PrefsHelper.isFaceDown(getApplicationContext()))
                    if (armed) {
                        armed = false;
                        Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                        // CLEAR_TASK with NEW_TASK drops this help screen and everything under it,
                        // so back from the clock does not return here.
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
    /**
     * Starts false, so the device must face up at least once before a face-down reading can
     * trigger the jump.
     */
    boolean armed = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor)
            sensorManager.registerListener(flipListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This mirrors the onResume condition, so a listener registered there is removed here when
        // the screen stops being visible.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor)
            sensorManager.unregisterListener(flipListener);
    }
}
