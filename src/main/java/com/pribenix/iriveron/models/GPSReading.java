/*
 * Holds one GPS fix (position, altitude, speed, the two accuracies and time) that ORMLite stores
 * as a row linked to its Workout through the workout_id foreign column, and that Jackson reads and
 * writes as JSON. The timestamp is stored as a Date but crosses JSON only as a UTC string through
 * the shared formatter. The row id, the workout link and duration are kept out of JSON. A reading
 * built with the no-argument constructor has no workout until setWorkout is called.
 */
package com.pribenix.iriveron.models;

import com.pribenix.iriveron.data.Workout;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonBackReference;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Entity representing a reading from the GPS systems. 
 **/
public class GPSReading implements Serializable {

	private static final long serialVersionUID = -8215655357599575260L;
	/**
	 * Column name of the foreign key; with foreign = true, ORMLite stores only the workout's id in
	 * this column, not the whole workout.
	 */
	public static final String WORKOUT_ID = "workout_id";
	
    /**
     * Assigned by ORMLite when the row is inserted, so it stays 0 on a reading that has not been
     * saved.
     */
    @DatabaseField(generatedId = true)
    @JsonIgnore
	int id;
	
    @DatabaseField(columnName = WORKOUT_ID, foreign = true)
    @JsonIgnore
    private Workout workout;
    
    @DatabaseField
    @JsonProperty("altitude")
    float altitude;
    
    @DatabaseField
    @JsonProperty("horizontalAccuracy")
    float horizontalAccuracy;
    
    @DatabaseField
    @JsonProperty("latitude")
	float latitude;
    
    @DatabaseField
    @JsonProperty("longitude")
    float longitude;
    
    @DatabaseField
    @JsonProperty("speed")
    float speed;
    
    @DatabaseField
    @JsonIgnore
    Date timestamp;
    
    @DatabaseField
    @JsonProperty("verticalAccuracy")
    float verticalAccuracy;
    
    @DatabaseField
    int readingpoint;
    
    @DatabaseField
    @JsonIgnore
    int duration;

    
    /**
     * Jackson leaves this back reference out when serializing, and fills it in when deserializing
     * the parent that holds the managed reference with the same name.
     */
    @JsonBackReference("workout-gpsreading")
    public Workout getOwner() {
        return workout;
    }
    
	public GPSReading() {		
	}

	public GPSReading(Workout currentWorkout) {
		workout = currentWorkout;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Needs a workout set through the second constructor or setWorkout; with none, this
	 * dereferences null.
	 */
	@JsonIgnore
	public int getWorkoutId() {
		return this.workout.getWorkoutId();
	}

	public float getAltitude() {
		return altitude;
	}

	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public float getSpeed() {
		return speed;
	}

	public Date getTimestamp() {
		return timestamp;
	}
	
	/**
	 * 'T' and 'Z' are quoted, so they are written and expected as literal characters; the
	 * formatter itself is in UTC, as the Z says.
	 */
	static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@SuppressWarnings("unused") // Used by Jackson to get timestamp in correct format for JSON export.
	@JsonProperty("timestamp")
	public String getTimestampString() {
		// The pattern has second precision, so milliseconds are dropped: a time 500 ms past a
		// whole second exports as that second and reads back with 0 ms.
		return sdf.format(timestamp);
	}
	
	@SuppressWarnings("unused") // Used by Jackson to read the timestamp from JSON.
	@JsonProperty("timestamp")
	public void setTimestampByString(String time) {
		try {
			// On a string that does not match the pattern, the error is only printed and timestamp
			// keeps its previous value.
			timestamp = sdf.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	

	public float getVerticalAccuracy() {
		return verticalAccuracy;
	}

	
	public int getReadingpoint() {
		return readingpoint;
	}

	public void setReadingpoint(int readingpoint) {
		this.readingpoint = readingpoint;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@JsonBackReference("workout-gpsreading")
	public void setWorkout(Workout workout) {
		this.workout = workout;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public void setHorizontalAccuracy(float horizontalAccuracy) {
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setVerticalAccuracy(float verticalAccuracy) {
		this.verticalAccuracy = verticalAccuracy;
	}

}
