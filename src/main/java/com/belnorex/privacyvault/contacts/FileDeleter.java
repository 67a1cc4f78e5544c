package com.belnorex.privacyvault.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * Removes the original of a file once it is hidden, so that it is no longer on the phone nor in
 * the gallery.
 */
public class FileDeleter {

    /**
     * A file:// Uri: the file is deleted and its media store row removed. A content:// Uri: the
     * document is deleted through its provider. Returns whether it was deleted; never throws.
     */
    public static boolean deleteFile(Context context, Uri uri) {
        try {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                File file = new File(uri.getPath());
                boolean deleted = file.delete();
                forgetMedia(context, file);
                return deleted;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && DocumentsContract.isDocumentUri(context, uri)) {
                return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            }
            return context.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception e) {
            Log.e("FileDeleter", "" + e.getMessage());
            return false;
        }
    }

    /** Removes the media store rows of the file, so galleries no longer list it. */
    private static void forgetMedia(Context context, File file) {
        Uri files = MediaStore.Files.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                context.getContentResolver().delete(ContentUris.withAppendedId(files, cursor.getLong(0)), null, null);
            }
        } finally {
            cursor.close();
        }
    }
}
