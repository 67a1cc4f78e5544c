package lorravio.applock;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.belnorex.privacyvault.CForgetPasscodeActivity;
import com.zennolix.lockpattern.CLockPatternActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the app in front and puts the passcode or pattern lock over each locked app that has
 * not been let through yet. A package waits in unlockedPackages until its lock screen removes
 * it; it goes back in when the user leaves the app (immediately) or when the screen goes off.
 */
public class CMyAppLockService extends Service {
    static final long POLL_INTERVAL = 500;

    public static CMyAppLockService instance;
    /** The locked app whose lock screen was opened last. */
    public static String currentPackage;
    /**
     * The apps the user chose to lock, with "com.wifi" and "com.bt". One added waits for its lock
     * in both services, so it is locked the next time it comes to the front.
     */
    public static Set<String> lockedApps = new HashSet<String>() {
        @Override
        public boolean add(String packageName) {
            unlockedPackages.add(packageName);
            WindowChangeDetectingService.unlockedPackages.add(packageName);
            return super.add(packageName);
        }
    };
    /** Locked apps that still wait for their code or pattern. */
    public static Set<String> unlockedPackages = new HashSet<>();

    SharedPreferences prefs;
    Handler handler;
    boolean watching;
    String lastForeground;
    BroadcastReceiver lockReceiver = new LockBroadcastReceiver();
    BroadcastReceiver packageReceiver = new PackageAddedReceiver();
    Runnable pollRunnable = new PollRunnable();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        handler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".removeapp");
        filter.addAction(AccessibilityHelper.ACTION_STOP_LOCK_SERVICE);
        filter.addAction(AccessibilityHelper.ACTION_START_LOCK_SERVICE);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(lockReceiver, filter);
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startWatching();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopWatching();
        unregisterReceiver(lockReceiver);
        unregisterReceiver(packageReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Loads the locked apps, makes them all wait for their lock and starts polling; while the
     * app lock is frozen, or the accessibility service locks instead, the service stops.
     */
    void startWatching() {
        boolean frozen = prefs.getBoolean("isFrozen", false) || !prefs.getBoolean("startApplock", true);
        if (frozen || prefs.getBoolean("isAccess", false)) {
            stopSelf();
            return;
        }
        lockedApps.clear();
        lockedApps.addAll(new PackageComponentToggler(this).getLockedPackages());
        unlockedPackages.clear();
        unlockedPackages.addAll(lockedApps);
        lastForeground = null;
        if (!watching) {
            watching = true;
            handler.post(pollRunnable);
        }
    }

    void stopWatching() {
        watching = false;
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * Called when another package comes to the front: the one left is locked again if re-lock is
     * immediate, and a locked app still waiting gets its lock screen.
     */
    void onForegroundChanged(String foreground) {
        if (foreground == null || foreground.equals(lastForeground)) {
            return;
        }
        String previous = lastForeground;
        lastForeground = foreground;
        if (previous != null && lockedApps.contains(previous) && prefs.getBoolean("immediately", true)) {
            unlockedPackages.add(previous);
        }
        if (lockedApps.contains(foreground) && unlockedPackages.contains(foreground)) {
            currentPackage = foreground;
            startActivity(lockIntent(this, foreground, prefs, false));
        }
    }

    /**
     * The lock screen for a locked app: the pattern lock, with the extras WifiBluetoothReceiver
     * gives it, when isPattern is set, else the passcode lock, which reads currentPackage.
     */
    static Intent lockIntent(Context context, String packageName, SharedPreferences prefs, boolean fromAccess) {
        Intent lock;
        if (prefs.getBoolean("isPattern", false)) {
            Intent forgot = new Intent(context, CForgetPasscodeActivity.class);
            forgot.putExtra("isFromReset", true);
            PendingIntent forgotIntent = PendingIntent.getActivity(context, 12345, forgot, PendingIntent.FLAG_CANCEL_CURRENT);
            lock = new Intent(CLockPatternActivity.ACTION_COMPARE_PATTERN, null, context, CLockPatternActivity.class);
            lock.putExtra("packName", packageName);
            lock.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
            lock.putExtra("isFromLock", true);
            lock.putExtra(CLockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, forgotIntent);
            lock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            lock = new Intent(context, CAppLockActivity.class);
            lock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (fromAccess) {
            lock.putExtra("fromAccess", true);
        }
        return lock;
    }

    class PollRunnable implements Runnable {
        @Override
        public void run() {
            if (!watching) {
                return;
            }
            onForegroundChanged(AccessibilityHelper.getForegroundPackage(CMyAppLockService.this));
            handler.postDelayed(this, POLL_INTERVAL);
        }
    }

    class LockBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getPackageName() + ".removeapp").equals(action)) {
                // The pattern lock lets its app through.
                unlockedPackages.remove(intent.getStringExtra("packName"));
            } else if (AccessibilityHelper.ACTION_STOP_LOCK_SERVICE.equals(action)) {
                stopSelf();
            } else if (AccessibilityHelper.ACTION_START_LOCK_SERVICE.equals(action)) {
                startWatching();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                unlockedPackages.addAll(lockedApps);
                lastForeground = null;
            }
        }
    }

    /**
     * With "lock new apps" (instaLock) on, an app installed while the service runs is locked.
     */
    class PackageAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!prefs.getBoolean("instaLock", false) || intent.getData() == null
                    || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            String packageName = intent.getData().getSchemeSpecificPart();
            new PackageComponentToggler(context).setEnabledState(packageName, 1);
            lockedApps.add(packageName);
        }
    }
}
