/*
 * Database row for a known headset: a generated id and the device's address string.
 */
package com.pribenix.iriveron.data;

import com.j256.ormlite.field.DatabaseField;

/**
 * A headset the app has connected to; DatabaseHelper gives the first one's id.
 */
public class HealthsetDevice {

	/**
	 * Assigned by the database on insert.
	 */
	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField
	String deviceId;

	public String getDeviceId() {
		return deviceId;
	}
}
