/*
 * Wraps the other_names table through DbHelper; open must run before any query because it sets db,
 * and close releases the helper afterwards.
 */
package com.zallezo.clicker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallezo.clicker.Channel;

import java.util.ArrayList;
import java.util.List;

/** The other names a user gives a channel, each stored as a Channel(app id, other name). */
public class ChannelStore {

	private final DbHelper helper;
	private SQLiteDatabase db;

	public ChannelStore(Context context) {
		this.helper = new DbHelper(context);
	}

	public void open() {
		this.db = this.helper.getWritableDatabase();
	}

	public void close() {
		this.helper.close();
	}

	public List<Channel> getOtherNames() {
		List<Channel> result = new ArrayList<Channel>();
		// Ordered by row id, so names come back in the order they were added; one app id can have
		// several rows.
		Cursor c = this.db.query("other_names", new String[] { "app_id", "name" }, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				result.add(new Channel(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Deletes every name for the app id; having no matching rows is not an error.
	 */
	public void clearChannels(String appId) {
		this.db.delete("other_names", "app_id = ?", new String[] { appId });
	}

	public void addChannel(String appId, String name) {
		ContentValues values = new ContentValues();
		values.put("app_id", appId);
		values.put("name", name);
		// Throws SQLException when the insert fails, such as when the table is missing.
		this.db.insertOrThrow("other_names", null, values);
	}
}
