/*
 * Handles a broadcast that carries a dialled number in the PHONE_NUMBER extra and compares it with
 * two codes that both begin with "##". The recovery code opens the activity named by the
 * call_forgot string whatever the icon state is. The access code acts only while PrefsHelper
 * reports the app icon as hidden, and then opens the activity named by call_splash. On a match,
 * the broadcast result is cleared before the activity starts. The two checks sit in separate try
 * blocks, so an exception in the first still lets the second run.
 */
package com.belnorex.privacyvault;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belnorex.privacyvault.contacts.PrefsHelper;

// Opens hidden screens when one of the secret codes is dialed.
public class CMySecretCodeReceiver extends BroadcastReceiver {

    /**
     * Both codes are reassigned at the start of every onReceive.
     */
    String secretCode;
    String forgotCode;

    @Override
    public void onReceive(Context context, Intent intent) {

        secretCode = "1234";
        secretCode = "##" + secretCode;
        forgotCode = "##123456789";

        try {
            if (intent.getExtras() != null) {
                // If there are extras but no number, equalsIgnoreCase throws on null and the
                // surrounding catch ends this block with nothing done.
                String phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");

                if ((phoneNumber.equalsIgnoreCase(forgotCode))) {

                    // Clearing the result of an ordered broadcast passes null to later receivers;
                    // for the outgoing-call broadcast, this stops the matched code from being
                    // dialled as a number.
                    if (getResultData() != null)
                        setResultData(null);
                    try {
                        Intent forgotIntent = new Intent();
                        // The class name is the package name, a dot and the resource value, so the
                        // value must be the class name relative to the package; a value such as
                        // Foo resolves to com.belnorex.privacyvault.Foo.
                        forgotIntent.setClassName(context.getPackageName(), context.getPackageName() + "." + context.getResources().getString(R.string.call_forgot));
                        // NEW_TASK is needed because the start comes from a receiver context and
                        // not from an activity.
                        forgotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(forgotIntent);
                    } catch (Exception e) {
                    }
                }
            }
        }catch (Exception e){}

        try {
            if (intent.getExtras() != null) {
                String phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");

                if ((phoneNumber.equalsIgnoreCase(secretCode))) {
                    // With the icon visible, the access code is left alone and reaches later
                    // receivers unchanged.
                    if (PrefsHelper.isHideAppIcon(context)) {
                        if (getResultData() != null)
                            setResultData(null);
                        try {
                            Intent splashIntent = new Intent();
                            splashIntent.setClassName(context.getPackageName(), context.getPackageName() + "." + context.getResources().getString(R.string.call_splash));
                            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(splashIntent);
                        } catch (ActivityNotFoundException activityNotFoundException) {
                            // If the splash screen cannot be started, the hidden flag is cleared
                            // and a launcher entry is re-enabled. Each deeper alias, from icon2 to
                            // icon6, is tried only if the previous one is not a declared component
                            // (IllegalArgumentException). DONT_KILL_APP keeps the running process
                            // alive while the component state changes.
                            try {
                                // The hidden flag is written as false before each enable attempt,
                                // so it is cleared even if none of the aliases turns out to be
                                // declared.
                                PrefsHelper.setHideAppIcon(context.getApplicationContext(), false);
                                context.getPackageManager().setComponentEnabledSetting(
                                        new ComponentName(context.getPackageName(), context.getPackageName() + "." + context.getResources().getString(R.string.call_MainLauncher_icon1)),
                                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                            } catch (IllegalArgumentException notDeclared1) {
                                try {
                                    PrefsHelper.setHideAppIcon(context.getApplicationContext(), false);
                                    context.getPackageManager().setComponentEnabledSetting(
                                            new ComponentName(context.getPackageName(), context.getPackageName() + "." + context.getResources().getString(R.string.call_MainLauncher_icon2)),
                                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                } catch (IllegalArgumentException notDeclared2) {
                                    try {
                                        PrefsHelper.setHideAppIcon(context.getApplicationContext(), false);
                                        context.getPackageManager().setComponentEnabledSetting(
                                                new ComponentName(context.getPackageName(), context.getPackageName() + "." + context.getResources().getString(R.string.call_MainLauncher_icon3)),
                                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                    } catch (IllegalArgumentException notDeclared3) {
                                        try {
                                            PrefsHelper.setHideAppIcon(context.getApplicationContext(), false);
                                            context.getPackageManager().setComponentEnabledSetting(
                                                    new ComponentName(context.getPackageName(), context.getPackageName() + "." + context.getResources().getString(R.string.call_MainLauncher_icon4)),
                                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                        } catch (IllegalArgumentException notDeclared4) {
                                            try {
                                                PrefsHelper.setHideAppIcon(context.getApplicationContext(), false);
                                                context.getPackageManager().setComponentEnabledSetting(
                                                        new ComponentName(context.getPackageName(), context.getPackageName() + "." + context.getResources().getString(R.string.call_MainLauncher_icon5)),
                                                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                            } catch (IllegalArgumentException notDeclared5) {
                                                // This last attempt has no catch of its own, so an
                                                // IllegalArgumentException here ends in the outer
                                                // catch after the flag has already been cleared.
                                                PrefsHelper.setHideAppIcon(context.getApplicationContext(), false);
                                                context.getPackageManager().setComponentEnabledSetting(
                                                        new ComponentName(context.getPackageName(), context.getPackageName() + "." + context.getResources().getString(R.string.call_MainLauncher_icon6)),
                                                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){}
    }
}
