/*
 * Shows a four-digit passcode lock screen over a locked app, or over a Wi-Fi or Bluetooth switch,
 * depending on boolean intent extras read in onCreate. Keypad clicks build enteredPasscode,
 * updateDots mirrors its length on four toggle dots, and checkPasscode compares it with the stored
 * "password" preference once four characters are in. On a match, or on fingerprint success through
 * dismissLock, a Wi-Fi or Bluetooth lock turns that radio back on, while an app lock removes the
 * current package from the unlockedPackages set of WindowChangeDetectingService or
 * CMyAppLockService, chosen by fromAccess; then the activity finishes. A mismatch clears the
 * input, shakes the dots and, if break-in alerts are on, takes a front-camera photo one second
 * later. An optional fake crash cover sits over the keypad until it is swiped away.
 */
package lorravio.applock;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.AdManager;
import com.belnorex.privacyvault.CForgetPasscodeActivity;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The annotation only marks the class for newer API levels; the sound pool setup still branches on
 * Build.VERSION.SDK_INT at runtime.
 */
@TargetApi(Build.VERSION_CODES.M)
public class CAppLockActivity extends Activity {
    /**
     * Digits typed so far; its length drives the dots and the four-character check, and it is
     * reset to "" after a mismatch.
     */
    String enteredPasscode = "";
    /**
     * Holds the same digits one entry per key press, kept in step with enteredPasscode; the match
     * check reads enteredPasscode, not this list.
     */
    ArrayList<String> enteredDigits = new ArrayList();
    SoundPool soundPool;
    /**
     * Sample id returned by soundPool.load, set only when the keypad_sound preference is non-zero.
     */
    int clickSoundId;
    /**
     * soundLoaded is set by SoundLoadListener when a load completes and soundReady once a load has
     * been started; both must be true, along with soundEnabled, before a click is played.
     */
    boolean soundLoaded, soundReady;
    /**
     * Ratio of current to maximum music-stream volume, in 0..1; for example 7 of 15 gives about
     * 0.47, used for both left and right channels.
     */
    float keypadVolume;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    boolean soundEnabled, vibrateEnabled;
    RelativeLayout mainLayout;
    ToggleButton dot1, dot2, dot3, dot4;
    LinearLayout dotsLayout;
    Animation shakeAnimation;
    /**
     * streamId keeps the last stream started by play so onDestroy can stop it.
     */
    int streamId, tryCount;
    /**
     * Taken from the intent extras "wifiLock", "btLock" and "fromAccess"; every branch tests
     * fromWifiLock before fromBtLock, and fromAccess chooses which service's static package state
     * is used.
     */
    boolean fromWifiLock, fromBtLock, fromAccess;
    String selfiePath;
    Vibrator vibrator;

    /**
     * Runs a 500 ms circular animation centred on the bottom middle of the view, with the radius
     * going from max(width, height) down to 0; for a 1080x1920 view that is centre (540, 1920) and
     * radius 1920. Both the end and the cancel callbacks hide mainLayout, do the same package
     * bookkeeping as unlockAndFinish and finish without a transition.
     */
    private void revealView(View yourView) {
        int cx = yourView.getWidth() / 2;
        int cy = yourView.getHeight();
        int finalRadius = Math.max(yourView.getWidth(), yourView.getHeight());
        // Width and height read here are zero until the view has been laid out, which is why
        // dismissLock runs this through mainLayout.post.
        Animator anim = ViewAnimationUtils.createCircularReveal(yourView, cx, cy, finalRadius, 0);

        // make the view invisible when the animation is done
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(500);
        yourView.setVisibility(View.VISIBLE);
        anim.start();

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // mainLayout is hidden once the radius reaches 0 so it does not reappear while the
                // activity finishes.
                mainLayout.setVisibility(View.GONE);
                // Wi-Fi and Bluetooth locks have no package entry to remove; only app locks touch
                // the services' sets.
                if (fromWifiLock || fromBtLock) {

                } else {
                    if (fromAccess) {

                        // The entry removed is whatever
                        // WindowChangeDetectingService.currentPackage holds at the moment the
                        // animation ends.
                        WindowChangeDetectingService.unlockedPackages.remove(
                                WindowChangeDetectingService.currentPackage);
                    } else {
                        if (CMyAppLockService.class != null) {
                            if (CMyAppLockService.currentPackage != null) {
                                if (CMyAppLockService.unlockedPackages != null) {

                                    CMyAppLockService.unlockedPackages.remove(CMyAppLockService.currentPackage);
                                }
                            }
                        }
                    }


                }
                CAppLockActivity.this.finish();
                // Passing 0, 0 suppresses the exit animation, since the reveal has already taken
                // the screen away.
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                mainLayout.setVisibility(View.GONE);
                // Same outcome as onAnimationEnd, with the conditions arranged in a different
                // order.
                if (fromAccess && !fromWifiLock && !fromBtLock) {
                    WindowChangeDetectingService.unlockedPackages.remove(
                            WindowChangeDetectingService.currentPackage);
                } else if (CMyAppLockService.class != null) {
                    if (CMyAppLockService.currentPackage != null) {
                        if (CMyAppLockService.unlockedPackages != null) {
                            if (fromWifiLock || fromBtLock) {

                            } else {
                                CMyAppLockService.unlockedPackages.remove(CMyAppLockService.currentPackage);
                            }
                        }
                    }
                }
                CAppLockActivity.this.finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Called after every key press. It vibrates 40 ms first when vibrateEnabled is set, then does
     * nothing further until exactly four characters are entered; "12" returns here, "1234" is
     * compared with the stored password.
     */
    private void checkPasscode() {
        if (vibrateEnabled) {
            vibrator.vibrate(40);
        }
        if (enteredPasscode.length() != 4) {
            return;
        }
        String prefsPwd = prefs.getString("password", "176");
        // correct passcode
        if (enteredPasscode.equals(prefsPwd)) {


            // For a radio lock the stored disabled flag is cleared and committed before the radio
            // is enabled; if either call throws, a toast is shown and the lock still finishes.
            try {
                if (fromWifiLock) {

                    prefsEditor.putBoolean("wifiDisabled", false);
                    prefsEditor.commit();
                    WifiManager wifiManager;
                    wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                } else if (fromBtLock) {

                    prefsEditor.putBoolean("btDisabled", false);
                    prefsEditor.commit();
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    bluetoothAdapter.enable();
                }
            } catch (Exception e) {
                // The toast names WiFi when fromWifiLock is set and Bluetooth otherwise.
                Toast.makeText(getApplicationContext(), "not able to start " + ((fromWifiLock) ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
            }
            if (fromWifiLock || fromBtLock) {

            } else {
                if (fromAccess) {

                    WindowChangeDetectingService.unlockedPackages.remove(
                            WindowChangeDetectingService.currentPackage);
                } else {
                    // Without the service's state there is no package to let through; the lock
                    // finishes all the same.
                    if (CMyAppLockService.class != null && CMyAppLockService.currentPackage != null
                            && CMyAppLockService.unlockedPackages != null) {
                        CMyAppLockService.unlockedPackages.remove(CMyAppLockService.currentPackage);
                    }
                }
            }
            // A correct passcode leaves with the lock_fade_out animation, unlike the fingerprint
            // path, which runs revealView.
            CAppLockActivity.this.finish();
            overridePendingTransition(0, R.anim.lock_fade_out);
        } else {
            // On a mismatch both buffers are cleared and shaking is set, so KeypadClickListener
            // ignores keys until ShakeAnimationListener.onAnimationEnd clears the flag; the dots
            // keep showing four until that point, when updateDots empties them.
            enteredPasscode = "";
            shaking = true;
            enteredDigits.clear();
            dotsLayout.startAnimation(shakeAnimation);
            // This 300 ms vibration happens whether or not vibrateEnabled is set.
            vibrator.vibrate(300);
            if (PrefsHelper.isBreakInAlert(this)) {
                // The photo is taken one second later on the main thread through this Handler.
                new Handler().postDelayed(new BreakInPhotoRunnable(), 1000);
            }
        }
    }

    /**
     * Defers takeBreakInPhoto so it can be posted with a delay.
     */
    class BreakInPhotoRunnable implements Runnable {
        @Override
        public void run() {
            takeBreakInPhoto();
        }
    }

    /**
     * Returns the index of the first camera reporting CAMERA_FACING_FRONT, or -1 when there is
     * none.
     */
    private int findFrontCameraId() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Holds the camera opened by takeBreakInPhoto; any camera still held is released before
     * another is opened.
     */
    private Camera camera;


    /**
     * Opens the front camera with an offscreen SurfaceTexture as its preview target, starts the
     * preview and takes one picture. The callback writes the JPEG bytes under the app's files
     * directory and increments the stored break-in count. Without a front camera nothing happens;
     * any other exception releases the camera and shows a toast.
     */
    private void takeBreakInPhoto() {
        try {
            // takePicture needs a running preview, and this texture gives the preview a target
            // without any visible view.
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            if (camera != null) {
                camera.release();
                camera = null;
            }
            // findFrontCameraId is evaluated twice and returns the same index both times.
            if (findFrontCameraId() >= 0) {
                camera = Camera.open(findFrontCameraId());
                try {
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.startPreview();
                camera.takePicture(null, null,
                        new Camera.PictureCallback() {

                            @Override
                            public void onPictureTaken(byte[] data, Camera camera) {
                                try {
                                    final String breakInPath = getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + "breakin" + File.separator;
                                    // The file name is the current time formatted as yyyy-MM-dd
                                    // HH:mm:ss in the default locale, followed by "_breakin.jpg".
                                    FileOutputStream fileOutputStream = new FileOutputStream(breakInPath + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime()) + "_breakin.jpg");
                                    try {
                                        fileOutputStream.write(data);
                                    } finally {
                                        fileOutputStream.close();
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // This camera is the callback parameter, which shadows the
                                    // field of the same name.
                                    camera.stopPreview();
                                    camera.release();

                                    // The count goes up even if writing the file threw, because
                                    // this runs in finally.
                                    int currentCount = PrefsHelper.getBreakInCount(CAppLockActivity.this);
                                    PrefsHelper.setBreakInCount(CAppLockActivity.this, ++currentCount);
                                }
                            }
                        }
                );
            }
        } catch (Exception e) {
            // Releasing and clearing the field lets a later attempt open the camera again.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            Toast.makeText(getApplicationContext(), "Something Wrong!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True from a mismatch until the shake animation ends; key clicks are ignored meanwhile.
     */
    boolean shaking;
    /**
     * One shared listener handles all ten digit keys and the delete key.
     */
    View.OnClickListener keypadListener = new KeypadClickListener();

    /**
     * X positions in the cover button's own coordinates, recorded by SwipeTouchListener on touch
     * down and touch up.
     */
    protected int touchDownX;
    protected int touchUpX;
    /**
     * Set to 45% of the cover button's width after layout; SwipeTouchListener replaces any value
     * under 50 with 200.
     */
    private int swipeThreshold;
    private boolean useFingerprint = false;
    private int screenWidth, screenHeight;

    /**
     * Dismisses the lock without a passcode. It is called from the FingerprintUnlockListener
     * callbacks. Wi-Fi or Bluetooth is switched back on first, then the
     * reveal runs.
     */
    private void dismissLock() {
        try {
            if (fromWifiLock) {

                prefsEditor.putBoolean("wifiDisabled", false);
                prefsEditor.commit();
                WifiManager wifiManager;
                wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
            } else if (fromBtLock) {

                prefsEditor.putBoolean("btDisabled", false);
                prefsEditor.commit();
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.enable();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "not able to start " + ((fromWifiLock) ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        // Posted so the reveal runs once mainLayout has a size; if revealView throws,
        // unlockAndFinish does the same bookkeeping and the activity fades out instead.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                try {

                    revealView(mainLayout);
                } catch (Exception e) {
                    unlockAndFinish();
                    CAppLockActivity.this.overridePendingTransition(0, R.anim.lock_fade_out);
                }
            }
        });
    }

    /**
     * Does the same package removal as a correct passcode, without touching Wi-Fi or Bluetooth,
     * then finishes; the caller sets the exit transition.
     */
    private void unlockAndFinish() {
        if (fromWifiLock || fromBtLock) {

        } else {
            if (fromAccess) {

                WindowChangeDetectingService.unlockedPackages.remove(
                        WindowChangeDetectingService.currentPackage);
            } else {
                if (CMyAppLockService.class != null) {
                    if (CMyAppLockService.currentPackage != null) {
                        if (CMyAppLockService.unlockedPackages != null) {
                            CMyAppLockService.unlockedPackages.remove(CMyAppLockService.currentPackage);
                        }
                    }
                }
            }
        }
        CAppLockActivity.this.finish();
    }

    /**
     * Chooses the icon in the background: the wifi or bluetooth drawable for radio locks,
     * otherwise the locked package's icon, with its label posted to the UI thread before the icon
     * is returned.
     */
    private class LoadAppIconTask extends AsyncTask<Void, Void, Drawable> {
        protected Drawable doInBackground(final Void... params) {

            {

                if (fromWifiLock) {

                    return getResources().getDrawable(R.drawable.wifi);

                } else if (fromBtLock) {

                    return getResources().getDrawable(R.drawable.bluetooth);


                } else {
                    ApplicationInfo appInfo = null;
                    try {
                        // An unknown package name yields null, so no icon is set and the label
                        // stays as laid out.
                        appInfo = getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.currentPackage : CMyAppLockService.currentPackage, 0);
                        runOnUiThread(new SetLabelRunnable(appInfo));
                        return appInfo.loadIcon(getPackageManager());
                    } catch (PackageManager.NameNotFoundException e) {
                        return null;
                    }

                }

            }
        }

        @Override
        protected void onPostExecute(final Drawable icon) {
            applyIcon(icon);

        }

        /**
         * A null icon leaves the existing background; the Wi-Fi and Bluetooth labels are set here
         * because SetLabelRunnable is only posted for app locks.
         */
        protected void applyIcon(Drawable icon) {
            if (icon != null) {
                ((ImageView) findViewById(R.id.iv_appicon)).setBackgroundDrawable(icon);
            }
            if (fromWifiLock) {
                ((TextView) findViewById(R.id.lock_textView1)).setText("Wifi");
            } else if (fromBtLock) {
                ((TextView) findViewById(R.id.lock_textView1)).setText("Bluetooth");
            }

            super.onPostExecute(icon);
        }

        /**
         * Sets the label text on the UI thread, since the views cannot be touched from
         * doInBackground.
         */
        class SetLabelRunnable implements Runnable {
            private final ApplicationInfo appInfo;

            SetLabelRunnable(ApplicationInfo appInfo) {
                this.appInfo = appInfo;
            }

            @Override
            public void run() {
                String appName = null;
                if (fromWifiLock) {
                    appName = "Wifi";
                } else if (fromBtLock) {
                    appName = "Bluetooth";

                } else {
                    appName = (String) appInfo.loadLabel(getPackageManager());
                }
                ((TextView) findViewById(R.id.lock_textView1)).setText(appName);
            }
        }
    }

    /**
     * API 21 and later: a builder-based pool limited to 6 simultaneous streams, tagged as game
     * sonification.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void initSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(6).build();
    }

    /**
     * Older devices: a pool of up to 10 streams on the music stream.
     */
    protected void initLegacySoundPool() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Request code 999 matches the theme picker started from rlThemeIcon. The signature built from
     * lastModified makes Glide load the file again after it is rewritten under the same name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {
                File lockBg = new File(this.getFilesDir() + "/lock_bg.jpg");
                Glide.with(getApplicationContext())
                        .load(lockBg)
                        .centerCrop()
                        .dontAnimate()
                        .placeholder(new ColorDrawable(Color.DKGRAY))
                        .signature(new StringSignature("" + lockBg.lastModified()))
                        .into((ImageView) findViewById(R.id.imageView5));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The home screen is brought to the front first, then the default back handling finishes this
     * activity.
     */
    @Override
    public void onBackPressed() {


        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        super.onBackPressed();
    }

    /**
     * Steps run in order: layout, ad banner, preferences and intent extras, then views, icon,
     * background, sound, key listeners, dots, screen size, fingerprint, fake cover and theme
     * button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_lock);
        try {
            // Any exception from the ad banner is swallowed so the lock screen still shows.
            AdManager.loadBanner((AdView)findViewById(R.id.adView));
        } catch (Exception e) {
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        muted = prefs.getBoolean("isMute", true);
        fromWifiLock = getIntent().getBooleanExtra("wifiLock", false);
        fromBtLock = getIntent().getBooleanExtra("btLock", false);
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        selfiePath = getFilesDir() + "/selfieVault/";
        tryCount = prefs.getInt("tryCount", 1);

        mainLayout = (RelativeLayout) findViewById(R.id.rll_main);

        // The icon task reads the three lock flags, so it has to start after the extras are read
        // above.
        new LoadAppIconTask().execute();

        dotsLayout = (LinearLayout) findViewById(R.id.ll_dots);


        String bgPath = this.getFilesDir() + "/lock_bg.jpg";
        // The background comes from lock_bg.jpg in private files, with a dark gray placeholder;
        // for a missing file lastModified returns 0, which still gives a fixed signature.
        Glide.with(getApplicationContext())
                .load(bgPath)
                .dontAnimate()
                .placeholder(new ColorDrawable(Color.DKGRAY))
                .signature(new StringSignature("" + new File(bgPath).lastModified()))
                .into((ImageView) findViewById(R.id.imageView5));

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        ////////////////////////////////////// sound setup /////////////////////////////////////////


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initSoundPool();
        } else {
            initLegacySoundPool();
        }
        soundPool.setOnLoadCompleteListener(new SoundLoadListener());
        // keypad_sound holds a raw resource id, R.raw.click by default; a stored 0 means no click
        // sample is loaded and soundReady stays false.
        int keypadSound = prefs.getInt("keypad_sound", R.raw.click);
        if (keypadSound != 0) {
            clickSoundId = soundPool.load(this, prefs.getInt("keypad_sound", R.raw.click), 1);
            soundReady = true;
        }

        // Click volume follows the current music-stream level, worked out once here.
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        keypadVolume = actualVolume / maxVolume;
        soundEnabled = prefs.getBoolean("sound_flag_app", true);
        // Defaults: click sound on, per-key vibration off.
        vibrateEnabled = prefs.getBoolean("vib_flag_app", false);


        // checkPasscode and the cover's click handler write through this editor, so it must exist
        // before any key can be pressed.
        prefsEditor = prefs.edit();
        findViewById(R.id.rForget).setOnClickListener(new ForgetClickListener());

        findViewById(R.id.rDelete).setOnClickListener(keypadListener);
        findViewById(R.id.r0).setOnClickListener(keypadListener);
        findViewById(R.id.r1).setOnClickListener(keypadListener);
        findViewById(R.id.r2).setOnClickListener(keypadListener);
        findViewById(R.id.r3).setOnClickListener(keypadListener);
        findViewById(R.id.r4).setOnClickListener(keypadListener);
        findViewById(R.id.r5).setOnClickListener(keypadListener);
        findViewById(R.id.r6).setOnClickListener(keypadListener);
        findViewById(R.id.r7).setOnClickListener(keypadListener);
        findViewById(R.id.r8).setOnClickListener(keypadListener);
        findViewById(R.id.r9).setOnClickListener(keypadListener);

        // Each key, including forget and delete, gets its own KeypadTouchListener instance.
        findViewById(R.id.r0).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.r1).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.r2).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.r3).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.r4).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.r5).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.r6).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.r7).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.r8).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.r9).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.rForget).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));
        findViewById(R.id.rDelete).setOnTouchListener(new KeypadTouchListener(getApplicationContext()));


        // The four dots, left to right; updateDots fills them in this order.
        dot1 = (ToggleButton) findViewById(R.id.imageView1);
        dot2 = (ToggleButton) findViewById(R.id.imageView2);
        dot3 = (ToggleButton) findViewById(R.id.imageView3);
        dot4 = (ToggleButton) findViewById(R.id.imageView4);
        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        // The listener clears shaking and refreshes the dots when the shake finishes.
        shakeAnimation.setAnimationListener(new ShakeAnimationListener());

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;


        // useFingerprint holds the isUseFingerprint preference. When it is set, this activity and a
        // FingerprintUnlockListener are passed to com.e.a.a.a.FingerprintAuth.
        useFingerprint = PrefsHelper.isUseFingerprint(this);

        if (useFingerprint) {
            com.e.a.a.a.FingerprintAuth.initialize(CAppLockActivity.this);
            com.e.a.a.a.FingerprintAuth.authenticate(new FingerprintUnlockListener());
        }

        // With isFakeCover set, a fake crash message is inflated over the lock; its label is Wifi,
        // Bluetooth, the locked app's label, or "App" when the package lookup fails.
        if (prefs.getBoolean("isFakeCover", false)) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.stub1);
            View coverView = viewStub.inflate();


            String label = "App";
            if (fromWifiLock) {
                label = "Wifi";
            } else if (fromBtLock) {
                label = "Bluetooth";
            } else {


                try {
                    // This label lookup runs on the main thread, separately from the one in
                    // LoadAppIconTask.
                    ApplicationInfo appInfo = getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.currentPackage : CMyAppLockService.currentPackage, 0);
                    label = appInfo.loadLabel(getPackageManager()) + "";
                } catch (PackageManager.NameNotFoundException e) {
                }

            }

            ((TextView) coverView.findViewById(R.id.textView1)).setText("Unfortunately, " + label + " has stopped");


            final Button swipeButton = (Button) coverView.findViewById(R.id.button1);

            // The threshold is worked out after layout, since the button's width is zero until
            // then.
            swipeButton.post(new SwipeThresholdRunnable(swipeButton));


            swipeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap only shows a hint and stores isFirstFake as false; later taps
                    // act like back and go to the home screen.
                    boolean isFirstFake = prefs.getBoolean("isFirstFake", true);
                    if (isFirstFake) {
                        Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
                        prefsEditor.putBoolean("isFirstFake", false);
                        prefsEditor.commit();
                    } else {
                        onBackPressed();
                    }
                }
            });
            // A long enough rightward swipe hides the cover and shows the keypad beneath.
            swipeButton.setOnTouchListener(new SwipeTouchListener(coverView));

        }

        findViewById(R.id.rlThemeIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The theme picker gets fromLock and reports back through onActivityResult with
                // code 999.
                Intent intent = new Intent(getApplicationContext(), CBackGroundsActivity.class);

                intent.putExtra("fromLock", true);
                startActivityForResult(intent, 999);

            }
        });
    }

    /**
     * Sets swipeThreshold to 45% of the button width; a 600 px button gives 270 px.
     */
    class SwipeThresholdRunnable implements Runnable {
        private final Button swipeButton;

        SwipeThresholdRunnable(Button swipeButton) {
            this.swipeButton = swipeButton;
        }

        @Override
        public void run() {
            swipeThreshold = 45 * swipeButton.getWidth() / 100;
        }
    }

    /**
     * ACTION_DOWN returns false so the button's click still fires. On ACTION_UP a rightward move
     * of at least swipeThreshold hides the cover, a move of 50 px up to the threshold is consumed
     * without hiding, and anything shorter or leftward returns false so it counts as a click. With
     * a threshold of 270 and a down at x=20: up at 310 hides, up at 150 is consumed, up at 50
     * clicks.
     */
    class SwipeTouchListener implements View.OnTouchListener {
        private final View view;

        SwipeTouchListener(View view) {
            super();
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchDownX = (int) event.getX();
                    // A threshold still under 50, such as 0 before layout, is replaced by 200.
                    if (swipeThreshold < 50) {
                         swipeThreshold = 200;
                    }
                    return false; // allow other events like Click to be processed
                }

                case MotionEvent.ACTION_UP: {
                    touchUpX = (int) event.getX();
                    if (touchUpX - touchDownX >= swipeThreshold) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else if (touchUpX - touchDownX >= 50) {
                        return true;
                    }


                }


            }
            return false;
        }
    }


    /**
     * Success dismisses the lock through dismissLock; any failure only vibrates 200 ms, whatever
     * vibrateEnabled says, and the fatal flag and error details are not used.
     */
    class FingerprintUnlockListener implements com.e.a.a.a.FingerprintListener {

        public void onSuccess(int moduleTag) {

            dismissLock();

        }

        public void onFailure(com.e.a.a.a.FailureReason reason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
            vibrator.vibrate(200);
        }

    }



    /**
     * Plays the click when sound is allowed, then opens CForgetPasscodeActivity with isFromReset;
     * this lock stays in place underneath.
     */
    class ForgetClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (soundLoaded && soundEnabled && soundReady) {
                try {
                    soundPool.play(clickSoundId, keypadVolume, keypadVolume, 1, 0, 1f);
                } catch (Exception e) {
                }
            }
            Intent forgetIntent = new Intent(getApplicationContext(), CForgetPasscodeActivity.class);
            forgetIntent.putExtra("isFromReset", true);
            startActivity(forgetIntent);
        }
    }

    /**
     * Read from the isMute preference in onCreate, defaulting to true.
     */
    boolean muted;

    /**
     * Ignores keys while shaking. A digit is appended to both buffers and delete removes the last
     * one; then the click plays and updateDots runs before checkPasscode, so the fourth dot is
     * filled before a match finishes or a mismatch shakes.
     */
    class KeypadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (shaking) {
                return;
            }

            switch (v.getId()) {
                case R.id.r1: {
                    enteredDigits.add("1");
                    enteredPasscode += "1";
                    break;
                }
                case R.id.r2: {
                    enteredDigits.add("2");
                    enteredPasscode += "2";
                    break;
                }
                case R.id.r3: {
                    enteredDigits.add("3");
                    enteredPasscode += "3";
                    break;
                }
                case R.id.r4: {
                    enteredDigits.add("4");
                    enteredPasscode += "4";
                    break;
                }
                case R.id.r5: {
                    enteredDigits.add("5");
                    enteredPasscode += "5";
                    break;
                }
                case R.id.r6: {
                    enteredDigits.add("6");
                    enteredPasscode += "6";
                    break;
                }
                case R.id.r7: {
                    enteredDigits.add("7");
                    enteredPasscode += "7";
                    break;
                }
                case R.id.r8: {
                    enteredDigits.add("8");
                    enteredPasscode += "8";
                    break;
                }
                case R.id.r9: {
                    enteredDigits.add("9");
                    enteredPasscode += "9";
                    break;
                }
                case R.id.r0: {
                    enteredPasscode += "0";
                    enteredDigits.add("0");
                    break;
                }
                case R.id.rDelete: {
                    // ".$" matches the final character, so "123" becomes "12", and an empty string
                    // stays empty.
                    enteredPasscode = enteredPasscode.replaceFirst(".$", "");
                    if (!enteredDigits.isEmpty()) {
                        enteredDigits.remove(enteredDigits.size() - 1);
                    }
                    break;
                }

            }

            if (soundLoaded && soundEnabled && soundReady) {
                try {
                    // The stream id is kept so onDestroy can stop it.
                    streamId = soundPool.play(clickSoundId, keypadVolume, keypadVolume, 1, 0, 1f);
                } catch (Exception e) {
                }
            }

            updateDots();
            checkPasscode();
        }
    }

    /**
     * Sets soundLoaded on the load-complete callback.
     */
    class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            soundLoaded = true;
        }
    }

    /**
     * Ends the shake state started by a wrong passcode.
     */
    class ShakeAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            updateDots();
            shaking = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


    /**
     * Lengths 0 to 4 check that many dots from the left, so "12" checks dot1 and dot2; any other
     * length leaves the dots as they are.
     */
    void updateDots() {
        switch (enteredPasscode.length()) {
            case 0: {
                dot1.setChecked(false);
                dot2.setChecked(false);
                dot3.setChecked(false);
                dot4.setChecked(false);
                break;
            }
            case 1: {
                dot1.setChecked(true);
                dot2.setChecked(false);
                dot3.setChecked(false);
                dot4.setChecked(false);
                break;
            }
            case 2: {
                dot1.setChecked(true);
                dot2.setChecked(true);
                dot3.setChecked(false);
                dot4.setChecked(false);
                break;
            }
            case 3: {
                dot1.setChecked(true);
                dot2.setChecked(true);
                dot3.setChecked(true);
                dot4.setChecked(false);
                break;
            }
            case 4: {
                dot1.setChecked(true);
                dot2.setChecked(true);
                dot3.setChecked(true);
                dot4.setChecked(true);
                break;
            }
        }
    }

    /**
     * Pauses all streams, stops the last click stream and releases the pool; the null check covers
     * a pool that was never created.
     */
    @Override
    protected void onDestroy() {
        if (soundPool != null) {
            soundPool.autoPause();
            soundPool.stop(streamId);
            soundPool.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    @Override
    protected void onResume() {
        // The fingerprint preference is read again on every resume, so a change made while paused
        // takes effect. A FingerprintUnlockListener is registered each time.
        overridePendingTransition(0, 0);
        useFingerprint = PrefsHelper.isUseFingerprint(this);
        if (useFingerprint) {
            com.e.a.a.a.FingerprintAuth.initialize(CAppLockActivity.this);
            com.e.a.a.a.FingerprintAuth.authenticate(new FingerprintUnlockListener());
        }
        super.onResume();


    }


}
