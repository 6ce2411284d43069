/*
 * Plain ORMLite-mapped record of one heart-rate sample with position, event code and distance,
 * read and written through getters and setters. The public string constants double as the column
 * names in the annotations, so queries can refer to a column by constant instead of repeating the
 * literal. Three extra values are held only in memory beside the stored columns.
 */
package com.pribenix.iriveron.data;

import com.j256.ormlite.field.DatabaseField;

@SuppressWarnings("serial")
public class HeartrateReading {
	
	public static final String WORKOUT_ID = "workout_id";
	public static final String SENSOR_ID = "sensor_id";
	public static final String BPM = "bpm";
	public static final String HEARTRATE = "heartrate";
	public static final String DIST = "dist";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ALTITUDE = "altitude";
	public static final String EVENT_CODE = "event_code";
	
	/**
	 * Assigned by the database when ORMLite creates the row, so it stays 0 on a reading that has
	 * not been inserted yet.
	 */
	@DatabaseField(generatedId=true)
    int id;
	
    /**
     * Links the sample to a workout and a sensor by plain integer ids; unlike a foreign field,
     * nothing here loads the related objects.
     */
    @DatabaseField(columnName=WORKOUT_ID)
	int workout_id;
	@DatabaseField(columnName=SENSOR_ID)
	int sensor_id;
	@DatabaseField(columnName=BPM)
	int bpm;
	@DatabaseField(columnName=HEARTRATE)
	int heartrate;
	@DatabaseField(columnName=EVENT_CODE)
	String event_code;
	/**
	 * Stored distance column, separate from the unstored distance field below, so setting one
	 * never changes the other.
	 */
	@DatabaseField(columnName=DIST)
	float dist;
	
	@DatabaseField(columnName=LATITUDE)
	float latitude;
	@DatabaseField(columnName=LONGITUDE)
	float longitude;
	@DatabaseField(columnName=ALTITUDE)
	float altitude;
	
    float distance;
    float spm;
    float mph;
	
	public int getWorkoutId() {
		return workout_id;
	}
	public void setWorkoutId(int workoutid) {
		workout_id = workoutid;
	}
	public int getSensorId() {
		return sensor_id;
	}
	public void setSensorId(int sensorid) {
		sensor_id = sensorid;
	}
	public int getId() {
		return id;
	}
	public void setId(int Id) {
		id = Id;
	}
	public int getBpm() {
		return bpm;
	}
	public void setBpm(int bpm) {
		this.bpm = bpm;
	}
	public int getHeartrate() {
		return heartrate;
	}
	public void setHeartrate(int heartrate) {
		this.heartrate = heartrate;
	}
	public String getEventcode() {
		return event_code;
	}
	public void setEventcode(String eventcode) {
		this.event_code = eventcode;
	}
	public float getDist() {
		return dist;
	}
	public void setDist(float dist) {
		this.dist = dist;
	}
	public float getLatitude() {
		return latitude;
	}
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	public float getLongitude() {
		return longitude;
	}
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	public float getAltitude() {
		return altitude;
	}
	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public float getSpm() {
		return spm;
	}
	public void setSpm(float spm) {
		this.spm = spm;
	}
	public float getMph() {
		return mph;
	}
	public void setMph(float mph) {
		this.mph = mph;
	}
	
	
}
