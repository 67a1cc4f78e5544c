/*
 * Shows a fake cover screen that the user dismisses by swiping across a button. A rightward swipe
 * of at least the threshold finishes with RESULT_OK, which CCoverActivity accepts as confirmation
 * under request code 131. The threshold is 45 percent of the button width, read by a runnable
 * posted to the button; a plain tap shows a hint toast instead. Like the other vault screens, it
 * runs the face-down accelerometer listener while that preference is enabled. A second after
 * stopping, it runs a check that closes the vault screens and, if the screen is off, opens the
 * clock.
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
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.List;
import java.util.TimerTask;

import lorravio.applock.AccessibilityHelper;
import lorravio.applock.CApplockSettingActivity;
import lorravio.applock.CListApplicationActivity;

public class CCoverTrialActivity extends AppCompatActivity{
	
	ImageView imageView;
	/**
	 * Touch x positions in pixels, relative to the button, stored as whole numbers.
	 */
	int downX;
	int upX;
	/**
	 * Stays 0 until ButtonWidthRunnable runs; the down handler replaces any value under 50 with
	 * 200.
	 */
	int swipeThreshold;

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
            // values[2] is the z axis. A reading of 0 or more arms wasFlat; the first reading of
            // -8 or below after that opens the clock and disarms it.
            float z = event.values[2];

            Log.i("z_value", z+"");
            if(z >= 0){
                wasFlat = true;
            }else{
                if(z<=-8){
                    if(PrefsHelper.isFaceDown(getApplicationContext())){
                        if(wasFlat){
                            wasFlat = false;
                            Intent startMain = new Intent(CCoverTrialActivity.this.getApplicationContext(), CClockActivity6.class);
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
     * Starts false, so the phone has to be face up before turning it over triggers anything.
     */
    boolean wasFlat = false;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	SharedPreferences prefs = null;
	PowerManager pm;
	TelephonyManager telephonyManager;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.c_applock_fake_cover_trial);
		// The action bar is hidden because this screen supplies its own back button.
		getSupportActionBar().hide();
		
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new BackClickListener());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		imageView = (ImageView) findViewById(R.id.imageView1);
		
		// The animation is loaded once and kept by SlideAnimationClickListener, which restarts it
		// on each press.
		Animation viewChangeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_left_to_right);
		 

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList =
                sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if(sensorList.size() > 0){
            hasSensor = true;
            sensor = sensorList.get(0);
        }else{
            hasSensor = false;
        }


		findViewById(R.id.button2).setOnClickListener(new SlideAnimationClickListener(viewChangeAnimation));
		
		Button swipeButton = (Button) findViewById(R.id.button1);
		// The width is read inside a posted runnable instead of here, where it would still be 0
		// before the button is laid out.
		swipeButton.post(new ButtonWidthRunnable(swipeButton));

		// Both listeners sit on one button: the touch listener measures swipes, and the click
		// listener shows the hint on a tap.
		swipeButton.setOnClickListener(new ToastClickListener());
		swipeButton.setOnTouchListener(new SwipeTouchListener());
	}


	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}


	class BackClickListener implements View.OnClickListener {
		@Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    class SlideAnimationClickListener implements View.OnClickListener {

        private final Animation animation;

        SlideAnimationClickListener(Animation animation) {
            this.animation = animation;
        }

		@Override
        public void onClick(View v) {
            // The image is made visible before the animation starts, so the slide can be seen.
            imageView.setVisibility(View.VISIBLE);
            imageView.startAnimation(animation);
        }
    }

    class ToastClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
		}
    }

    class SwipeTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getX(); //Get the X coordinate
                    
                    // Fallback for a width that is too small or not yet measured. A 100 px button
                    // gives 45, which is replaced by 200; a 400 px button gives 180, which is
                    // kept.
                    if(swipeThreshold < 50){
                    	swipeThreshold = 200;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    upX = (int) event.getX();       
                    // Only a rightward move counts. Down at 20 and up at 220 with a threshold of
                    // 180 gives 200, so the screen finishes; any leftward swipe gives a negative
                    // value and never passes.
                    if(upX - downX >= swipeThreshold){
                    	setResult(RESULT_OK);
                    	finish();
                    }
                    break;
                default:
                    
            }
            // Returning false leaves the event to the button's own handling, so taps still reach
            // ToastClickListener.
            return false;
        }
    };

    class ButtonWidthRunnable implements Runnable {

        private final Button button;

        ButtonWidthRunnable(Button button) {
            this.button = button;
        }

        @Override
        public void run() {
        	// Integer math rounds down: a 333 px button gives 333*45/100 = 149.
        	swipeThreshold = button.getWidth()*45/100;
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
	
	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onResume() {
		// Here the listener is registered before super.onResume, and only when the face-down
		// preference is on and an accelerometer exists.
		if(PrefsHelper.isFaceDown(CCoverTrialActivity.this.getApplicationContext())){
			if(hasSensor){
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

    	overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}
	
	// Closes the vault screens when a call is active, another app is in front or the screen is off
	class ExitCheckTask extends TimerTask{
		
		@Override
		public void run() {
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
					// Unlike CCoverActivity's check, this one also finishes
					// CCoverActivity.instance, since that screen sits below this one.
					if(CCoverActivity.instance!=null){
						CCoverActivity.instance.finish();
					}
					if(CSettingsActivity.instance!=null){
						CSettingsActivity.instance.finish();
					}
					if(CHomeActivity.instance!=null){
						CHomeActivity.instance.finish();
					}
				}
				// This check runs even if the first one already finished the screens; with the
				// screen off, it also starts CClockActivity6 with CLEAR_TOP.
				if(!AccessibilityHelper.isScreenOn(pm)){
					finish();
					if(CListApplicationActivity.instance!=null){
						CListApplicationActivity.instance.finish();
					}
					if(CApplockSettingActivity.instance!=null){
						CApplockSettingActivity.instance.finish();
					}
					if(CCoverActivity.instance!=null){
						CCoverActivity.instance.finish();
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
		// The listener is unregistered before the exit check is scheduled, rechecking the
		// preference as onResume did.
		if(PrefsHelper.isFaceDown(CCoverTrialActivity.this.getApplicationContext())){
			if(hasSensor){
				sensorManager.unregisterListener(sensorListener);
			}
		}

		if(telephonyManager!=null){
			java.util.Timer t = new java.util.Timer();
			// A new Timer runs ExitCheckTask once, 1000 ms after the screen stops.
			t.schedule(new ExitCheckTask(), 1000);
		}
		super.onStop();
	}

}
