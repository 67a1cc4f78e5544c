package com.belnorex.privacyvault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belnorex.privacyvault.contacts.PrefsHelper;

/**
 * First-run intro: tells how the clock opens the vault. "Start" marks the intro as seen and goes
 * back to the clock, which continues the first run with the security question and e-mail.
 */
public class CAppIntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_app_intro);
        findViewById(R.id.btn_intro_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefsHelper.setAppIntro(getApplicationContext(), true);
                startActivity(new Intent(CAppIntroActivity.this, CClockActivity6.class));
                finish();
            }
        });
    }
}
