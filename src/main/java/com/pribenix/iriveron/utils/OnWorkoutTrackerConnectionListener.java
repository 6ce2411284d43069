/*
 * Single-method callback that receives a WorkoutTracker instance.
 */
package com.pribenix.iriveron.utils;

import com.pribenix.iriveron.data.WorkoutTracker;

public interface OnWorkoutTrackerConnectionListener {
	void onWorkoutTrackerConnected(WorkoutTracker tracker);
}
