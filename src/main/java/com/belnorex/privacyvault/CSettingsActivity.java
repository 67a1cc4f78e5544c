/*
 * Settings hub: onCreate binds each row, applies a bold asset font to the labels, reads the
 * default SharedPreferences, and wires rows to start their own settings screens, open the store
 * page, share a text, or toggle the sound preference. The static instance field points at the live
 * screen from onCreate until that same object is destroyed. Like the security question screen, it
 * registers an accelerometer listener in onResume and removes it in onStop when
 * PrefsHelper.isFaceDown is set. Flipping the device face down after it has been face up then
 * clears the task and opens CClockActivity6.
 */
package com.belnorex.privacyvault;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.settings.CBreakInAlertActivity;
import com.belnorex.privacyvault.settings.CHideAppIconActivity;
import com.belnorex.privacyvault.settings.CLockscreenSettingsActivity;
import com.belnorex.privacyvault.settings.CUninstallProtectionActivity;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.List;

import lorravio.applock.CApplockSettingActivity;

public class CSettingsActivity extends AppCompatActivity {

	/**
	 * Assigned in onCreate to the most recently created instance, cleared when it is destroyed.
	 */
	public static CSettingsActivity instance;
	
	/**
	 * Filled in onCreate: sensorAvailable is true only if at least one accelerometer exists, and
	 * sensor is then the first one; onResume and onStop touch the sensor only when the flag is
	 * set.
	 */
	SensorManager sensorManager;
	boolean sensorAvailable;
	Sensor sensor;
	Toolbar toolbar;
	/**
	 * Reads and writes the faceUp field of the enclosing activity, so the latch state survives
	 * between sensor events.
	 */
	private SensorEventListener faceDownListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		// Turning the device face down after it was face up returns to the clock screen
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Index 2 is the z axis: positive while the screen faces up, near -9.8 face down, so
			// -8 requires an almost flat face-down device.
			float zValue = event.values[2];
			Log.i("z_value", zValue + "");
			if (zValue >= 0) {
				faceUp = true;
			} else if (zValue <= -8) {
				if (PrefsHelper.isFaceDown(getApplicationContext())) {
					if (faceUp) {
						faceUp = false;
						Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
						// Clearing the task makes the clock screen the only activity left, so Back
						// does not lead back into settings.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				}
			}

		}

	};
	/**
	 * Set by any reading with z >= 0 and reset when a face-down reading navigates, so each face-up
	 * to face-down flip starts the clock screen once.
	 */
	boolean faceUp = false;
	RelativeLayout lockscreenLayout, breakInAlertLayout, uninstallProtectionLayout, hideIconLayout, changeIconLayout,
			securityEmailLayout, changeSecurityEmailLayout, helpLayout, rateLayout, recommendLayout, soundLayout;
	RelativeLayout autostartLayout,appSettingLayout;
	SwitchCompat soundSwitch;
	LinearLayout appSettingContainer;
	/**
	 * Loaded in onCreate before initViews runs; calling initViews earlier would apply a null
	 * typeface to every label.
	 */
	Typeface typeface;
	
	/**
	 * Must run after setContentView, since every lookup searches the inflated c_activity_settings
	 * layout; a missing id would leave a null field and fail at its first use.
	 */
	private void initViews() {
		lockscreenLayout = (RelativeLayout) findViewById(R.id.setting_lockscreen);
		breakInAlertLayout = (RelativeLayout) findViewById(R.id.setting_breakinalert);
		uninstallProtectionLayout = (RelativeLayout) findViewById(R.id.setting_uninstall_protection);
		hideIconLayout = (RelativeLayout) findViewById(R.id.setting_hideicon);
		changeIconLayout = (RelativeLayout) findViewById(R.id.setting_changeicon);
		securityEmailLayout = (RelativeLayout) findViewById(R.id.setting_security_email);
		changeSecurityEmailLayout = (RelativeLayout) findViewById(R.id.change_security_email);
		helpLayout = (RelativeLayout) findViewById(R.id.setting_help);
		rateLayout = (RelativeLayout) findViewById(R.id.settings_rate);
		recommendLayout = (RelativeLayout) findViewById(R.id.settings_recommend);
		soundLayout = (RelativeLayout) findViewById(R.id.setting_soundonoff);
		autostartLayout = (RelativeLayout) findViewById(R.id.setting_autostart);
		
		appSettingLayout=(RelativeLayout) findViewById(R.id.setting_appsetting);
		appSettingContainer=(LinearLayout)findViewById(R.id.ll_appsetting);
		
		soundSwitch = (SwitchCompat) findViewById(R.id.switch_soundonoff);
		// SETTING FONTS
		TextView txt = (TextView) findViewById(R.id.txt_setting_lockscreen);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_change_security_email);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_setting_security_email);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_setting_breakinalert);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_setting_uninstall_protection);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_setting_hideicon);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_setting_changeicon);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_setting_help);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_settings_rate);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_settings_recommend);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_general);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_advance);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_more);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_appsetting);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_appsetting1);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_setting_soundonoff);
		txt.setTypeface(typeface);
		txt = (TextView) findViewById(R.id.txt_setting_autostart);
		txt.setTypeface(typeface);
		
		
	}

	/**
	 * Created once in onCreate and reused by the sound switch listener for every change.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before the layout is set, so the field already refers to this screen while
		// onCreate is still running.
		instance=this;
		setContentView(R.layout.c_activity_settings);

		AdManager.loadBanner((AdView)findViewById(R.id.adView));
		

        typeface = Typeface.createFromAsset(getAssets(), "arialbd.ttf");
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.activity_settings);
		toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		
	       // getIdentifier returns 0 when the platform has no such id, and the title font is
	       // applied only when a view with that id is actually found.
	       int actionBarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
	        if (findViewById(actionBarTitleId) != null) {
	            TextView title = (TextView) findViewById(actionBarTitleId);
	            title.setTypeface(typeface);
	        }
		

		// Runs after the typeface is created, because initViews applies it to the labels.
		initViews();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		
		
		// The app settings block is visible or hidden depending on PermissionDialogs.negate of
		// "passSet", which defaults to true when unset.
		if(PermissionDialogs.negate(prefs.getBoolean("passSet", true))){
			appSettingContainer.setVisibility(View.VISIBLE);
		}else{
			appSettingContainer.setVisibility(View.GONE);
		}
		
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> listSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (listSensor.size() > 0) {
			sensorAvailable = true;
			sensor = listSensor.get(0);
		} else {
			sensorAvailable = false;
		}

		// The switch mirrors "playsound", which counts as on when unset; it is set before the
		// listener is attached, so this initial state is not written back.
		soundSwitch.setChecked(prefs.getBoolean("playsound", true));
		soundSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("playsound", isChecked);
				// commit writes synchronously, so the sound preference is stored before the next
				// toggle.
				prefsEditor.commit();
			}
		});

		// SETTING CLICK LISTENER
		lockscreenLayout.setOnClickListener(new LockscreenClickListener());
		securityEmailLayout.setOnClickListener(new SecurityQuestionClickListener());
		changeSecurityEmailLayout.setOnClickListener(new ResetEmailClickListener());
		breakInAlertLayout.setOnClickListener(new BreakInAlertClickListener());
		appSettingLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), CApplockSettingActivity.class));
			}
		});
		uninstallProtectionLayout.setOnClickListener(new UninstallProtectionClickListener());
		hideIconLayout.setOnClickListener(new HideIconClickListener());
		changeIconLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), CChangeAppIconActivity.class));
			}
		});
		helpLayout.setOnClickListener(new HelpClickListener());
		rateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String appPackageName = getPackageName();
				try {
					// The market: scheme opens the store app; on a device with nothing to handle
					// it, startActivity throws ActivityNotFoundException and the web store page is
					// opened instead.
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});
		recommendLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The share text ends with the store link for this package, taken from
				// getPackageName() at click time.
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out "
						+ getResources().getString(R.string.app_name)
						+ ", the free app for hide you photo,video and files. https://play.google.com/store/apps/details?id="
						+ getPackageName());
				// createChooser makes the system ask for a target app each time instead of using a
				// saved default.
				startActivity(Intent.createChooser(sendIntent,
						"Share " + getResources().getString(R.string.app_name)));
			}
		});
		soundLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flipping the switch fires its change listener, so tapping the row and tapping
				// the switch share one save path.
				soundSwitch.setChecked(!soundSwitch.isChecked());
			}
		});
		
		// Only for vendors flagged by PrefsHelper.isSpecialVendor is the row made visible;
		// otherwise the layout's own visibility is left untouched.
		if(PrefsHelper.isSpecialVendor())
			autostartLayout.setVisibility(View.VISIBLE);
		
		autostartLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CSettingsActivity.this,CAutostartActivity.class));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// Returning true marks the up arrow as handled, so the superclass is not asked.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only when the face-down option is on and an accelerometer was
		// found in onCreate.
		if (PrefsHelper.isFaceDown(getApplicationContext())) {
			if (sensorAvailable) {
				sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (PrefsHelper.isFaceDown(getApplicationContext())) {
			if (sensorAvailable) {
				sensorManager.unregisterListener(faceDownListener);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the field only if it still refers to this object, so destroying an older screen
		// does not erase a newer one set in its own onCreate.
		if (instance == this) {
			instance = null;
		}
	}

	class UninstallProtectionClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(), CUninstallProtectionActivity.class));
		}
	}

	class BreakInAlertClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(), CBreakInAlertActivity.class));
		}
	}

	class LockscreenClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(), CLockscreenSettingsActivity.class));
		}
	}

	class SecurityQuestionClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), CSecurityQuestionActivity.class);
			// With "FromSetting" the question screen pre-fills the stored answer and question and
			// returns here after saving instead of opening the clock screen.
			intent.putExtra("FromSetting", true);
			startActivity(intent);
		}
	}

	class ResetEmailClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), CLockerSetEmailActivity.class);
			// Starts the email screen with the boolean extra "fromReset" set to true.
			intent.putExtra("fromReset", true);
			startActivity(intent);
		}
	}

	class HideIconClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(), CHideAppIconActivity.class));
		}
	}

	class HelpClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(), CHelpActivity.class));
		}
	}

}
