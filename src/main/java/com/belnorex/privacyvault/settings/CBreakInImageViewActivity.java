/*
 * Shows the break-in photos from the shared static list CBreakInAlertActivity.breakInFiles in a
 * swipeable pager. It starts at the index passed in the "CurrentPosition" extra and keeps an
 * "n/total" title in step through a page listener. Deleting removes the current photo from disk
 * and from that shared list, rebuilds the pager and returns RESULT_OK. When the face-down
 * preference is on and an accelerometer exists, a sensor listener is registered in onResume and
 * removed in onStop. It watches the z axis and jumps to the clock screen. Backing out shows an
 * interstitial ad and then requests another.
 */
package com.belnorex.privacyvault.settings;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.AdManager;
import com.belnorex.privacyvault.CClockActivity6;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.adapter.ImagePagerAdapter;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.io.File;
import java.util.List;

public class CBreakInImageViewActivity extends AppCompatActivity {

    ViewPager viewPager;
    ImagePagerAdapter adapter;
    /**
     * Zero-based index into breakInFiles, while the title shows it plus one, so index 2 of 5 reads
     * "3/5". It is set by onCreate, the page listener and delete, and delete uses it to pick the
     * file to remove.
     */
    int currentPosition = 0;
    File breakInDir;
    Toolbar toolbar;
    private SensorEventListener sensorListener = new CBreakInImageViewActivity.SensorListener();
    SensorManager sensorManager;
    Sensor sensor;
    boolean hasSensor;
    /**
     * Set whenever z is zero or more, and cleared when the trigger fires. Because of this, one
     * face-down turn opens the clock screen only once, and only after the device has been seen
     * face up.
     */
    boolean armed = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AdManager.showInterstitial();
        AdManager.loadInterstitial(CBreakInImageViewActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_image_view);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdManager.loadBanner(mAdView);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        currentPosition = getIntent().getIntExtra("CurrentPosition", 0);
        breakInDir = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + "breakin");
        // The int addition runs before the string joins, because the leftmost operands are ints,
        // so position 0 with 4 files gives "1/4".
        getSupportActionBar().setTitle(currentPosition+1 + "/" + CBreakInAlertActivity.breakInFiles.size());
        viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new ImagePagerAdapter(this, CBreakInAlertActivity.breakInFiles);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> listSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // Only the first accelerometer is used. With none, sensor stays null and hasSensor is
        // false, which keeps onResume and onStop from registering or unregistering.
        if (listSensors.size() > 0) {
            hasSensor = true;
            sensor = listSensors.get(0);
        } else {
            hasSensor = false;
        }
        viewPager.addOnPageChangeListener(new CBreakInImageViewActivity.PageChangeListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu_breakin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_delete:
                try {
                    // The result is set before any deletion step, so the caller is told of a
                    // change even if a later step throws and the screen closes.
                    setResult(RESULT_OK);
                    // The file is deleted on disk first, then its entry is dropped from the shared
                    // list that the alert screen also reads.
                    CBreakInAlertActivity.breakInFiles.get(currentPosition).delete();
                    CBreakInAlertActivity.breakInFiles.remove(currentPosition);
                    breakInDir = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + "breakin");
                    if (CBreakInAlertActivity.breakInFiles.size() > 0) {
                        // the last page gone, the one before it shows (the pager reports no change)
                        currentPosition = Math.min(currentPosition, CBreakInAlertActivity.breakInFiles.size() - 1);
                        toolbar.setTitle(currentPosition + 1 + "/" + CBreakInAlertActivity.breakInFiles.size());
                        // A fresh adapter over the shortened list replaces the old one. For
                        // example, with 3 photos and index 2 deleted, 2 remain, currentPosition
                        // becomes min(2, 1) = 1 and the title reads "2/2".
                        viewPager.removeAllViews();
                        adapter = new ImagePagerAdapter(this, CBreakInAlertActivity.breakInFiles);
                        viewPager.setAdapter(adapter);
                        viewPager.setCurrentItem(currentPosition);
                    } else {
                        // No photos remain, so the screen closes through the same path as the back
                        // button.
                        onBackPressed();
                    }
                } catch (Exception e) {
                    // Any failure here, such as an index past the end of the list, also closes the
                    // screen.
                    onBackPressed();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Tracking the selected page keeps delete aimed at the photo on screen.
            currentPosition = position;
            toolbar.setTitle(currentPosition + 1 + "/" + CBreakInAlertActivity.breakInFiles.size());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both the preference and hasSensor are checked again here and in onStop, so registration
        // and removal follow the same rule.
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

    class SensorListener implements SensorEventListener {
        // Once the device has been face up, turning it face down opens the clock screen
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is acceleration along the screen's axis in m/s². It reads about +9.8 when
            // the device lies face up and about -9.8 face down, so -8 or lower means nearly flat
            // and face down.
            float z = event.values[2];
            Log.i("z_value", z + "");
            if (z >= 0) {
                armed = true;
            } else {
                if (z <= -8 && PrefsHelper.isFaceDown(getApplicationContext()) && armed) {
                    armed = false;
                    Intent clock = new Intent(getApplicationContext(), CClockActivity6.class);
                    // NEW_TASK with CLEAR_TASK empties the task before the clock screen starts, so
                    // back from it cannot return to these photos.
                    clock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(clock);
                    finish();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

}
