/*
 * Turns a picker Uri into a file path. A file Uri gives its path directly. A document Uri is
 * decoded by its provider authority (external storage, downloads or media) and mapped either to a
 * path or to a lookup of the _data column. Any other content Uri is queried for _data. Any
 * exception along the way counts as no path, and the OpenableColumns display name is tried next,
 * so the result can be a bare name rather than a path.
 */
package com.belnorex.privacyvault.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

/**
 * Finds the file behind a Uri that a document picker returned.
 */
public class FileNameUtil {

    /**
     * The file path of the Uri: a primary-storage document, a download or a media item, or the
     * _data column of other content. When no path is found, the document's display name is
     * returned, and null only when the provider gives neither.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already carries the path, so no query is made.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String authority = uri.getAuthority();
                if ("com.android.externalstorage.documents".equals(authority)) {
                    // Document ids have the form volume:relative path; for example
                    // primary:DCIM/a.jpg becomes the external storage directory plus /DCIM/a.jpg,
                    // and any other volume leaves path null.
                    String[] split = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(authority)) {
                    // A raw: id holds the absolute path itself, after its 4-character prefix.
                    if (docId.startsWith("raw:")) {
                        path = docId.substring(4);
                    } else {
                        // Otherwise the id must be numeric; a non-numeric id throws
                        // NumberFormatException, which is caught below and leads to the
                        // display-name fallback.
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        path = getDataColumn(context, contentUri, null, null);
                    }
                } else if ("com.android.providers.media.documents".equals(authority)) {
                    // Media ids look like image:42, where the part after the colon is the row id
                    // in the chosen media table.
                    String[] split = docId.split(":");
                    Uri contentUri = null;
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    // Other media types, or an id with no colon, leave path null.
                    if (contentUri != null && split.length > 1) {
                        path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                    }
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                path = getDataColumn(context, uri, null, null);
            }
        } catch (Exception e) {
            // Any failure in the lookups above falls through to the display-name query.
            path = null;
        }
        if (path == null) {
            path = getDisplayName(context, uri);
        }
        return path;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        return getColumn(context, uri, "_data", selection, selectionArgs);
    }

    private static String getDisplayName(Context context, Uri uri) {
        return getColumn(context, uri, OpenableColumns.DISPLAY_NAME, null, null);
    }

    /** The column of the first row the Uri gives; null when there is none or the query fails. */
    private static String getColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // The projection holds only the requested column, so getColumnIndex gives -1 only if
            // the provider leaves that column out.
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
