/*
 * Lets the user turn the fake cover on or off and saves the choice as the isFakeCover boolean in
 * default shared preferences. Turning it off writes false at once. Turning it on opens
 * CCoverTrialActivity with request code 131 and writes true only when that screen returns
 * RESULT_OK, which it does after a long enough swipe. The tick images reflect the stored value.
 * When this screen stops, a one-shot timer task checks a second later whether a call, another app
 * in front or a screen-off should close the vault screens. The face-down accelerometer listener
 * runs while its preference is enabled.
 */
package com.belnorex.privacyvault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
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
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.List;
import java.util.TimerTask;

import lorravio.applock.AccessibilityHelper;
import lorravio.applock.CApplockSettingActivity;
import lorravio.applock.CListApplicationActivity;

public class CCoverActivity extends Activity implements View.OnClickListener{
	
	
	SharedPreferences prefs;
	/**
	 * A single editor created in onCreate serves every write; each write is followed by commit,
	 * which saves the value synchronously.
	 */
	SharedPreferences.Editor editor;

    SensorManager sensorManager;

    boolean hasSensor;
    Sensor sensor;

    // Turning the phone face down after it was face up switches to the clock screen
    class ZAxisSensorListener implements SensorEventListener{


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is the z axis. A reading of 0 or more arms wasFlat. The first later
            // reading of -8 or below opens the clock and disarms it, and values in between change
            // nothing.
            float z = event.values[2];

            Log.i("z_value", z+"");
            if(z >= 0){
                wasFlat = true;
            }else{
                if(z<=-8){
                    if(PrefsHelper.isFaceDown(getApplicationContext())){
                        if(wasFlat){
                            wasFlat = false;
                            Intent startMain = new Intent(CCoverActivity.this.getApplicationContext(), CClockActivity6.class);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(startMain);
                            finish();
                        }
                    }
                }
            }
        }
    }

    private SensorEventListener sensorListener = new ZAxisSensorListener();
    /**
     * Starts false, so the phone must be face up at least once before turning it over has any
     * effect.
     */
    boolean wasFlat = false;
	
	


	
	FrameLayout flIcon0;
	FrameLayout flIcon1;
	ImageView tick0;
	ImageView tick1;
	ImageView icon1;
	ImageView closeIcon;
	
	PowerManager pm;
	TelephonyManager telephonyManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches handle only request code 131 from the trial screen; other codes go
		// straight to super.
		if(requestCode == 131 && resultCode==RESULT_OK){
			Toast.makeText(getApplicationContext(), "Fake Cover has been set", Toast.LENGTH_SHORT).show();	
			editor.putBoolean("isFakeCover", true);
			editor.commit();
			
			tick0.setVisibility(View.GONE);
			tick1.setVisibility(View.VISIBLE);
			
			// The icons switch to their cover-on images, the reverse of the swap done when flIcon0
			// is tapped.
			icon1.setImageResource(R.drawable.no_cover_off);
            closeIcon.setImageResource(R.drawable.force_close_on);
		}else if(requestCode == 131 && resultCode!=RESULT_OK){
			Toast.makeText(getApplicationContext(), "Please complete action to apply cover.", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Holds the latest instance so exit checks on other screens can finish it. It is set in
	 * onCreate and cleared in onDestroy.
	 */
	public static CCoverActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.c_applock_fake_cover);
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdManager.loadBanner(mAdView);
		// Set here so that CCoverTrialActivity's exit check can finish this screen.
		instance = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		flIcon0 = (FrameLayout) findViewById(R.id.flIcon0);
		flIcon1 = (FrameLayout) findViewById(R.id.flIcon1);
		
		flIcon0.setOnClickListener(this);
		flIcon1.setOnClickListener(this);
		
		tick0 = (ImageView) findViewById(R.id.ivTick0);
		tick1 = (ImageView) findViewById(R.id.ivTick1);
		icon1 = (ImageView) findViewById(R.id.imageView1);
        closeIcon = (ImageView) findViewById(R.id.ic_close);
		
		
		// Only the enabled state is applied here; when the preference is false, the tick
		// visibility defined in the layout stays as it is.
		if(prefs.getBoolean("isFakeCover", false)){
			tick0.setVisibility(View.GONE);
			tick1.setVisibility(View.VISIBLE);
		}
		
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList =
                sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

        // Only the first accelerometer is used, and hasSensor keeps onResume and onStop from
        // touching the sensor manager when there is none.
        if(sensorList.size() > 0){
            hasSensor = true;
            sensor = sensorList.get(0);
        }else{
            hasSensor = false;
        }
	}


	@Override
	protected void onPause() {
		// The exit animation is requested each time the screen pauses, before super runs.
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();

		// Registration depends on the face-down preference at resume time; onStop reads it again
		// before unregistering.
		if(PrefsHelper.isFaceDown(CCoverActivity.this.getApplicationContext())){
			if(hasSensor){
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.flIcon0:
			tick0.setVisibility(View.VISIBLE);
			tick1.setVisibility(View.GONE);
			
			// Disabling needs no confirmation, so false is written immediately.
			editor.putBoolean("isFakeCover", false);
			editor.commit();
			Toast.makeText(getApplicationContext(), "Fake Cover Disabled", Toast.LENGTH_SHORT).show();
			icon1.setImageResource(R.drawable.no_cover_on);
            closeIcon.setImageResource(R.drawable.force_close_off);
			break;
		case R.id.flIcon1:
			// Enabling is deferred: the stored value only changes in onActivityResult once the
			// trial returns RESULT_OK.
			Intent coverIntent = new Intent(getApplicationContext(), CCoverTrialActivity.class);
			startActivityForResult(coverIntent, 131);
			break;
		default:
			break;
		}
	}
	

		



	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}
	
	// Closes the vault screens when a call is active, another app is in front or the screen is off
	class ExitCheckTask extends TimerTask{


		@Override
		public void run() {
			// Runs on the Timer's background thread, one second after onStop. The two checks are
			// independent: if the screen is off during a call, the screens are finished by both
			// blocks and then the clock opens.
			try{
				if(AccessibilityHelper.isCallActive(telephonyManager)
						|| !AccessibilityHelper.getForegroundPackage(getApplicationContext()).equals(getPackageName())){
					finish();
					if(CListApplicationActivity.instance!=null){
						CListApplicationActivity.instance.finish();
					}
					if(CApplockSettingActivity.instance!=null){
						CApplockSettingActivity.instance.finish();
					}
					if(CSettingsActivity.instance!=null){
						CSettingsActivity.instance.finish();
					}
					if(CHomeActivity.instance!=null){
						CHomeActivity.instance.finish();
					}
				}
				// With the screen off, the same screens are closed and CClockActivity6 is also
				// started, with CLEAR_TOP.
				if(!AccessibilityHelper.isScreenOn(pm)){
					finish();
					if(CListApplicationActivity.instance!=null){
						CListApplicationActivity.instance.finish();
					}
					if(CApplockSettingActivity.instance!=null){
						CApplockSettingActivity.instance.finish();
					}
					if(CSettingsActivity.instance!=null){
						CSettingsActivity.instance.finish();
					}
					if(CHomeActivity.instance!=null){
						CHomeActivity.instance.finish();
					}
					Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		
	}
	
	@Override
	protected void onStop() {
		// The check is scheduled only when the telephony service was obtained, since isCallActive
		// needs it.
		if(telephonyManager!=null){
			// Each stop creates a new Timer, and the task runs once after 1000 ms.
			java.util.Timer t = new java.util.Timer();
			t.schedule(new ExitCheckTask(), 1000);
		}
		super.onStop();
		if(PrefsHelper.isFaceDown(CCoverActivity.this.getApplicationContext())){
			if(hasSensor){
				sensorManager.unregisterListener(sensorListener);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The field is cleared only if it still points to this object, so a newer instance is not
		// erased when an older one is destroyed.
		if(instance == this){
			instance = null;
		}
		super.onDestroy();
	}

}
