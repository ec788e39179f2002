/*
 * A string key/value store backed by one SQLite table, "data", with text columns "key" and
 * "value", in a database named by the constructor argument or "storage". set writes by updating
 * the rows with that key, and inserts a row when none matched. get returns the first matching
 * value or null, and getKey reads a key by row position. The Context comes from
 * BrowserActivity.me, so that activity must already be assigned.
 */
package net.bradera.tampermonkey;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class LocalStorage extends SQLiteOpenHelper {

	public static final int		DB_VERSION = 1;
	public static final String	DB_NAME = "storage";
	public static final String	TABLE_DATA	= "data";
	public static final String	FIELD_SCRIPT_KEY	= "key";
	public static final String	FIELD_SCRIPT_VALUE	= "value";

	public LocalStorage(String name) {
		super(BrowserActivity.me, (name == null ? DB_NAME : name), null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		int size = 0;
		try {
			size = getSize();
		} catch (Exception e) { }
		// getSize throws when the table is absent, which leaves size at 0, so the table is created
		// only on an empty or missing store.
		if (size == 0) {
			db.execSQL("CREATE TABLE "+ TABLE_DATA +" ("
					+BaseColumns._ID+" INTEGER PRIMARY KEY, "
					+FIELD_SCRIPT_KEY+" TEXT, "
					+FIELD_SCRIPT_VALUE+" TEXT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it, discarding all stored keys and
		// values.
		if (oldVersion != newVersion) {
		  dropAll(db);
		  onCreate(db);
		}
	}

	private void dropAll(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+ TABLE_DATA);
	}

	public void delete(String key) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_DATA, FIELD_SCRIPT_KEY +" = ?", new String[] { key });
	}

	public void set(String key, String value) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(FIELD_SCRIPT_KEY, key);
		values.put(FIELD_SCRIPT_VALUE, value);
		// update changes every row whose key matches. Insert runs only when no row matched, which
		// keeps one row per key written through set.
		int ret = db.update(TABLE_DATA, values, FIELD_SCRIPT_KEY +" = ?", new String[]{key});
		if (ret == 0) {
			db.insert(TABLE_DATA, null, values);
		}
	}

	public String getKey(int index) {
		SQLiteDatabase db = getWritableDatabase();
		String ret = "";
		Cursor cursor = db.query(TABLE_DATA, null, null, null, null, null, null);
		if (cursor != null) {
			// moveToFirst plus a relative move(index) lands on row index, so index 0 is the first
			// row. An empty table or an index past the end returns "".
			if(cursor.moveToFirst() && cursor.move(index)) {
				ret = cursor.getString(cursor.getColumnIndex(FIELD_SCRIPT_KEY));
			}
			cursor.close();
		}
		return ret;
	}

	public String get(String key) {
		SQLiteDatabase db = getWritableDatabase();
		String ret = null;
		Cursor cursor = db.query(TABLE_DATA, null,
				FIELD_SCRIPT_KEY +" = ?", new String[]{key}, null, null, null);
		if (cursor != null) {
			// Only the first matching row is read. A key with no row gives null.
			if(cursor.moveToFirst()) {
				ret = cursor.getString(cursor.getColumnIndex(FIELD_SCRIPT_VALUE));
			}
			cursor.close();
		}
		return ret;
	}

	public int getSize() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor all = db.query(TABLE_DATA, new String[]{ FIELD_SCRIPT_KEY },
				null, null, null, null, null);
		int size = all.getCount();
		all.close();
		return size;
	}
}
