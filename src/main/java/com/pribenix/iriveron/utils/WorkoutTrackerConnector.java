/*
 * Contract for objects that accept a workout tracker connection listener.
 */
package com.pribenix.iriveron.utils;

public interface WorkoutTrackerConnector {
    void addWorkoutTrackerConnectionListener(final OnWorkoutTrackerConnectionListener onConnectionListener);
}
