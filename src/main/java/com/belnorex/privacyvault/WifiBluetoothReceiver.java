/*
 * Locks Wi-Fi or Bluetooth when the radio is turned on. On a state-change broadcast, and only when
 * the matching lock flag is set in the default preferences, the receiver turns the radio back off.
 * One second later, if the radio is still off, it opens a lock screen with an extra naming the
 * radio: the pattern screen when "isPattern" is set, otherwise CAppLockActivity. The
 * "wifiDisabled" and "btDisabled" flags decide whether the radio is turned off, and the receiver
 * writes them back to true. The context is kept in a field so the delayed runnables and
 * launchLockScreen can start activities.
 */
package com.belnorex.privacyvault;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.zennolix.lockpattern.CLockPatternActivity;

import lorravio.applock.CAppLockActivity;

public class WifiBluetoothReceiver extends BroadcastReceiver {
    /**
     * Replaced on every broadcast; the delayed runnables use whichever context is stored when they
     * run.
     */
    private Context context;
    String className = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Used only where a flag is reset. commit writes synchronously, before onReceive returns.
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        boolean wifiLock = defaultSharedPreferences.getBoolean("wifiLock", false);
        boolean btLock = defaultSharedPreferences.getBoolean("btLock", false);
        // The action strings are those of WifiManager.WIFI_STATE_CHANGED_ACTION and
        // BluetoothAdapter.ACTION_STATE_CHANGED, compared ignoring case.
        if (intent.getAction().equalsIgnoreCase("android.net.wifi.WIFI_STATE_CHANGED")) {
            if (wifiLock) {
                // A missing extra reads as unknown and matches neither branch, so nothing happens.
                int wifiState = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
                if (wifiState != WifiManager.WIFI_STATE_DISABLED) {
                    // The radio is turned off only while "wifiDisabled" is true, also the default
                    // when unset; the disabled state writes it back to true.
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                        if (defaultSharedPreferences.getBoolean("wifiDisabled", true)) {
                            wifiManager.setWifiEnabled(false);
                            // The delayed check is posted only when the radio was turned off here.
                            new Handler().postDelayed(new WifiLockRunnable(wifiManager, defaultSharedPreferences), 1000);
                        }
                    }
                } else {
                    edit.putBoolean("wifiDisabled", true);
                    edit.commit();
                }
            }
        } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED") && btLock) {
            // The Integer.MIN_VALUE default matches no Bluetooth state, so a missing extra does
            // nothing.
            int bluetoothState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
            if (bluetoothState != BluetoothAdapter.STATE_OFF) {
                // Unlike the Wi-Fi path, the delayed check is posted even when "btDisabled" is
                // false; the check then acts only if the adapter is off by that time.
                if (bluetoothState == BluetoothAdapter.STATE_TURNING_ON) {
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (defaultSharedPreferences.getBoolean("btDisabled", true)) {
                        defaultAdapter.disable();
                    }
                    new Handler().postDelayed(new BluetoothLockRunnable(defaultAdapter, defaultSharedPreferences), 1000);
                } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
                    // Once Bluetooth is fully on, the "btDisabled" flag is set back to true.
                    edit.putBoolean("btDisabled", true);
                    edit.commit();
                }
            }
        }
    }

    /**
     * Runs one second after Bluetooth was seen turning on. If the adapter is still off it shows
     * the lock; otherwise it does nothing. As an inner class it uses the receiver's context and
     * launchLockScreen.
     */
    class BluetoothLockRunnable implements Runnable {
        private final BluetoothAdapter adapter;
        private final SharedPreferences prefs;

        BluetoothLockRunnable(BluetoothAdapter bluetoothAdapter, SharedPreferences sharedPreferences) {
            this.adapter = bluetoothAdapter;
            this.prefs = sharedPreferences;
        }

        @Override
        public void run() {
            if (!this.adapter.isEnabled()) {
                if (this.prefs.getBoolean("isPattern", false)) {
                    WifiBluetoothReceiver.this.launchLockScreen(this.prefs, "com.bt");
                    return;
                }
                Intent intent = new Intent(WifiBluetoothReceiver.this.context, CAppLockActivity.class);
                // NEW_TASK is needed because the start comes from a receiver's context, not from
                // an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("btLock", true);
                WifiBluetoothReceiver.this.context.startActivity(intent);
            }
        }
    }

    /**
     * Wi-Fi counterpart of BluetoothLockRunnable; it passes "com.wifi" and the wifiLock extra.
     */
    class WifiLockRunnable implements Runnable {
        private final WifiManager wifiManager;
        private final SharedPreferences prefs;

        WifiLockRunnable(WifiManager wifiManager, SharedPreferences sharedPreferences) {
            this.wifiManager = wifiManager;
            this.prefs = sharedPreferences;
        }

        @Override
        public void run() {
            if (!this.wifiManager.isWifiEnabled()) {
                if (this.prefs.getBoolean("isPattern", false)) {
                    WifiBluetoothReceiver.this.launchLockScreen(this.prefs, "com.wifi");
                    return;
                }
                Intent intent = new Intent(WifiBluetoothReceiver.this.context, CAppLockActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("wifiLock", true);
                WifiBluetoothReceiver.this.context.startActivity(intent);
            }
        }
    }

    /**
     * Opens the pattern screen with a pending intent to CForgetPasscodeActivity for the
     * forgot-pattern path. Any package other than "com.wifi" sets the btLock extra.
     */
    private void launchLockScreen(SharedPreferences sharedPreferences, String packageName) {
        Intent intent = new Intent(this.context, CForgetPasscodeActivity.class);
        intent.putExtra("isFromReset", true);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code and
        // intent before creating this one, so only the newest stays live.
        PendingIntent forgotIntent = PendingIntent.getActivity(this.context, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent lock = new Intent(CLockPatternActivity.ACTION_COMPARE_PATTERN, null, this.context, CLockPatternActivity.class);
        lock.putExtra("packName", packageName);
        lock.putExtra("isStealthMode", sharedPreferences.getBoolean("stealthMode", false));
        lock.putExtra("isFromLock", true);
        String lockExtra = "wifiLock";
        if (!packageName.equals("com.wifi")) {
            lockExtra = "btLock";
        }
        lock.putExtra(lockExtra, true);
        lock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lock.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        lock.putExtra(CLockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, forgotIntent);
        this.context.startActivity(lock);
    }
}
