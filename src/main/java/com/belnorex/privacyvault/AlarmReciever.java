package com.belnorex.privacyvault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import lorravio.applock.AccessibilityHelper;
import lorravio.applock.CMyAppLockService;

/**
 * Ends a freeze of the app lock when the alarm set by the app-lock settings goes off.
 */
public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("isFrozen", false).putBoolean("startApplock", true).commit();
        // As "Enable App Lock" in the settings: the accessibility service needs no start.
        if (prefs.getBoolean("isAccess", false)) {
            return;
        }
        context.startService(new Intent(context, CMyAppLockService.class));
        context.sendBroadcast(new Intent(AccessibilityHelper.ACTION_START_LOCK_SERVICE));
    }
}
