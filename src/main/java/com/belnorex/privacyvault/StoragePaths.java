package com.belnorex.privacyvault;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collection;

/**
 * Paths, file kinds and the launcher icon shared by the screens.
 */
public class StoragePaths {
    /** The private browser's download folder; set by the vault home. */
    public static String downloadPath;

    /** The enabled launcher alias, 1 to 6 (preference isFirstLauncher). */
    public static int launcherIcon = 1;

    public static final Collection<String> audioExtensions = Arrays.asList(
            "mp3", "wav", "ogg", "m4a", "aac", "flac", "amr", "wma", "mid", "3ga");
    public static final Collection<String> documentExtensions = Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "odt", "csv", "zip", "rar", "apk");
    public static final Collection<String> imageExtensions = Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp");
    public static final Collection<String> videoExtensions = Arrays.asList(
            "mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v");
    public static final String[] fileExtensions = documentExtensions.toArray(new String[0]);

    /** Opens the user's mail app with a message to email that tells the passcode. */
    public static void sendPasscodeMail(Activity activity, String email, String passcode) {
        String appName = activity.getString(R.string.app_name);
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        mail.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
        mail.putExtra(Intent.EXTRA_SUBJECT, appName + " passcode");
        mail.putExtra(Intent.EXTRA_TEXT, "Your " + appName + " passcode is " + passcode);
        activity.startActivity(Intent.createChooser(mail, "Send passcode"));
    }
}
