package lorravio.applock;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * The accessibility-service twin of CMyAppLockService: it learns of the app in front from window
 * changes instead of polling, and opens the lock screens with fromAccess, so that they let the
 * app through here.
 */
public class WindowChangeDetectingService extends AccessibilityService {
    public static String currentPackage;
    /** The chosen apps: the same set as CMyAppLockService's, so either service sees each change. */
    public static Set<String> lockedApps = CMyAppLockService.lockedApps;
    /** Locked apps that still wait for their code or pattern. */
    public static Set<String> unlockedPackages = new HashSet<>();

    SharedPreferences prefs;
    String lastForeground;
    BroadcastReceiver screenOffReceiver = new ScreenOffReceiver();

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        lockedApps.clear();
        lockedApps.addAll(new PackageComponentToggler(this).getLockedPackages());
        unlockedPackages.clear();
        unlockedPackages.addAll(lockedApps);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) {
            return;
        }
        if (prefs.getBoolean("isFrozen", false) || !prefs.getBoolean("startApplock", true)) {
            return;
        }
        String foreground = event.getPackageName().toString();
        if (foreground.equals(lastForeground)) {
            return;
        }
        String previous = lastForeground;
        lastForeground = foreground;
        if (previous != null && lockedApps.contains(previous) && prefs.getBoolean("immediately", true)) {
            unlockedPackages.add(previous);
        }
        if (lockedApps.contains(foreground) && unlockedPackages.contains(foreground)) {
            currentPackage = foreground;
            startActivity(CMyAppLockService.lockIntent(this, foreground, prefs, true));
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (prefs != null) {
            unregisterReceiver(screenOffReceiver);
        }
        super.onDestroy();
    }

    class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            unlockedPackages.addAll(lockedApps);
            lastForeground = null;
        }
    }
}
