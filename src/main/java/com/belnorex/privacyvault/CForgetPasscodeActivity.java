/*
 * Lets the user regain access by answering the stored security question, compared without regard
 * to case. In the normal flow a match opens CChangeClockActivity with "isForgot". When the screen
 * was started with "isFromReset", a match instead opens pattern creation or CSetAppPwdActivity,
 * depending on the "isPattern" preference. From the third wrong answer on, outside the reset flow
 * and only if a stored security email has more than three characters, a mail panel fades in. Its
 * button sends the stored hour and minute through StoragePaths.sendPasscodeMail. Back goes to the
 * home screen, and a face-down flip detector, registered in onResume and removed in onStop, jumps
 * to CClockActivity6.
 */
package com.belnorex.privacyvault;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolix.lockpattern.CLockPatternActivity;
import com.belnorex.materialedittext.MaterialEditText;
import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.List;

import lorravio.applock.CSetAppPwdActivity;

@SuppressLint("ResourceAsColor")
public class CForgetPasscodeActivity extends AppCompatActivity {
    TextView questionView;
    MaterialEditText answerField;
    ImageButton answerButton;
    LinearLayout mailLayout;
    /**
     * Read from the "isFromReset" extra in onCreate and passed to AnswerCheckListener, which keeps
     * its own copy.
     */
    boolean isFromReset;
    Toolbar toolbar;

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Starts the home screen as a new task before the default back handling finishes this
        // activity, so the user lands on home.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation, so the three-attempt count starts over whenever the activity is
        // recreated.
        wrongAttempts = 0;
        setContentView(R.layout.c_activity_forget_passcode);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_forget);
        // Static reference to the most recently created instance; onDestroy clears it.
        instance = this;
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        // Defaults to false, which selects the normal change-clock flow.
        isFromReset = getIntent().getBooleanExtra("isFromReset", false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        questionView = (TextView) findViewById(R.id.txt_security_question);
        mailLayout = (LinearLayout) findViewById(R.id.llMail);
        answerField = (MaterialEditText) findViewById(R.id.txtbx_security_answer);
        answerButton = (ImageButton) findViewById(R.id.btn_security_answer);
        questionView.setText(PrefsHelper.getSecurityQuestion(getApplicationContext()));

        // The listener is given its mode and preferences up front; the send button works
        // independently of the answer check.
        answerButton.setOnClickListener(new AnswerCheckListener(isFromReset, prefs));
        findViewById(R.id.send_btn).setOnClickListener(new MailPasscodeListener());
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensorList.size() > 0) {
            hasSensor = true;
            sensor = sensorList.get(0);
        } else {
            hasSensor = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    class MailPasscodeListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CForgetPasscodeActivity.this);
            // The passcode text is "hour:minute" without zero padding: hour 7 and minute 5 give
            // "7:5", and missing keys give "0:0".
            StoragePaths.sendPasscodeMail(CForgetPasscodeActivity.this,
                    PrefsHelper.getSecurityEmail(getApplicationContext()), prefs.getInt("hour", 0) + ":" + prefs.getInt("minute", 0));
        }
    }

    /**
     * Counts wrong answers across clicks; only onCreate resets it, so a correct answer leaves it
     * unchanged.
     */
    int wrongAttempts = 0;

    class AnswerCheckListener implements OnClickListener {

        /**
         * Once true, every later click returns immediately, so a correct answer in the normal flow
         * launches the change screen only once.
         */
        boolean answered = false;
        boolean fromReset;
        SharedPreferences prefs;

        AnswerCheckListener(boolean fromReset, SharedPreferences prefs) {
            this.fromReset = fromReset;
            this.prefs = prefs;
        }

        @Override
        public void onClick(View v) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CForgetPasscodeActivity.this);
            if (answered)
                return;

            // Empty input is rejected with an error on the field before any comparison. Input made
            // only of spaces is not treated as empty.
            if (answerField.getText().toString().equalsIgnoreCase("")) {
                answerField.setError("Please enter answer");
                return;
            }

            if (answerField.getText() == null) {
                answerField.setError("Please enter answer");
                return;
            }

            // The comparison ignores case, so "Blue" matches a stored "blue", but an extra leading
            // or trailing space makes it fail.
            if (answerField.getText().toString().equalsIgnoreCase(PrefsHelper.getSecurityAnswer(getApplicationContext()))) {
                // In the normal flow this activity stays open and hides the mail panel. The reset
                // flow never sets answered, so it can launch again on another click.
                if (!fromReset) {
                    answered = true;
                    startActivity(new Intent(CForgetPasscodeActivity.this, CChangeClockActivity.class).putExtra("isForgot", true));
                    mailLayout.setVisibility(View.GONE);
                } else {
                    // True opens pattern creation with "isFromReset" and finishes this screen.
                    // False opens password setup and leaves this screen open beneath it.
                    if (prefs.getBoolean("isPattern", false)) {
                        Intent i = new Intent(CLockPatternActivity.ACTION_CREATE_PATTERN, null, CForgetPasscodeActivity.this, CLockPatternActivity.class);
                        i.putExtra("isFromReset", true);
                        startActivity(i);
                        finish();
                    } else
                        startActivity(new Intent(getApplicationContext(), CSetAppPwdActivity.class));
                }
            } else {
                wrongAttempts++;
                showToast("Incorrect Answer!!!");
                // The first two wrong answers only show the toast. From the third on, each wrong
                // answer rechecks the email and shows the panel again, so wrongAttempts 1 and 2
                // return here while 3, 4 and so on continue.
                if (wrongAttempts < 3)
                    return;
                // More than three characters means at least four; shorter or empty stored emails
                // never reveal the panel.
                if (PrefsHelper.getSecurityEmail(getApplicationContext()).length() > 3) {
                    if (!fromReset) {
                        mailLayout.setVisibility(View.VISIBLE);
                        mailLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                    }
                }
            }
        }

    }

    public static CForgetPasscodeActivity instance;

    class FlipListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float zValue = sensorEvent.values[2];
            Log.i("z_value", "" + zValue);
            // The device must pass through a reading at or above 0 before each jump, because
            // firing clears armed.
            if (zValue >= 0) {
                armed = true;
            } else if (zValue <= -8) {
                if (PrefsHelper.isFaceDown(getApplicationContext()))
                    if (armed) {
                        armed = false;
                        Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                        // Clearing the task means back from the clock screen cannot return to this
                        // recovery screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }

    private SensorEventListener flipListener = new FlipListener();

    SensorManager sensorManager;
    Sensor sensor;
    boolean hasSensor;
    /**
     * Written only by FlipListener; it starts false, so a face-down reading before any face-up
     * reading does nothing.
     */
    boolean armed = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The same condition guards registration and removal, so the listener is registered only
        // while the screen is visible.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor)
            sensorManager.registerListener(flipListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor)
            sensorManager.unregisterListener(flipListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, so destroying an older
        // instance does not wipe out a newer one that replaced it.
        if (instance == this)
            instance = null;
    }
}
