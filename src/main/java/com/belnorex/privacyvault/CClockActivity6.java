/*
 * Runs a working analog clock whose hands double as passcode entry: the user taps the center,
 * drags the hour and minute hands to a time and taps again. checkPasscode then compares an MD5
 * token of that hour and minute with the stored one. One ClockUpdater is posted per tick and acts
 * on requestState; setState only records the next action, and each hour-hand animation end posts
 * the next run. onResume reloads the passcode, alarm, failure counters and lockout end, and
 * onPause saves them. Wrong entries escalate from toasts and photos to timed lockouts or, when
 * enabled, a wipe.
 */
package com.belnorex.privacyvault;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.base.BaseActivity;
import com.lib.deskclock.DeskClock;
import com.projectstar.clock.android.alarm.AlarmService;
import com.projectstar.clock.android.core.Constants;
import com.projectstar.clock.android.core.HandAngles;
import com.projectstar.clock.android.data.TimeLockContentsCache;
import com.projectstar.clock.android.data.TimeLockContentsDataSource;
import com.projectstar.clock.android.data.TimeLockVoicesCache;
import com.projectstar.clock.android.data.TimeLockVoicesDataSource;
import com.belnorex.privacyvault.contacts.PrefsHelper;
import lorravio.applock.AccessibilityHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

@SuppressLint("NewApi")
public class CClockActivity6 extends BaseActivity {
    /**
     * Set in onCreate, and cleared in onDestroy only while it still points at this activity, so a
     * newer clock is not cleared by an older one's destroy.
     */
    public static CClockActivity6 instance;
    public static boolean unlocked;
    /**
     * Wall-clock time in ms until which entries are refused; 0 means no lockout. It is saved in
     * onPause and reloaded in onResume.
     */
    private long lockoutUntil = 0;
    /**
     * True while the user is setting a time with the hands; the touch listener, the center tap and
     * the sound check branch on it.
     */
    protected boolean inputActive = false;
    /**
     * Three reusable times: currentTime follows the system clock, movingTime follows the hand
     * being dragged, and userTime holds the time the hands were last left at.
     */
    private ClockTime currentTime = null;
    private ClockTime movingTime = null;
    private ClockTime userTime = null;
    ClockTime zeroTime = null;
    /**
     * A lazily built 0:00:00 AM that the RequestZeroTimeAnimation state animates the hands to.
     */
    ClockTime getZeroTime() {
        if (zeroTime == null) {
            zeroTime = new ClockTime();
            zeroTime.hour = 0;
            zeroTime.minute = 0;
            zeroTime.second = 0;
            zeroTime.isAm = true;
            zeroTime.isMoving = true;
        }
        return zeroTime;
    }
    /**
     * alarmAngle is the alarm position in minute units (0 to 59 round the dial), not degrees;
     * alarmTargetValue holds the position while the hand is dragged.
     */
    private float alarmAngle;
    private float alarmTargetValue;
    private float centerX = -1;
    private float centerY = -1;
    /**
     * Ordinal of the ClockAction that the next posted ClockUpdater run will perform.
     */
    protected int requestState;
    /**
     * While this is false, postTick posts nothing, which ends the tick loop.
     */
    protected boolean clockRunning;
    private final View.OnTouchListener touchListener = new ClockTouchListener();
    private final ClockUpdater clockUpdater = new ClockUpdater();

    private final Animation.AnimationListener animationListener = new AnimationEndListener();

    /**
     * Cached on first use; a width of 0 before layout leaves the cache unset, so it is measured
     * again on the next call.
     */
    private float getCenterX() {
        if (centerX <= 0) {
            centerX = findViewById(R.id.clockBaseView).getWidth() / 2f;
        }
        return centerX;
    }

    private float getCenterY() {

        if (centerY <= 0) {
            centerY = findViewById(R.id.clockHourView).getHeight() / 2f;
        }
        return centerY;
    }

    /**
     * Starts the loop: the first ClockUpdater run animates the hands, and each animation end, or a
     * time that has not changed, calls refreshClock to post the next run.
     */
    private void startTicking() {
        clockRunning = true;
        setState(ClockAction.RequestUpdateTime.ordinal());
        postTick();
    }

    /**
     * Only clears the flag; a run already posted still executes, but postTick then posts no
     * further run.
     */
    private void stopTicking() {
        clockRunning = false;

    }

    private void postTick() {
        if (clockRunning) {
            // The action is copied when the run is posted, so a setState after posting only
            // affects the run after this one.
            clockUpdater.setAction(requestState);
            findViewById(R.id.clockBaseView).post(clockUpdater);
        }
    }


    private ClockTime getMovingTime() {
        if (movingTime == null)
            movingTime = new ClockTime();
        return movingTime;
    }

    private ClockTime getCurrentTime() {
        if (currentTime == null)
            currentTime = new ClockTime();
        return currentTime;
    }

    private ClockTime getUserTime() {
        if (userTime == null)
            userTime = new ClockTime();
        return userTime;
    }

    int hourPlaceholder = 10, minutePlaceholder = 10;
    /**
     * Mirrors whether the lockout overlay is showing; setLockedOut compares against it so the
     * views change only on a real switch.
     */
    boolean lockedOut = false;

    /**
     * These hold MD5 tokens, not times. A null or empty storedPassword means no passcode is set
     * yet, and confirmPassword holds the first entry while a new passcode is confirmed.
     */
    private String storedPassword, confirmPassword;

    /**
     * Outcome of the last checkPasscode: 1 accepted, 0 a setup entry to repeat, -1 wrong or locked
     * out, -2 a wrong entry of 10:10.
     */
    int passcodeResult;

    boolean alarmEnabled;

    /**
     * Reschedules the alarm from alarmAngle when it is enabled; a date of 0 makes scheduleAlarm
     * send a cancel.
     */
    private void updateAlarmTrigger() {
        if (alarmEnabled)
            scheduleAlarm(nextAlarmTime((int) alarmAngle));
        else
            scheduleAlarm(0);
    }

    private void initViews() {

    }

    private Camera camera;

    /**
     * Returns the id of the first front-facing camera, or -1 when the device has none.
     */
    private int findFrontCameraId() {
        int cameraId = -1;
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
     * Writes the token to its own "passcode" preferences file; commit writes synchronously.
     */
    public static void savePassword(ClockVaultApplication app, String newPassword) {
        SharedPreferences prefs = app.getSharedPreferences("passcode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("storedPassword", newPassword).commit();
    }

    /**
     * Opens the front camera with an offscreen SurfaceTexture as the preview target, since
     * takePicture needs a started preview. The JPEG is saved under the app's private files, in a
     * breakin folder, with the current date and time as its name.
     */
    private void takeIntruderPhoto() {
        try {
            SurfaceTexture st = new SurfaceTexture(0);

            // A camera left from an earlier photo is released first, because the camera is opened
            // again below.
            if (camera != null) {
                camera.release();
                camera = null;
            }

            if (findFrontCameraId() >= 0) {
                camera = Camera.open(findFrontCameraId());
                try {
                    camera.setPreviewTexture(st);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.startPreview();
                camera.takePicture(null, null, new Camera.PictureCallback() {

                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        try {

                            // The breakin folder must already exist; this callback only writes the
                            // file into it.
                            String filename = CClockActivity6.this.getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.folder) + File.separator + "breakin" + File.separator;

                            SimpleDateFormat formatter = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            String fileName = formatter.format(Calendar.getInstance().getTime());

                            try (FileOutputStream outStream = new FileOutputStream(filename + fileName + "_breakin.jpg")) {
                                outStream.write(data);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs whether or not the write succeeded: the camera is freed, and
                            // the break-in count rises by one for each picture callback.
                            camera.stopPreview();
                            camera.release();
                            int breakInCount = PrefsHelper.getBreakInCount(CClockActivity6.this);
                            PrefsHelper.setBreakInCount(CClockActivity6.this, breakInCount + 1);
                        }

                    }
                });
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Something Wrong!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the shorter way round: when going down from fromAngle is longer than going up past
     * 360, fromAngle is lowered by 360. For example, from 350 to 10 gives 340 > 20, so the
     * rotation runs from -10 to 10.
     */
    private Animation createAngleAnimation(float fromAngle, float toAngle, float cx, float cy, int duration) {
        float fixedFromAngle = fromAngle;

        if ((fromAngle - toAngle) > (toAngle + 360 - fromAngle)) {
            fixedFromAngle = fixedFromAngle - 360;
        }
        return createRotationAnimation(fixedFromAngle, toAngle, cx, cy, duration);
    }

    // MD5 of two seeded random numbers derived from the hour and minute
    public static String generateToken(int hour, int minute) {
        // new Random(seed).nextInt() is deterministic, so the same hour and minute always give the
        // same token, with the hour's number written before the minute's.
        String s = Integer.toString((new Random(hour)).nextInt());
        String s1 = Integer.toString((new Random(minute)).nextInt());
        return md5(s + s1);
    }

    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset; each byte becomes two hex digits, with a
            // leading zero added for values below 0x10.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An empty string is returned only when the digest throws.
        return "";
    }

    /**
     * A static flag set when the user leaves through home, alarm, privacy, forget-passcode or an
     * accepted entry. The fingerprint callbacks check it so a late result does not open the vault
     * or take a photo. It is reset in onCreate and onResume.
     */
    public static boolean leavingApp = false;
    boolean fingerprintEnabled = false;

    /**
     * Hands the alarm time in ms to AlarmService: a date of 0 or less is sent as CANCEL, any other
     * as CREATE.
     */
    private void scheduleAlarm(long alarmDate) {
        Intent intent = new Intent(this, AlarmService.class);
        intent.setAction(alarmDate <= 0 ? "CANCEL" : "CREATE");
        intent.putExtra("notificationDate", alarmDate);
        startService(intent);
    }

    Drawable[] digitDrawableCache;

    /**
     * Loads the ten digit drawables once and reuses them for every digit update.
     */
    Drawable[] getDigitDrawables() {
        if (digitDrawableCache == null) {
            digitDrawableCache = new Drawable[digitDrawables.length];
            for (int i = 0; i < digitDrawables.length; i++)
                digitDrawableCache[i] = getResources().getDrawable(digitDrawables[i]);
        }
        return digitDrawableCache;
    }

    /**
     * Sizes the clock's parts from a 640-unit design to the screen's shorter side. Padding is the
     * shorter side in inches times ten: 1080 px at 480 dpi is 2.25 in, giving 22 px. In portrait
     * the scale is (1080 - 44) / 640, about 1.62, so the center views get 90 * 1.62, about 145 px.
     * In landscape the status bar height is also subtracted.
     */
    public static void layoutClock(Activity activity) {
        int statusBarHeight = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int usableSize = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        float padding = (float) Math.floor(1f * usableSize / metrics.densityDpi * 10);
        setViewPadding(activity.findViewById(R.id.clockPage), padding, padding, padding, padding);
        float scale = (metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels - 2 * padding : metrics.heightPixels - 2 * padding - statusBarHeight) / 640f;
        setViewSize(activity.findViewById(R.id.clockCenter), 90 * scale, 90 * scale);
        setViewSize(activity.findViewById(R.id.clockCenterButton), 90 * scale, 90 * scale);
        setViewMargins(activity.findViewById(R.id.clockNumbers), 20 * scale, 0, 0, 0);
        setViewSize(activity.findViewById(R.id.clockSeparator), 24 * scale, 70 * scale);
        setViewSize(activity.findViewById(R.id.clockHour0), 47 * scale, 63 * scale);
        setViewSize(activity.findViewById(R.id.clockHour1), 47 * scale, 63 * scale);
        setViewSize(activity.findViewById(R.id.clockMinute0), 47 * scale, 63 * scale);
        setViewSize(activity.findViewById(R.id.clockMinute1), 47 * scale, 63 * scale);
    }

    SoundPool soundPool;
    int soundId;
    int streamId;
    float volume;

    /**
     * On API 21 and up the pool is built with attributes for short sound effects, with at most 6
     * streams; onCreate chooses between this and the legacy constructor by SDK level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void createSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(6)
                .build();
    }

    @SuppressWarnings("deprecation")
    protected void createLegacySoundPool() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Sets passcodeResult from the time on the hands. During a lockout the entry is refused
     * outright. Otherwise the hour and minute are hashed: with no confirmation yet, the first
     * entry is kept. With no stored hash, the second entry must match the first and is then saved.
     * With a stored hash, a match unlocks.
     */
    protected void checkPasscode() {
        if (System.currentTimeMillis() < lockoutUntil) {
            passcodeResult = -1;
        } else {
            // Kept in savedHour and savedMinute because openHome passes them on to the home
            // screen.
            savedHour = (int) getUserTime().hour;
            savedMinute = (int) getUserTime().minute;
            // 10:10 is refused only until the first passcode is saved; after that, a wrong 10:10
            // leads to the forget-passcode screen.
            if ((savedHour == 10) && (savedMinute == 10) && !(prefs.getBoolean("isFirstTimesetTime", false))) {
                Toast.makeText(getApplicationContext(), "Do not set 10:10", Toast.LENGTH_LONG).show();
                return;
            }

            String hashEnter = generateToken((int) getUserTime().hour, (int) getUserTime().minute);
            generateToken(hourPlaceholder, minutePlaceholder);

            if (isEmptyText(confirmPassword)) {
                Toast.makeText(this, R.string.clock_password_repeat, Toast.LENGTH_SHORT)
                        .show();
                // 0 with no stored hash makes finishPasscodeEntry restart from zero with entry
                // still on, for the confirming entry.
                passcodeResult = 0;
                confirmPassword = hashEnter;
            } else if (isEmptyText(storedPassword)) {
                boolean matchesPrev = hashEnter
                        .equals(confirmPassword);
                if (!matchesPrev) {
                    passcodeResult = 0;
                    // A mismatch drops the first entry, so setup starts over with a new first
                    // entry.
                    confirmPassword = null;
                    Toast.makeText(this, R.string.clock_password_retry,
                            Toast.LENGTH_SHORT).show();
                } else {

                    Toast.makeText(this,
                            R.string.clock_password_success,
                            Toast.LENGTH_SHORT).show();
                    storedPassword = hashEnter;
                    passcodeResult = 1;
                    ((ClockVaultApplication) getApplication())
                            .setSelection(savedHour, savedMinute, storedPassword);
                    // prefsEditor edits the default preferences made in onCreate; setting
                    // isFirstTimesetTime ends the 10:10 refusal.
                    prefsEditor.putInt("hour", savedHour);
                    prefsEditor.putInt("minute", savedMinute);
                    prefsEditor.putBoolean("isFirstTimesetTime", true);
                    prefsEditor.commit();
                }
            } else {
                if (hashEnter.equals(storedPassword)) {
                    passcodeResult = 1;
                    // Marks the exit so a fingerprint result arriving later does not open the home
                    // screen again.
                    leavingApp = true;
                    ((ClockVaultApplication) getApplication())
                            .setSelection(savedHour, savedMinute, storedPassword);

                } else {
                    passcodeResult = -1;
                    // A wrong 10:10 becomes -2, which finishPasscodeEntry turns into the
                    // forget-passcode screen.
                    if ((savedHour == 10) && (savedMinute == 10)) {
                        passcodeResult = -2;
                    }
                }
            }
        }
    }

    /**
     * Called from ClockUpdater's Finish state, after the zero animation that follows an accepted
     * entry.
     */
    protected void onPasscodeAccepted() {
        openHome();
    }

    protected void onReady() {

    }


    /**
     * An endAngle below 0 means a drag is in progress: the hand only follows, without
     * rescheduling. The rounded position is then shown as digits; for example, 37 gives hour
     * floor(37/5) = 7 and minute (37%5)*12 = 24, shown as 07:24.
     */
    void setAlarmAngles(float startAngle, float endAngle) {
        if (endAngle >= 0) {
            animateHandTo(startAngle, endAngle);
            alarmAngle = startAngle;
            updateAlarmTrigger();
        } else {
            // An unchanged position posts the next tick directly, since no animation end would
            // post it.
            if (alarmAngle == startAngle) {
                refreshClock();
            } else {
                animateHandTo(startAngle, -1);
                alarmAngle = startAngle;
            }
        }
        startAngle = Math.round(startAngle);
        getMovingTime().isAm = true;
        getMovingTime().hour = (float) Math.floor(startAngle / 5);
        getMovingTime().minute = (startAngle % 5) * 12;
        applyTime(getMovingTime());
    }

    void refreshClock() {
        postTick();
    }

    private int hour0Digit = -1, hour1Digit = -1, minute0Digit = -1, minute1Digit = -1;

    /**
     * Only digits that changed get new images. Any change plays a click when click sounds are on,
     * entry is active, the state is RequestCurrentTimeMoving and the playsound preference allows
     * it.
     */
    void updateDigits(int hour0, int hour1, int minute0, int minute1) {
        boolean soundChanged = false;
        if (hour0 != hour0Digit) {
            setDigitImage((ImageView) findViewById(R.id.clockHour0), hour0);
            hour0Digit = hour0;
            soundChanged = true;
        }
        if (hour1 != hour1Digit) {
            setDigitImage((ImageView) findViewById(R.id.clockHour1), hour1);
            hour1Digit = hour1;
            soundChanged = true;
        }
        if (minute0 != minute0Digit) {
            setDigitImage((ImageView) findViewById(R.id.clockMinute0), minute0);
            minute0Digit = minute0;
            soundChanged = true;
        }
        if (minute1 != minute1Digit) {
            setDigitImage((ImageView) findViewById(R.id.clockMinute1), minute1);
            minute1Digit = minute1;
            soundChanged = true;
        }

        if (soundChanged && clickSoundEnabled && inputActive && requestState == ClockAction.RequestCurrentTimeMoving.ordinal()) {
            if (prefs.getBoolean("playsound", true))
                playSound(R.raw.click);
        }
    }

    private boolean clickSoundEnabled = false;

    void saveWallpaper(Context context, Bitmap bitmap) {
        new SaveWallpaperTask(bitmap).execute();
    }

    void setDigitImage(ImageView img, int digit) {
        img.setImageDrawable(getDigitDrawables()[digit]);

    }

    /**
     * Turns a ClockTime into four digits, wrapping rounded values back into range. 11.6 hours with
     * isAm rounds to 12 and becomes 0, and 59.7 minutes rounds to 60 and becomes 0. PM times add
     * 12, so 3 PM shows 15.
     */
    void applyTime(ClockTime time) {
        int hourInt = Math.round(time.hour) + (time.isAm ? 0 : 12);
        if (time.isAm && hourInt > 11) hourInt -= 12;
        int minuteInt = Math.round(time.minute);
        if (minuteInt > 59) minuteInt -= 60;
        updateDigits(hourInt / 10, hourInt % 10, minuteInt / 10, minuteInt % 10);
    }

    /**
     * The first argument is where the hands finish: animateHands rotates from endTime's angles to
     * startTime's. startTime is then copied into userTime, so the next comparison sees the hands
     * as already there. When nothing would move, only the next tick is posted.
     */
    void animateTimeChange(ClockTime startTime, ClockTime endTime) {
        if (startTime != null) {
            if (endTime == null && getUserTime().isSameAs(startTime)) {
                refreshClock();
                return;
            }
            if (endTime != null && getUserTime().isSameAs(startTime) && startTime.isSameAs(endTime)) {
                refreshClock();
                return;
            }
            animateTimeTo(startTime, endTime);
            getUserTime().copyFrom(startTime);
        }
    }

    /**
     * Each SDK branch ends in setSeparatorBlinking16.
     */
    void setSeparatorBlinking(boolean blinking) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            setSeparatorBlinking16(blinking);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            setSeparatorBlinking11(blinking);
        else
            setSeparatorBlinking11C(blinking);
    }

    /**
     * Each SDK branch ends in animateAlarmHand.
     */
    void animateHandTo(final float currentValue, final float currentAlarmValue) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            animateAlarmHand(currentValue, currentAlarmValue);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
            animateHandTo11(currentValue, currentAlarmValue);
        else
            animateHandTo11C(currentValue, currentAlarmValue);
    }

    /**
     * Stops the playing stream, loads the raw sound and plays it once loading completes through
     * SoundLoadListener; each call sets a new listener in place of the last.
     */
    public void playSound(int resId) {

        soundPool.autoPause();
        soundPool.stop(streamId);
        soundId = soundPool.load(this, resId, 1);

        soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
    }

    void animateTimeTo(ClockTime startTime, ClockTime endTime) {
        if (startTime != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                animateHands(startTime, endTime);
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
                animateTimeTo11(startTime, endTime);
            else
                animateTimeTo11C(startTime, endTime);

            // The digits jump to startTime at once while the hands animate toward it.
            applyTime(startTime);
        }
    }

    void animateTimeTo11(ClockTime startTime, ClockTime endTime) {
        animateHands(startTime, endTime);
    }

    void animateTimeTo11C(ClockTime startTime, ClockTime endTime) {
        animateHands(startTime, endTime);
    }

    void setSeparatorBlinking11(boolean blinking) {
        setSeparatorBlinking16(blinking);
    }

    void setSeparatorBlinking11C(boolean blinking) {
        setSeparatorBlinking16(blinking);
    }

    /**
     * Blinks the separator between the hour and minute digits, fading it to transparent and back
     * every 400 ms until cleared.
     */
    void setSeparatorBlinking16(boolean blinking) {
        if (blinking) {
            Animation animation = new AlphaAnimation(1.00f, 0.00f);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setDuration(400);
            findViewById(R.id.clockSeparator).startAnimation(animation);
        } else {
            findViewById(R.id.clockSeparator).clearAnimation();
        }
    }

    /**
     * With startTime.isMoving, the minute hand also advances with the seconds and the hour hand
     * with the minutes; all angles get 90 degrees added to the HandAngles values.
     */
    void animateHands(ClockTime startTime, ClockTime endTime) {
        if (startTime != null) {
            float secondStart = HandAngles.secondToAngle(startTime.second) + 90f;
            float minuteStart = HandAngles.minuteToAngle(startTime.minute) + 90f;
            float hourStart = HandAngles.hourToAngle(startTime.hour) + 90f;
            if (startTime.isMoving) {
                minuteStart = HandAngles.minuteAndSecondToAngle(startTime.minute, startTime.second) + 90f;
                hourStart = HandAngles.hourAndMinuteToAngle(startTime.hour, startTime.minute) + 90f;
            }
            float secondEnd, minuteEnd, hourEnd;
            int animationDelay;
            // A missing or equal end time gives zero-length rotations, so the hands are set
            // straight to startTime.
            if (endTime == null || endTime.isSameAs(startTime)) {
                secondEnd = secondStart;
                minuteEnd = minuteStart;
                hourEnd = hourStart;
                animationDelay = 0;
            } else {
                // Degrees are 6 per minute or second and 30 per hour. For example, moving 3:30
                // puts the hour hand at 3*30 + 30/60*30 = 105, plus 90.
                secondEnd = endTime.second * 6f + 90f;
                minuteEnd = endTime.minute * 6f + 90f;
                hourEnd = endTime.hour * 5f * 6f + 90f;
                if (endTime.isMoving) {
                    minuteEnd += endTime.second / 60f * 6f;
                    hourEnd += endTime.minute / 60f * 5f * 6f;
                }
                animationDelay = 300;
            }

            // Rotations run from the end angles to the start angles, and fillAfter keeps the hands
            // at startTime afterwards.
            Animation secondAnim = createAngleAnimation(secondEnd, secondStart, getCenterX(), getCenterY(), animationDelay);
            Animation minuteAnim = createAngleAnimation(minuteEnd, minuteStart, getCenterX(), getCenterY(), animationDelay);
            Animation hourAnim = createAngleAnimation(hourEnd, hourStart, getCenterX(), getCenterY(), animationDelay);

            // Only the hour hand's animation reports its end, so each round of animations posts
            // one next tick.
            hourAnim.setAnimationListener(animationListener);

            View secondView = findViewById(R.id.clockSecondView);
            // The second hand animates only while visible; it is hidden during entry and in alarm
            // mode.
            if (secondView.getVisibility() != View.GONE)
                secondView.startAnimation(secondAnim);
            findViewById(R.id.clockMinuteView).startAnimation(minuteAnim);
            findViewById(R.id.clockHourView).startAnimation(hourAnim);
        }
    }

    private void animateHandTo11(float currentValue, float currentAlarmValue) {
        animateAlarmHand(currentValue, currentAlarmValue);
    }

    private void animateHandTo11C(float currentValue, float currentAlarmValue) {
        animateAlarmHand(currentValue, currentAlarmValue);
    }

    private void setSecondHandState(final boolean visible) {
    }

    private void setSecondHandVisible(final boolean visible) {
        setViewVisible(visible, findViewById(R.id.clockSecondView));
    }

    /**
     * Chooses the idle mode on resume. With the alarm on, the dial takes drags of the alarm hand
     * and the second hand hides; otherwise touches are ignored and the current time shows.
     */
    private void restoreTouchMode() {
        ClockAction action;
        if (alarmEnabled) {
            findViewById(R.id.clockBaseView).setOnTouchListener(touchListener);
            setSecondHandVisible(false);
            setSecondHandState(true);
            alarmTargetValue = alarmAngle;
            action = ClockAction.RequestCurrentAlarmTouchUp;
        } else {
            findViewById(R.id.clockBaseView).setOnTouchListener(null);
            setSecondHandState(false);
            setSecondHandVisible(true);
            action = ClockAction.RequestUpdateTime;
        }
        setState(action.ordinal());
    }


    /**
     * The home screen receives the accepted hour and minute as the extras intent_cache_passcode1
     * and intent_cache_passcode2.
     */
    private void openHome() {
        Intent home = new Intent(CClockActivity6.this, CHomeActivity.class);
        home.putExtra("intent_cache_passcode1", savedHour);
        home.putExtra("intent_cache_passcode2", savedMinute);
        startActivity(home);
        if (prefs.getBoolean("playsound", true))
            playSound(R.raw.open);
    }

    /**
     * Reached from the forget button or a wrong 10:10; it also finishes the clock.
     */
    private void openForgetPasscode() {
        leavingApp = true;
        Intent i = new Intent(CClockActivity6.this, CForgetPasscodeActivity.class);
        startActivity(i);
        finish();
        if (prefs.getBoolean("playsound", true))
            playSound(R.raw.open);
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permisson");
        builder.setMessage("" + getString(R.string.modify_per));
        builder.setCancelable(true);
        builder.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                requestWriteSettings();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Asks for the modify-settings permission under request code 111; onActivityResult opens
     * DeskClock only if the permission was granted.
     */
    private void requestWriteSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivityForResult(intent, 111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111 && Settings.System.canWrite(getApplicationContext())) {
            Intent clockAlarm = new Intent(CClockActivity6.this, DeskClock.class);
            startActivity(clockAlarm);
        }
    }

    /**
     * After the normal back handling, opens the home screen and marks the exit for the fingerprint
     * callbacks.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        leavingApp = true;
    }

    /**
     * A fingerprint success opens the home screen with FakePasscode false. A failure takes a photo
     * a second later when break-in alerts are on. Neither acts once leavingApp is set.
     */
    class FingerprintUnlockListener implements com.e.a.a.a.FingerprintListener {

        @Override
        public void onSuccess(int moduleTag) {
            if (!leavingApp) {
                Intent intent = new Intent(CClockActivity6.this, CHomeActivity.class);
                intent.putExtra("FakePasscode", false);
                startActivity(intent);
            }
        }

        @Override
        public void onFailure(com.e.a.a.a.FailureReason reason, boolean fatal, CharSequence errorMessage, int moduleTag,
                      int errorCode) {
            if (PrefsHelper.isBreakInAlert(CClockActivity6.this)) {
                if (!leavingApp) {
                    new Handler().postDelayed(new DelayedIntruderPhoto(), 1000);
                }
            }

        }
    }

    class DelayedIntruderPhoto implements Runnable {

        @Override
        public void run() {
            takeIntruderPhoto();
        }
    }

    /**
     * Shows the whole seconds left plus one, so 2300 ms left shows 3. The text is rewritten only
     * when the number changes, and the lockout clears once time is up.
     */
    private void updateLockoutCountdown() {
        if (System.currentTimeMillis() < lockoutUntil) {
            int secondsRemaining = (int) ((lockoutUntil - System
                    .currentTimeMillis()) / 1000 + 1);
            TextView tv = (TextView) findViewById(R.id.hackerBlock);
            if (!tv.getText().toString()
                    .equals(Integer.toString(secondsRemaining))) {
                tv.setText(Integer.toString(secondsRemaining));
            }
        } else {
            TextView tv = (TextView) findViewById(R.id.hackerBlock);
            tv.setText("");
            setLockedOut(false);
        }
    }

    /**
     * Set on touch down: which hand is dragged, that hand's angle and the finger's angle. Moves
     * then turn the hand by the finger's change in angle instead of jumping it to the finger.
     */
    boolean hourHandSelected;
    float touchBaseAngle;
    float touchStartAngle;

    class ClockTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            float touchAngle, buffer;
            // A touch counts only within 15 degrees of a hand. During entry the nearer of the hour
            // and minute hands is taken; otherwise the alarm hand is taken when the alarm is on.
            // Returning false leaves the gesture unhandled.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchAngle = angleFromPoint(event.getX() - getCenterX(),
                        event.getY() - getCenterX());
                touchStartAngle = touchAngle;
                ClockAction action;
                if (inputActive) {
                    float hourAngle = HandAngles.hourToAngle(getUserTime().hour);
                    float minuteAngle = HandAngles.minuteToAngle(getUserTime().minute);

                    buffer = hourAngle - touchAngle;
                    float closeness0 = Math.min(Math.abs(buffer), 360 - Math.abs(buffer));

                    buffer = minuteAngle - touchAngle;
                    float closeness1 = Math.min(Math.abs(buffer), 360 - Math.abs(buffer));

                    if (closeness0 < closeness1) {
                        if (closeness0 > 15)
                            return false;
                        hourHandSelected = true;
                        touchBaseAngle = hourAngle;
                    } else {
                        if (closeness1 > 15)
                            return false;
                        hourHandSelected = false;
                        touchBaseAngle = minuteAngle;
                        scheduleAlarm(0);
                    }
                    getUserTime().isMoving = false;
                    getMovingTime().copyFrom(getUserTime());
                    action = ClockAction.RequestCurrentTimeMoving;

                } else if (alarmEnabled) {
                    float hourAngle = HandAngles.minuteToAngle(alarmAngle);
                    buffer = hourAngle - touchAngle;
                    float closeness0 = Math.min(Math.abs(buffer), 360 - Math.abs(buffer));

                    if (closeness0 > 15)
                        return false;

                    setSeparatorBlinking(false);

                    touchBaseAngle = hourAngle;
                    alarmTargetValue = alarmAngle;
                    action = ClockAction.RequestCurrentAlarmMoving;
                } else {
                    return false;
                }
                setState(action.ordinal());

                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                touchAngle = angleFromPoint(event.getX() - getCenterX(),
                        event.getY() - getCenterX());
                // The new angle is the base plus the finger's movement, wrapped into 0 to 360. A
                // hand at 350 dragged 20 degrees clockwise gives 370, which wraps to 10.
                touchAngle = touchAngle - touchStartAngle
                        + touchBaseAngle;
                while (touchAngle < 0) {
                    touchAngle += 360;
                }
                while (touchAngle >= 360) {
                    touchAngle -= 360;
                }
                // While the finger moves, only movingTime or alarmTargetValue changes; userTime
                // and alarmAngle change on release.
                if (inputActive) {
                    if (hourHandSelected) {
                        getMovingTime().hour = HandAngles.angleToHour(touchAngle);
                    } else {
                        getMovingTime().minute = HandAngles
                                .angleToMinute(touchAngle);
                    }

                } else if (alarmEnabled) {
                    alarmTargetValue = HandAngles.angleToMinute(touchAngle);
                }
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                touchAngle = angleFromPoint(event.getX() - getCenterX(),
                        event.getY() - getCenterX());
                touchAngle = touchAngle - touchStartAngle
                        + touchBaseAngle;
                while (touchAngle < 0) {
                    touchAngle += 360;
                }
                while (touchAngle >= 360) {
                    touchAngle -= 360;
                }
                // On release the user's time takes the new value, and the TouchUp state makes the
                // next tick round the hands to whole hours and minutes.
                if (inputActive) {
                    if (hourHandSelected) {
                        getUserTime().hour = HandAngles.angleToHour(touchAngle);
                    } else {
                        getUserTime().minute = HandAngles
                                .angleToMinute(touchAngle);
                    }
                    setState(ClockAction.RequestCurrentTimeTouchUp.ordinal());
                } else if (alarmEnabled) {
                    // The alarm takes the release position; the TouchUp state then rounds it and
                    // schedules it.
                    alarmAngle = HandAngles.angleToMinute(touchAngle);
                    setState(ClockAction.RequestCurrentAlarmTouchUp.ordinal());
                    setSeparatorBlinking(true);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    class AnimationEndListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            refreshClock();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * The center button starts entry when idle and submits the entry when active.
     */
    private void handleCenterClick() {
        if (inputActive) {
            finishPasscodeEntry();
        } else {
            startSetPasscode();
        }
    }

    private void startSetPasscode() {
        inputActive = true;
        findViewById(R.id.clockBaseView).setOnTouchListener(touchListener);
        setSeparatorBlinking(false);
        setSecondHandState(false);
        setSecondHandVisible(false);
        int state = ClockAction.RequestZeroTimeAnimation.ordinal();
        setState(state);
    }

    private void setLockedOut(boolean lockedOut) {
        if (lockedOut != this.lockedOut) {
            setHackerBlock(lockedOut);
        }
    }

    /**
     * Acts on checkPasscode's result. -2 goes to forget-passcode and -1 counts a failure. 0
     * without a stored hash restarts from zero with entry still on. 1 clears the counters and runs
     * the zero animation; the next tick then moves to Finish and opens the home screen.
     */
    private void finishPasscodeEntry() {
        if (inputActive) {
            checkPasscode();
            int state;
            if (passcodeResult <= 0) {
                if (passcodeResult == -2) {
                    setState(ClockAction.RESET.ordinal());
                    return;
                }
                if (passcodeResult != 0) {
                    handleWrongPasscode();
                    return;
                }
                if (isEmptyText(storedPassword)) {
                    setState(ClockAction.RequestZeroTimeAnimation.ordinal());
                    return;
                }

                setSeparatorBlinking(true);
                if (alarmEnabled) {
                    setSecondHandState(true);
                    alarmTargetValue = alarmAngle;
                    state = ClockAction.RequestCurrentAlarmTouchUp.ordinal();
                } else {
                    findViewById(R.id.clockBaseView).setOnTouchListener(null);
                    setSecondHandVisible(true);
                    state = ClockAction.RequestUpdateTime.ordinal();
                }
            } else {
                failCount = 0;
                attemptCount = 0;
                lockoutUntil = 0;
                findViewById(R.id.clockBaseView).setOnTouchListener(null);
                // Running the zero animation with inputActive false and passcodeResult 1 makes the
                // next ClockUpdater run switch to Finish.
                state = ClockAction.RequestZeroTimeAnimation.ordinal();
            }
            setState(state);
            inputActive = false;
        }
    }

    /**
     * Leaves entry without a check and returns to alarm or clock mode.
     */
    private void resetInput() {
        int state;
        setSeparatorBlinking(true);
        if (alarmEnabled) {
            setSecondHandState(true);
            alarmTargetValue = alarmAngle;
            state = ClockAction.RequestCurrentAlarmTouchUp.ordinal();
        } else {
            findViewById(R.id.clockBaseView).setOnTouchListener(null);
            setSecondHandVisible(true);
            state = ClockAction.RequestUpdateTime.ordinal();
        }
        setState(state);
        inputActive = false;
    }

    /**
     * failCount counts toward the self-destruct at 5, and attemptCount sets the lockout steps;
     * both persist across pauses and reset on a correct entry.
     */
    private int failCount = 0;
    private int attemptCount = 0;

    /**
     * Escalates by attemptCount. The first two wrong entries get a toast, a restart from zero and,
     * with break-in alerts on, a photo a second later. The third locks entry for 60 s, the fourth
     * for 120 s, the fifth for 240 s and any later one for 600 s. When failCount reaches 5 with
     * self-destruct on, the stored hash is erased and the vault data cleaned instead.
     */
    private void handleWrongPasscode() {
        if (System.currentTimeMillis() < lockoutUntil) {
            Log.d("appdebug", "shouldn't here!!!");
            setLockedOut(true);
            resetInput();
        } else {
            if (prefs.getBoolean("playsound", true))
                playSound(R.raw.wrongpass);
            failCount++;
            attemptCount++;
            if (failCount >= 5 && ((ClockVaultApplication) getApplication()).getBooleanSetting(Constants.KEYS[0])
                    && ((ClockVaultApplication) getApplication()).isSelfDestructEnabled()) {
                // Self-destruct also restarts entry from zero and shows a dialog whose button only
                // dismisses it.
                setState(ClockAction.RequestZeroTimeAnimation.ordinal());
                new AlertDialog.Builder(this)
                        .setTitle(
                                R.string.clock_password_destruction_title)
                        .setMessage(
                                R.string.clock_password_destruction)
                        .setNeutralButton(R.string.btn_ok1,
                                new DialogDismissListener()).create()
                        .show();
                failCount = 0;
                storedPassword = "";
                confirmPassword = "";
                // Saving an empty hash makes the next onResume ask for a new passcode.
                savePassword((ClockVaultApplication) getApplication(), storedPassword);
                executeTask(new CleanAllTask());
                return;
            } else if (attemptCount < 3) {
                Toast.makeText(this, R.string.clock_password_fail,
                        Toast.LENGTH_SHORT).show();
                setState(ClockAction.RequestZeroTimeAnimation.ordinal());
                if (PrefsHelper.isBreakInAlert(this)) {
                    new Handler().postDelayed(new DelayedIntruderPhoto(), 1000);
                }
            } else {
                int delaySeconds;
                switch (attemptCount) {
                    case 3:
                        delaySeconds = 60;
                        break;
                    case 4:
                        delaySeconds = 120;
                        break;
                    case 5:
                        delaySeconds = 240;
                        break;
                    default:
                        delaySeconds = 600;
                }

                // 1000L makes the product a long; the end is absolute wall-clock time, so the
                // lockout survives pauses through onPause.
                lockoutUntil = System.currentTimeMillis() + delaySeconds * 1000L;
                new AlertDialog.Builder(this)
                        .setTitle(
                                R.string.clock_password_hacker_protection_title)
                        .setMessage(
                                String.format(
                                        getString(R.string.clock_password_hacker_protection),
                                        delaySeconds))
                        .setNeutralButton(R.string.btn_ok1, null)
                        .create().show();
                setLockedOut(true);
                resetInput();
            }
            onReady();
        }

    }


    private static boolean isEmptyText(String text) {
        return (text == null || text.isEmpty() || text.length() <= 0);
    }

    /**
     * Each SDK branch ends in setViewHidden.
     */
    private void setViewVisible(boolean visible, View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            setViewHidden(visible, view);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            setViewVisibility(visible, view);
        else
            setViewVisible11(visible, view);
    }

    /**
     * Rotates round (cx, cy) in the view's own pixels; fillAfter keeps the final angle after the
     * animation ends.
     */
    private Animation createRotationAnimation(float fromAngle, float toAngle, float cx, float cy, int duration) {
        Animation animation = new RotateAnimation(fromAngle, toAngle, cx, cy);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        return animation;
    }

    // Clockwise angle of the point around the center, 0 at 12 o'clock
    private static float angleFromPoint(float x, float y) {
        float angle;
        if (x == 0 || y == 0) {
            if (x == 0) {
                if (y > 0) {
                    return 180;
                }
                return 0;
            } else {
                if (x >= 0) {
                    return 90;
                }
                return 270;
            }
        }
        if ((x > 0) && (y > 0)) {
            angle = 90 + (float) Math.toDegrees(Math
                    .atan(y / x));
        } else if ((x > 0) && (y < 0)) {
            angle = (float) Math.toDegrees(Math.atan(x / -y));
        } else if (!(x >= 0) && !(y <= 0)) {
            angle = 180 + (float) Math.toDegrees(Math
                    .atan(-x / y));
        } else {
            angle = 270 + (float) Math.toDegrees(Math
                    .atan(-y / -x));
        }
        return angle;
    }

    // Next time, within a day, at which the alarm position on the dial is reached
    private long nextAlarmTime(int alarmAngle) {
        // Position 37 gives 7:24. If that time has passed today, 19:24 is tried, and if that has
        // passed too, 7:24 tomorrow.
        int alarmHour = (int) Math.floor(this.alarmAngle / 5);
        int alarmMinute = ((int) (this.alarmAngle % 5)) * 12;

        Calendar now = Calendar.getInstance();
        now.set(Calendar.MINUTE, alarmMinute);
        now.set(Calendar.HOUR_OF_DAY, alarmHour);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (now.getTimeInMillis() < System.currentTimeMillis()) {
            now.set(Calendar.HOUR_OF_DAY, alarmHour + 12);
            if (now.getTimeInMillis() < System.currentTimeMillis()) {
                now.set(Calendar.HOUR_OF_DAY, alarmHour);
                return now.getTimeInMillis() + 24 * 60 * 60 * 1000;
            } else {
                return now.getTimeInMillis();
            }
        } else {
            return now.getTimeInMillis();
        }
    }

    /**
     * Builds the alarm hand's rotation from targetValue to currentValue, or a zero-length one at
     * currentValue when targetValue is below 0, and attaches the tick-loop listener.
     */
    private void animateAlarmHand(final float currentValue,
                                  final float targetValue) {
        Animation alarm;
        float currentHandValue = HandAngles.minuteToAngle(currentValue) + 90;
        float firstAngle, secondAngle;
        int animationDelay = 300;
        float cx, cy;
        cx = getCenterX();
        cy = getCenterY();
        if (targetValue < 0) {
            firstAngle = secondAngle = currentHandValue;
            animationDelay = 0;
        } else {
            firstAngle = HandAngles.minuteToAngle(targetValue) + 90;
            secondAngle = currentHandValue;
        }
        alarm = createAngleAnimation(firstAngle, secondAngle, cx, cy, animationDelay);
        alarm.setAnimationListener(animationListener);
    }

    private void setViewVisible11(boolean visible, View view) {
        setViewHidden(visible, view);
    }

    /**
     * Blocks entry during a lockout: the countdown view shows and the center button is disabled.
     * The countdown starts empty, and updateLockoutCountdown fills it on each tick.
     */
    @SuppressWarnings("deprecation")
    private void setHackerBlock(boolean block) {
        lockedOut = block;
        ImageView centerButton = ((ImageView) findViewById(R.id.clockCenterButton));
        if (block) {
            TextView tv = ((TextView) findViewById(R.id.hackerBlock));
            tv.setText("");
            tv.setVisibility(View.VISIBLE);
            centerButton.setEnabled(false);
        } else {
            findViewById(R.id.hackerBlock).setVisibility(View.GONE);
            centerButton.setEnabled(true);
        }

    }

    private void setViewVisibility(boolean visible, View view) {
        setViewHidden(visible, view);

    }

    /**
     * Hiding also clears the view's animation before it is set to GONE.
     */
    private void setViewHidden(boolean visible, View view) {
        if (!visible) {
            view.clearAnimation();
        }

        view.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    /**
     * Hour and minute of the last checked entry, passed on by openHome.
     */
    int savedHour, savedMinute;

    /**
     * One shared runnable. Each run first updates the lockout countdown, then performs the action
     * set in postTick.
     */
    class ClockUpdater implements Runnable {
        int actionIndex;

        public void setAction(int i) {
            actionIndex = i;
        }

        @Override
        public void run() {
            updateLockoutCountdown();
            switch (ClockAction.values()[actionIndex]) {
                case RequestUpdateTime:
                    // Calendar.HOUR is 0 to 11, with AM/PM kept apart, matching the 12-hour dial.
                    getCurrentTime().setFromCalendar(Calendar.getInstance(), true);
                    animateTimeChange(getCurrentTime(), null);
                    break;
                case RequestZeroTimeAnimation:
                    // Once entry has ended, the zero animation checks the result. An accepted
                    // entry moves to Finish and a wrong 10:10 to RESET on the next run, and
                    // passcodeResult returns to -1 so each fires once.
                    if (!inputActive && passcodeResult > 0) {
                        passcodeResult = -1;
                        setState(ClockAction.Finish.ordinal());
                    }
                    if (!inputActive && passcodeResult == -2) {
                        passcodeResult = -1;
                        setState(ClockAction.RESET.ordinal());
                    }
                    animateTimeChange(getZeroTime(), getUserTime());
                    break;
                case RequestCurrentTimeMoving:
                    animateTimeChange(getMovingTime(),
                            null);
                    break;
                case RequestCurrentTimeTouchUp:
                    // Rounds the dragged time to whole units and wraps 12 hours and 60 minutes to
                    // 0; for example, 11.7 hours rounds to 12 and becomes 0.
                    ClockTime endTime = getMovingTime();
                    endTime.hour = Math.round(endTime.hour);
                    if (endTime.hour > 11) {
                        endTime.hour -= 12;
                    }
                    endTime.minute = Math.round(endTime.minute);
                    if (endTime.minute > 59) {
                        endTime.minute -= 60;
                    }
                    animateTimeChange(
                            endTime,
                            getUserTime());
                    // Returns to the moving state so later drags keep animating, and movingTime
                    // restarts from the user's time.
                    setState(ClockAction.RequestCurrentTimeMoving.ordinal());
                    getMovingTime().copyFrom(getUserTime());
                    break;
                case RequestCurrentAlarmMoving:
                    setAlarmAngles(alarmTargetValue, -1);
                    break;
                case RequestCurrentAlarmTouchUp:
                    // Rounds the alarm to whole minute units and wraps 60 to 0, then animates and
                    // schedules it before going back to showing the time.
                    int newAngle = Math.round(alarmTargetValue);
                    if (newAngle > 59)
                        newAngle -= 60;
                    setAlarmAngles(newAngle, alarmAngle);
                    setState(ClockAction.RequestUpdateTime.ordinal());
                    break;
                case Finish:
                    onPasscodeAccepted();
                    break;
                case RESET:
                    openForgetPasscode();
                    break;
            }
        }
    }

    /**
     * Hours run from 0 to 11 with isAm kept apart. The values are floats so dragged hands can sit
     * between whole numbers, and isMoving makes animateHands move a hand with the next smaller
     * unit.
     */
    static class ClockTime {
        public float hour;
        public float minute;
        public float second;
        public boolean isAm;
        public boolean isMoving;

        void copyFrom(ClockTime otherTime) {
            hour = otherTime.hour;
            minute = otherTime.minute;
            second = otherTime.second;
            isAm = otherTime.isAm;
            isMoving = otherTime.isMoving;
        }

        void setFromCalendar(Calendar calendar, boolean isMoving) {
            hour = calendar.get(Calendar.HOUR);
            minute = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);
            isAm = calendar.get(Calendar.AM_PM) == Calendar.AM;
            this.isMoving = isMoving;
        }

        /**
         * Compares every field exactly, float hours and minutes included, so 7 and 7.0001 count as
         * different.
         */
        boolean isSameAs(ClockTime clockTime) {
            return hour == clockTime.hour
                    && minute == clockTime.minute
                    && second == clockTime.second && isAm == clockTime.isAm
                    && isMoving == clockTime.isMoving;
        }
    }

    /**
     * The order matters: requestState stores ordinal() values, and ClockUpdater maps them back
     * with values().
     */
    enum ClockAction {

        Nothing,

        RequestUpdateTime,

        RequestZeroTimeAnimation,
        RequestCurrentTimeMoving,
        RequestCurrentTimeTouchUp,
        RequestCurrentAlarmMoving,
        RequestCurrentAlarmTouchUp,

        Finish,
        RESET
    }

    /**
     * Plays the loaded sound once at normal rate, at the volume computed from the music stream in
     * onCreate.
     */
    class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
        final CClockActivity6 activity;

        SoundLoadListener(CClockActivity6 a) {
            activity = a;
        }

        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            activity.streamId = activity.soundPool.play(activity.soundId, activity.volume, activity.volume, 1, 0, 1);
        }
    }

    class CenterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            handleCenterClick();
        }

    }

    class DialogDismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

    }

    /**
     * Writes the bitmap as a full-quality JPEG to lock_bg.jpg in the app's files directory, off
     * the UI thread.
     */
    class SaveWallpaperTask extends AsyncTask<Void, Void, Void> {

        private final Bitmap bitmap;

        SaveWallpaperTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        protected Void saveBitmap(Void... voids) {
            try (FileOutputStream out = new FileOutputStream(new File(CClockActivity6.this.getFilesDir() + "/lock_bg.jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return saveBitmap(voids);
        }
    }

    /**
     * Opens the four data sources, hands them to the application's cleanAll and closes them. Each
     * step is guarded on its own, so a source that failed to build reaches cleanAll as null, and
     * one that failed to open is passed unopened, while the remaining steps still run.
     */
    class CleanAllTask extends AsyncTask<Void, Integer, Integer> {

        protected Integer cleanInBackground(Void... params) {
            TimeLockVoicesDataSource voices = null;
            TimeLockContentsDataSource contents = null;
            TimeLockContentsCache contentsCache = null;
            TimeLockVoicesCache voicesCache = null;
            try {
                contents = new TimeLockContentsDataSource(getApplicationContext());
            } catch (Exception e1) {

            }
            if (contents != null) {
                try {
                    contents.open();
                } catch (Exception ex) {

                }
            }
            try {
                contentsCache = new TimeLockContentsCache(getApplicationContext());
            } catch (Exception e1) {

            }
            if (contentsCache != null) {
                try {
                    contentsCache.open();
                } catch (Exception ex) {

                }
            }
            try {
                voicesCache = new TimeLockVoicesCache(getApplicationContext());
            } catch (Exception e1) {

            }
            if (voicesCache != null) {
                try {
                    voicesCache.open();
                } catch (Exception ex) {

                }
            }
            try {
                voices = new TimeLockVoicesDataSource(getApplicationContext());
            } catch (Exception e1) {

            }
            if (voices != null) {
                try {
                    voices.open();
                } catch (Exception ex) {

                }
            }

            // Failures inside cleanAll are swallowed, so the sources below are closed either way.
            try {
                ((ClockVaultApplication) getApplication())
                        .cleanAll(contents, contentsCache, voicesCache,
                                voices);
            } catch (Exception e) {

            }

            if (contents != null) {
                try {
                    contents.close();
                } catch (Exception ex) {

                }
            }
            if (contentsCache != null) {
                try {
                    contentsCache.close();
                } catch (Exception ex) {

                }
            }

            if (voicesCache != null) {
                try {
                    voicesCache.close();
                } catch (Exception ex) {

                }
            }
            if (voices != null) {
                try {
                    voices.close();
                } catch (Exception ex) {

                }
            }

            return 0;
        }

        protected void onCleaned(Integer result) {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            return cleanInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onCleaned(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        leavingApp = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        fingerprintEnabled = PrefsHelper.isUseFingerprint(CClockActivity6.this);

        // Unless the password preference is four characters long, a default wallpaper from assets,
        // scaled to the screen, is saved as the lock background if none exists yet.
        if (prefs.getString("password", "000").length() != 4) {
            File lockBackground = new File(getFilesDir() + "/lock_bg.jpg");

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            if (!lockBackground.exists()) {
                saveWallpaper(this, AccessibilityHelper.loadAssetBitmap(this, "bg/wallpaper1.png", displayMetrics.widthPixels, displayMetrics.heightPixels));
            }
        }
        // Fingerprint listening starts here and again in onResume.
        if (fingerprintEnabled) {
            com.e.a.a.a.FingerprintAuth.initialize(this);
            com.e.a.a.a.FingerprintAuth.authenticate(new FingerprintUnlockListener());
        }

        // First-run order is intro, then security question, then e-mail; each missing step opens
        // its screen and finishes this one. The rest of onCreate still runs after finish.
        if (!PrefsHelper.isAppIntro(getApplicationContext())) {
            Intent intro = new Intent(getApplicationContext(), CAppIntroActivity.class);
            startActivity(intro);
            finish();
        } else if (PrefsHelper.getSecurityQuestion(getApplicationContext()) == null) {
            Intent question = new Intent(getApplicationContext(), CSecurityQuestionActivity.class);
            startActivity(question);
            finish();
        } else {
            if (PrefsHelper.getSecurityEmail(getApplicationContext()).equals("")) {
                Intent email = new Intent(getApplicationContext(), CLockerSetEmailActivity.class);
                email.putExtra("fromReset", false);
                startActivity(email);
                finish();
            }

        }

        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // Portrait and landscape use different layouts, which layoutClock then sizes.
        setContentView(displayMetrics.widthPixels < displayMetrics.heightPixels ? R.layout.c_activity_clock : R.layout.c_activity_clockh);

        CClockActivity6.layoutClock(this);
        initViews();
        findViewById(R.id.clockCenterButton).setOnClickListener(
                new CenterClickListener());

        // From API 23 the alarm screen needs the modify-settings permission, asked for through a
        // dialog when it is missing.
        findViewById(R.id.btn_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leavingApp = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(getApplicationContext())) {
                        Intent clockAlarm = new Intent(CClockActivity6.this, DeskClock.class);
                        startActivity(clockAlarm);
                    } else {
                        showPermissionDialog();
                    }
                } else {
                    Intent clockAlarm = new Intent(CClockActivity6.this, DeskClock.class);
                    startActivity(clockAlarm);
                }
            }
        });

        findViewById(R.id.btn_setfrgt).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openForgetPasscode();
            }
        });

        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                leavingApp = true;
                startActivity(new Intent(CClockActivity6.this, CPrivacyPolicyActivity.class));
            }
        });
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Sounds play at the current music-stream level as a fraction; for example, 7 of 15 gives
        // about 0.47.
        volume = actualVolume / maxVolume;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createSoundPool();
        } else {
            createLegacySoundPool();
        }
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the sound pool before the activity goes.
        if (soundPool != null) {
            soundPool.autoPause();
            soundPool.stop(streamId);
            soundPool.release();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Stops ticking and saves the alarm state, failure counters and lockout end for the next
     * onResume. A null hash is saved as "", which onResume reads as no passcode.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopTicking();
        if (isEmptyText(storedPassword)) {
            storedPassword = "";
        }
        getSharedPreferences("alarm",
                Context.MODE_PRIVATE).edit()
                .putBoolean("alarmState", alarmEnabled)
                .putFloat("alarmCurrentValue", alarmAngle)
                .putInt("passwordFailCount", failCount)
                .putInt("passwordAttemptCount4Delay", attemptCount)
                .putLong("passwordAttemptDate4Delay", lockoutUntil)
                .commit();

        savePassword((ClockVaultApplication) getApplication(), storedPassword);

        // Any half-entered time is dropped on pause.
        inputActive = false;
        setSeparatorBlinking(false);
    }

    /**
     * Reloads everything onPause saved. With no stored hash, the user is told a passcode is needed
     * and entry starts at once. Otherwise confirmPassword equals the stored hash, so checkPasscode
     * skips setup, and a lockout still running shows the block.
     */
    @Override
    protected void onResume() {
        super.onResume();
        leavingApp = false;

        ((ClockVaultApplication) getApplication()).clearCaches();

        ((ClockVaultApplication) getApplication()).resetSelection();

        // The first run is posted with RequestUpdateTime; the states set below take effect from
        // the run after it.
        startTicking();

        alarmEnabled = getSharedPreferences("alarm", Context.MODE_PRIVATE)
                .getBoolean("alarmState", false);

        alarmAngle = getSharedPreferences("alarm", Context.MODE_PRIVATE)
                .getFloat("alarmCurrentValue", 0f);

        restoreTouchMode();

        updateAlarmTrigger();
        storedPassword = getSharedPreferences("passcode", Context.MODE_PRIVATE).getString("storedPassword", "");
        failCount = getSharedPreferences("alarm", Context.MODE_PRIVATE)
                .getInt("passwordFailCount", 0);

        attemptCount = getSharedPreferences("alarm", Context.MODE_PRIVATE)
                .getInt("passwordAttemptCount4Delay", 0);

        lockoutUntil = getSharedPreferences("alarm", Context.MODE_PRIVATE)
                .getLong("passwordAttemptDate4Delay", 0);

        ClockVaultApplication app = ((ClockVaultApplication) getApplication());

        if (isEmptyText(storedPassword)) {
            Toast.makeText(this, R.string.clock_password_require, Toast.LENGTH_SHORT).show();
            confirmPassword = storedPassword = null;
            startSetPasscode();
        } else {
            confirmPassword = storedPassword;
            setSeparatorBlinking(true);

            if (System.currentTimeMillis() < lockoutUntil) {
                setHackerBlock(true);
            }
        }
        clickSoundEnabled = app.isClickSoundEnabled();
        fingerprintEnabled = PrefsHelper.isUseFingerprint(CClockActivity6.this);
        if (fingerprintEnabled) {
            com.e.a.a.a.FingerprintAuth.initialize(this);
            com.e.a.a.a.FingerprintAuth.authenticate(new FingerprintUnlockListener());
        }
    }

    /**
     * Only records the state; nothing is redrawn until the next posted ClockUpdater run reads it.
     */
    private void setState(int state) {
        requestState = state;
    }

    /**
     * The arguments fill the top, left, bottom and right margins in that order, truncated to whole
     * pixels; layoutClock uses it to move the digits down by 20 design units.
     */
    public static void setViewMargins(View v, float y1, float x1, float y2, float x2) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        p.topMargin = (int) y1;
        p.leftMargin = (int) x1;
        p.bottomMargin = (int) y2;
        p.rightMargin = (int) x2;
        v.setLayoutParams(p);
    }

    /**
     * Passes the four values in order to setPadding, which takes left, top, right, bottom.
     */
    public static void setViewPadding(View v, float y1, float x1, float y2, float x2) {
        v.setPadding((int) y1, (int) x1, (int) y2, (int) x2);
    }

    /**
     * Sets fixed pixel sizes and truncates fractions, so 90 * 1.62 = 145.8 gives 145.
     */
    public static void setViewSize(View v, float width, float height) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        p.width = (int) width;
        p.height = (int) height;
        v.setLayoutParams(p);
    }

    /**
     * Indexed by digit value, so setDigitImage(view, 7) shows num_7; only 0 to 9 are valid.
     */
    static final int[] digitDrawables = new int[]{
            R.drawable.num_0,
            R.drawable.num_1,
            R.drawable.num_2,
            R.drawable.num_3,
            R.drawable.num_4,
            R.drawable.num_5,
            R.drawable.num_6,
            R.drawable.num_7,
            R.drawable.num_8,
            R.drawable.num_9};


}
