/*
 * Lets the user crop an image, whose path arrives in the "path" intent extra, to a fixed 5:8 frame
 * and save it as lock_bg.jpg in the app's files directory. onCreate wires the buttons and starts
 * LoadImageTask, which decodes the bitmap off the main thread and then adds a CropImageView to the
 * container. The done button hands the cropped bitmap to SaveBitmapTask, which writes the JPEG and
 * leaves through onBackPressed. Separately, while the face-down preference is on and an
 * accelerometer exists, ZAxisListener runs between onResume and onStop and can replace this screen
 * with CClockActivity6.
 */
package com.belnorex.privacyvault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belnorex.privacyvault.contacts.PrefsHelper;
import lorravio.applock.AccessibilityHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressLint("NewApi")
public class CCropBgActivity extends Activity {
	
	/**
	 * Stays null until showCropper receives a successfully decoded bitmap.
	 */
	com.edmodo.cropper.CropImageView cropView;
	
	RelativeLayout cropContainer;
	SensorManager sensorManager;
	/**
	 * True only when at least one accelerometer is listed; accelerometer then holds the first one.
	 */
	boolean hasSensor;
	Sensor accelerometer;
	private SensorEventListener sensorListener=new ZAxisListener();
	/**
	 * Arms the flip trigger: it must see a face-up reading before a face-down reading can open the
	 * clock screen.
	 */
	boolean  faceUp=false;

	
	public void saveBitmap(Bitmap bitmap) {
		  new SaveBitmapTask(bitmap).execute();
	}
	
	
	class SaveBitmapTask extends AsyncTask<Void, Void, Void>{
		private final Bitmap bitmap;
		/**
		 * Stays false if compress reports failure or the stream throws; written on the worker
		 * thread and read later in finishSave.
		 */
		private boolean saved;

		SaveBitmapTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(CCropBgActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return saveImage(voids);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishSave(result);
		}

		private Void saveImage(Void... voids){
			// Each save overwrites the same file, and try-with-resources closes the stream even
			// when compression fails.
			try (FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"))) {
				saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		private void finishSave(Void result){
			// The result is set before leaving so the caller receives RESULT_OK when this activity
			// finishes, and only when the file was written.
			if (saved) {
				setResult(RESULT_OK);
			}
			// Closing through onBackPressed rather than finish also triggers the interstitial
			// after a save.
			onBackPressed();
		}
	}


	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    
	    // Runs after super.onBackPressed, so the ad appears as the activity closes and the next
	    // one is loaded straight away.
	    AdManager.showInterstitial();
	    AdManager.loadInterstitial(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_activity_crop_bg);
		cropContainer=(RelativeLayout)findViewById(R.id.rl_crop);

		ImageButton ibBack=(ImageButton)findViewById(R.id.btn_back);
		ibBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		ImageButton ibDone=(ImageButton)findViewById(R.id.btn_next);
		ibDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveBitmap(cropView.getCroppedImage());
			}
		});
		
		new LoadImageTask().execute();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		if (sensors.size() > 0) {
			hasSensor = true;
			accelerometer=sensors.get(0);
		} else {
			hasSensor = false;
		}
	}
	
	
	class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

		ProgressDialog progressDialog = new ProgressDialog(CCropBgActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("please wait..");
			progressDialog.show();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadImage(params);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showCropper(bitmap);
		}

		private Bitmap loadImage(Void... params) {
			// Decodes against the full screen width and the screen height minus 100 pixels; a null
			// result is handled in showCropper.
			return AccessibilityHelper.decodeBitmap(getIntent().getStringExtra("path"), AccessibilityHelper.screenWidth, AccessibilityHelper.screenHeight - 100);
		}

		private void showCropper(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			progressDialog.dismiss();
			// A failed decode ends the activity without setting a result.
			if (bitmap == null) {
				Toast.makeText(
						getApplicationContext(), 
						"could not find image", 
						Toast.LENGTH_SHORT).show();

				finish();
			} else {
				cropView = new com.edmodo.cropper.CropImageView(getApplicationContext());
				cropView.setImageBitmap(bitmap);
				cropView.setBackgroundColor(Color.BLACK);
				// With a fixed 5:8 ratio, the saved crop is always taller than it is wide, e.g.
				// 500 by 800 pixels.
				cropView.setAspectRatio(5,8);
				cropView.setFixedAspectRatio(true);

				cropContainer.addView(cropView, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
			}
		}
 	}
	


	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	
	@Override
	protected void onResume() {
		// onStop checks the same two conditions before unregistering, so registration and removal
		// stay paired.
		if(PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor)
		{
			sensorManager.registerListener(sensorListener, accelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		
		super.onResume();
	}
	 
	
	@Override
	protected void onStop() {
		if(PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor)
		{
			sensorManager.unregisterListener(sensorListener);
		}
		
		super.onStop();
	}
	
	// Opens the clock screen when the device is turned face down after having been face up
	class ZAxisListener implements SensorEventListener
	{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
         float zValue=event.values[2];
         Log.i("z_value",zValue+"");
      
         // Example: lying flat face up gives z near +9.8, which arms faceUp; turning it over gives
         // z near -9.8, which is at most -8 and fires. Readings between -8 and 0 change nothing.
         if(zValue>=0)
         {
        	 faceUp=true;
         }
         else if(zValue<=-8 && PrefsHelper.isFaceDown(getApplicationContext()) && faceUp)
         {
        	 // Cleared first so further face-down readings cannot start the clock screen again.
        	 faceUp=false;
        	Intent intent = new Intent(getApplicationContext(),CClockActivity6.class);
 			// CLEAR_TASK with NEW_TASK discards the current task, so back does not return to the
 			// cropper.
 			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
 			startActivity(intent);
 			finish(); 
         }
		}
		
	}
}
