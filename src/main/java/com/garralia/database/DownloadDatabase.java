package com.garralia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garralia.data.DownloadRecord;

import java.util.ArrayList;

/**
 * The browser's downloads: one row per DownloadManager id, with its file and status ("In Progress",
 * "Completed" or "Failed"). Rows come back in the order they were added.
 */
public class DownloadDatabase extends SQLiteOpenHelper {

	private static DownloadDatabase instance;

	public static synchronized DownloadDatabase getInstance(Context context) {
		if (instance == null)
			instance = new DownloadDatabase(context.getApplicationContext());
		return instance;
	}

	private DownloadDatabase(Context context) {
		super(context, "browser_downloads.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, tag TEXT, "
				+ "title TEXT, url TEXT, path TEXT, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addDownload(DownloadRecord record) {
		ContentValues values = new ContentValues();
		values.put("id", Long.parseLong(record.getId()));
		values.put("tag", record.getTag());
		values.put("title", record.getFileName());
		values.put("url", record.getUrl());
		values.put("path", record.getPath());
		values.put("status", record.getStatus());
		getWritableDatabase().insert("downloads", null, values);
	}

	public void updateStatus(int id, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		getWritableDatabase().update("downloads", values, "id = ?", new String[] { String.valueOf(id) });
	}

	public void deleteDownload(int id) {
		getWritableDatabase().delete("downloads", "id = ?", new String[] { String.valueOf(id) });
	}

	public ArrayList<DownloadRecord> getAllDownloads() {
		ArrayList<DownloadRecord> records = new ArrayList<DownloadRecord>();
		Cursor cursor = getReadableDatabase().query("downloads",
				new String[] { "tag", "id", "url", "title", "path", "status" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			records.add(new DownloadRecord(cursor.getString(0), String.valueOf(cursor.getLong(1)), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5)));
		}
		cursor.close();
		return records;
	}
}
