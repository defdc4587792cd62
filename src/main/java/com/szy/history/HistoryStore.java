/*
 * Stores history strings in SQLite under the composite key (name, item_key). Each saveX call
 * writes one column through save and leaves the other three as they were. loadEntries reads every
 * row of one name back into HistoryEntry objects keyed by item_key. Each call opens the database
 * and closes it again.
 */
package com.szy.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the history values on the device, one row per (history name, key).
 */
public class HistoryStore extends SQLiteOpenHelper {

	private static final String TABLE = "history";

	public HistoryStore(Context context) {
		// history.db at version 1; onCreate makes the table on first open.
		super(context, "history.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (name TEXT NOT NULL, item_key TEXT NOT NULL,"
				+ " on_flag TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT '',"
				+ " value TEXT NOT NULL DEFAULT '', extra TEXT NOT NULL DEFAULT '',"
				+ " PRIMARY KEY (name, item_key))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void saveOnFlag(String name, String key, String value) {
		save("on_flag", name, key, value);
	}

	public void saveStatus(String name, String key, String value) {
		save("status", name, key, value);
	}

	public void saveValue(String name, String key, String value) {
		save("value", name, key, value);
	}

	public void saveExtra(String name, String key, String value) {
		save("extra", name, key, value);
	}

	/**
	 * Makes the row when it is absent, then writes only the given column.
	 */
	private void save(String column, String name, String key, String value) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			ContentValues row = new ContentValues();
			row.put("name", name);
			row.put("item_key", key);
			// CONFLICT_IGNORE makes this insert do nothing when the row exists, so values already
			// saved for the name and key stay; a new row starts with '' in all four columns.
			db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_IGNORE);
			ContentValues change = new ContentValues();
			change.put(column, value);
			// Only the one column changes: saveValue then saveStatus on ("day1", "a") leaves both
			// values set in the same row.
			db.update(TABLE, change, "name = ? AND item_key = ?", new String[] { name, key });
		} finally {
			close();
		}
	}

	/**
	 * Every key saved under the name, with all four values; empty when there are none.
	 */
	public Map<String, HistoryEntry> loadEntries(String name) {
		Map<String, HistoryEntry> entries = new HashMap<String, HistoryEntry>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE, new String[] { "item_key", "on_flag", "status", "value", "extra" },
				"name = ?", new String[] { name }, null, null, null);
		try {
			while (c.moveToNext()) {
				// Cursor indexes follow the projection order: 0 key, 1 on_flag, 2 status, 3 value,
				// 4 extra.
				HistoryEntry entry = new HistoryEntry(c.getString(0));
				entry.setOnFlag(c.getString(1));
				entry.setStatus(c.getString(2));
				entry.setValue(c.getString(3));
				entry.setExtra(c.getString(4));
				entries.put(c.getString(0), entry);
			}
		} finally {
			c.close();
			close();
		}
		return entries;
	}

}
