/*
 * Builds the list of lockable entries and keeps four places in step on each toggle: the row's
 * AppItem, PackageComponentToggler, the wifiLock/btLock preferences, and the static sets of both
 * lock services. onCreate commits the current accessibility state to isAccess before anything
 * reads it. The first-visit chain then runs through activity results: the passcode screen, then
 * checkUsageAccess, then the dialog callback, and finally startLockService. A cancelled passcode
 * ends the activity.
 */
package lorravio.applock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnorex.privacyvault.PermissionDialogs;
import com.belnorex.privacyvault.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The apps to lock: Wi-Fi and Bluetooth, then the installed apps, each with a lock toggle. A
 * toggle is stored through PackageComponentToggler and handed to the lock services at once; the
 * Wi-Fi and Bluetooth toggles also set wifiLock / btLock for WifiBluetoothReceiver. The first
 * visit asks for the app passcode, then for usage access, and the lock service is started.
 */
public class CListApplicationActivity extends Activity {
    /**
     * Static handle to the live activity. It is cleared on destroy only while it still points to
     * this instance, so an older activity being destroyed cannot wipe a newer one's reference.
     */
    public static CListApplicationActivity instance;
    /**
     * Pseudo-package keys for Wi-Fi and Bluetooth. They are stored through the toggler like real
     * packages and recognised here by equals in setLocked and loadIcon.
     */
    static final String WIFI = "com.wifi";
    static final String BLUETOOTH = "com.bt";
    static final int SET_PASSCODE_REQUEST = 1;

    SharedPreferences prefs;
    PackageComponentToggler toggler;
    /**
     * Index 0 is Wi-Fi, index 1 is Bluetooth, and the installed apps follow sorted by label. List
     * positions map straight to these indices.
     */
    List<AppItem> apps = new ArrayList<>();
    AppListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_list_application);
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        toggler = new PackageComponentToggler(getApplicationContext());
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadApps();
        ListView list = (ListView) findViewById(R.id.lvApps);
        adapter = new AppListAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Inverts the tapped row's current state. The SwitchCompat only displays it.
                setLocked(apps.get(position), !apps.get(position).locked);
            }
        });

        // As the app-lock settings do on start: the accessibility service, when on, locks instead.
        prefs.edit().putBoolean("isAccess", AccessibilityHelper.isAccessibilityEnabled(getApplicationContext())).commit();
        // The isAccess value above is written with commit, so checkUsageAccess and
        // startLockService read the current value. Without isSetLock, the usage check waits for
        // the passcode screen's result.
        if (!prefs.getBoolean("isSetLock", false)) {
            startActivityForResult(new Intent(getApplicationContext(), CSetAppPwdActivity.class), SET_PASSCODE_REQUEST);
        } else {
            checkUsageAccess();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the list from scratch, reading each entry's lock state from the toggler at load
     * time.
     */
    void loadApps() {
        apps.clear();
        PackageManager pm = getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // The apps a user opens: every one not built in, and the built-in ones with a launcher.
            if (info.packageName.equals(getPackageName())
                    || ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && pm.getLaunchIntentForPackage(info.packageName) == null)) {
                continue;
            }
            apps.add(new AppItem(info.packageName, String.valueOf(info.loadLabel(pm)), toggler.isLocked(info.packageName)));
        }
        // The comparison ignores case, so "camera" sorts before "Maps". Collections.sort is
        // stable, so equal labels keep the order returned by the package manager.
        Collections.sort(apps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem a, AppItem b) {
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        // Inserted after sorting so the two pseudo-entries stay at the top whatever their labels.
        apps.add(0, new AppItem(WIFI, getString(R.string.applock_wifi), toggler.isLocked(WIFI)));
        apps.add(1, new AppItem(BLUETOOTH, getString(R.string.applock_bluetooth), toggler.isLocked(BLUETOOTH)));
    }

    /**
     * Applies one toggle everywhere. Adding to lockedApps also puts the package in both services'
     * unlockedPackages, through the set's add override, so the app waits for its lock the next
     * time it comes to the front. Unlocking removes it from all three sets.
     */
    void setLocked(AppItem app, boolean locked) {
        app.locked = locked;
        // 1 means locked and 0 means unlocked, the same value the package-added receiver uses when
        // it locks a new app.
        toggler.setEnabledState(app.packageName, locked ? 1 : 0);
        if (WIFI.equals(app.packageName)) {
            prefs.edit().putBoolean("wifiLock", locked).commit();
        } else if (BLUETOOTH.equals(app.packageName)) {
            prefs.edit().putBoolean("btLock", locked).commit();
        }
        // WindowChangeDetectingService shares lockedApps with CMyAppLockService.
        if (locked) {
            CMyAppLockService.lockedApps.add(app.packageName);
        } else {
            CMyAppLockService.lockedApps.remove(app.packageName);
            CMyAppLockService.unlockedPackages.remove(app.packageName);
            WindowChangeDetectingService.unlockedPackages.remove(app.packageName);
        }
        // Redraws the rows so the switch shows the new state.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SET_PASSCODE_REQUEST) {
            if (resultCode == RESULT_OK) {
                checkUsageAccess();
            } else {
                // No app lock without its passcode.
                MessageUtils.show(this, "Set a passcode to use the app lock");
                finish();
            }
        }
    }

    /**
     * The polling service sees the app in front only with usage access: without it, the dialog
     * explains and onPermissionDialogClosed opens the system screen. Then the service starts.
     */
    void checkUsageAccess() {
        // The dialog is skipped when the accessibility service locks (isAccess) or usage access is
        // already granted. Otherwise starting the service is left to onPermissionDialogClosed.
        if (!prefs.getBoolean("isAccess", false) && !PermissionDialogs.hasUsageStatsPermission(this)) {
            PermissionDialogs.showPermissionDialog(this);
            return;
        }
        startLockService();
    }

    /**
     * Starts the service right after opening the settings screen, before the user returns, whether
     * or not access was granted.
     */
    public void onPermissionDialogClosed() {
        try {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } catch (ActivityNotFoundException e) {
            MessageUtils.show(this, "Allow usage access for " + getString(R.string.app_name) + " in the settings");
        }
        startLockService();
    }

    /**
     * Starts nothing while the accessibility service locks. Once running, CMyAppLockService still
     * stops itself if the app lock is frozen or isAccess is set.
     */
    void startLockService() {
        if (!prefs.getBoolean("isAccess", false)) {
            startService(new Intent(getApplicationContext(), CMyAppLockService.class));
        }
    }

    /**
     * packageName and label are fixed. locked mirrors the switch, and icon is filled on first
     * display.
     */
    static class AppItem {
        final String packageName;
        final String label;
        boolean locked;
        Drawable icon;

        AppItem(String packageName, String label, boolean locked) {
            this.packageName = packageName;
            this.label = label;
            this.locked = locked;
        }
    }

    class AppListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public AppItem getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.c_list_application_item, parent, false);
            AppItem app = apps.get(position);
            // An icon is loaded once and cached on its AppItem. A null result, such as for a
            // package removed since loadApps, is retried on each bind.
            if (app.icon == null) {
                app.icon = loadIcon(app.packageName);
            }
            ((ImageView) row.findViewById(R.id.ivIcon)).setImageDrawable(app.icon);
            ((TextView) row.findViewById(R.id.tvAppLabel)).setText(app.label);
            ((SwitchCompat) row.findViewById(R.id.swLock)).setChecked(app.locked);
            return row;
        }

        /**
         * The pseudo-packages get bundled drawables because the package manager has no icon for
         * them. An unknown package yields null, which leaves the icon view empty.
         */
        Drawable loadIcon(String packageName) {
            if (WIFI.equals(packageName)) {
                return getResources().getDrawable(R.drawable.wifi);
            } else if (BLUETOOTH.equals(packageName)) {
                return getResources().getDrawable(R.drawable.bluetooth);
            }
            try {
                return getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }
}
