package com.zallezo.clicker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: known devices and the other names of channels. Each store opens its own
 * helper, so two may create the tables at once on first use.
 */
public class DbHelper extends SQLiteOpenHelper {

	public DbHelper(Context context) {
		super(context, "clicker.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS devices (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, location TEXT, name TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS other_names (id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
