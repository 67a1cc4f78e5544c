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

/**
 * While the wifiLock or btLock preference is on, turns the radio off as it comes up and, a second
 * later, opens the lock screen if it is still off.
 */
public class WifiBluetoothReceiver extends BroadcastReceiver {
    private Context context;
    String className = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field so the delayed runnables and launchLockScreen use the context of the
        // latest broadcast.
        this.context = context;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        boolean wifiLock = defaultSharedPreferences.getBoolean("wifiLock", false);
        boolean btLock = defaultSharedPreferences.getBoolean("btLock", false);
        if (intent.getAction().equalsIgnoreCase("android.net.wifi.WIFI_STATE_CHANGED")) {
            if (wifiLock) {
                // A missing extra reads as 4, which matches neither branch, so nothing happens.
                int intExtra = intent.getIntExtra("wifi_state", 4);
                if (intExtra != 1) {
                    // The radio is turned off only while "wifiDisabled" is true, also the default
                    // when unset; state 1 writes it back to true.
                    if (intExtra == 3) {
                        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                        if (defaultSharedPreferences.getBoolean("wifiDisabled", true)) {
                            wifiManager.setWifiEnabled(false);
                            new Handler().postDelayed(new WifiLockRunnable(wifiManager, defaultSharedPreferences), 1000);
                        }
                    }
                } else {
                    edit.putBoolean("wifiDisabled", true);
                    edit.commit();
                }
            }
        } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED") && btLock) {
            // A missing extra reads as Integer.MIN_VALUE and matches no branch.
            int intExtra2 = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
            if (intExtra2 != 10) {
                if (intExtra2 == 11) {
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (defaultSharedPreferences.getBoolean("btDisabled", true)) {
                        defaultAdapter.disable();
                    }
                    // Unlike the Wi-Fi path, the delayed check is scheduled even when "btDisabled"
                    // is false.
                    new Handler().postDelayed(new BluetoothLockRunnable(defaultAdapter, defaultSharedPreferences), 1000);
                } else if (intExtra2 == 12) {
                    edit.putBoolean("btDisabled", true);
                    edit.commit();
                }
            }
        }
    }

    class BluetoothLockRunnable implements Runnable {
        private final BluetoothAdapter adapter;
        private final SharedPreferences prefs;

        BluetoothLockRunnable(BluetoothAdapter bluetoothAdapter, SharedPreferences sharedPreferences) {
            this.adapter = bluetoothAdapter;
            this.prefs = sharedPreferences;
        }

        @Override
        public void run() {
            // Acts only if the adapter is still off after the one-second delay; "isPattern" picks
            // the pattern screen over CAppLockActivity.
            if (!this.adapter.isEnabled()) {
                if (this.prefs.getBoolean("isPattern", false)) {
                    WifiBluetoothReceiver.this.launchLockScreen(this.prefs, "com.bt");
                    return;
                }
                Intent intent = new Intent(WifiBluetoothReceiver.this.context, CAppLockActivity.class);
                intent.setFlags(268435456);
                intent.putExtra("btLock", true);
                WifiBluetoothReceiver.this.context.startActivity(intent);
            }
        }
    }

    class WifiLockRunnable implements Runnable {
        private final WifiManager wifiManager;
        private final SharedPreferences prefs;

        WifiLockRunnable(WifiManager wifiManager2, SharedPreferences sharedPreferences) {
            this.wifiManager = wifiManager2;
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
                intent.setFlags(268435456);
                intent.putExtra("wifiLock", true);
                WifiBluetoothReceiver.this.context.startActivity(intent);
            }
        }
    }

    /**
     * Opens the pattern screen with a pending intent to CForgetPasscodeActivity for the
     * forgot-pattern path. Any tag other than "com.wifi" sets the btLock extra.
     */
    private void launchLockScreen(SharedPreferences sharedPreferences, String str) {
        Intent intent = new Intent(this.context, CForgetPasscodeActivity.class);
        intent.putExtra("isFromReset", true);
        PendingIntent activity = PendingIntent.getActivity(this.context, 12345, intent, 268435456);
        Intent intent2 = new Intent(CLockPatternActivity.ACTION_COMPARE_PATTERN, null, this.context, CLockPatternActivity.class);
        intent2.putExtra("packName", str);
        intent2.putExtra("isStealthMode", sharedPreferences.getBoolean("stealthMode", false));
        intent2.putExtra("isFromLock", true);
        String str2 = "com.wifi";
        String str3 = "wifiLock";
        if (!str.equals(str2)) {
            str3 = "btLock";
        }
        intent2.putExtra(str3, true);
        intent2.setFlags(268435456);
        intent2.addFlags(65536);
        intent2.putExtra(CLockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, activity);
        this.context.startActivity(intent2);
    }
}
