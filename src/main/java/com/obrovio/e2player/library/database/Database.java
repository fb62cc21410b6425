/*
 * Stores receiver addresses and name-value preferences in a local SQLite database.
 * setDefaultAddress adds a new row marked as default and clears the mark on the older rows;
 * getDefaultAddress reads the newest marked row back into an Address. Each method opens the
 * database through the helper and closes it again before returning.
 */
package com.obrovio.e2player.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

/**
 * The saved receiver addresses (one of them the default) and the app's preferences. Address
 * columns carry the wizard's key names and hold the values as the wizard's strings.
 */
public class Database extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "e2player.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * This order matters in three places: it sets the column order in onCreate, serves as the
	 * query projection, and index i in getDefaultAddress maps cursor column i back to key i.
	 */
	private static final String[] ADDRESS_KEYS = {"description", "ipaddress", "httport", "streamingport",
			"wifissid", "transcoderenabled", "transcodertype", "transcoderport", "zapbeforestream",
			"authentication", "username", "password", "piconpath"};

	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// For example, this yields a table with id, isdefault, then description through piconpath,
		// all as TEXT.
		StringBuilder sql = new StringBuilder("CREATE TABLE addresses (id INTEGER PRIMARY KEY AUTOINCREMENT, isdefault INTEGER");
		for (String key : ADDRESS_KEYS) {
			sql.append(", ").append(key).append(" TEXT");
		}
		db.execSQL(sql.append(")").toString());
		// The name is the primary key, which makes the replace in setPreference overwrite an
		// existing value.
		db.execSQL("CREATE TABLE preferences (name TEXT PRIMARY KEY, value TEXT)");
	}

	/**
	 * SQLiteOpenHelper calls this only when the stored version is below DATABASE_VERSION; the body
	 * leaves the schema unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Null when no address was saved yet.
	 */
	public Address getDefaultAddress() {
		Address address = null;
		// Ordering by id descending with limit 1 returns the newest marked row, even if several
		// rows carry isdefault 1.
		Cursor cursor = getReadableDatabase().query("addresses", ADDRESS_KEYS, "isdefault = ?",
				new String[] {"1"}, null, null, "id DESC", "1");
		if (cursor.moveToFirst()) {
			Bundle data = new Bundle();
			for (int i = 0; i < ADDRESS_KEYS.length; i++) {
				// Values stay strings here; the Address constructor parses them again.
				data.putString(ADDRESS_KEYS[i], cursor.getString(i));
			}
			address = new Address(data);
		}
		cursor.close();
		// Closing after every call means each method reopens the database through the helper.
		close();
		return address;
	}

	/**
	 * Saves the address as the only default one.
	 */
	public void setDefaultAddress(Address address) {
		ContentValues values = new ContentValues();
		values.put("isdefault", 1);
		values.put("description", address.getDescription());
		values.put("ipaddress", address.getIpAddress());
		// Ports are stored as decimal text, so a port of 0 is written as "0" and read back as 0.
		values.put("httport", Integer.toString(address.getHttpPort()));
		values.put("streamingport", Integer.toString(address.getStreamingPort()));
		values.put("wifissid", address.getWifiSsid());
		// The flags are written as "True" or "False", matching the exact check in Address.
		values.put("transcoderenabled", address.getTranscoderEnabled() ? "True" : "False");
		values.put("transcodertype", Integer.toString(address.getTranscoderType()));
		values.put("transcoderport", Integer.toString(address.getTranscoderPort()));
		values.put("zapbeforestream", address.getZapBeforeStream() ? "True" : "False");
		values.put("authentication", address.getAuthentication() ? "True" : "False");
		values.put("username", address.getUsername());
		values.put("password", address.getPassword());
		values.put("piconpath", address.getPiconPath());

		SQLiteDatabase db = getWritableDatabase();
		ContentValues notDefault = new ContentValues();
		notDefault.put("isdefault", 0);
		// The update and the insert commit together or not at all.
		db.beginTransaction();
		try {
			// Older rows are kept and only lose their default mark, so the new row becomes the
			// only one with isdefault 1.
			db.update("addresses", notDefault, "isdefault = ?", new String[] {"1"});
			db.insert("addresses", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		close();
	}

	public String getPreference(String key, String defaultValue) {
		String value = defaultValue;
		// If no row matches, the method returns defaultValue; a stored null comes back as null.
		Cursor cursor = getReadableDatabase().query("preferences", new String[] {"value"}, "name = ?",
				new String[] {key}, null, null, null);
		if (cursor.moveToFirst()) {
			value = cursor.getString(0);
		}
		cursor.close();
		close();
		return value;
	}

	public void setPreference(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("name", key);
		values.put("value", value);
		// Inserts a new preference or, on a name clash, replaces the existing row.
		getWritableDatabase().insertWithOnConflict("preferences", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		close();
	}
}
