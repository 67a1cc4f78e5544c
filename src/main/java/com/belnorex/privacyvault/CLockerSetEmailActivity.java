/*
 * Lets the user choose a security email, either typed or picked from the addresses of accounts on
 * the device, and saves it through PrefsHelper. onCreate reads the fromReset extra first. That
 * flag decides how the field is prefilled and where Next leads: in reset mode the screen saves and
 * closes, and otherwise it saves and opens CClockActivity6. While the face-down preference is on
 * and an accelerometer exists, a listener registered in onResume and removed in onStop watches for
 * the device being turned over and jumps straight to CClockActivity6.
 */
package com.belnorex.privacyvault;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.belnorex.privacyvault.contacts.PrefsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class CLockerSetEmailActivity extends Activity {
    /**
     * Assigned only after the Next listener is attached, but that listener reads it on click, when
     * onCreate has already finished.
     */
    EditText emailField;
    /**
     * Set once from the launching intent and defaults to false when the extra is absent.
     */
    boolean fromReset;

    private boolean isValidEmail(String email)
    {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent intent = getIntent();
        fromReset = intent.getBooleanExtra("fromReset",false);
        setContentView(R.layout.c_activity_set_email);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only the first accelerometer is used. When there is none, sensor stays null and
        // hasSensor keeps onResume and onStop from registering or unregistering.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            hasSensor = true;
            sensor = sensors.get(0);
        }else {
            hasSensor = false;
        }

        ImageButton buttonBack = (ImageButton) findViewById(R.id.btn_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ImageButton buttonNext = (ImageButton) findViewById(R.id.btn_next);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are dropped before the check and are not saved.
                final String emailId = emailField.getText().toString().trim();
                boolean isValid = emailId.length() >= 1 && isValidEmail(emailId);
                if (isValid) {
                    // Both branches store the address; they differ only in what follows.
                    if (fromReset){
                        PrefsHelper.setSecurityEmail(getApplicationContext(), emailId);
                        Toast.makeText(getApplicationContext(),"Email address Upated Successfully!",Toast.LENGTH_LONG).show();
                    }else{
                        PrefsHelper.setSecurityEmail(getApplicationContext(), emailId);
                        Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                        CLockerSetEmailActivity.this.startActivity(intent);
                    }
                    // The screen finishes in both branches, so Back does not return to it.
                    CLockerSetEmailActivity.this.finish();
                } else {
                    Toast.makeText(getApplicationContext(),"Please enter valid mail address",Toast.LENGTH_LONG).show();
                }
            }
        });

        emailField = (EditText) findViewById(R.id.editText1);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(getApplicationContext());
        // Only account names that match the platform email pattern are offered.
        Account[] accounts = manager.getAccounts();
        ArrayList<String> origEmails = new ArrayList<String>();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                origEmails.add(account.name);
            }
        }
        // Passing through a HashSet removes duplicates when several accounts share one address,
        // but it also discards the account order, so the address that ends up at index 0 is not
        // tied to the order of the accounts.
        HashSet<String> hashSet = new HashSet<String>(origEmails);
        origEmails.clear();
        origEmails.addAll(hashSet);

        ListView emails = (ListView) findViewById(R.id.listView1);
        if(!origEmails.isEmpty()){
            if(fromReset){
                // A stored address is prefilled only when it is longer than two characters;
                // otherwise the field stays as laid out.
                if (PrefsHelper.getSecurityEmail(getApplicationContext()).length()>2) {
                    emailField.setText(PrefsHelper.getSecurityEmail(getApplicationContext()));
                }
            }else {
                emailField.setText(origEmails.get(0));
            }
            // The adapter and the click listener share origEmails, so a clicked position maps to
            // the string shown in that row.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.c_tv_email_raw_item, origEmails);
            emails.setAdapter(adapter);
            emails.setOnItemClickListener(new ItemClickListener(origEmails));
        } else{
            if (PrefsHelper.getSecurityEmail(getApplicationContext()).length()>2) {
                emailField.setText(PrefsHelper.getSecurityEmail(getApplicationContext()));
            }
            // With no account addresses, the list and its label are hidden and only typing
            // remains.
            emails.setVisibility(View.GONE);
            findViewById(R.id.textView4).setVisibility(View.GONE);
        }
    }

    /**
     * Both overrides only forward to the superclass.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    boolean hasSensor;
    Sensor sensor;
    SensorManager sensorManager;
    /**
     * Set while the screen faces up and cleared after a launch, so each face-down turn opens the
     * clock at most once until the device faces up again.
     */
    boolean sensorArmed = false;
    // Opens the clock screen once the device is turned face down after having been face up.
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Acceleration in m/s² along the axis out of the screen: about +9.8 face up and about
            // -9.8 face down. For example, z = 9.7 arms, then a later z = -9.6 fires if the
            // preference is on; values between -8 and 0 change nothing.
            float z = event.values[2];
            Log.i("z_value", z + "");
            if (z >= 0) {
                sensorArmed = true;
            } else if (z <= -8 && PrefsHelper.isFaceDown(getApplicationContext())) {
                // face down
                if (sensorArmed) {
                    sensorArmed = false;
                    Intent intent = new Intent(getApplicationContext(), CClockActivity6.class);
                    // The flags clear the existing task, so Back from the clock does not come back
                    // here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The same condition guards unregistering in onStop.
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (PrefsHelper.isFaceDown(getApplicationContext()) && hasSensor) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        private final ArrayList items;

        ItemClickListener(ArrayList items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list holds Strings, so the cast to CharSequence succeeds.
            emailField.setText((CharSequence) items.get(position));
        }
    }
}
