/*
 * Reads and writes the lock-pattern settings in one private SharedPreferences file whose name
 * getPrefsName() builds. Every key is looked up from a string resource. The numeric and boolean
 * reads fall back to values from integer and boolean resources, so editing a resource changes a
 * key or its fallback. DisplaySettings holds the display limits and the stealth flag, with range
 * checks for the numbers. PatternSettings holds the stored pattern, the auto-save flag and an
 * encrypter class name, handing both strings out as char arrays.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.belnorex.privacyvault.R;

public class PatternPrefs {
  public static class DisplaySettings {
    public static int getCaptchaWiredDots(final Context context) {
      final SharedPreferences prefs = getPrefs(context);
      final String key = context.getString(R.string.alp_42447968_pkey_display_captcha_wired_dots);
      final int defaultValue = context.getResources().getInteger(
          R.integer.alp_42447968_pkey_display_captcha_wired_dots_default);
      // No range check happens here; validCaptchaWiredDots() applies it separately.
      return prefs.getInt(key, defaultValue);
    }

    public static int getMaxRetries(final Context context) {
      final SharedPreferences prefs = getPrefs(context);
      final String key = context.getString(R.string.alp_42447968_pkey_display_max_retries);
      final int defaultValue = context.getResources().getInteger(
          R.integer.alp_42447968_pkey_display_max_retries_default);
      return prefs.getInt(key, defaultValue);
    }

    public static int getMinWiredDots(final Context context) {
      final SharedPreferences prefs = getPrefs(context);
      final String key = context.getString(R.string.alp_42447968_pkey_display_min_wired_dots);
      final int defaultValue = context.getResources().getInteger(
          R.integer.alp_42447968_pkey_display_min_wired_dots_default);
      return prefs.getInt(key, defaultValue);
    }

    public static boolean isStealthMode(final Context context) {
      final SharedPreferences prefs = getPrefs(context);
      final String key = context.getString(R.string.alp_42447968_pkey_display_stealth_mode);
      final boolean defaultValue = context.getResources().getBoolean(
          R.bool.alp_42447968_pkey_display_stealth_mode_default);
      return prefs.getBoolean(key, defaultValue);
    }

    public static void setStealthMode(final Context context, final boolean enabled) {
      final SharedPreferences prefs = getPrefs(context);
      final String key = context.getString(R.string.alp_42447968_pkey_display_stealth_mode);
      final SharedPreferences.Editor editor = prefs.edit();
      // commit() writes synchronously, so the new flag is stored when this returns.
      editor.putBoolean(key, enabled).commit();
    }

    /**
     * Accepts only 1 to 9; any other count, such as 0 or 12, is replaced by the default resource
     * value, not clamped to the nearest bound.
     */
    public static int validCaptchaWiredDots(final Context context, final int wiredDots) {
      if (wiredDots <= 0 || wiredDots > 9) {
        return context.getResources().getInteger(
            R.integer.alp_42447968_pkey_display_captcha_wired_dots_default);
      } else {
        return wiredDots;
      }
    }

    /**
     * Any positive count passes unchanged; 0 or a negative count becomes the default resource
     * value.
     */
    public static int validMaxRetries(final Context context, final int maxRetries) {
      if (maxRetries <= 0) {
        return context.getResources().getInteger(
            R.integer.alp_42447968_pkey_display_max_retries_default);
      } else {
        return maxRetries;
      }
    }

    /**
     * Same 1 to 9 rule as validCaptchaWiredDots(), but falling back to the minimum-wired-dots
     * default.
     */
    public static int validWiredDots(final Context context, final int minWiredDots) {
      if (minWiredDots <= 0 || minWiredDots > 9) {
        return context.getResources().getInteger(
            R.integer.alp_42447968_pkey_display_min_wired_dots_default);
      } else {
        return minWiredDots;
      }
    }
  }

  public static class PatternSettings {
    public static char[] getEncrypterClass(final Context context) {
      final SharedPreferences prefs = getPrefs(context);
      final String key = context.getString(R.string.alp_42447968_pkey_sys_encrypter_class);
      // A null default means an absent key yields null rather than an empty array.
      final String encrypterClass = prefs.getString(key, null);
      return encrypterClass == null ? null : encrypterClass.toCharArray();
    }

    /**
     * Returns the pattern exactly as setPattern() stored it, or null when none is saved.
     */
    public static char[] getPattern(final Context context) {
      final SharedPreferences prefs = getPrefs(context);
      final String key = context.getString(R.string.alp_42447968_pkey_sys_pattern);
      final String pattern = prefs.getString(key, null);
      return pattern == null ? null : pattern.toCharArray();
    }

    public static boolean isAutoSave(final Context context) {
      final SharedPreferences prefs = getPrefs(context);
      final String key = context.getString(R.string.alp_42447968_pkey_sys_auto_save_pattern);
      final boolean defaultValue = context.getResources().getBoolean(
          R.bool.alp_42447968_pkey_sys_auto_save_pattern_default);
      return prefs.getBoolean(key, defaultValue);
    }

    public static void setAutoSave(final Context context, final boolean autoSave) {
      final SharedPreferences prefs = getPrefs(context);
      final String key = context.getString(R.string.alp_42447968_pkey_sys_auto_save_pattern);
      // The flag is committed first; turning auto-save off then also removes any saved pattern
      // through setPattern(null).
      prefs.edit().putBoolean(key, autoSave).commit();
      if (!autoSave) {
        setPattern(context, null);
      }
    }

    public static void setPattern(final Context context, final char[] pattern) {
      final SharedPreferences prefs = getPrefs(context);
      final String key = context.getString(R.string.alp_42447968_pkey_sys_pattern);
      // Storing null for a key removes it from SharedPreferences, so getPattern() returns null
      // afterwards.
      prefs.edit().putString(key, pattern == null ? null : new String(pattern)).commit();
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static SharedPreferences getPrefs(final Context context) {
    // Uses the application context so the preferences are not tied to the caller's lifecycle.
    return context.getApplicationContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
  }

  /**
   * The name joins the library name and the fixed id with an underscore; changing either string
   * points every read and write at a different file.
   */
  public static final String getPrefsName() {
    final String applicationID = "a6eedbe5-1cf9-4684-8134-ad4ec9f6a131";
    final String libraryName = "android-lockpattern";
    return String.format("%s_%s", libraryName, applicationID);
  }
}
