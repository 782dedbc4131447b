/*
 * Wraps the devices table through DbHelper; open must run before any other call. save and delete
 * choose the same key, the uuid when present and otherwise the row id, so a device is found again
 * the way it was stored.
 */
package com.zallezo.clicker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallezo.clicker.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Known devices. A discovered device is keyed by its uuid, a manually added one (no uuid) by its
 * row id.
 */
public class DeviceStore {

	private final DbHelper helper;
	private SQLiteDatabase db;

	public DeviceStore(Context context) {
		this.helper = new DbHelper(context);
	}

	public void open() {
		this.db = this.helper.getWritableDatabase();
	}

	public void close() {
		this.helper.close();
	}

	public List<Device> getDevices() {
		List<Device> result = new ArrayList<Device>();
		// Rows come back in id order; manual devices have a null uuid column.
		Cursor c = this.db.query("devices", new String[] { "id", "uuid", "location", "name" }, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				result.add(new Device(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
			}
		} finally {
			c.close();
		}
		return result;
	}

	// Inserts a device not stored yet, updates a known one.
	public void save(Device d) {
		ContentValues values = new ContentValues();
		values.put("uuid", d.getUuid());
		values.put("location", d.getLocation());
		values.put("name", d.getFriendlyName());
		int updated = 0;
		// With a null uuid and a negative id neither update runs, so updated stays 0 and a new row
		// is inserted; a uuid or id that matches no row also falls through to an insert.
		if (d.getUuid() != null) {
			updated = this.db.update("devices", values, "uuid = ?", new String[] { d.getUuid() });
		} else if (d.getId() >= 0) {
			updated = this.db.update("devices", values, "id = ?", new String[] { String.valueOf(d.getId()) });
		}
		if (updated == 0) {
			this.db.insertOrThrow("devices", null, values);
		}
	}

	public void delete(Device d) {
		if (d.getUuid() != null) {
			this.db.delete("devices", "uuid = ?", new String[] { d.getUuid() });
		} else {
			// An id that matches no row deletes nothing.
			this.db.delete("devices", "id = ?", new String[] { String.valueOf(d.getId()) });
		}
	}

	public void deleteAll() {
		this.db.delete("devices", null, null);
	}
}
