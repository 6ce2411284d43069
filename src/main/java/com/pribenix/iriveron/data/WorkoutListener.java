package com.pribenix.iriveron.data;

/**
 * Each constant is a separate bit, so adding distinct flags equals OR-ing them and the mask is
 * tested bit by bit. Adding the same flag twice carries into another bit and selects the wrong
 * event. ALL_EVENTS is -1, every bit set, so it matches every flag.
 */
public interface WorkoutListener {
	/**
	 * A set of flags to specify workout events you'd like to receive.
	 * If you want to listen for more than one type, just add them together. For example
	 * {@code int eventsToListenFor = WORKOUT_PARAMETER_CALORIES + WORKOUT_STOPPED}
	 */
	public static final int ALL_EVENTS                  = -1;
	/**
	 * Bits 0 to 9 are data changes, 10 to 13 are lifecycle events, and 14 to 15 are VO2 values. A
	 * new flag needs a bit no other constant uses.
	 */
	public static final int WORKOUT_PARAMETER_ELAPSED_TIME       = 1; // CurrentWorkoutTime changed
	public static final int WORKOUT_PARAMETER_TOTAL_DISTANCE     = 1 << 1; // CurrentDistance Changed
	public static final int WORKOUT_PARAMETER_HEART_RATE         = 1 << 2; // CurrentHeartRate changed
	public static final int WORKOUT_PARAMETER_HEART_RATE_AVG     = 1 << 3; // CurrentAvgHeartRate changed
	public static final int WORKOUT_PARAMETER_HEART_PERCENT_MAX  = 1 << 4; // CurrentPercentMaxHeartRate changed
	public static final int WORKOUT_PARAMETER_STEPS_PER_MINUTE   = 1 << 5; // CurrentCadenceRate changed
	public static final int WORKOUT_PARAMETER_CALORIES           = 1 << 6; // CurrentCalories changed
	public static final int WORKOUT_PARAMETER_CALORIES_RATE      = 1 << 7; // CurrentCaloriesPerHour changed
	public static final int WORKOUT_PARAMETER_PACE               = 1 << 8; // CurrentSpeed Changed
	public static final int WORKOUT_PARAMETER_LOCATION           = 1 << 9; // Current GPS Location Changed

	public static final int WORKOUT_PARAMETER_VO2                = 1 << 14;
	public static final int WORKOUT_PARAMETER_VO2_MAX            = 1 << 15;

	public static final int WORKOUT_STARTED   = 1 << 10;  // workout was started
	public static final int WORKOUT_STOPPED   = 1 << 11;  // workout was stopped
	public static final int WORKOUT_PAUSED    = 1 << 12;  // workout was paused
	public static final int WORKOUT_RESUMED   = 1 << 13;  // workout was resumed

	public abstract void workoutDataChanged(int event);
	public abstract void healthsetConnected(String macAddress);
	public abstract void healthsetDisconnected();
	public abstract void healthsetCommandFailed();
}
