/*
 * DataSource over the settings table: loadAll() reads every row into a Hashtable keyed by name,
 * and close() closes the database helper. open() does nothing because loadAll() opens the database
 * itself.
 */
package com.common.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Hashtable;

public class SettingsStore implements DataSource {
	public static class Setting {
		/**
		 * -1 marks a setting that was not read from the database.
		 */
		public int id = -1;
		public String name = null;
		public String value = null;
	}

	SQLiteOpenHelper dbHelper;

	public SettingsStore(final Context context) {
		dbHelper = new SettingsDatabase(context);
	}

	/**
	 * @see DataSource#close()
	 */
	@Override
	public void close() {
		dbHelper.close();
	}

	/**
	 * @see DataSource#open()
	 */
	@Override
	public void open() {
		//No-op
	}

	public Hashtable<String, Setting> loadAll() {
		final Hashtable<String, Setting> set = new Hashtable<String, Setting>();
		final SQLiteDatabase db = dbHelper.getReadableDatabase();

		final String query = SQLiteQueryBuilder.buildQueryString(false, "settings",
				SettingsDatabase.COLUMNS, null, null, null, null, null);
		final Cursor res = db.rawQuery(query, null);
		// On an empty table moveToFirst() fails and isAfterLast() is already true, so the result
		// is an empty map.
		res.moveToFirst();
		while (!res.isAfterLast()) {
			final Setting sett = new Setting();
			sett.id = res.getInt(0);
			sett.name = res.getString(1);
			sett.value = res.getString(2);

			// Rows sharing a name overwrite earlier ones, so the last row read wins.
			set.put(sett.name, sett);
			res.moveToNext();
		}
		// Closes the cursor and the database after the read. The helper stays usable, so loadAll()
		// can be called again.
		res.close();
		db.close();
		return set;
	}
}
