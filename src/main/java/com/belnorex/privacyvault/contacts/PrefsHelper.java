/*
 * Reads and writes the app's flags, the break-in photo counter and the recovery question, answer
 * and email in the default SharedPreferences, each through a getter and setter over a fixed key.
 * Every setter uses commit, so the value is on disk when the call returns, and the calling thread
 * waits for the write. Three keys are public constants shared with the preference screen; the
 * others are literals inside these methods.
 */
package com.belnorex.privacyvault.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's flags and recovery data, in the default preferences. The lock-screen preference
 * screen writes the same keys for fingerprint, face-down exit and break-in alert.
 */
public class PrefsHelper {
    /**
     * Public so that the preference screen binds the same key; renaming it would cut the stored
     * value off from these getters.
     */
    public static final String KEY_USE_FINGERPRINT = "usefingerprint";
    public static final String KEY_FACE_DOWN = "facedown";
    public static final String KEY_BREAK_IN_ALERT = "breakinalert";

    /** Makers whose phones stop background apps unless the user allows auto start. */
    private static final List<String> AUTOSTART_VENDORS = Arrays.asList(
            "xiaomi", "oppo", "vivo", "letv", "honor", "huawei", "asus");

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isFaceDown(Context context) {
        // Each of the three lock-screen flags defaults to false, so it stays off until something
        // writes it.
        return prefs(context).getBoolean(KEY_FACE_DOWN, false);
    }

    public static boolean isBreakInAlert(Context context) {
        return prefs(context).getBoolean(KEY_BREAK_IN_ALERT, false);
    }

    public static boolean isUseFingerprint(Context context) {
        return prefs(context).getBoolean(KEY_USE_FINGERPRINT, false);
    }

    public static int getBreakInCount(Context context) {
        // 0 when nothing has been stored yet.
        return prefs(context).getInt("breakInCount", 0);
    }

    public static void setBreakInCount(Context context, int count) {
        prefs(context).edit().putInt("breakInCount", count).commit();
    }

    public static boolean isAlertDialog(Context context) {
        // Defaults to true, unlike the other flags, so the dialog shows until it is switched off.
        return prefs(context).getBoolean("alertDialog", true);
    }

    public static void setAlertDialog(Context context, boolean show) {
        prefs(context).edit().putBoolean("alertDialog", show).commit();
    }

    public static boolean isAppIntro(Context context) {
        return prefs(context).getBoolean("appIntro", false);
    }

    public static void setAppIntro(Context context, boolean seen) {
        prefs(context).edit().putBoolean("appIntro", seen).commit();
    }

    public static boolean isFileShowcase(Context context) {
        return prefs(context).getBoolean("fileShowcase", false);
    }

    public static void setFileShowcase(Context context, boolean shown) {
        prefs(context).edit().putBoolean("fileShowcase", shown).commit();
    }

    public static boolean isHideAppIcon(Context context) {
        return prefs(context).getBoolean("hideAppIcon", false);
    }

    public static void setHideAppIcon(Context context, boolean hide) {
        prefs(context).edit().putBoolean("hideAppIcon", hide).commit();
    }

    /** Null until a question is chosen. */
    public static String getSecurityQuestion(Context context) {
        return prefs(context).getString("securityQuestion", null);
    }

    public static void setSecurityQuestion(Context context, String question) {
        prefs(context).edit().putString("securityQuestion", question).commit();
    }

    public static String getSecurityAnswer(Context context) {
        // An unset answer reads as an empty string, while an unset question reads as null.
        return prefs(context).getString("securityAnswer", "");
    }

    public static void setSecurityAnswer(Context context, String answer) {
        prefs(context).edit().putString("securityAnswer", answer).commit();
    }

    /** "" until an address is set. */
    public static String getSecurityEmail(Context context) {
        return prefs(context).getString("securityEmail", "");
    }

    public static void setSecurityEmail(Context context, String email) {
        prefs(context).edit().putString("securityEmail", email).commit();
    }

    /** Whether this phone's maker needs the user to allow auto start. */
    public static boolean isSpecialVendor() {
        // MANUFACTURER is lowercased before the lookup, so for example "Xiaomi" matches "xiaomi";
        // a null or unlisted maker gives false.
        return Build.MANUFACTURER != null && AUTOSTART_VENDORS.contains(Build.MANUFACTURER.toLowerCase());
    }
}
