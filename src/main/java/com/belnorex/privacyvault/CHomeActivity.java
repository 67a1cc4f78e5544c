/*
 * Runs the vault's main menu screen: it makes sure the private and external folder trees exist,
 * counts items in either the real or the "fake" folder set depending on the FakePasscode extra,
 * shows a count of new break-in alerts, and sends each grid button to its screen. Folder fields
 * are assigned by createVaultFolders, which onCreate and onResume both run before listing those
 * folders. While resumed, and when the face-down preference is on, the accelerometer listener
 * watches for the phone being turned from face up to face down; that flip opens CClockActivity6 in
 * a cleared task and closes this screen. Back opens a rating dialog, and its Exit button finishes
 * the screen and resets CClockActivity6.unlocked.
 */
package com.belnorex.privacyvault;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.contacts.ContactsDatabase;
import com.belnorex.privacyvault.contacts.PrefsHelper;
import com.belnorex.privacyvault.settings.CBreakInAlertActivity;

import java.io.File;
import java.util.List;

import lorravio.applock.CListApplicationActivity;

public class CHomeActivity extends AppCompatActivity {

    /**
     * Item totals as decimal strings, recomputed in onCreate and onResume from whichever folder
     * set fakePasscode selects.
     */
    String imageCount,videoCount,audioCount,fileCount, contactCount;

    /**
     * Set once in onCreate from whether any accelerometer exists; every register and unregister
     * call checks it, so the null sensor field is never passed to the sensor manager.
     */
    boolean hasSensor;
    SensorManager sensorManager;
    Sensor sensor;

    /**
     * Copied from the alert preference in onCreate; true means the instruction dialog is shown on
     * this launch.
     */
    boolean showInstruction=true;
    public static CHomeActivity instance;

    /**
     * Assigned by createVaultFolders: the internal folders sit under the app's private files
     * directory, the external ones under the root of external storage.
     */
    File vaultDir, externalVaultDir,
            imagesDir, videoDir, audioDir, downloadDir, privateFileDir,breakInDir, externalImageDir, externalVideoDir,
            externalAudioDir, externalDownloadDir, externalFileDir, fakeImagesDir, fakeVideoDir, fakeAudioDir, fakeFileDir;

    TextView breakInAlertText;
    ImageButton imageButton, videoButton, audioButton, fileButton, contactsButton, appLockButton, socialMediaButton, atmButton;
    Toolbar toolbar;
    CardView breakInAlertCard;
    ContactsDatabase contactStore;

    /**
     * Read from the FakePasscode extra. It selects the fake folders and fake contact count, hides
     * the settings item and the break-in card, and is forwarded to the vault screens.
     */
    boolean fakePasscode = false;

    /**
     * Starts false, so a phone already lying face down when listening begins cannot trigger; a
     * face-up reading must come first.
     */
    boolean sensorArmed = false;

    /**
     * Detects a flip from the accelerometer's z axis, which reads about +9.8 m/s² when the phone
     * lies face up and about -9.8 when it lies face down.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            float zValue = event.values[2];

            Log.i("z_value", zValue+"");

            // Any reading at or above zero means the screen is facing up or is on its edge, and
            // that arms the trigger; nothing else is checked.
            if(zValue >=0){

                sensorArmed = true;

                return;

            }

            // Fires once per flip. For example, 9.7 arms the trigger, then -9.6 passes the -8
            // threshold and launches; further -9.6 readings do nothing because the flag was
            // cleared. Values between 0 and -8 neither arm nor fire.
            if(zValue <= -8 && PrefsHelper.isFaceDown(getApplicationContext()) && sensorArmed) {
                sensorArmed = false;

                Intent i = new Intent(getApplicationContext(), CClockActivity6.class);
                // CLEAR_TASK together with NEW_TASK empties the task the clock screen starts in,
                // and finish() also closes this screen, so back cannot return here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();



            }




        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Back does not leave directly; it opens a rating dialog, and only that dialog's negative
     * button exits.
     */
    @Override
    public void onBackPressed() {
        new com.e.b.a.b_2.StyledDialogBuilder(this).title("Rate 5 Star")
                .cancelable(true)
                .content("We're glad you're enjoying using our app! Whould you mind giving us a rating and review? It really help us out! Thanks for your support :)")
                .headerImage(R.drawable.img_ratenow_background)
                .positiveText("Rate now")
                .negativeText("Exit")
                .autoDismiss(true).onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                // Tries the store app's market URI first. If no app can handle it, it falls back
                // to the web page; a failure of the fallback is ignored and the dialog just
                // closes.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    } catch (Exception e1) {
                    }
                }
            }
        }).onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                // Exit path: besides finishing and calling AdManager.onAppExit, it sets the static
                // CClockActivity6.unlocked back to false.
                dialog.dismiss();
                finish();
                AdManager.onAppExit();
                CClockActivity6.unlocked = false;
            }
        }).show();
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Static reference to the most recently created home screen, until it is destroyed.
        instance = this;

        setContentView(R.layout.c_activity_home);

        AdManager.init(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);

        AdManager.loadBanner((AdView) findViewById(R.id.adView));
        toolbar.setTitleTextColor(Color.parseColor("#f6ff00"));

        setSupportActionBar(toolbar);

        // Must run before the counts below, because it assigns the File fields they list.
        createVaultFolders();

        // Without the extra, fakePasscode keeps its false default and the real folders are used.
        if(getIntent().hasExtra("FakePasscode")){
            fakePasscode = getIntent().getBooleanExtra("FakePasscode", false);
        }

        // DeviceAdminCallback sets this preference to false, so the instruction appears on every
        // launch until OK has been tapped once.
        showInstruction = PrefsHelper.isAlertDialog(this);

        if (showInstruction) {
            // Not cancelable, so OK is the only way to close it, and OK is what clears the
            // preference.
            new com.e.b.a.b_2.StyledDialogBuilder(this).title("Instruction")
                    .cancelable(false)
                    .scrollable(true, 50)
                    .content(getResources().getString(R.string.instruction)
                            + getResources().getString(R.string.device_admin_description))
                    .positiveText("OK").style(com.e.b.a.a.HeaderStyle.HEADER_WITH_TITLE)
                    .autoDismiss(true).headerColor(R.color.top_color).onPositive(new DeviceAdminCallback()).show();
        }


        // Only the first accelerometer in the list is used; the listener itself is registered in
        // onResume, not here.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if(sensorList.size()>0){
            hasSensor = true;
            sensor = sensorList.get(0);
        }else{
            hasSensor = false;
        }

        contactStore = new ContactsDatabase(this);

        int contactTotal;

        // Each count is the number of entries list() returns for the folder, so any subfolder
        // counts as well; for example, three hidden images give imageCount "3".
        if(fakePasscode) {
            //Gets the numbers of files in each folder
            imageCount= String.valueOf(fakeImagesDir.list().length);
            videoCount = String.valueOf(fakeVideoDir.list().length);
            audioCount = String.valueOf(fakeAudioDir.list().length);
            fileCount = String.valueOf(fakeFileDir.list().length);

            contactTotal = contactStore.getFakeContactCount();

        }else{
            //Gets the numbers of files in each folder
            imageCount= String.valueOf(imagesDir.list().length);
            videoCount = String.valueOf(videoDir.list().length);
            audioCount = String.valueOf(audioDir.list().length);
            fileCount = String.valueOf(privateFileDir.list().length);

            contactTotal = contactStore.getContactCount();

        }

        contactCount = String.valueOf(contactTotal);

        // detect breakin alert
        breakInAlertText = (TextView) findViewById(R.id.txt_breakin_alert_home);
        imageButton = (ImageButton) findViewById(R.id.img_maingrid_image);
        videoButton = (ImageButton) findViewById(R.id.img_maingrid_video);
        socialMediaButton = (ImageButton) findViewById(R.id.img_maingrid_social_media);
        atmButton = findViewById(R.id.img_maingrid_atm);
        audioButton = (ImageButton) findViewById(R.id.img_maingrid_audio);
        fileButton = (ImageButton) findViewById(R.id.img_maingrid_file);
        contactsButton = (ImageButton) findViewById(R.id.img_maingrid_contacts);
        appLockButton = (ImageButton) findViewById(R.id.img_maingrid_applock);
        breakInAlertCard = (CardView) findViewById(R.id.btn_breakinalert);

        int newBreakInCount;

        // Break-in alerts are never shown in fake mode. Otherwise the card appears only for a
        // positive stored count; for example, 2 gives "2 new Break-In Alert".
        if(!fakePasscode) {

            newBreakInCount = PrefsHelper.getBreakInCount(getApplicationContext());

            if (newBreakInCount > 0) {
                breakInAlertCard.setVisibility(View.VISIBLE);
                breakInAlertText.setText((newBreakInCount + " new Break-In Alert"));

            } else
                breakInAlertCard.setVisibility(View.GONE);

        }else{
            breakInAlertCard.setVisibility(View.GONE);
        }

        // Stored in the static StoragePaths.downloadPath as <external
        // storage>/Android/data/<package>/<folder name>/.download; this only builds the string and
        // creates no folder.
        StoragePaths.downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/"+ this.getPackageName()+File.separator + getResources().getString(R.string.folder)
                + File.separator + ".download";
        breakInAlertCard.setOnClickListener(new BreakInClickListener()); imageButton.setOnClickListener(new ImageClickListener());
        videoButton.setOnClickListener(new VideoClickListener());

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Audio and file reuse CVaultActivity and pick the content with the Type extra;
                // the image and video listeners do the same with "Image" and "Video".
                Intent i = new Intent(CHomeActivity.this, CVaultActivity.class);
                i.putExtra("Type", "Audio");
                i.putExtra("FakePasscode", fakePasscode);
                startActivity(i);

            }
        });

        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(CHomeActivity.this, CVaultActivity.class);
                i.putExtra("Type", "File");
                i.putExtra("FakePasscode", fakePasscode);
                startActivity(i);

            }
        });

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(CHomeActivity.this, CContactVaultActivity.class);
                i.putExtra("FakePasscode", fakePasscode);
                startActivity(i);
            }
        });

        // The app lock, social media and notes screens get no FakePasscode extra, so fake mode is
        // not passed on to them.
        appLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CHomeActivity.this, CListApplicationActivity.class);
                startActivity(i);
            }
        });

        socialMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CHomeActivity.this, CSocialMediaActivity.class);
                startActivity(i);
            }
        });

         atmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CHomeActivity.this, CNotesActivity.class);
                startActivity(i);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_home, menu);

        MenuItem settingItem = menu.findItem(R.id.menu_setting);
        MenuItem browserItem = menu.findItem(R.id.menu_browser);

        // Downloads is offered in both modes; only the settings item depends on the mode.
        browserItem.setVisible(true);


        if(fakePasscode)
            settingItem.setVisible(false);
        else
            settingItem.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        Intent i;
        switch (id){
            case R.id.menu_setting:
                 // No FakePasscode is passed here because this item is hidden in fake mode.
                 i = new Intent(getApplicationContext(), CSettingsActivity.class);
                startActivity(i);
                return true;

            case R.id.menu_browser:
                 i = new Intent(this, CDownloadsActivity.class);
                startActivity(i);
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Creates folders only where they are missing, so repeated calls restore any folder removed
     * since the last call. mkdir makes a single level and fails when the parent is absent, so each
     * root is created before its children; a failed mkdir is not reported.
     */
    private void createVaultFolders() {

        // create vault root directory
        vaultDir = new File(getFilesDir(), getResources()
                .getString(R.string.folder));
        if (!vaultDir.exists()) {
            vaultDir.mkdir();
        }
        // create directory for hiding images
        imagesDir = new File(vaultDir, "images");
        if (!imagesDir.exists()) {
            imagesDir.mkdir();
        }
        // create directory for hiding videos
        videoDir = new File(vaultDir, "video");
        if (!videoDir.exists()) {
            videoDir.mkdir();
        }
        // create directory for hiding audios
        audioDir = new File(vaultDir, "audio");
        if (!audioDir.exists()) {
            audioDir.mkdir();
        }

        downloadDir = new File(vaultDir, "download");
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }

        // create directory for hiding other files
        privateFileDir = new File(vaultDir, "file");
        if (!privateFileDir.exists()) {
            privateFileDir.mkdir();
        }
        // create directory for notes
        File notesDir = new File(vaultDir, "notes");
        if (!notesDir.exists()) {
            notesDir.mkdir();
        }

        // Fake-mode folders are siblings of the real ones under the same internal root.
        fakeImagesDir = new File(vaultDir, "fakeimages");
        if (!fakeImagesDir.exists()) {
            fakeImagesDir.mkdir();
        }

        fakeVideoDir = new File(vaultDir, "fakevideo");
        if (!fakeVideoDir.exists()) {
            fakeVideoDir.mkdir();
        }

        fakeAudioDir = new File(vaultDir, "fakeaudio");
        if (!fakeAudioDir.exists()) {
            fakeAudioDir.mkdir();
        }

        fakeFileDir = new File(vaultDir, "fakefile");
        if (!fakeFileDir.exists()) {
            fakeFileDir.mkdir();
        }

        // create external root directory
        externalVaultDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), getResources().getString(R.string.folder));
        if (!externalVaultDir.exists()) {
            externalVaultDir.mkdir();
        }

        // create directory to store unhidden images
        externalImageDir = new File(externalVaultDir, "image");
        if (!externalImageDir.exists()) {
            externalImageDir.mkdir();
        }
        // create directory to store unhidden video
        externalVideoDir = new File(externalVaultDir, "video");
        if (!externalVideoDir.exists()) {
            externalVideoDir.mkdir();
        }
        // create directory to store unhidden audios
        externalAudioDir = new File(externalVaultDir, "audio");
        if (!externalAudioDir.exists()) {
            externalAudioDir.mkdir();
        }

        externalDownloadDir =  new File(externalVaultDir, "download");

        if (!externalDownloadDir.exists()) {
            externalDownloadDir.mkdir();
        }

        // create directory to store other unhidden files
        externalFileDir = new File(externalVaultDir, "file");
        if (!externalFileDir.exists()) {
            externalFileDir.mkdir();
        }
        File externalNotesDir = new File(externalVaultDir, "notes");
        if (!externalNotesDir.exists()) {
            externalNotesDir.mkdir();
        }

        // Break-in data is kept in the internal tree, beside the media folders.
        breakInDir = new File(vaultDir, "breakin");
        if (!breakInDir.exists()) {
            breakInDir.mkdir();
        }

    }

    /**
     * These named listeners read fakePasscode when clicked, not when created, just like the
     * anonymous ones in onCreate.
     */
    class VideoClickListener implements View.OnClickListener {

        @Override

        public void onClick(View v) {
            Intent i = new Intent(CHomeActivity.this, CVaultActivity.class);
            i.putExtra("Type", "Video");
            i.putExtra("FakePasscode", fakePasscode);
            startActivity(i);
        }
    }

    class ImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(CHomeActivity.this, CVaultActivity.class);
            i.putExtra("Type", "Image");
            i.putExtra("FakePasscode", fakePasscode);
            startActivity(i);
        }
    }

    class BreakInClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(CHomeActivity.this, CBreakInAlertActivity.class);
            startActivity(i);
            // The stored count is cleared right after the alert screen is launched, so the card is
            // hidden the next time onResume runs.
            PrefsHelper.setBreakInCount(getApplicationContext(), 0);
        }
    }

    class DeviceAdminCallback implements com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback{

        @Override
        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {

            // Clearing the preference stops the instruction dialog from appearing on later
            // launches.
            PrefsHelper.setAlertDialog(getApplicationContext(), false);

            dialog.dismiss();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Repeats onCreate's folder and count work, so the totals reflect changes made on screens
        // opened from here.
        createVaultFolders();

        if(contactStore == null)
            contactStore = new ContactsDatabase(this);

        int contactTotal;

        if(fakePasscode) {
            //Gets the numbers of files in each folder
            imageCount= String.valueOf(fakeImagesDir.list().length);
            videoCount = String.valueOf(fakeVideoDir.list().length);
            audioCount = String.valueOf(fakeAudioDir.list().length);
            fileCount = String.valueOf(fakeFileDir.list().length);

            contactTotal = contactStore.getFakeContactCount();

        }else{
            //Gets the numbers of files in each folder
            imageCount= String.valueOf(imagesDir.list().length);
            videoCount = String.valueOf(videoDir.list().length);
            audioCount = String.valueOf(audioDir.list().length);
            fileCount = String.valueOf(privateFileDir.list().length);

            contactTotal = contactStore.getContactCount();

        }

        contactCount = String.valueOf(contactTotal);

        // Listens only while the preference is on and an accelerometer exists; onStop unregisters
        // under the same test.
        if(PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor){
            // register listener
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        }

        int newBreakInCount;

        // Re-reads the count, so the card disappears after the alert screen has reset it.
        if(!fakePasscode && breakInAlertCard!= null && breakInAlertText!= null) {

            newBreakInCount = PrefsHelper.getBreakInCount(getApplicationContext());

            if (newBreakInCount > 0) {
                breakInAlertCard.setVisibility(View.VISIBLE);
                breakInAlertText.setText((newBreakInCount + " new Break-In Alert"));

            } else
                breakInAlertCard.setVisibility(View.GONE);

        }else{
            breakInAlertCard.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops listening once the screen is no longer visible, so a flip while another screen is
        // in front no longer reaches this listener.
        if(PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor){
            // unregister motion detection
            sensorManager.unregisterListener(sensorListener);

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a finished home screen is no longer the one to finish from elsewhere
        if (instance == this)
            instance = null;
    }

}
