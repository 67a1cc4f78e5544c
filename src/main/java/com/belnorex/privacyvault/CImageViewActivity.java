/*
 * Shows the images of one internal vault folder in a swipeable pager: "fakeimages" when opened
 * with the FakePasscode extra, "images" otherwise, starting at the CurrentPosition extra. The
 * images list and currentPosition are shared state. The page listener keeps them and the "n/total"
 * title in step with swipes. Delete and unhide both remove the current file, relist the folder,
 * rebuild the adapter and clamp the position, and they finish the screen once the folder is empty.
 * Unhide copies the file to the external image folder on a background task with a progress dialog.
 * While resumed, the same face-down flip as on the home screen opens CClockActivity6.
 */
package com.belnorex.privacyvault;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.adapter.ImagePagerAdapter;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CImageViewActivity extends AppCompatActivity {

    /**
     * Subfolder under the app's vault root, chosen once in onCreate.
     */
    String folderName;
    boolean fakePasscode, hasSensor;
    Toolbar toolbar;
    ImagePagerAdapter imagePagerAdapter;
    /**
     * Current listing of imageDir that the adapter is built on; it is replaced, not edited, after
     * each delete or unhide.
     */
    ArrayList<File> images;
    SensorManager sensorManager;
    Sensor sensor;
    ViewPager pager;
    File imageDir;
    /**
     * Index into images of the page on screen; PageChangeListener updates it, and removals clamp
     * it.
     */
    int currentPosition = 0;
    /**
     * Created in UnhideTask.onPreExecute and then updated and dismissed by that task's later
     * steps.
     */
    ProgressDialog progressDialog;

    /**
     * Starts false, so a face-up reading must arrive before a face-down one can trigger.
     */
    boolean sensorArmed = false;

    private SensorEventListener sensorListener = new FaceDownListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.c_activity_image_view);

        AdManager.loadBanner((AdView) findViewById(R.id.adView));

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        if(getIntent().hasExtra("FakePasscode"))
            fakePasscode = getIntent().getBooleanExtra("FakePasscode", false);

        folderName = fakePasscode? "fakeimages" : "images";

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if(sensorList.size()>0){
            hasSensor = true;
            sensor = sensorList.get(0);
        }else{
            hasSensor = false;
        }

        // Indexes into the fresh listing made below; defaults to 0 when the extra is absent.
        currentPosition = getIntent().getIntExtra("CurrentPosition", 0);

        imageDir = new File(getFilesDir().getAbsolutePath() + File.separator +
                getResources().getString(R.string.folder) + File.separator + folderName);

        // The order is whatever listFiles returns, and the same call is used after every refresh.
        images = new ArrayList<>(Arrays.asList(imageDir.listFiles()));

        // The title is one-based: position 0 of 5 images shows "1/5".
        getSupportActionBar().setTitle((currentPosition+1)+"/"+images.size());

        pager = findViewById(R.id.pager);
        imagePagerAdapter = new ImagePagerAdapter(this, images);
        pager.setAdapter(imagePagerAdapter);

        pager.setCurrentItem(currentPosition);

        pager.addOnPageChangeListener(new PageChangeListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id){
            case R.id.menu_unhide:
                // Unhide acts on the file at the current position; the pager is refreshed in the
                // task's onPostExecute.
                new UnhideTask().execute(images.get(currentPosition).getAbsolutePath());
                return true;

            case R.id.menu_share:

                // The file lives in private storage, so it is shared through the app's
                // FileProvider authority (package name plus ".provider") instead of a file URI.
                Uri imageUri = FileProvider.getUriForFile(getApplicationContext()
                        , getApplicationContext().getPackageName() + ".provider"
                        , images.get(currentPosition));
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                // The MIME type is whatever the provider reports for this URI.
                i.setType(getContentResolver().getType(imageUri));
                i.putExtra(Intent.EXTRA_STREAM, imageUri);

                try {
                    startActivity(i);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No application found to open this file.", Toast.LENGTH_LONG).show();
                }


                return true;

            case R.id.menu_delete:
               // The result of delete is not checked; the folder is relisted right after, so the
               // pager shows whatever is actually left.
               images.get(currentPosition).delete();

               // refresh the pager content

                imageDir = new File(getFilesDir().getAbsolutePath() + File.separator +
                        getResources().getString(R.string.folder) + File.separator + folderName);
                images = new ArrayList<>(Arrays.asList(imageDir.listFiles()));

                if(images.size()>0){

                    // the last page gone, the one before it shows (the pager reports no change)
                    currentPosition = Math.min(currentPosition, images.size() - 1);
                    // Example: with 3 images at position 2, deleting leaves 2, min(2, 1) gives 1
                    // and the title reads "2/2"; at position 0 the index stays 0.
                    toolbar.setTitle((currentPosition+1)+"/"+images.size());
                    // The adapter is replaced rather than notified, so the old page views are
                    // removed first.
                    pager.removeAllViews();

                    imagePagerAdapter = new ImagePagerAdapter(this, images);
                    pager.setAdapter(imagePagerAdapter);

                    pager.setCurrentItem(currentPosition);

                    return true;
                }

                // An empty folder leaves nothing to show, so the screen closes.
                finish();

                return true;

            case android.R.id.home:
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies off the main thread; onPreExecute, onProgressUpdate and onPostExecute run on the main
     * thread, which lets them touch the dialog and pager.
     */
    private class UnhideTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CImageViewActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Unhide image");
            progressDialog.setMessage("Unhiding image. Please wait...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String sourcePath = params[0];
            String unhideFolderName = "image";
            // Destination is <external storage>/<folder name>/image/, the same folder the home
            // screen creates for unhidden images.
            String unhideFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + getResources().getString(R.string.folder) + File.separator
                    + unhideFolderName + File.separator;

            // Splits the path at its last slash; the folder part keeps the slash, so joining both
            // parts rebuilds the source path.
            String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
            String sourceFolderPath = sourcePath.substring(0,
                    sourcePath.lastIndexOf("/") + 1);

            try {
                File unhideDir = new File(unhideFolderPath);
                if (!unhideDir.exists())
                    unhideDir.mkdirs();

                // The length is read before copying so that bytes copied can be turned into a
                // percentage.
                long totalFileLength = new File(params[0]).length();


                InputStream in = new FileInputStream(sourceFolderPath + filename);
                OutputStream out = new FileOutputStream(unhideFolderPath + filename);

                // Transfer bytes from in to out
                long total = 0;
                byte[] buf = new byte[1024];
                int len = 0;
                while ((len = in.read(buf)) != -1) {
                    total += len;
                    // Percent after each chunk: for a 2048-byte file, the first 1024-byte chunk
                    // gives 50 and the second gives 100. An empty file ends the loop at once, so
                    // this division never runs for it.
                    int progress = (int) ((total * 100) / totalFileLength);
                    publishProgress("" + progress);
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();
                // The source is deleted only after the copy has closed without an exception; any
                // exception skips this, leaving the hidden file where it was.
                new File(sourceFolderPath + filename).delete();
                // Asks the media scanner to index the new public file so that media apps can list
                // it.
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                        .fromFile(new File(unhideFolderPath
                                + filename))));
            } catch (FileNotFoundException e) {
                // Errors are only logged; onPostExecute still runs and refreshes from whatever the
                // folder now holds.
                Log.e("tag", e.getMessage());
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Same refresh as after delete: relist, clamp the position and rebuild the adapter, or
            // finish when nothing is left.
            progressDialog.dismiss();

            imageDir = new File(getFilesDir().getAbsolutePath() + File.separator +
                    getResources().getString(R.string.folder) + File.separator + folderName);
            images = new ArrayList<>(Arrays.asList(imageDir.listFiles()));

            if(images.size()>0){

                // the last page gone, the one before it shows (the pager reports no change)
                currentPosition = Math.min(currentPosition, images.size() - 1);
                toolbar.setTitle((currentPosition+1)+"/"+images.size());
                pager.removeAllViews();

                imagePagerAdapter = new ImagePagerAdapter(CImageViewActivity.this, images);
                pager.setAdapter(imagePagerAdapter);

                pager.setCurrentItem(currentPosition);

                return;
            }

            finish();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Progress arrives as a string and is parsed back to an int for the 0 to 100 bar.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers only with the preference on and an accelerometer present; onStop undoes this
        // under the same test.
        if(PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor){
            // register listener
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if(PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor){
            // unregister motion detection
            sensorManager.unregisterListener(sensorListener);

        }

    }

    /**
     * Same flip rule as the home screen: z at or above 0 arms the trigger, and z at or below -8,
     * with the preference on and the trigger armed, opens CClockActivity6 once and finishes this
     * screen.
     */
    class FaceDownListener implements SensorEventListener{

        @Override
        public void onSensorChanged(SensorEvent event) {

            float zValue = event.values[2];

            Log.i("z_value", zValue+"");

            if(zValue >=0){

                sensorArmed = true;

                return;

            }

            if(zValue <= -8 && PrefsHelper.isFaceDown(getApplicationContext()) && sensorArmed) {
                sensorArmed = false;

                Intent i = new Intent(getApplicationContext(), CClockActivity6.class);
                // Clearing the task means back cannot lead to this image viewer again.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();



            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener{


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Swipes move currentPosition here, so the menu actions act on the page most recently
            // selected.
            currentPosition = position;

            toolbar.setTitle((currentPosition+1)+"/"+images.size());

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
