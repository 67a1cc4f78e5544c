/*
 * Shows a pattern grid that records a new unlock pattern, checks a drawn pattern against the saved
 * one to release a locked app, WiFi or Bluetooth, or asks the user to redraw a generated captcha,
 * choosing the mode from the launching intent's action. onCreate reads intent extras and activity
 * meta-data, then setupLayout wires CLockPatternView to a listener whose callbacks start
 * background ShowViewTask subclasses. Their onPostExecute updates the UI and ends in
 * finishWithPattern or finishWithResult, which report through setResult, an optional
 * ResultReceiver and optional PendingIntents. The intent itself carries state between steps,
 * because the first drawn pattern and the captcha cells are written back into it under
 * EXTRA_PATTERN. Failed compares count retries and can trigger a front-camera photo, and a
 * fingerprint success takes a separate path through dismissLock and a reveal animation.
 */
package com.zennolix.lockpattern;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.FallbackStorage;
import app.util.PatternPrefs;
import app.util.PatternStorage;
import app.util.ShowViewTask;
import app.util.ThemeHelper;
import app.util.WindowHelper;

import com.google.android.gms.ads.AdView;
import com.belnorex.privacyvault.AdManager;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lorravio.applock.CBackGroundsActivity;
import lorravio.applock.CMyAppLockService;
import lorravio.applock.WindowChangeDetectingService;

@SuppressLint("NewApi")
public class CLockPatternActivity extends Activity {
    /**
     * Serves as the log tag and as the prefix of every action and extra name below, so each key is
     * the class's full name followed by a suffix.
     */
    private static final String TAG = "com.zennolix.lockpattern.CLockPatternActivity";
    /**
     * Every mode branch in the activity compares getIntent().getAction() against one of these
     * three actions.
     */
    public static final String ACTION_CREATE_PATTERN = TAG + ".CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = TAG + ".COMPARE_PATTERN";
    public static final String ACTION_VERIFY_CAPTCHA = TAG + ".VERIFY_CAPTCHA";
    public static final String EXTRA_RETRY_COUNT = TAG + ".RETRY_COUNT";
    public static final String EXTRA_THEME = TAG + ".THEME";
    /**
     * The value type depends on the mode: a char[] in create and compare modes, and an ArrayList
     * of cells in captcha mode.
     */
    public static final String EXTRA_PATTERN = TAG + ".PATTERN";
    public static final String EXTRA_RESULT_RECEIVER = TAG + ".RESULT_RECEIVER";
    public static final String EXTRA_PENDING_INTENT_OK = TAG + ".PENDING_INTENT_OK";
    public static final String EXTRA_PENDING_INTENT_CANCELLED = TAG + ".PENDING_INTENT_CANCELLED";
    public static final String EXTRA_PENDING_INTENT_FORGOT_PATTERN = TAG + ".PENDING_INTENT_FORGOT_PATTERN";

    /**
     * Stays null unless loadMetaData finds an encrypter class name. While it is null, patterns are
     * stored and compared as the plain string form from PatternHelper.patternToString.
     */
    private PatternStorage encrypter;
    private TextView infoText;
    private CLockPatternView patternView;
    private View footerView;
    private Button cancelButton;
    private Button confirmButton;
    private View progressBarView;
    /**
     * Number of failed compare attempts in this activity instance. It is reported back under
     * EXTRA_RETRY_COUNT and checked against maxRetries.
     */
    private int retryCount = 0;
    /**
     * Created once in onCreate and reused by every setResult and PendingIntent send, so extras
     * added earlier, such as the retry count, travel with every later result.
     */
    private Intent resultIntent;
    /**
     * The smallest number of cells a new pattern may have. It comes from meta-data when present,
     * otherwise from PatternPrefs.
     */
    private int minWiredDots;
    private int maxRetries;
    private boolean autoSavePattern;
    /**
     * Number of cells in a generated captcha pattern.
     */
    private int captchaWiredDots;
    private boolean stealthMode;
    /**
     * Is null until setupLayout sets CONTINUE in create mode. ConfirmClickListener advances it to
     * DONE after the first drawing is accepted.
     */
    private SetupStage stage;
    /**
     * Holds the most recently started task so that onDestroy and the back key can cancel it.
     */
    private ShowViewTask<Void, Void, Object> currentTask;
    private final CLockPatternView.OnPatternListener patternListener = new PatternEventListener();
    private final View.OnClickListener cancelClickListener = new CancelClickListener();
    private final View.OnClickListener confirmClickListener = new ConfirmClickListener();
    /**
     * Posted with a one-second delay after a wrong or too-short pattern. Each pattern start and
     * clear removes it, so a pending clear cannot wipe a drawing the user has just begun.
     */
    private final Runnable clearPatternRunnable = new ClearPatternRunnable();
    /**
     * Attached to the progress overlay so that taps on it are consumed rather than reaching the
     * views underneath.
     */
    private final View.OnClickListener emptyClickListener = new EmptyClickListener();
    private String packageName;
    private Camera camera;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String selfieDir;

    boolean useFingerprint = false;
    /**
     * The minimum rightward finger travel, in pixels, that hides the fake cover. It is set to 45%
     * of the button width once the button is laid out, and raised to 200 at touch-down if it is
     * still under 50.
     */
    private int swipeThreshold;
    protected int touchDownX;
    protected int touchUpX;

    private int screenHeight, screenWidth;

    /**
     * Read from intent extras in onCreate. fromAccess selects which service's unlockedPackages set
     * is updated, and wifiLock or bluetoothLock mark that WiFi or Bluetooth is locked rather than
     * an app.
     */
    boolean fromAccess, fromReset, isMute, wifiLock, bluetoothLock, isFromLock;
    int tryCount;
    RelativeLayout mainLayout;

    /**
     * Represent the pattern setup stage
     *
     */
    private enum SetupStage {
        /**
         * Continue pattern setup
         */
        CONTINUE,
        FORGOT_PATTERN,
        /**
         * Pattern setup is finished
         */
        DONE
    }

    /**
     * Set the result, notify the result receiver and the cancelled pending intent, then finish
     *
     * @param resultCode
     *            One of {@link Activity#RESULT_OK}, {@link Activity#RESULT_CANCELED},
     *            2 (failed) or 3 (forgot pattern)
     */
    private void finishWithResult(int resultCode) {
        // The retry count is attached to the result only in compare mode.
        if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            resultIntent.putExtra(EXTRA_RETRY_COUNT, retryCount);
        }

        setResult(resultCode, resultIntent);
        // deliver the result to the result receiver
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // The receiver is optional. Its bundle stays null except in compare mode, where it carries
        // the retry count.
        if (receiver != null) {
            Bundle resultData = null;
            if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
                resultData = new Bundle();
                resultData.putInt(EXTRA_RETRY_COUNT, retryCount);
            }
            receiver.send(resultCode, resultData);
        }
        // The PendingIntent stored under EXTRA_PENDING_INTENT_CANCELLED is sent for every code
        // passed here, including 2 and 3. A send failure is only logged, so finish() still runs.
        PendingIntent intent = getIntent().getParcelableExtra(
                EXTRA_PENDING_INTENT_CANCELLED);
        if (intent != null) {
            try {
                intent.send(this, resultCode, resultIntent);
            } catch (Throwable t) {
                Log.e(TAG, "Error sending PendingIntent: " + intent, t);
            }
        }
        finish();
    }

    /**
     * Plays a circular reveal on the view, then releases the locked app and finishes
     *
     */
    private void revealAndFinish(final View revealView) {
        // The reveal is centred on the bottom-middle point and shrinks from the larger side down
        // to radius 0. For a 1080x1920 view it is centred at (540,1920) and runs from radius 1920
        // to 0.
        android.animation.Animator circularReveal = ViewAnimationUtils
                .createCircularReveal(revealView, revealView.getWidth() / 2,
                        revealView.getHeight(), Math.max(revealView.getWidth(),
                                revealView.getHeight()), 0);
        circularReveal.setInterpolator(new OvershootInterpolator());
        circularReveal.setDuration(500);
        revealView.setVisibility(View.VISIBLE);
        circularReveal.start();
        // The listener is attached right after start(), but the end and cancel callbacks still
        // arrive because the 500 ms animation runs over later frames.
        circularReveal.addListener(new android.animation.Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Hides the layout and, for app locks only, removes packageName from the
                // unlockedPackages set of the service chosen by fromAccess, then finishes without
                // an exit transition.
                mainLayout.setVisibility(View.GONE);
                if (!wifiLock && !bluetoothLock) {
                    if (fromAccess) {
                        WindowChangeDetectingService.unlockedPackages.remove(packageName);
                    } else {
                        // Touches CMyAppLockService's static state only when both its instance and
                        // its set are non-null.
                        if (CMyAppLockService.class != null && CMyAppLockService.instance != null
                                && CMyAppLockService.unlockedPackages != null) {
                            CMyAppLockService.unlockedPackages.remove(packageName);
                        }
                    }
                }
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                // Does the same cleanup as the end callback, except that here the WiFi/Bluetooth
                // exclusion applies only to the CMyAppLockService branch.
                mainLayout.setVisibility(View.GONE);
                if (fromAccess) {
                    WindowChangeDetectingService.unlockedPackages.remove(packageName);
                } else {
                    if (CMyAppLockService.class != null && CMyAppLockService.instance != null
                            && CMyAppLockService.unlockedPackages != null && !wifiLock && !bluetoothLock) {
                        CMyAppLockService.unlockedPackages.remove(packageName);
                    }
                }
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * A null pattern is ignored. Otherwise a compare task runs with the progress overlay as its
     * showing view.
     */
    private void startPatternTask(List<CLockPatternView.Cell> pattern) {
        if (pattern != null) {
            currentTask = new PatternCompareTask(this, progressBarView, pattern);
            currentTask.execute();
        }
    }

    /**
     * Set the reply intent data, send result and finish the activity
     *
     * @param pattern
     */
    private void finishWithPattern(char[] pattern) {
        // Create mode returns the recorded pattern. Other modes return retryCount + 1, which
        // counts the successful try, so two failures followed by a success report 3.
        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
            resultIntent.putExtra(EXTRA_PATTERN, pattern);
        } else {
            resultIntent.putExtra(EXTRA_RETRY_COUNT, retryCount + 1);
            // Releases the package either directly through WindowChangeDetectingService's set or
            // by broadcasting the action getPackageName() + ".removeapp" with the package name in
            // "packName".
            if (packageName != null) {
                if (fromAccess) {
                    WindowChangeDetectingService.unlockedPackages.remove(packageName);
                } else {
                    Intent i = new Intent(getPackageName() + ".removeapp");
                    i.putExtra("packName", packageName);
                    sendBroadcast(i);
                }
            }
        }

        setResult(RESULT_OK, resultIntent);
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (receiver != null) {
            Bundle resultData = new Bundle();
            if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
                resultData.putCharArray(EXTRA_PATTERN, pattern);
            } else {
                resultData.putInt(EXTRA_RETRY_COUNT, retryCount + 1);
            }
            receiver.send(RESULT_OK, resultData);
        }
        // On success only the EXTRA_PENDING_INTENT_OK intent is sent; the cancelled one is not.
        PendingIntent intent = getIntent().getParcelableExtra(EXTRA_PENDING_INTENT_OK);
        if (intent != null) {
            try {
                intent.send(this, RESULT_OK, resultIntent);
            } catch (Throwable t) {
                Log.e(TAG, "Error sending PendingIntent: " + intent, t);
            }
        }
        finish();
    }

    /**
     * The pattern listener that responds according to user input events
     *
     */
    // this is call by Lock Creatation and Confirmation Event
    private class PatternEventListener implements CLockPatternView.OnPatternListener {

        /**
         * Cancels any pending clear so it cannot erase the stroke now being drawn, and resets the
         * display to Correct.
         */
        @Override
        public void onPatternStart() {
            patternView.removeCallbacks(clearPatternRunnable);

            patternView.setDisplayMode(CLockPatternView.DisplayMode.Correct);
            if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
                infoText.setText(R.string.alp_42447968_msg_release_finger_when_done);
                confirmButton.setEnabled(false);
                if (stage == SetupStage.CONTINUE) {
                    // During the first creation step, any previously recorded pattern is dropped
                    // so that onPatternComplete records again instead of verifying.
                    getIntent().removeExtra(EXTRA_PATTERN);
                }
            } else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
                if (fromReset) {
                    infoText.setText(R.string.alp_42447968_msg_draw_an_old_pattern);
                } else {
                    infoText.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
                }
            } else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
                infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
            }
        }

        @Override
        public void onPatternDetected(List<CLockPatternView.Cell> pattern) {
            if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
                onPatternComplete(pattern);
            } else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())
                    || ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
                // In captcha mode a pattern shown in Animate mode is the
                // replayed captcha, not user input, so it is not checked.
                if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())
                        ? !CLockPatternView.DisplayMode.Animate.equals(patternView.getDisplayMode())
                        : true) {
                    startPatternTask(pattern);

                }
            }


        }

        @Override
        public void onPatternCleared() {
            patternView.removeCallbacks(clearPatternRunnable);

            if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
                patternView.setDisplayMode(CLockPatternView.DisplayMode.Correct);
                confirmButton.setEnabled(false);
                if (stage == SetupStage.CONTINUE) {
                    getIntent().removeExtra(EXTRA_PATTERN);
                    infoText.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
                } else {
                    infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                }
            } else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {

                patternView.setDisplayMode(CLockPatternView.DisplayMode.Correct);
                if (fromReset) {
                    infoText.setText(R.string.alp_42447968_msg_draw_an_old_pattern);
                } else {
                    infoText.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
                }
            } else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
                infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                // This is the list that setupLayout stored in the intent.
                ArrayList captchaPattern = getIntent().getParcelableArrayListExtra(
                        EXTRA_PATTERN);
                // replay the captcha pattern
                patternView.setPattern(CLockPatternView.DisplayMode.Animate, captchaPattern);

            }

        }

        @Override
        public void onPatternUpdate(List<CLockPatternView.Cell> pattern) {

        }
    }

    /**
     * The cancel button listener<br/>
     * Finished the activity and tell the caller the user has canceled
     *
     */
    private class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finishWithResult(RESULT_CANCELED);
        }
    }

    /**
     * Rejects short patterns: with minWiredDots set to 4, a 3-cell drawing turns the view to
     * Wrong, shows the plural hint and is cleared after one second. A long-enough pattern is
     * verified against the first drawing if one is already stored in the intent, and is recorded
     * otherwise.
     */
    private void onPatternComplete(List<CLockPatternView.Cell> pattern) {
        // check if the pattern is too short
        if (pattern.size() < minWiredDots) {
            // pattern is small to used //
            patternView.setDisplayMode(CLockPatternView.DisplayMode.Wrong);

            // message to small
            infoText.setText(getResources().getQuantityString(
                    R.plurals.alp_42447968_pmsg_connect_x_dots, minWiredDots, minWiredDots));
            // clear pattern after some sec
            patternView.postDelayed(clearPatternRunnable, 1000);
        } else {
            if (getIntent().hasExtra(EXTRA_PATTERN)) {
                currentTask = new PatternVerifyTask(this, progressBarView, pattern);
            } else {
                currentTask = new PatternEncryptTask(this, progressBarView, pattern);
            }
            currentTask.execute();
        }

    }

    /**
     * The confirm button listener<br/>
     * <p/>
     *
     * <ul>
     * <li>Create pattern</li>
     * <li>Goto next step or finish create pattern</li>
     * </ul>
     *
     * <p/>
     * <ul>
     * <li>Compare pattern</li>
     * <li>Send the forgot pattern intent and finish</li>
     * </ul>
     *
     */
    private class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // In the CONTINUE stage the first drawing is kept in the intent, the stage moves to
            // DONE and the grid is cleared for the confirming redraw. Confirm stays disabled until
            // PatternVerifyTask reports a match.
            if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
                if (stage == SetupStage.CONTINUE) {
                    stage = SetupStage.DONE;
                    patternView.clearPattern();

                    infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                    confirmButton.setText(R.string.alp_42447968_cmd_confirm);
                    confirmButton.setEnabled(false);
                    return;
                } else {
                    // In the DONE stage the recorded char[] is returned to the caller.
                    // autoSavePattern is true unless meta-data overrides it, because onCreate
                    // forces the auto-save preference on before loadMetaData reads it.
                    char[] pattern = getIntent().getCharArrayExtra(EXTRA_PATTERN);
                    if (autoSavePattern) {
                        PatternPrefs.PatternSettings.setPattern(CLockPatternActivity.this,
                                pattern);
                    }
                    finishWithPattern(pattern);
                    return;
                }
            } else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
                // In compare mode this button acts as "forgot pattern". It sends the caller's
                // PendingIntent with no extra data, and then finishWithResult(3) also fires the
                // cancelled PendingIntent.
                PendingIntent intent = null;
                try {
                    intent = getIntent().getParcelableExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN);
                    if (intent != null) {
                        intent.send();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error sending pending intent: " + intent, t);
                }
                // 3: forgot pattern
                finishWithResult(3);
            }
        }
    }

    /**
     * The clear pattern runnable<br/>
     * Clears the pattern view and resets the info text
     *
     */
    private class ClearPatternRunnable implements Runnable {
        /**
         * Clears the grid and then runs the listener's cleared callback directly, which re-applies
         * the mode's prompt and, in captcha mode, the replay.
         */
        @Override
        public void run() {
            patternView.clearPattern();
            patternListener.onPatternCleared();
        }
    }

    private class EmptyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * The pattern task that compare a pattern by async way
     *
     */
    private class PatternCompareTask extends ShowViewTask<Void, Void, Object> {

        private final List<CLockPatternView.Cell> pattern;

        /**
         * Compares a drawn pattern off the UI thread. The showing view is handed to ShowViewTask.
         */
        PatternCompareTask(Context context, View showingView, List<CLockPatternView.Cell> pattern) {
            super(context, showingView);
            this.pattern = pattern;
        }

        @Override
        protected Object doInBackground(Void... params) {
            boolean result = false;
            // The saved pattern comes from the intent, or from PatternPrefs if the intent has
            // none. With an encrypter, the stored chars are parsed into cells and the cell lists
            // are compared; without one, the char arrays of the string forms are compared. If no
            // saved pattern exists, the result stays false.
            if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
                char[] savePattern = getIntent().getCharArrayExtra(EXTRA_PATTERN);
                if (savePattern == null) {
                    savePattern = PatternPrefs.PatternSettings.getPattern(CLockPatternActivity.this);
                }
                if (savePattern != null) {
                    if (encrypter != null) {
                        List<CLockPatternView.Cell> localPattern = encrypter.parsePattern(CLockPatternActivity.this,
                                savePattern);
                        result = pattern.equals(localPattern);
                    } else {
                        result = Arrays.equals(savePattern, PatternHelper.patternToString(pattern)
                                .toCharArray());
                    }
                }
            } else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
                List<?> captchaPattern = getIntent()
                        .getParcelableArrayListExtra(EXTRA_PATTERN);
                // Captcha mode compares the drawing with the cell list that setupLayout put into
                // the intent.
                result = pattern.equals(captchaPattern);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // On a match, a WiFi or Bluetooth lock clears its "wifiDisabled" or "btDisabled"
            // preference and turns the radio back on. Any exception only shows a toast, and
            // finishWithPattern still runs. Passing null is fine here because the pattern is used
            // only in create mode.
            if ((Boolean) result) {
                try {
                    if (wifiLock) {
                        prefsEditor.putBoolean("wifiDisabled", false);
                        prefsEditor.commit();
                        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                        wifiManager.setWifiEnabled(true);
                    } else if (bluetoothLock) {
                        prefsEditor.putBoolean("btDisabled", false);
                        prefsEditor.commit();
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "not able to start " + ((wifiLock) ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
                }
                finishWithPattern(null);
            } else {
                // On a mismatch, with maxRetries at 5, the fifth wrong attempt shows a toast,
                // triggers back handling and finishes with code 2. Earlier misses show Wrong and
                // clear after one second.
                retryCount++;

                resultIntent.putExtra(EXTRA_RETRY_COUNT, retryCount);
                if (retryCount >= maxRetries) {
                    Toast.makeText(getApplicationContext(), "Maximum Try Over", Toast.LENGTH_LONG)
                            .show();
                    CLockPatternActivity.this.onBackPressed();
                    // 2: failed
                    finishWithResult(2);
                } else {
                    // A break-in photo is scheduled one second later only when the break-in alert
                    // preference is on and the activity was opened as a lock.
                    if (PrefsHelper.isBreakInAlert(CLockPatternActivity.this)) {
                        if (isFromLock) {
                            Handler handler = new Handler();
                            CameraCaptureRunnable r = new CameraCaptureRunnable();
                            handler.postDelayed(r, 1000);
                        }
                    }
                    patternView.setDisplayMode(CLockPatternView.DisplayMode.Wrong);
                    infoText.setText(R.string.alp_42447968_msg_try_again);
                    patternView.postDelayed(clearPatternRunnable, 1000);
                }
            }

        }

    }

    private class CameraCaptureRunnable implements Runnable {
        @Override
        public void run() {
            takeBreakinPhoto();

        }
    }

    /**
     * The pattern task that encrypt pattern characters
     *
     */
    private class PatternEncryptTask extends ShowViewTask<Void, Void, Object> {

        /**
         * Produces the char[] that is stored for the new pattern. It is the encrypter's serialized
         * form, or the plain string form when no encrypter is set.
         */
        private final List<CLockPatternView.Cell> pattern;

        PatternEncryptTask(Context context, View showingView, List<CLockPatternView.Cell> pattern) {
            super(context, showingView);
            this.pattern = pattern;
        }

        @Override
        protected Object doInBackground(Void... params) {
            if (encrypter != null) {
                return encrypter.serializePattern(CLockPatternActivity.this, pattern);
            } else {
                return PatternHelper.patternToString(pattern).toCharArray();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Storing the result in the intent makes the next completed drawing go to
            // PatternVerifyTask instead of this task.
            getIntent().putExtra(EXTRA_PATTERN, (char[]) result);
            infoText.setText(R.string.alp_42447968_msg_pattern_recorded);
            confirmButton.setEnabled(true);
        }
    }

    /**
     * The pattern task that verify a pattern
     *
     */
    private class PatternVerifyTask extends ShowViewTask<Void, Void, Object> {

        /**
         * Checks the confirming redraw against the first drawing stored in the intent, using the
         * encrypter when one is set.
         */
        private final List<CLockPatternView.Cell> pattern;

        PatternVerifyTask(Context context, View showingView, List<CLockPatternView.Cell> pattern) {
            super(context, showingView);
            this.pattern = pattern;

        }

        @Override
        protected Object doInBackground(Void... params) {
            boolean result;
            if (encrypter != null) {
                List<CLockPatternView.Cell> savePattern = encrypter.parsePattern(CLockPatternActivity.this,
                        getIntent().getCharArrayExtra(EXTRA_PATTERN));
                result = pattern.equals(savePattern);
            } else {
                result = Arrays.equals(getIntent().getCharArrayExtra(EXTRA_PATTERN),
                        PatternHelper.patternToString(pattern).toCharArray());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A match enables Confirm. A mismatch keeps the stored first drawing and the DONE
            // stage, so the user simply redraws.
            if ((Boolean) result) {
                infoText.setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
                confirmButton.setEnabled(true);
            } else {
                infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                confirmButton.setEnabled(false);
                patternView.setDisplayMode(CLockPatternView.DisplayMode.Wrong);
                patternView.postDelayed(clearPatternRunnable, 1000);
            }
        }
    }

    /**
     * For each setting, an activity meta-data key is used first, passed through the matching
     * PatternPrefs.DisplaySettings.valid* method; otherwise the stored preference is used. If the
     * activity info cannot be found, metaData stays null and every value comes from PatternPrefs.
     */
    private void loadMetaData() {

        Bundle metaData = null;
        try {
            metaData = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        minWiredDots = metaData != null && metaData.containsKey("minWiredDots") ? PatternPrefs.DisplaySettings
                .validWiredDots(this, metaData.getInt("minWiredDots")) : PatternPrefs.DisplaySettings
                .getMinWiredDots(this);

        maxRetries = metaData != null && metaData.containsKey("maxRetries") ? PatternPrefs.DisplaySettings
                .validMaxRetries(this, metaData.getInt("maxRetries")) : PatternPrefs.DisplaySettings
                .getMaxRetries(this);

        autoSavePattern = metaData != null && metaData.containsKey("autoSavePattern") ? metaData
                .getBoolean("autoSavePattern") : PatternPrefs.PatternSettings.isAutoSave(this);

        captchaWiredDots = metaData != null && metaData.containsKey("captchaWiredDots") ? PatternPrefs.DisplaySettings
                .validCaptchaWiredDots(this, metaData.getInt("captchaWiredDots"))
                : PatternPrefs.DisplaySettings.getCaptchaWiredDots(this);

        stealthMode = metaData != null && metaData.containsKey("stealthMode") ? metaData
                .getBoolean("stealthMode") : PatternPrefs.DisplaySettings.isStealthMode(this);

        char[] encrypterChars = null;
        if (metaData != null && metaData.containsKey("encrypterClass")) {
            encrypterChars = metaData.getString("encrypterClass").toCharArray();
        } else {
            encrypterChars = PatternPrefs.PatternSettings.getEncrypterClass(this);
        }
        // The named class is loaded through the activity's class loader without static
        // initialization and instantiated with newInstance. Any Throwable falls back to
        // FallbackStorage. When no class name is configured, encrypter stays null.
        if (encrypterChars != null) {
            try {
                Class<?> encrypterClass = Class.forName(new String(encrypterChars), false,
                        getClassLoader());
                encrypter = (PatternStorage) encrypterClass.newInstance();
            } catch (Throwable t) {
                encrypter = new FallbackStorage();
            }
        }
    }

    /**
     * Called from onCreate and again on every configuration change. It inflates a fresh layout and
     * re-binds all view fields, so it must run before anything touches infoText, patternView or
     * the buttons.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupLayout() {
        setContentView(R.layout.c_alp_lock_pattern_activity);
        // load the banner ad
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdManager.loadBanner(mAdView);

        infoText = (TextView) findViewById(R.id.alp_42447968_textview_info);
        patternView = (CLockPatternView) findViewById(R.id.alp_42447968_view_lock_pattern);

        footerView = findViewById(R.id.alp_42447968_viewgroup_footer);
        cancelButton = (Button) findViewById(R.id.alp_42447968_button_cancel);
        confirmButton = (Button) findViewById(R.id.alp_42447968_button_confirm);
        progressBarView = findViewById(R.id.alp_42447968_view_group_progress_bar);

        // consume clicks on the progress overlay
        progressBarView.setOnClickListener(emptyClickListener);

        // These values are read from the views that were just inflated, and they seed the text,
        // button state and pattern applied below.
        final CharSequence infoContent = infoText != null ? infoText.getText() : null;
        final Boolean confirmEnabled = confirmButton != null ? confirmButton.isEnabled() : null;
        final CLockPatternView.DisplayMode patternDisplayMode = patternView != null ? patternView.getDisplayMode() : null;
        final List<CLockPatternView.Cell> pattern =
                patternView != null ? patternView.getPattern() : null;
        // adding support for lolipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        // When "packName" is present, the app's icon and label load in the background; otherwise
        // the app info row is hidden.
        packageName = getIntent().getStringExtra("packName");

        if (packageName != null) {
            new AppInfoLoadTask(packageName).execute();
        } else {
            findViewById(R.id.llAppInfo).setVisibility(View.GONE);
        }
        WindowHelper.setupWindow(getWindow());


        // The background comes from lock_bg.jpg in the files directory. The lastModified signature
        // makes Glide reload the image after the file is replaced, and the bundled lock_bg
        // drawable is shown if loading fails.
        File imgFile = new File(getFilesDir() + "/lock_bg.jpg");
        (com.bumptech.glide.Glide.with(getApplicationContext()))
                .load(imgFile).centerCrop().dontAnimate()
                .error(R.drawable.lock_bg)
                .signature(new com.bumptech.glide.signature.StringSignature("" + (imgFile).lastModified()))
                .placeholder(new ColorDrawable(Color.DKGRAY))
                .into((ImageView) findViewById(R.id.imageView1));

        // large screens use a fixed pattern view size
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            // Only large and xlarge screens get a fixed square pattern view from the dimension
            // resource; other sizes keep the layout's own parameters.
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                int size = getResources()
                        .getDimensionPixelSize(R.dimen.alp_42447968_lockpatternview_size);

                ViewGroup.LayoutParams params = patternView.getLayoutParams();
                params.width = size;
                params.height = size;

                patternView.setLayoutParams(params);
                break;
        }

        // Follows the system haptic feedback setting. If the setting cannot be read, feedback
        // stays off.
        boolean isTactileFeedbackEnabled = false;
        try {
            isTactileFeedbackEnabled = Settings.System.getInt(getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        patternView.setTactileFeedbackEnabled(isTactileFeedbackEnabled);

        // Whatever happens in this stealth branch, the action-specific block after the if/else
        // always runs, so its text, listeners and captcha replay are the values that remain in
        // effect.
        if (stealthMode) {
            patternView.setOnPatternListener(patternListener);
            // Stealth mode is never applied to captcha verification.
            if (!ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
                patternView.setInStealthMode(true);

                if (pattern != null && patternDisplayMode != null) {
                    if (!ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
                        patternView.setPattern(
                                patternDisplayMode,
                                pattern);
                    }
                }

                if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
                    cancelButton.setOnClickListener(cancelClickListener);
                    confirmButton.setOnClickListener(confirmClickListener);

                    cancelButton.setVisibility(View.VISIBLE);
                    footerView.setVisibility(View.VISIBLE);

                    if (infoContent == null) {
                        infoText.setText(infoContent);
                    } else {
                        infoText.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
                    }
                    if (stage == null) {
                        stage = SetupStage.CONTINUE;
                    }
                    switch (stage) {
                        case CONTINUE:
                            confirmButton.setText(R.string.alp_42447968_cmd_continue);
                            break;

                        case DONE:
                            confirmButton.setText(R.string.alp_42447968_cmd_confirm);
                            break;
                    }
                    if (confirmEnabled != null) {
                        confirmButton.setEnabled(confirmEnabled);
                    }
                } else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
                    if (TextUtils.isEmpty(infoContent)) {
                        infoText.setText(infoContent);
                    } else {
                        if (fromReset) {
                            infoText.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
                        } else {
                            infoText.setText(R.string.alp_42447968_msg_draw_an_old_pattern);
                        }
                    }
                    if(getIntent().hasExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN)) {
                        confirmButton.setOnClickListener(confirmClickListener);
                        confirmButton.setText(R.string.alp_42447968_cmd_forgot_pattern);
                        confirmButton.setEnabled(true);
                        footerView.setVisibility(View.VISIBLE);
                    }
                } else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
                    infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);

                    ArrayList captchaPattern;
                    if (!getIntent().hasExtra(EXTRA_PATTERN)) {
                        // The captcha is created once and saved into the intent, so later replays,
                        // the cleared callback and the compare task all use the same cells.
                        captchaPattern = PatternHelper.createCaptchaPattern(captchaWiredDots);
                        getIntent().putParcelableArrayListExtra(EXTRA_PATTERN, captchaPattern);
                    } else {
                        captchaPattern = getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
                    }
                    patternView.setPattern(CLockPatternView.DisplayMode.Animate, captchaPattern);
                }
            }
        } else {
            // With stealth off, the pattern view is explicitly set to show the drawn path, and it
            // receives the listener and the captured pattern state.
            patternView.setInStealthMode(false);

            patternView.setOnPatternListener(patternListener);
            patternView.setPattern(
                    patternDisplayMode,
                    pattern);
        }

        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
            cancelButton.setOnClickListener(cancelClickListener);
            confirmButton.setOnClickListener(confirmClickListener);

            cancelButton.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);

            if (infoContent == null) {
                infoText.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
            } else {
                infoText.setText(infoContent);
            }
            // A new creation flow starts at CONTINUE. The confirm label then follows the stage:
            // "continue" before the first drawing is accepted, "confirm" after.
            if (stage == null) {
                stage = SetupStage.CONTINUE;
            }
            switch (stage) {
                case CONTINUE:
                    confirmButton.setText(R.string.alp_42447968_cmd_continue);
                    break;

                case DONE:
                    confirmButton.setText(R.string.alp_42447968_cmd_confirm);
                    break;
            }
            if (confirmEnabled != null) {
                confirmButton.setEnabled(confirmEnabled);
            }
        } else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            if (TextUtils.isEmpty(infoContent)) {
                infoText.setText(infoContent);
            } else {
                if (fromReset) {
                    infoText.setText(R.string.alp_42447968_msg_draw_an_old_pattern);
                } else {
                    infoText.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
                }
            }
            // The footer and the forgot-pattern button appear only when the caller supplied a
            // forgot-pattern PendingIntent.
            if(getIntent().hasExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN)) {
                confirmButton.setOnClickListener(confirmClickListener);
                confirmButton.setText(R.string.alp_42447968_cmd_forgot_pattern);
                confirmButton.setEnabled(true);
                footerView.setVisibility(View.VISIBLE);
            }
        } else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
            infoText.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);

            ArrayList captchaPattern;
            if (!getIntent().hasExtra(EXTRA_PATTERN)) {
                captchaPattern = PatternHelper.createCaptchaPattern(captchaWiredDots);
                getIntent().putParcelableArrayListExtra(EXTRA_PATTERN, captchaPattern);
            } else {
                captchaPattern = getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
            }
            patternView.setPattern(CLockPatternView.DisplayMode.Animate, captchaPattern);
        }
    }

    @Override
    public void onBackPressed() {

        // When the activity was opened as a lock, the home screen is started in a new task before
        // the default back handling finishes the activity.
        if (isFromLock) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        super.onBackPressed();
    }

    /**
     * The only caller is the fingerprint success callback. It re-enables WiFi or Bluetooth when
     * that is what is locked, then posts the reveal so it runs on the UI thread after mainLayout
     * has been laid out.
     */
    private void dismissLock() {
        try {
            if (wifiLock) {
                prefsEditor.putBoolean("wifiDisabled", false);
                prefsEditor.commit();
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
            } else if (bluetoothLock) {
                prefsEditor.putBoolean("btDisabled", false);
                prefsEditor.commit();
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.enable();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "not able to start " + ((wifiLock) ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    revealAndFinish(mainLayout);
                } catch (Exception e) {
                    if (!wifiLock && !bluetoothLock) {
                        if (fromAccess) {
                            WindowChangeDetectingService.unlockedPackages.remove(packageName);
                        } else {
                            if (CMyAppLockService.class != null && CMyAppLockService.instance != null
                                    && CMyAppLockService.unlockedPackages != null) {
                                CMyAppLockService.unlockedPackages.remove(packageName);
                            }
                        }
                    }
                    finish();
                    overridePendingTransition(0, R.anim.lock_fade_out);

                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back in compare mode is intercepted. It cancels the running task, goes home if the
        // activity was opened as a lock, and reports RESULT_CANCELED. Other keys and modes use the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            if (currentTask != null) {
                currentTask.cancel(true);
            }
            if (isFromLock) {
                onBackPressed();
            }
            finishWithResult(RESULT_CANCELED);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 999 belongs to the background picker started from the theme icon. On
        // RESULT_OK the background is reloaded, and the new file timestamp in the signature
        // bypasses Glide's cached image.
        if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                File imgFile = new File(getFilesDir() + "/lock_bg.jpg");
                (com.bumptech.glide.Glide.with(getApplicationContext()))
                        .load(imgFile).centerCrop().dontAnimate()
                        .placeholder(new ColorDrawable(Color.DKGRAY))
                        .signature(new com.bumptech.glide.signature.StringSignature("" + (imgFile).lastModified()))
                        .error(R.drawable.lock_bg)
                        .into((ImageView) findViewById(R.id.imageView1));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onPause() {
        // Sets the fade-out animation used when this activity leaves the screen.
        overridePendingTransition(0, R.anim.lock_fade_out);
        super.onPause();
    }

    // rebuild the layout for the new configuration
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only view state is rebuilt here. Fields such as stage, retryCount and currentTask carry
        // over unchanged.
        setupLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // simply set the theme provided through the activity arguments (if any)
        if (getIntent().hasExtra(EXTRA_THEME)) {
            // The theme must be set before super.onCreate so that it applies to the inflated
            // views.
            setTheme(getIntent().getIntExtra(EXTRA_THEME, R.style.Alp_42447968_Theme_Dark));
        }

        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        int themeResources = ThemeHelper.getThemeResources(this,
                R.attr.alp_42447968_theme_resources);
        // Startup stops with an exception when the theme does not provide the theme resources
        // attribute.
        if (themeResources != 0) {
            getTheme().applyStyle(themeResources, /* force */true);
        } else {
            throw new RuntimeException(
                    "Please provide theme resource via attribute `alp_42447968_theme_resources`. For example: <item name=\"alp_42447968_theme_resources\">@style/Alp_42447968.ThemeResources.Light</item>");
        }

        super.onCreate(savedInstanceState);

        // set autosave always true
        PatternPrefs.PatternSettings.setAutoSave(this, true);
        boolean isStealthMode = getIntent().getBooleanExtra("isStealthMode", false);
        isFromLock = getIntent().getBooleanExtra("isFromLock", false);
        fromReset = getIntent().getBooleanExtra("fromReset", false);

        // The intent's stealth flag is written to preferences before loadMetaData reads them, so
        // the flag takes effect unless meta-data defines stealthMode.
        PatternPrefs.DisplaySettings.setStealthMode(this, isStealthMode);

        // loadMetaData must run before setupLayout, which depends on stealthMode, captchaWiredDots
        // and encrypter. resultIntent must exist before any path that finishes the activity.
        loadMetaData();

        resultIntent = new Intent();
        // Sets the default result, so leaving the activity without an explicit result reports a
        // cancel.
        setResult(RESULT_CANCELED, resultIntent);
        setupLayout();
        prefs = PreferenceManager.getDefaultSharedPreferences(CLockPatternActivity.this);

        isMute = prefs.getBoolean("isMute", true);
        prefsEditor = prefs.edit();
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        bluetoothLock = getIntent().getBooleanExtra("btLock", false);
        selfieDir = getFilesDir() + "/selfieVault/";
        tryCount = prefs.getInt("tryCount", 1);
        // This root layout is the view that dismissLock animates and then hides.
        mainLayout = (RelativeLayout) findViewById(R.id.rll_main);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        useFingerprint = PrefsHelper.isUseFingerprint(CLockPatternActivity.this);
        // Starts fingerprint authentication when the preference is on; a success calls dismissLock
        // through FingerprintUnlockListener. onResume repeats this, so on a first start it runs
        // twice.
        if (useFingerprint) {
            com.e.a.a.a.FingerprintAuth.initialize(this);
            com.e.a.a.a.FingerprintAuth.authenticate(new FingerprintUnlockListener());
        }
        // A fake cover is shown only when the "isFakeCover" preference is set and the activity was
        // opened as a lock. It shows a stopped-app message with the name of the locked item, which
        // stays "App" if the label lookup fails.
        if (prefs.getBoolean("isFakeCover", false) && isFromLock) {
            ViewStub stub = (ViewStub) findViewById(R.id.stub1);
            View view = stub.inflate();
            String name = "App";
            if (wifiLock) {
                name = "Wifi";
            } else if (bluetoothLock) {
                name = "Bluetooth";
            } else {
                try {
                    name = (String) getPackageManager().getApplicationInfo(packageName, 0).loadLabel(getPackageManager());
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            TextView tvCoverText = (TextView) view.findViewById(R.id.textView1);
            tvCoverText.setText("Unfortunately, " + name + " has stopped");
            Button btnHome = (Button) view.findViewById(R.id.button1);

            // The threshold is computed in a posted runnable because the button has no width until
            // it has been laid out.
            btnHome.post(new ButtonWidthRunnable(btnHome));
            btnHome.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The first tap on the cover's button only shows the swipe hint and clears
                    // "isFirstFake"; later taps run the back handling.
                    if (prefs.getBoolean("isFirstFake", true)) {
                        Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
                        prefsEditor.putBoolean("isFirstFake", false);
                        prefsEditor.commit();
                    } else {
                        CLockPatternActivity.this.onBackPressed();
                    }
                }
            });
            btnHome.setOnTouchListener(new SwipeTouchListener(view));
        }
        findViewById(R.id.rlThemeIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), CBackGroundsActivity.class);
                myIntent.putExtra("fromLock", true);
                startActivityForResult(myIntent, 999);
            }
        });
    }

    /**
     * Sets the swipe threshold to 45% of the measured button width, so a 600 px button gives 270
     * px.
     */
    class ButtonWidthRunnable implements Runnable {
        private final Button btnHome;

        ButtonWidthRunnable(Button btnHome) {
            this.btnHome = btnHome;
        }

        @Override
        public void run() {
            swipeThreshold = (btnHome.getWidth() * 45) / 100;
        }
    }

    /**
     * On touch-down the start x is recorded, and a threshold under 50, such as 0 before
     * measurement, is raised to 200. On release, with a threshold of 270, a 300 px rightward swipe
     * hides the cover, a 100 px swipe is consumed without effect, and a 20 px move returns false
     * so the click listener runs.
     */
    class SwipeTouchListener implements View.OnTouchListener {
        private final View view;

        SwipeTouchListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchDownX = (int) event.getX();
                    if (swipeThreshold < 50) {
                        swipeThreshold = 200;
                    }

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    touchUpX = (int) event.getX();

                    if (touchUpX - touchDownX >= swipeThreshold) {
                        // swiped far enough: hide the fake cover
                        view.setVisibility(View.GONE);
                        return true;
                    } else if (touchUpX - touchDownX < swipeThreshold && touchUpX - touchDownX >= 50) {
                        return true;
                    }
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Any camera still held is released first. The first front camera is then opened with an
     * offscreen SurfaceTexture as its preview target, because the preview must be running before
     * takePicture.
     */
    private void takeBreakinPhoto() {
        try {
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            if (camera != null) {
                camera.release();
                camera = null;
            }
            if (findFrontCameraId() >= 0) {
                camera = Camera.open(findFrontCameraId());
                try {
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                camera.startPreview();
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] bytes, Camera camera) {
                        try {
                            String imageDirectory = getFilesDir().getAbsolutePath()
                                    + File.separator + getResources().getString(R.string.folder)
                                    + File.separator + "breakin" + File.separator;

                            // The JPEG is written under files/<folder string>/breakin/, named with
                            // a timestamp. An IOException is only printed.
                            FileOutputStream fos = new FileOutputStream(imageDirectory + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime()) + "_breakin.jpg");
                            try {
                                fos.write(bytes);
                            } finally {
                                fos.close();
                            }

                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } finally {
                            // Whether or not the write succeeded, the preview is stopped, the
                            // camera is released and the break-in count is incremented by one.
                            camera.stopPreview();
                            camera.release();
                            PrefsHelper.setBreakInCount(CLockPatternActivity.this, PrefsHelper.getBreakInCount(CLockPatternActivity.this) + 1);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while opening or starting the camera releases it and shows a generic
            // toast.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            Toast.makeText(getApplicationContext(), "Something Wrong!", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns the index of the first front-facing camera, or -1 when there is none.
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
     * Loads the locked item's icon off the UI thread. WiFi and Bluetooth use bundled drawables,
     * while app icons come from the package manager. The app label is posted to the UI thread
     * through runOnUiThread.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    // set icon picked from installed app into the icon view
    private class AppInfoLoadTask extends AsyncTask<Void, Void, Drawable> {

        String packageName;

        public AppInfoLoadTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            Drawable icon = null;
            if (wifiLock) {
                icon = getResources().getDrawable(R.drawable.wifi);
            } else if (bluetoothLock) {
                icon = getResources().getDrawable(R.drawable.bluetooth);
            } else {
                try {
                    ApplicationInfo applicationInfo = getPackageManager()
                            .getApplicationInfo(packageName, 0);

                    // Label
                    runOnUiThread(new AppLabelRunnable(applicationInfo));

                    // Icon
                    icon = applicationInfo.loadIcon(getPackageManager());
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            return icon;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                // setBackgroundDrawable is used below Jelly Bean, and setBackground from Jelly
                // Bean on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ((ImageView) findViewById(R.id.ivAppIcon))
                            .setBackgroundDrawable(result);
                } else {
                    ((ImageView) findViewById(R.id.ivAppIcon))
                            .setBackground(result);
                }
            }

            // WiFi and Bluetooth labels are set here, because AppLabelRunnable is posted only for
            // app packages.
            if (wifiLock) {
                ((TextView) findViewById(R.id.tvAppName)).setText("Wifi");
            } else if (bluetoothLock) {
                ((TextView) findViewById(R.id.tvAppName)).setText("Bluetooth");
            }
            super.onPostExecute(result);
        }

        private class AppLabelRunnable implements Runnable {
            private final ApplicationInfo applicationInfo;

            AppLabelRunnable(ApplicationInfo applicationInfo) {
                this.applicationInfo = applicationInfo;
            }

            @Override
            public void run() {
                String name = "App";
                if (wifiLock) {
                    name = "Wifi";
                } else if (bluetoothLock) {
                    name = "Bluetooth";
                } else {
                    name = (String) applicationInfo.loadLabel(getPackageManager());
                }
                ((TextView) findViewById(R.id.tvAppName)).setText(name);
            }
        }
    }

    @Override
    protected void onResume() {
        // The fingerprint preference is read again on each resume, so turning it on elsewhere
        // takes effect when the user returns.
        overridePendingTransition(0, 0);
        useFingerprint = PrefsHelper.isUseFingerprint(CLockPatternActivity.this);
        if (useFingerprint) {
            com.e.a.a.a.FingerprintAuth.initialize(this);
            com.e.a.a.a.FingerprintAuth.authenticate(new FingerprintUnlockListener());
        }
        super.onResume();
    }

    /**
     * Authentication failures are ignored, so the pattern stays available. A success dismisses the
     * lock.
     */
    class FingerprintUnlockListener implements com.e.a.a.a.FingerprintListener {
        @Override
        public void onFailure(com.e.a.a.a.FailureReason reason, boolean fatal, CharSequence errorMessage, int moduleTag,
                      int errorCode) {
        }

        @Override
        public void onSuccess(int moduleTag) {
            dismissLock();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running task so its onPostExecute does not act on a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only below Honeycomb, a touch-down outside the window plus the touch slop cancels the
        // activity. With a slop of 16 and a width of 480, x = 500 counts as outside because it is
        // past 496.
        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            if (getWindow().peekDecorView() != null) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
                View decorView = getWindow().getDecorView();
                boolean isOutsideView = x < -slop || y < -slop
                        || x > decorView.getWidth() + slop
                        || y > decorView.getHeight() + slop;

                if (isOutsideView) {
                    finishWithResult(RESULT_CANCELED);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
