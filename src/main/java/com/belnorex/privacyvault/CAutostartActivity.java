/*
 * The note text fills the device maker and the app name into one string resource. The button calls
 * openAutostartSettings, which first asks autostartComponent for the maker's own auto-start screen
 * and launches it by explicit component. When no screen is known for the maker, or that launch
 * throws, it falls through to this app's system details page. The up arrow finishes the activity.
 */
package com.belnorex.privacyvault;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * Shown from Settings on makers that stop background apps unless the user allows auto start
 * (PrefsHelper.isSpecialVendor). It tells the user why, and its button opens the maker's auto-start
 * screen, or this app's system details page where the maker has none that can be opened.
 */
public class CAutostartActivity extends AppCompatActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_autostart);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_autostart);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        ((TextView) findViewById(R.id.txt_autostart)).setText(
                getString(R.string.autostart_note, Build.MANUFACTURER, getString(R.string.app_name)));
        findViewById(R.id.btn_autostart).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAutostartSettings();
            }
        });
    }

    /** The maker's auto-start screen, or null for a maker without a known one. */
    static ComponentName autostartComponent(String manufacturer) {
        // Matches the maker in lower case, so any capitalization the build reports finds the same
        // entry. Each entry names a system package and one of its activities, and two makers share
        // one package but open different screens.
        switch (manufacturer.toLowerCase()) {
            case "xiaomi":
                return new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            case "oppo":
                return new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            case "vivo":
                return new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
            case "letv":
                return new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
            case "honor":
                return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            case "huawei":
                return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            case "asus":
                return new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity");
            // An unlisted maker gets null, which sends openAutostartSettings straight to the app
            // details page.
            default:
                return null;
        }
    }

    void openAutostartSettings() {
        ComponentName component = autostartComponent(Build.MANUFACTURER);
        if (component != null) {
            try {
                // An explicit component intent opens that screen directly, and returning here
                // skips the details-page fallback.
                startActivity(new Intent().setComponent(component));
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                // this system version has moved or locked the screen: the app details page follows
            }
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the details page at this app rather than at the general app list.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
