package com.garralia.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

/**
 * The browser's history and bookmarks, one table: a row is a visited page (visited_date > 0), a
 * bookmark (bookmark > 0), or both. Every change notifies CONTENT_URI, so loaders reload.
 */
public class HistoryProvider extends ContentProvider {

	public static final String AUTHORITY = "com.belnorex.privacyvault.browser.history";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/history");

	private static final String TABLE = "history";

	private static final String[] HISTORY_PROJECTION = { "_id", "title", "url", "visited_date",
			"bookmark", "is_folder", "parent_folder_id", "favicon", "thumbnail" };

	private static final int HISTORY = 1;
	private static final int HISTORY_ID = 2;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "history", HISTORY);
		uriMatcher.addURI(AUTHORITY, "history/#", HISTORY_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "browser_history.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, "
					+ "visited_date INTEGER DEFAULT 0, bookmark INTEGER DEFAULT 0, is_folder INTEGER DEFAULT 0, "
					+ "parent_folder_id INTEGER DEFAULT 0, favicon BLOB, thumbnail BLOB)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * The selection and its arguments, narrowed to the row of a history/# uri.
	 */
	private static String selectionFor(Uri uri, String selection) {
		if (uriMatcher.match(uri) == HISTORY_ID)
			return DatabaseUtils.concatenateWhere("_id = ?", selection);
		return selection;
	}

	private static String[] argsFor(Uri uri, String[] selectionArgs) {
		if (uriMatcher.match(uri) != HISTORY_ID)
			return selectionArgs;
		String[] idArg = { uri.getLastPathSegment() };
		return selectionArgs == null ? idArg : DatabaseUtils.appendSelectionArgs(idArg, selectionArgs);
	}

	private void checkUri(Uri uri) {
		if (uriMatcher.match(uri) == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selectionFor(uri, selection),
				argsFor(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		return uriMatcher.match(uri) == HISTORY_ID ? "vnd.android.cursor.item/vnd.garralia.history"
				: "vnd.android.cursor.dir/vnd.garralia.history";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		checkUri(uri);
		int count = helper.getWritableDatabase().update(TABLE, values, selectionFor(uri, selection), argsFor(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		int count = helper.getWritableDatabase().delete(TABLE, selectionFor(uri, selection), argsFor(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	/**
	 * The visited pages, newest first (HistoryListAdapter groups them by day in that order).
	 */
	public static Loader<Cursor> createHistoryLoader(Context context) {
		return new CursorLoader(context, CONTENT_URI, HISTORY_PROJECTION, "visited_date > 0", null, "visited_date DESC");
	}

	/**
	 * The bookmarks, by title.
	 */
	public static Loader<Cursor> createBookmarksLoader(Context context) {
		return new CursorLoader(context, CONTENT_URI, HISTORY_PROJECTION, "bookmark > 0", null, "title COLLATE NOCASE");
	}

	/**
	 * Visited pages and bookmarks whose title or address holds the text, bookmarks first, then the
	 * newest visits.
	 */
	public static Cursor getSuggestions(ContentResolver resolver, String text) {
		String pattern = "%" + text + "%";
		return resolver.query(CONTENT_URI, new String[] { "_id", "title", "url", "bookmark" },
				"(title LIKE ? OR url LIKE ?) AND (visited_date > 0 OR bookmark > 0)",
				new String[] { pattern, pattern }, "bookmark DESC, visited_date DESC");
	}

	/**
	 * Records a visit now: the page's row gets the new date (and the title, when there is one), or a
	 * new row is made for it.
	 */
	public static void updateHistory(ContentResolver resolver, String title, String url) {
		ContentValues values = new ContentValues();
		values.put("visited_date", System.currentTimeMillis());
		if (title != null && title.length() > 0)
			values.put("title", title);

		if (resolver.update(CONTENT_URI, values, "url = ?", new String[] { url }) == 0) {
			values.put("url", url);
			if (!values.containsKey("title"))
				values.put("title", url);
			resolver.insert(CONTENT_URI, values);
		}
	}

	/**
	 * Stores the page's favicon as PNG on its row.
	 */
	public static void updateFavicon(ContentResolver resolver, String url, Bitmap favicon) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		favicon.compress(Bitmap.CompressFormat.PNG, 100, stream);

		ContentValues values = new ContentValues();
		values.put("favicon", stream.toByteArray());
		resolver.update(CONTENT_URI, values, "url = ?", new String[] { url });
	}

	public static void setBookmark(ContentResolver resolver, long id, boolean bookmark) {
		ContentValues values = new ContentValues();
		values.put("bookmark", bookmark ? 1 : 0);
		resolver.update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
	}

	/**
	 * Takes the page out of the history; a bookmarked page stays as a bookmark.
	 */
	public static void deleteHistoryItem(ContentResolver resolver, long id) {
		Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);

		// One change only, so the history list reloads once.
		Cursor cursor = resolver.query(uri, new String[] { "bookmark" }, null, null, null);
		boolean bookmark = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();

		if (bookmark) {
			ContentValues values = new ContentValues();
			values.put("visited_date", 0);
			resolver.update(uri, values, null, null);
		} else
			resolver.delete(uri, null, null);
	}
}
