/*
 * Lets the user pick one of six fixed questions on a wheel and type an answer, then saves both
 * through PrefsHelper when the keyboard's Done action or the confirm button is used. When started
 * with the "FromSetting" extra, the screen shows a back arrow, pre-fills the stored answer and
 * question, and only finishes after saving; otherwise saving also opens CClockActivity6. While
 * PrefsHelper.isFaceDown is set and an accelerometer exists, a listener registered in onResume and
 * removed in onStop watches the z axis. Turning the device face down after it has been face up
 * then jumps to CClockActivity6 in a fresh task.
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.ads.AdView;
import com.belnorex.materialedittext.MaterialEditText;
import com.belnorex.privacyvault.contacts.PrefsHelper;
import com.belnorex.privacyvault.view.WheelView;

import java.util.ArrayList;
import java.util.List;

public class CSecurityQuestionActivity extends AppCompatActivity {

	Toolbar toolbar;
	
	WheelView questionWheel;
	MaterialEditText answerField;
	ImageButton confirmButton;
	
	/**
	 * Set in onCreate from the "FromSetting" extra; it decides whether saving only finishes or
	 * also opens CClockActivity6.
	 */
	boolean fromSettings=false;
	
	SensorManager sensorManager;
	/**
	 * True only when getSensorList returned at least one accelerometer; sensor then holds the
	 * first one and stays null otherwise, so registering and unregistering are guarded by this
	 * flag.
	 */
	boolean sensorAvailable;
	Sensor sensor;
	private  SensorEventListener faceDownListener=new FaceDownListener();
	/**
	 * Latch set by any reading with z >= 0 and cleared when a face-down reading navigates, so one
	 * flip gives one jump, and a screen opened while already face down does not jump until it has
	 * been face up once.
	 */
	boolean faceUp=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_activity_security_question);
		
		AdManager.loadBanner((AdView)findViewById(R.id.adView));
		
		toolbar=(Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.activity_security_question);
		toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
		setSupportActionBar(toolbar);
		
		if(getIntent().hasExtra("FromSetting")){
			fromSettings=true;
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		}
		
		sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> listSensor=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if(listSensor.size()>0){
			sensorAvailable=true;
			sensor=listSensor.get(0);
		}else{
			sensorAvailable=false;
		}
		
		questionWheel=(WheelView)findViewById(R.id.security_question_wheel);
		confirmButton=(ImageButton)findViewById(R.id.btn_security_question);
	 answerField=(MaterialEditText)findViewById(R.id.txtbx_security_question);
		
		questions=new ArrayList<String>();
		questions.add("Who was your childhood hero?");
		questions.add("Which is your favorite movie?");
		questions.add("What is the name of first pet?");
		questions.add("What is your city of birth?");
		questions.add("What is your favorite book?");
		questions.add("What is your favorite song?");
		
		
		questionWheel.setOffset(1);
		questionWheel.setItems(questions);
		// Starts on the first question; the settings branch below may move it to the stored one.
		questionWheel.setSelection(0);
		
		//if call from settings: the stored answer, and the wheel on its question
		if(getIntent().hasExtra("FromSetting")) {
			answerField.setText(PrefsHelper.getSecurityAnswer(getApplicationContext()));
			// indexOf returns -1 when the stored question is not one of the six strings, and
			// Math.max clamps that to 0, so the wheel falls back to the first question.
			questionWheel.setSelection(Math.max(0, questions.indexOf(PrefsHelper.getSecurityQuestion(getApplicationContext()))));
		}
		answerField.setOnEditorActionListener(new AnswerEditorActionListener());
		confirmButton.setOnClickListener(new ConfirmClickListener());
	}
	
	
	List<String> questions;
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow only exists when opened from settings; after finish() the case falls
			// through and the superclass result is returned.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	class AnswerEditorActionListener implements OnEditorActionListener{

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the Done action saves; returning false for other actions or a blocked empty
			// answer leaves the default editor handling in place.
			if(actionId==EditorInfo.IME_ACTION_DONE){
				if(answerField.getText().toString().equalsIgnoreCase("") || answerField.getText()==null){
					answerField.setError("Please enter answer");
					return false;
				}
				
				// The question is stored as its text, not its index, which is why onCreate finds
				// it again with indexOf.
				PrefsHelper.setSecurityQuestion(getApplicationContext(),questionWheel.getSelectedItem());
				PrefsHelper.setSecurityAnswer(getApplicationContext(),answerField.getText().toString());
				if(!fromSettings)
					startActivity(new Intent(getApplicationContext(), CClockActivity6.class));
				finish();
				return true;
			}
			return false;
		}
	}
	
	class ConfirmClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if(answerField.getText().toString().equalsIgnoreCase("") || answerField.getText()==null){
				answerField.setError("Please enter answer");
				return;
			}
			
			PrefsHelper.setSecurityQuestion(getApplicationContext(),questionWheel.getSelectedItem());
			PrefsHelper.setSecurityAnswer(getApplicationContext(),answerField.getText().toString());
			
			// From settings the user just returns to the settings screen; in the first-time flow
			// the clock screen comes next.
			if(fromSettings){
				finish();
				return;
			}
			
			startActivity(new Intent(getApplicationContext(), CClockActivity6.class));
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(PrefsHelper.isFaceDown(getApplicationContext())){
			if(sensorAvailable){
				sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(PrefsHelper.isFaceDown(getApplicationContext())){
			if(sensorAvailable){
				sensorManager.unregisterListener(faceDownListener);
			}
		}
	}
	
	class FaceDownListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		// Turning the device face down after it was face up returns to the clock screen
		@Override
		public void onSensorChanged(SensorEvent event) {
			// values[2] is the z acceleration in m/s²: about +9.8 lying face up and about -9.8
			// face down, so -8 needs a nearly flat face-down device, and readings between -8 and 0
			// change nothing.
			float zValue=event.values[2];
			Log.i("z_value", zValue+"");
			if(zValue>=0){
				faceUp=true;
			}else if(zValue<=-8){
				if(PrefsHelper.isFaceDown(getApplicationContext())){
					if(faceUp){
						faceUp=false;
						Intent intent=new Intent(getApplicationContext(), CClockActivity6.class);
						// NEW_TASK with CLEAR_TASK removes the existing task's activities, so Back
						// cannot return to this screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				}
			}
			
		}
		
	}
	
	

}
