/*
 * Holds the integer and string codes shared across the app for goals, distance units, genders,
 * workout types, heart-rate zones and voice cues, statistics and music playback, plus small
 * helpers over them. Workout types 7 to 11 form a separate group that isWorkoutTypeTest
 * recognises. getWorkoutType and getWorkoutPosition convert between a type code and a position in
 * a sequence that leaves that group out.
 */
package com.pribenix.iriveron.utils;

public class CodeUtils {
	public static final int GOAL_TYPE_HEART_RATE = 6;
	public static final int GOAL_TYPE_DISTANCE = 7;
	public static final int GOAL_TYPE_CALORIE = 8;
	public static final int GOAL_TYPE_TIME = 9;
	
	/**
	 * Unit codes read by getCalibrationMeters; any other value yields 0 there.
	 */
	public static final int WORKOUT_DISTANCE_YD = 0;
	public static final int WORKOUT_DISTANCE_M = 1;
	public static final int WORKOUT_DISTANCE_MILE = 2;
    
	public static final String GENDER_MALE = "male";
	public static final String GENDER_FEMALE = "female";
	
	public final static int WORKOUT_TYPE_WALKING = 0;
    public final static int WORKOUT_TYPE_WALKING_TREADMILL = 1;
    public final static int WORKOUT_TYPE_HIKING = 2;
    public final static int WORKOUT_TYPE_RUNNING = 3;
    public final static int WORKOUT_TYPE_RUNNING_TREADMILL = 4;
    
    public final static int WORKOUT_TYPE_CYCLING = 5;
    public final static int WORKOUT_TYPE_MOUNTAIN_BIKING = 6;
    public final static int WORKOUT_TYPE_ROCKPORT = 7;
    
    public final static int WORKOUT_TYPE_QUICK_FIT = 8; 
        
    public final static int WORKOUT_TYPE_RESTING_HR = 9;
    public final static int WORKOUT_TYPE_RUNNING_DISTANCE_CALIBRATION = 10;
	public final static int WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION = 11;
    
    public final static int WORKOUT_TYPE_CROSS_COUNTRY = 12;
	public final static int WORKOUT_TYPE_NORDIC_SKIING= 13;
    public final static int WORKOUT_TYPE_SKATING= 14;
    
    public final static int WORKOUT_TYPE_DOWNHILL_SKIING = 15; 
   
    public final static int WORKOUT_TYPE_ROCK_CLIMBING = 16;
    public final static int WORKOUT_TYPE_AEROBIC_DANCE= 17;
    public final static int WORKOUT_TYPE_DANCING = 18;
    public final static int WORKOUT_TYPE_BOXING= 19;
    public final static int WORKOUT_TYPE_MARTIAL_ARTS= 20;  
    
    public static final int WORKOUT_TYPE_TAI_CHI = 21;
    public static final int WORKOUT_TYPE_BADMINTON = 22;
    public static final int WORKOUT_TYPE_SHOPPING = 23;
    public static final int WORKOUT_TYPE_INDOOR_CYCLING = 24;
    
    /**
     * Voice cue codes have no 3, so RED_ZONE is 4 here, the same value as HEART_RATE_TYPE_RED_ZONE
     * below.
     */
    public final static int HEART_RATE_TYPE_VOICE_NONE = -1;
    public final static int HEART_RATE_TYPE_VOICE_LOW = 0;
    public final static int HEART_RATE_TYPE_VOICE_ON = 1;
    public final static int HEART_RATE_TYPE_VOICE_HIGH = 2;
    public final static int HEART_RATE_TYPE_VOICE_RED_ZONE = 4;
    
    public final static int HEART_RATE_TYPE_NONE = -1;
    public final static int HEART_RATE_TYPE_WARM_UP = 0;
    public final static int HEART_RATE_TYPE_FAT_BURNING = 1;
    public final static int HEART_RATE_TYPE_ANAEROBIC_THRESHOLD = 2;
    public final static int HEART_RATE_TYPE_ANAEROBIC = 3;
    public final static int HEART_RATE_TYPE_RED_ZONE = 4;
    public final static int HEART_RATE_TYPE_CUSTOM = 5;
	
	public final static int MEASURE_UNIT_KM = 0;
    public final static int MEASURE_UNIT_MILES = 1;
    
    public final static String testTypeField = "testTypeField";
    public final static String testTypeDistance = "testTypeDistance";
    
    /**
     * True only for the five codes 7 to 11 (ROCKPORT through WALKING_DISTANCE_CALIBRATION); every
     * other value, including unknown or negative ones, gives false.
     */
    public static boolean isWorkoutTypeTest(int type){    	
    	switch(type){
    	case WORKOUT_TYPE_ROCKPORT:
    	case WORKOUT_TYPE_QUICK_FIT:
    	case WORKOUT_TYPE_RESTING_HR:
    	case WORKOUT_TYPE_RUNNING_DISTANCE_CALIBRATION:
    	case WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION:
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Maps a position in a list that omits types 7 to 11 to a workout type. Positions 0 to 6 pass
     * through and 7 or more gain 5, so position 7 gives CROSS_COUNTRY (12) and 19 gives
     * INDOOR_CYCLING (24); no upper bound is checked.
     */
    public static int getWorkoutType(int position) {
    	if (position >= WORKOUT_TYPE_ROCKPORT)
    		position = position + 5;
		return position;
	}
    
    /**
     * Inverse of getWorkoutType for types outside 7 to 11: types 12 and above lose 5, so 24 gives
     * position 19, while 0 to 6 pass through. Types 7 to 11 come back unchanged, and
     * getWorkoutType would turn such a result into 12 to 16, so round trips hold only for the
     * other types.
     */
    public static int getWorkoutPosition(int type){
		if (type >=  CodeUtils.WORKOUT_TYPE_CROSS_COUNTRY) {
    		type = type - 5;
    	}
    	return type;    		
	}
    
    /**
     * Chooses a fixed distance per WORKOUT_DISTANCE_ code: 91 for yards, 100 for metres and 160
     * for miles. Any other code leaves the 0 default, so callers get 0 rather than an error.
     */
    public static float getCalibrationMeters(int type){
    	float calibration_dist = 0f;
		switch(type){
			case CodeUtils.WORKOUT_DISTANCE_YD: // yd
				calibration_dist = 91f;
				break;
			case CodeUtils.WORKOUT_DISTANCE_M: // m
				calibration_dist = 100f;
				break;
			case CodeUtils.WORKOUT_DISTANCE_MILE: // mile
				calibration_dist = 160f;
				break;	
		}
		return calibration_dist;
	}
    
	/**
	 * Statistics codes: the duration type selects the period, STATISTICS_TYPE chooses total or
	 * average, and the unit type picks the measure.
	 */
	public static final int STATISTICS_DURATION_TYPE_DAILY = 0;
	public static final int STATISTICS_DURATION_TYPE_WEEKLY = 1;
	public static final int STATISTICS_DURATION_TYPE_MONTHLY = 2;
	public static final int STATISTICS_DURATION_TYPE_3MONTHS = 3;
	public static final int STATISTICS_DURATION_TYPE_6MONTHS = 4;
	public static final int STATISTICS_DURATION_TYPE_1YEAR = 5;

	public static final int STATISTICS_TYPE_TOTAL = 0;
	public static final int STATISTICS_TYPE_AVERAGE = 1;

	public static final int STATISTICS_UNIT_TYPE_HEART_RATE = 0;
	public static final int STATISTICS_UNIT_TYPE_DISTANCE = 1;
	public static final int STATISTICS_UNIT_TYPE_CALORIE = 2;
	public static final int STATISTICS_UNIT_TYPE_TIME = 3;
	
	public static final int PLAY_TYPE_PLAYLIST = 0;
	public static final int PLAY_TYPE_SHUFFLE = 1;
	public static final int PLAY_TYPE_NOMUSIC = 2;
}
