/*
 * Holds one workout's summary metrics, goals and settings as a row mapped by ORMLite's
 * DatabaseField annotations and as a JSON object mapped by Jackson's annotations. Several fields
 * are renamed on the way out, such as seconds to "duration" and type to "workout_type_id".
 * Readings collected during a workout are appended to the staged lists through package-private
 * adders, and JSON carries those lists, while the lazy foreign collections reach stored child rows
 * and stay out of JSON. Most metric setters are package-private, so only code in this package
 * updates them, and start and stop times cross JSON as UTC text through one shared formatter.
 */
package com.pribenix.iriveron.data;

import com.pribenix.iriveron.models.GPSReading;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonManagedReference;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <code>Workout</code> is a data object written to the SqliteDatabase.
 */
public class Workout implements Serializable {

	private static final long serialVersionUID = 826162067809795185L;
	/**
	 * Shared by all instances; SimpleDateFormat is not thread-safe, so every use in this class
	 * sits inside synchronized (sdf). The 'Z' is a literal, so the UTC zone set below is what
	 * makes that suffix accurate.
	 */
	final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * These equal the columnName values given to startTime, type, userId and networkId below, so
	 * those columns can be named without repeating literals.
	 */
	public static final String START_TIME_FIELD_NAME = "startTime";
    public static final String WORKOUT_TYPE_NAME = "workoutType";
    public static final String USER_ID = "userId";
    public static final String NETWORK_ID = "networkId";
	
	/**
	 * Codes stored in type; no codes 2 or 3 are defined here.
	 */
	public static final int VCQuickRunWorkoutType = 1;
	public static final int VCPacerWorkoutType = 4;
	public static final int VCGhostRacerWorkoutType = 5;
	public static final int VCHeartRateZoneWorkoutType = 6;
    public static final int VCGoalDistanceWorkoutType = 7;
    public static final int VCGoalCaloriesWorkoutType = 8;
    public static final int VCGoalTimeWorkoutType = 9;
    public static final int VCQuickFitTest = 10;
	public static final int VCRockportTest = 11;
	public static final int VCRestingHeartRateTest = 12;

	/**
	 * Stays -1 until a value is set, and is sent as JSON "id"; the local row key is the separate
	 * generated id.
	 */
	@DatabaseField(columnName="networkId")
    @JsonProperty("id")
	private int networkId = -1;

    /**
     * ORMLite assigns this on insert; it is never written to JSON.
     */
    @DatabaseField(generatedId=true)
    @JsonIgnore
    private int id = 0;
	
	/**
	 * Elapsed seconds, sent as "duration".
	 */
	@DatabaseField
    @JsonProperty("duration")
    private int seconds;
	
	@DatabaseField
    @JsonProperty("distance")
    private float distance;
	
	@DatabaseField
    @JsonIgnore
    private int currentBPM;
	
	@DatabaseField
    @JsonIgnore
    private int percentOfMaximumHeartRate;
	
	@DatabaseField
    @JsonIgnore
    private int currentCalorieRate;
	
	@DatabaseField
    @JsonProperty("calories")
    private float currentCalories;
	
	@DatabaseField
    @JsonIgnore
    private int currentPaceInSeconds;
	
	@DatabaseField
    @JsonIgnore
    private int currentCadence;
	
	@DatabaseField
    @JsonProperty("averageCadence")
    private float averageCadence;
	
	@DatabaseField
    @JsonProperty("averagePace")
    private float averagePace;
	
	@DatabaseField
    @JsonProperty("averageSpeed")
    private float averageSpeed;
	
	@DatabaseField
    @JsonProperty("totalHeartBeats")
    private float totalHeartBeats;
	
	@DatabaseField
    @JsonIgnore
    private float vo2Max;
	
	@DatabaseField(columnName="startTime")
    @JsonIgnore
    private Date startTime;
	
	@DatabaseField
    @JsonIgnore
    private Date stopTime;
	
	@DatabaseField
    @JsonIgnore
    private float minSpeed;
	
	@DatabaseField
    @JsonIgnore
    private float maxSpeed;
	
	@DatabaseField
    @JsonIgnore
    private float minCadence;
	
	@DatabaseField
    @JsonIgnore
    private float maxCadence;
	
	@DatabaseField
    @JsonIgnore
    private float minElevation;
	
	@DatabaseField
    @JsonIgnore
    private float maxElevation;
	
	/**
	 * Sent as "averageHeartRate", alongside maxBPM and minBPM, which are sent as "maxHeartRate"
	 * and "minHeartRate".
	 */
	@DatabaseField
    @JsonProperty("averageHeartRate")
    private float averageBPM;
	
	@DatabaseField
    @JsonIgnore
    private float averageElevation;
	
	/**
	 * Holds one of the workout type codes defined above.
	 */
	@DatabaseField(columnName="workoutType")
    @JsonProperty("workout_type_id")
    private int type;
	
	@DatabaseField
    @JsonIgnore
    private int goalType;
	
	@DatabaseField
    @JsonIgnore
	private int heartRateZoneIndex;
	
	@DatabaseField
    @JsonIgnore
    private float goalDistance;
	
	@DatabaseField
    @JsonIgnore
    private int goalTime;
	
	@DatabaseField
    @JsonIgnore
    private int goalCalories;
	
	@DatabaseField
    @JsonIgnore
    private int measureUnit;
	
	/**
	 * Stored as an int; isHealthsetConnected reports true only for exactly 1.
	 */
	@DatabaseField
    @JsonIgnore
    private int healthsetConnected;
	
	@DatabaseField
    @JsonIgnore
    private int profileHeartrate;
	
	/**
	 * Lazy ORMLite collections of child rows, fetched from the database when iterated rather than
	 * when the workout is loaded; none are serialized to JSON.
	 */
	@ForeignCollectionField(eager=false)
    @JsonIgnore
    private ForeignCollection<SensorData> sensorData;
	
	@ForeignCollectionField(eager=false)
    @JsonIgnore
    private ForeignCollection<GPSReading> gpsReadings;
	
	@ForeignCollectionField(eager=false)
    @JsonIgnore
    private ForeignCollection<WorkoutEvent> workoutEvents;
	
	/**
	 * Not database fields, so they are not stored in the workout row. Each stays null until its
	 * first add or set, and these are the lists JSON writes as the reading and event arrays.
	 */
	@JsonIgnore
    private List<SensorData> stagedSensorData;
	
	@JsonIgnore
    private List<GPSReading> stagedGPSReadings;
	
	@JsonIgnore
    private List<WorkoutEvent> stagedWorkoutEvents;

    @DatabaseField(columnName="userId")
    @JsonProperty("user_id")
    private int userId;

    @DatabaseField
    @JsonProperty("score")
    private float score;

    @DatabaseField
    @JsonProperty("maxHeartRate")
    private int maxBPM;

    @DatabaseField
    @JsonProperty("minHeartRate")
    private int minBPM;

    @DatabaseField
    @JsonIgnore
    private boolean workoutDataLoaded = false;

	/**
	 * An unset startTime yields an empty string, whereas getStoppedAt yields null for an unset
	 * stopTime.
	 */
	@JsonProperty("started_at")
	public String getStartAt() {
        String s;
        if (startTime != null) {
            synchronized (sdf) {
                s = sdf.format(startTime);
            }
        } else {
            s = "";
        }
        return s;
	}

	/**
	 * A null string leaves startTime unchanged, and unparseable text is printed and also leaves it
	 * unchanged.
	 */
	@JsonProperty("started_at")
	public void setStartAt(final String time) {
        synchronized (sdf) {
            if (time != null) {
                try {
                    startTime = sdf.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @JsonProperty("stopped_at")
    public String getStoppedAt() {
        String s = null;
        synchronized (sdf) {
            if (stopTime != null) {
                s = sdf.format(stopTime);
            }
        }
        return s;
    }

    /**
     * Same rules as setStartAt: null or unparseable text keeps the current stopTime.
     */
    @JsonProperty("stopped_at")
    public void setStoppedAt(final String time) {
        synchronized (sdf) {
            if (time != null) {
                try {
                    stopTime = sdf.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Getters
	
	@JsonIgnore
    public int getWorkoutId() {
		return id;
	}
	
	@JsonIgnore
    public int getWorkoutElapsedTime() {
		return seconds;
	}
	
	@JsonIgnore
    public float getDistanceInMiles() {
		return distance;
	}
	
	@JsonIgnore
    public int getMinimumHeartRate() {
		return minBPM;
	}
	
	@JsonIgnore
    public int getMaximumHeartRate() {
		return maxBPM;
	}
	
	public float getAverageHeartRate() {
		return averageBPM;
	}
	
	public int getCurrentBPM() {
		return currentBPM;
	}

	public int getPercentOfMaximumHeartRate() {
		return percentOfMaximumHeartRate;
	}
	
	public int getCurrentCalorieRate() {
		return currentCalorieRate;
	}
	
	public float getCurrentCalories() {
		return currentCalories;
	}
	
	public int getCurrentPaceInSeconds() {
		return currentPaceInSeconds;
	}
	
	public int getCurrentCadence() {
		return currentCadence;
	}
	
	public float getAverageCadence() {
		return averageCadence;
	}
	
	public float getAveragePace() {
		return averagePace;
	}
	
	public float getAverageSpeed() {
		return averageSpeed;
	}
	
	public float getTotalHeartBeats() {
		return totalHeartBeats;
	}
	
	public float getVo2Max() {
		return vo2Max;
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	public float getMinSpeed() {
		return minSpeed;
	}
	
	public float getMaxSpeed() {
		return maxSpeed;
	}
	
	public float getMinCadence() {
		return minCadence;
	}
	
	public float getMaxCadence() {
		return maxCadence;
	}
	
	public float getMinElevation() {
		return minElevation;
	}
	
	public float getMaxElevation() {
		return maxElevation;
	}
	
	public float getAverageElevation() {
		return averageElevation;
	}
	
	public int getGoalType() {
		return goalType;
	}

	public int getHeartRateZoneIndex() {
		return heartRateZoneIndex;
	}
	
	/**
	 * Shifts indices above 3 down by one, so 3 and 4 both give 3 and 5 gives 4, while indices 0 to
	 * 3 pass through unchanged.
	 */
	public int getHeartRateZoneTextIndex() {
		return (heartRateZoneIndex-(heartRateZoneIndex > 3 ? 1 : 0));
	}

	public float getGoalDistance() {
		return goalDistance;
	}

	public int getGoalTime() {
		return goalTime;
	}

	public int getGoalCalories() {
		return goalCalories;
	}

	public int getMeasureUnit() {
		return measureUnit;
	}

	public boolean isHealthsetConnected() {
		return (healthsetConnected == 1);
	}

	public int getProfileHeartrate() {
		return profileHeartrate;
	}

	public int getType() {
		return type;
	}
	
	@JsonIgnore
    public ForeignCollection<SensorData> getSensorData() {
		return sensorData;
	}
	
	@JsonIgnore
    public ForeignCollection<GPSReading> getGpsReadings() {
		return gpsReadings;
	}

	@JsonIgnore
    public ForeignCollection<WorkoutEvent> getWorkoutEvents() {
		return workoutEvents;
	}

    /**
     * _inEar, declared at the end of the class, has no DatabaseField and is ignored by JSON, so it
     * lives only in memory and in Java serialization.
     */
    @JsonIgnore
    public boolean isInEar() { return _inEar; }
	
	// Setters

	public void setWorkoutId(int workoutId) {
		this.id = workoutId;
	}
	
	void setWorkoutElapsedTime(int workoutElapsedTime) {
		this.seconds = workoutElapsedTime;
	}
	
	void setDistanceInMiles(float distanceInMiles) {
		this.distance = distanceInMiles;
	}

	void setMinimumHeartRate(int min) {
		this.minBPM = min;
	}
	
	void setMaximumHeartRate(int max) {
		this.maxBPM = max;		
	}
	
	void setAverageHeartRate(final float average) {
		this.averageBPM = average;
	}

	void setCurrentBPM(int currentBPM) {
		this.currentBPM = currentBPM;
	}
	
	void setCurrentCalorieRate(int currentCalorieRate) {
		this.currentCalorieRate = currentCalorieRate;
	}
	
	void setCurrentCalories(float currentCalories) {
		this.currentCalories = currentCalories;
	}
	
	void setCurrentPace(final int currentPace) {
		this.currentPaceInSeconds = currentPace;
	}
	
	void setPercentOfMaximumHeartRate(final int percentOfMax) {
		this.percentOfMaximumHeartRate = percentOfMax;
	}
	
	void setCurrentCadence(final int currentCadence) {
		this.currentCadence = currentCadence;
	}
	
	void setAverageCadence(final float averageCadence) {
		this.averageCadence = averageCadence;
	}
	
	void setAveragePace(final float averagePace) {
		this.averagePace = averagePace;
	}
	
	void setAverageSpeed(final float averageSpeed) {
		this.averageSpeed = averageSpeed;
	}
	
	void setTotalHeartBeats(final float totalHeartBeats) {
		this.totalHeartBeats = totalHeartBeats;
	}
	
	void setVo2Max(final float vo2Max) {
		this.vo2Max = vo2Max;
	}
	
	void setStartTime(final Date startTime) {
		this.startTime = startTime;
	}
	
	void setMinSpeed(final float minSpeed) {
		this.minSpeed = minSpeed;
	}
	
	void setMaxSpeed(final float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	
	void setMinCadence(final float minCadence) {
		this.minCadence = minCadence;
	}
	
	void setMaxCadence(final float maxCadence) {
		this.maxCadence = maxCadence;
	}
	
	void setMinElevation(final float minElevation) {
		this.minElevation = minElevation;
	}
	
	void setMaxElevation(final float maxElevation) {
		this.maxElevation = maxElevation;
	}
	
	public void setAverageElevation(final float averageElevation) {
		this.averageElevation = averageElevation;
	}
	
	public void setGoalType(final int goalType) {
		this.goalType = goalType;
	}

	public void setHeartRateZoneIndex(final int heartRateZoneIndex) {
		this.heartRateZoneIndex = heartRateZoneIndex;
	}

	public void setGoalDistance(final float goalDistance) {
		this.goalDistance = goalDistance;
	}

	public void setGoalTime(final int goalTime) {
		this.goalTime = goalTime;
	}

	public void setGoalCalories(final int goalCalories) {
		this.goalCalories = goalCalories;
	}

	public void setMeasureUnit(final int measureUnit) {
		this.measureUnit = measureUnit;
	}

	public void setHealthsetConnected(final int healthsetConnected) {
		this.healthsetConnected = healthsetConnected;
	}

	public void setProfileHeartrate(final int profileHeartrate) {
		this.profileHeartrate = profileHeartrate;
	}

	/**
	 * Appends rather than replacing, creating the list with room for 500 readings on first use;
	 * getLastGPSReading then returns the latest append, or null while the list is null or empty.
	 */
	void setLastGPSReading(GPSReading reading) {
		if (stagedGPSReadings == null) {
			stagedGPSReadings = new ArrayList<GPSReading>(500);
		}
		stagedGPSReadings.add(reading);
	}
	
	@JsonIgnore
    public GPSReading getLastGPSReading() {
		GPSReading result = null;
		if (stagedGPSReadings != null && !stagedGPSReadings.isEmpty()) {
			result = stagedGPSReadings.get(stagedGPSReadings.size()-1);
		}
		return result;
	}

    /**
     * As a managed reference, it lets Jackson fill the matching "workout-gpsreading" back
     * reference in each element with this workout when reading JSON, and skip that link when
     * writing.
     */
    @JsonManagedReference("workout-gpsreading")
    @JsonProperty("gps_readings")
    public List<GPSReading> getStagedGPSReadings() {
        return stagedGPSReadings;
    }

    @JsonManagedReference("workout-gpsreading")
    @JsonProperty("gps_readings")
    public void setStagedGPSReadings(List<GPSReading> stagedGPSReadings) {
        this.stagedGPSReadings = stagedGPSReadings;
    }

    /**
     * Lazily creates the event list without a preset capacity, unlike the two reading lists.
     */
    void addWorkoutEvent(WorkoutEvent event) {
		if (stagedWorkoutEvents == null) {
			stagedWorkoutEvents = new ArrayList<WorkoutEvent>();
		}
		stagedWorkoutEvents.add(event);
	}

    /**
     * The managed name here matches the back reference declared on WorkoutEvent.setWorkout.
     */
    @JsonManagedReference("workout-workoutevents")
    @JsonProperty("workout_events")
    public List<WorkoutEvent> getStagedWorkoutEvents() {
        return stagedWorkoutEvents;
    }

    @JsonManagedReference("workout-workoutevents")
    @JsonProperty("workout_events")
    public void setStagedWorkoutEvents(List<WorkoutEvent> stagedWorkoutEvents) {
        this.stagedWorkoutEvents = stagedWorkoutEvents;
    }

    void addSensorData(SensorData sensorData) {
		if (stagedSensorData == null) {
			stagedSensorData = new ArrayList<SensorData>(500);
		}
		stagedSensorData.add(sensorData);
	}
	
	/**
	 * Returns the latest staged sensor reading, or null when none has been added.
	 */
	public SensorData getLastSenesorData() {
		SensorData result = null;
		if (stagedSensorData != null && !stagedSensorData.isEmpty()) {
			result = stagedSensorData.get(stagedSensorData.size()-1);
		}
		return result;
	}

    @JsonManagedReference("workout-sensorreadings")
    @JsonProperty("sensor_readings")
    public List<SensorData> getStagedSensorData() { return stagedSensorData; }

    @JsonManagedReference("workout-sensorreadings")
    @JsonProperty("sensor_readings")
    public void setStagedSensorData(List<SensorData> stagedSensorData) {
        this.stagedSensorData = stagedSensorData;
    }

	/**
	 * Scans from newest to oldest and removes only the most recent Pause, leaving earlier ones;
	 * for Start, Pause, Resume, Pause it removes the last entry. stagedWorkoutEvents must already
	 * exist, since it is dereferenced without a null check.
	 */
	public void clearLastPauseEvent() {
		WorkoutEvent event = null;
		for (int i=stagedWorkoutEvents.size()-1; i>=0; --i) {
			event = stagedWorkoutEvents.get(i);
			if (event.getType() == WorkoutEvent.Type.Pause) {
				stagedWorkoutEvents.remove(event);
				break;
			}
		}
	}

	void setType(int type) {
		this.type = type;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public Date getStopTime() {
		return stopTime;
	}

	public void setStopTime(Date stopTime) {
		this.stopTime = stopTime;
	}

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public boolean isWorkoutDataLoaded() {
        return workoutDataLoaded;
    }

    public void setWorkoutDataLoaded(boolean workoutDataLoaded) {
        this.workoutDataLoaded = workoutDataLoaded;
    }

    public void setInEar(boolean inEar) {
        _inEar = inEar;
    }

    /**
     * Neither stored nor sent as JSON, but not transient, so Java serialization of a Workout
     * includes it.
     */
    @JsonIgnore
    private boolean _inEar = false;

}
