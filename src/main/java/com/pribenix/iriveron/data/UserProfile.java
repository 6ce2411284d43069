package com.pribenix.iriveron.data;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.models.User;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * This class represents the currently active user. It doubles as an ORMlite base class with Anotations for creating the
 * userprofile table. Currently only one UserProfile should exist in the database.
 */
public class UserProfile {

    /**
     * This column name is shared with the query in Profiles.getDefaultProfile. Renaming it here
     * changes both the schema and that lookup.
     */
    public static final String DEFAULT_PROFILE_FIELD_NAME = "default_profile";
    public static final int DEFAULT_USER_ID = 0;
    public static final int DEFAULT_RUN_MODE = 0;
    public static final int DEFAULT_GOAL_TYPE = 7;
    public static final int DEFAULT_GHOST_RACER_UPDATE_INTERVAL = 60;
    public static final int DEFAULT_HEART_RATE_ZONE_INDEX = 0;
    public static final int DEFAULT_PACER_VOLUME = 75;
    /**
     * 60 * 10 = 600 seconds, a ten-minute ghost pace.
     */
    public static final int DEFAULT_GHOST_PACE_IN_SECS = 60 * 10;
    /**
     * 60 * 60 = 3600 seconds, used for goalTime, which is counted in seconds.
     */
    public static final int DEFAULT_GOAL_TIME = 60 * 60;
    public static final int DEFAULT_GOAL_CALORIES = 500;
    public static final int DEFAULT_MAX_HEARTRATE = 199;
    public static final int DEFAULT_PACER_STEPS_PER_MINUTE = 165;
    public static final float DEFAULT_HEIGHT = 177.0f;
    public static final float DEFAULT_WEIGHT = 77.0f;
    /**
     * DEFAULT_BIRTH_DATE must follow this pattern: a four-digit year, with month and day written
     * without a leading zero.
     */
    public static final String DEFAULT_DATE_FORMAT = "yyyy/M/d";
    public static final String DEFAULT_BIRTH_DATE = "1977/7/7";
    public static final float DEFAULT_GOAL_DISTANCE = 4.970968f;
    public static final float DEFAULT_WALK_SCALE = 1.0f;
    public static final float DEFAULT_RUN_SCALE = 1.0f;
    

    /**
     * Assigned by the database on insert, so 0 means this profile has not been stored yet.
     */
    @DatabaseField(generatedId = true)
    int _id;
    
    /**
     * Record the list of favorite songs
     */
    @DatabaseField
    String playlist;

    /**
     * Which run mode is selected.
     */
    @DatabaseField
    int currentRunMode;
    
    @DatabaseField
    int currentGoalType;
    
    @DatabaseField
    float runScale;
    
    @DatabaseField
    float walkScale;
    
    /**
     * The ghost racer pace in seconds.
     */
    @DatabaseField
    int ghostRacerPace;
    
    /**
     * The interval in seconds to check if ghost racer is ahead or behind.
     */
    @DatabaseField
    int ghostRacerUpdateInterval;
    
    /**
     * The pace interval currently entered in pacer mode.
     */
    @DatabaseField
    int pacerStepsPerMinute;
    
    /**
     * The volume level of the pacer voice.
     */
    @DatabaseField
    int pacerVolume;
    
    /**
     * The zone selected while working out.
     */
    @DatabaseField
    int heartRateZoneIndex;
    
    /**
     * The goal distance set for the workout.
     */
    @DatabaseField
    float goalDistance;
    
    /**
     * The goal time set for the workout.
     */
    @DatabaseField
    int goalTime;
    
    /**
     * The goal calories set for the workout.
     */
    @DatabaseField
    int goalCalories;

    /**
     * The max HR currently set, to determine workout levels
     */
    @DatabaseField
    int maxPossibleHeartRate;
    
    /**
     * The highest heart rate recorded for this user
     */
    @DatabaseField
    int maxMeasuredHeartRate;
    
    /**
     * The resting heart rate for this user.
     */
    @DatabaseField
    int restingHeartrate;
    
    /**
     * The resting hear rate measure date.
     */
    @DatabaseField
    private Date restingHeartrateMeasureDate;
    
    /**
     * The rockport score.
     */
    @DatabaseField
    private float rockportScore;
    
    /**
     * The last date of the rockport measurement.
     */
    @DatabaseField
    private Date rockportScoreMeasureDate;
    
    /**
     * The quickfit score.
     */
    @DatabaseField
    private int quickfitScore;
    
    /**
     * The date of the last Quickfit score.
     */
    @DatabaseField
    private Date quickfitScoreMeasureDate;

    

    /**
     * Record the total times of of workout sessions
     */
    @DatabaseField
    int totalTimes;

    /**
     * Record the total miles of workout sessions
     */
    @DatabaseField
    float totalMiles;

    /**
     * Record the total calories burned in workout sessions
     */
    @DatabaseField
    int totalCalories;

    /**
     * Record the total heartbeats burned in workout sessions
     */
    @DatabaseField
    int totalHeartbeats;

    /*
     * This is a one-to-one relationship (one profile belongs to one user).
     */
    @DatabaseField(foreign = true)
    public User user;

    /**
     * setToDefaults never sets the speech fields, so a freshly built profile starts with all
     * speech feedback off and speechFeedbackVolume at 0.
     */
    @DatabaseField
    boolean speechFeedback; // Is speech feedback enabled?

    @DatabaseField
    boolean speechFeedbackOnTime; // Is speech feedback on/off enabled for time
    @DatabaseField
    int speechFeedbackOnTimeMinutes;

    @DatabaseField
    boolean speechFeedbackOnDistance; // Is speech feedback on/off enabled for distance
    @DatabaseField
    int speechFeedbackOnDistanceMiles;

    @DatabaseField
    boolean speechFeedbackTime; // Is speech feedback enabled for time
    @DatabaseField
    boolean speechFeedbackDistance; // Is speech feedback enabled for distance
    @DatabaseField
    boolean speechFeedbackPace; // Is speech feedback enabled for pace/ mph
    @DatabaseField
    boolean speechFeedbackSpeed; // Is speech feedback enabled for speed

    @DatabaseField
    boolean speechHeartRate;

    @DatabaseField
    boolean speechFeedbackCalories;
    @DatabaseField
    boolean speechFeedbackCalorieRate;
    @DatabaseField
    boolean speechFeedbackCadence;
    @DatabaseField
    int speechFeedbackVolume;
    
    /**
     * setToDefaults fills this from PribenixOnApplication.DEFAULT_MEASURE_UNIT. It is 0 on a profile
     * that never went through that method.
     */
    @DatabaseField
    int measureUnit;
    
    /**
     * Starts false, so a profile built with the constructor alone is not found by
     * Profiles.getDefaultProfile until this is set true and saved.
     */
    @DatabaseField(columnName = DEFAULT_PROFILE_FIELD_NAME)
    private boolean defaultProfile = false;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Fill this UserProfile with default data and create a default user to go with it.
     */
    public void setToDefaults() {
        // The default user gets id DEFAULT_USER_ID and empty strings, not null, for email,
        // password, confirmation and name.
        User defaultUser = new User();
        defaultUser.setId(DEFAULT_USER_ID);
        defaultUser.setGender("male");
        defaultUser.setEmail("");
        defaultUser.setPassword("");
        defaultUser.setPasswordConfirm("");
        defaultUser.setName("");
        defaultUser.setWeight(DEFAULT_WEIGHT);
        defaultUser.setHeight(DEFAULT_HEIGHT);
        defaultUser.setBirthday(DEFAULT_BIRTH_DATE);
        // Replaces any user already attached to this profile. The old user row is not deleted from
        // the database.
        setUser(defaultUser);
        /*
         * Default UserProfile that will be used if there is no preferences set prior.
         */
        currentRunMode = DEFAULT_RUN_MODE;
        // Only the preference fields below are reset. Totals, scores, measure dates,
        // maxMeasuredHeartRate and speech settings keep whatever values they held.
        ghostRacerPace = DEFAULT_GHOST_PACE_IN_SECS;
        ghostRacerUpdateInterval = DEFAULT_GHOST_RACER_UPDATE_INTERVAL;
        heartRateZoneIndex = DEFAULT_HEART_RATE_ZONE_INDEX;
        pacerStepsPerMinute = DEFAULT_PACER_STEPS_PER_MINUTE;
        pacerVolume = DEFAULT_PACER_VOLUME;
        goalCalories = DEFAULT_GOAL_CALORIES;
        goalDistance = DEFAULT_GOAL_DISTANCE;
        goalTime = DEFAULT_GOAL_TIME; // 60 secs * 60 min
        playlist = null;

        maxPossibleHeartRate = DEFAULT_MAX_HEARTRATE;
        // Resting heart rate is cleared to 0, but restingHeartrateMeasureDate is left as it was.
        restingHeartrate = 0;
        runScale = DEFAULT_RUN_SCALE;
        walkScale = DEFAULT_WALK_SCALE;
        measureUnit = PribenixOnApplication.DEFAULT_MEASURE_UNIT;
        
        currentGoalType = DEFAULT_GOAL_TYPE;
        // Setting the flag here lets Profiles.getDefaultProfile find this profile once it is
        // saved.
        setDefaultProfile(true);
    }

    public UserProfile() {

    }

    public void setId(int id) {
        this._id = id;
    }

    public void setCurrentRunMode(int currentRunMode) {
        this.currentRunMode = currentRunMode;
    }

    public void setCurrentGoalType(int currentGoalType) {
        this.currentGoalType = currentGoalType;
    }

    public void setPlaylist(String defaultPlaylist) {
        this.playlist = defaultPlaylist;
    }

    public void setGhostRacerPace(int ghostRacerPace) {
        this.ghostRacerPace = ghostRacerPace;
    }

    public void setGhostRacerUpdateInterval(int ghostRacerUpdateInterval) {
        this.ghostRacerUpdateInterval = ghostRacerUpdateInterval;
    }

    public void setPacerStepsPerMinute(int pacerStepsPerMinute) {
        this.pacerStepsPerMinute = pacerStepsPerMinute;
    }

    public void setPacerVolume(int pacerVolume) {
        this.pacerVolume = pacerVolume;
    }

    public void setHeartRateZoneIndex(int heartRateZoneIndex) {
        this.heartRateZoneIndex = heartRateZoneIndex;
    }

    public void setGoalDistance(float goalDistance) {
        this.goalDistance = goalDistance;
    }

    public void setGoalTime(int goalTime) {
        this.goalTime = goalTime;
    }

    public void setGoalCalories(int goalCalories) {
        this.goalCalories = goalCalories;
    }

    public void setMaxMeasuredHeartRate(int maxMeasuredHeartRate) {
        this.maxMeasuredHeartRate = maxMeasuredHeartRate;
    }

    public void setTotalTimes(int totalTimes) {
        this.totalTimes = totalTimes;
    }

    public void setTotalMiles(float totalMiles) {
        this.totalMiles = totalMiles;
    }

    public void setTotalCalories(int totalCalories) {
        this.totalCalories = totalCalories;
    }

    public void setTotalHeartbeats(int totalHeartbeats) {
        this.totalHeartbeats = totalHeartbeats;
    }
    
    public void setRestingHeartrate(int rate) {
        this.restingHeartrate = rate;
    }

    public void setRestingHeartrateMeasureDate(Date date) {
        this.restingHeartrateMeasureDate = date;
    }

    public void setRockportScore(float score) {
        this.rockportScore = score;
    }

    public void setRockportScoreMeasureDate(Date date) {
        this.rockportScoreMeasureDate = date;
    }

    public void setQuickfitScore(int score) {
        this.quickfitScore = score;
    }

    public void setQuickfitScoreMeasureDate(Date date) {
        this.quickfitScoreMeasureDate = date;
    }

    public void setDefaultProfile(boolean defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    
    public void setSpeechFeedback(boolean bool) {
        this.speechFeedback = bool;
    }
    
    public float getRunScale() {
    	return this.runScale;
    }
    
    public float getWalkScale() {
    	return this.walkScale;
    }
    
    public void setRunScale(float runScale) {
    	this.runScale = runScale;
    }
    
    public void setWalkScale(float walkScale) {
    	this.walkScale = walkScale;
    }

    /**
     * Get the id for the table
     * @return int
     */
    public int getId() {
        return _id;
    }
    
    public void setSpeechFeedbackOnTime(boolean bool) {
        this.speechFeedbackOnTime = bool;
    }
    
    public void setSpeechFeedbackOnTimeMinutes(int min) {
        this.speechFeedbackOnTimeMinutes = min;
    }

    public void setSpeechFeedbackOnDistance(boolean bool) {
        this.speechFeedbackOnDistance = bool;
    }
    
    public void setSpeechFeedbackOnDistanceMiles(int miles) {
        this.speechFeedbackOnDistanceMiles = miles;
    }
    
    public void setSpeechFeedbackTime(boolean bool) {
        this.speechFeedbackTime = bool;
    }

    public void setSpeechFeedbackDistance(boolean bool) {
        this.speechFeedbackDistance = bool;
    }

    public void setSpeechFeedbackPace(boolean bool) {
        this.speechFeedbackPace = bool;
    }

    public void setSpeechFeedbackSpeed(boolean bool) {
        this.speechFeedbackSpeed = bool;
    }

    public void setSpeechHeartRate(boolean bool) {
        this.speechHeartRate = bool;
    }

    public void setSpeechFeedbackCalories(boolean bool) {
        this.speechFeedbackCalories = bool;
    }
    public void setSpeechFeedbackCalorieRate(boolean bool) {
        this.speechFeedbackCalorieRate = bool;
    }
    public void setSpeechFeedbackCadence(boolean bool) {
        this.speechFeedbackCadence = bool;
    }
    
    public void setSpeechFeedbackVolume(int volume) {
        this.speechFeedbackVolume = volume;
    }
    
    public void setMeasureUnit(int measureUnit) {
    	this.measureUnit = measureUnit;
    }
    
    public boolean isSpeechDefaults() {
    	return false;
    }
    
    public void setToSpeechDefaults() {
    }

    public int getCurrentRunMode() {
        return currentRunMode;
    }
    
    public int getCurrentGoalType() {
        return currentGoalType;
    }

    public String getPlaylist() {
        return playlist;
    }

    public int getGhostRacerPace() {
        return ghostRacerPace;
    }

    public int getGhostRacerUpdateInterval() {
        return ghostRacerUpdateInterval;
    }

    public int getPacerStepsPerMinute() {
        return pacerStepsPerMinute;
    }

    public int getPacerVolume() {
        return pacerVolume;
    }

    public int getHeartRateZoneIndex() {
        return heartRateZoneIndex;
    }
    
    /**
     * Maps the zone index to a text index by skipping one slot above 3. Indices 0 to 3 stay the
     * same, 4 becomes 3 and 5 becomes 4, so zones 3 and 4 share the same text.
     */
    public int getHeartRateZoneTextIndex() {
        return heartRateZoneIndex - ((heartRateZoneIndex > 3)?1:0);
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

    public int getMaxPossibleHeartRate() {
        return maxPossibleHeartRate;
    }

    public int getMaxMeasuredHeartRate() {
        return maxMeasuredHeartRate;
    }

    public int getTotalTimes() {
        return totalTimes;
    }

    public float getTotalMiles() {
        return totalMiles;
    }

    public int getTotalCalories() {
        return totalCalories;
    }

    public int getTotalHeartbeats() {
        return totalHeartbeats;
    }
    
    public int getRestingHeartrate() {
        return restingHeartrate;
    }
    
    public Date getRestingHeartrateMeasureDate() {
        return restingHeartrateMeasureDate;
    }
    
    public float getRockportScore() {
        return rockportScore;
    }
    
    public Date getRockportScoreMeasureDate() {
        return rockportScoreMeasureDate;
    }


    public int getQuickfitScore() {
        return quickfitScore;
    }

    public Date getQuickfitScoreMeasureDate() {
        return quickfitScoreMeasureDate;
    }

    
    public boolean getSpeechFeedback() {
    	return this.speechFeedback;
    }
    
    public boolean getSpeechFeedbackOnTime() {
    	return this.speechFeedbackOnTime;
    }

    public int getSpeechFeedbackOnTimeMinutes() {
    	return this.speechFeedbackOnTimeMinutes;
    }

    public boolean getSpeechFeedbackOnDistance() {
    	return this.speechFeedbackOnDistance;
    }

    public int getSpeechFeedbackOnDistanceMiles() {
    	return this.speechFeedbackOnDistanceMiles;
    }

    public boolean getSpeechFeedbackTime() {
    	return this.speechFeedbackTime;
    }

    public boolean getSpeechFeedbackDistance() {
    	return this.speechFeedbackDistance;
    }

    public boolean getSpeechFeedbackPace() {
    	return this.speechFeedbackPace;
    }

    public boolean getSpeechFeedbackSpeed() {
    	return this.speechFeedbackSpeed;
    }

    public boolean getSpeechHeartRate() {
        return this.speechHeartRate;
    }

    public boolean getSpeechFeedbackCalories() {
    	return this.speechFeedbackCalories;
    }

    public boolean getSpeechFeedbackCalorieRate() {
    	return this.speechFeedbackCalorieRate;
    }

    public boolean getSpeechFeedbackCadence() {
    	return this.speechFeedbackCadence;
    }

    public int getSpeechFeedbackVolume() {
    	return this.speechFeedbackVolume;
    }
    
    public int getMeasureUnit() {
    	return this.measureUnit;
    }

    public boolean isDefaultProfile() {
        return defaultProfile;
    }
}
