/*
 * SQLite helper for the settings file at schema version 1; it creates one table of name and value
 * text rows, both not null.
 */
package com.common.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDatabase extends SQLiteOpenHelper {
	/**
	 * The column order must match the indexes 0, 1 and 2 that SettingsStore.loadAll() reads.
	 */
	public static final String[] COLUMNS = { "_id", "name", "value" };

	public SettingsDatabase(final Context context) {
		super(context, "mbs.db", null, 1);
	}

	/**
	 * @see SQLiteOpenHelper#onCreate(SQLiteDatabase)
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL("create table settings("
				+ "_id integer primary key autoincrement, "
				+ "name text not null," + "value text not null);");
	}

	/**
	 * @see SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		//No-op
	}
}
