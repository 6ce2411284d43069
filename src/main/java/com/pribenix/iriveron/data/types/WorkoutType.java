/*
 * Base for every run mode: getWorkoutType turns a run mode id into one instance per id, created by
 * reflection from allRunmodes and cached in goalMap, so every caller with the same id shares that
 * object, its Workout and its PendingIntent. Subclasses supply the workout code, title resource
 * and Healthset activity mode, and may override notification filling and the lifecycle hooks.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.activities.RunInProgressActivity;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.RunModeSpeechManager;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

import java.util.HashMap;
import java.util.Map;

public abstract class WorkoutType {
	// Indexed by run mode id, see getWorkoutType
	public static final Class[] allRunmodes = new Class[] {
			WalkingWorkoutType.class,
			WalkingTreadmillWorkoutType.class,
			HikingWorkoutType.class,
			RunningWorkoutType.class,
			RunningTreadmillWorkoutType.class,
			CyclingWorkoutType.class,
			MountainBikingWorkoutType.class,
			RockportTestWorkoutGoal.class,
			QuickfitTestWorkoutGoal.class,
			RestingHRTestWorkoutGoal.class,
			RunningDistanceCalibrationWorkoutGoal.class,
			WalkingDistanceCalibrationWorkoutGoal.class,
			CrossCountryWorkoutType.class,
			NordicSkiingWorkoutType.class,
			SkatingWorkoutType.class,
			DownhillSkiingWorkoutType.class,
			RockClimbingWorkoutType.class,
			AerobicDanceWorkoutType.class,
			DancingWorkoutType.class,
			BoxingWorkoutType.class,
			MartialArtsWorkoutType.class,
			TaiChiWorkoutType.class,
			BadmintonWorkoutType.class,
			ShoppingWorkoutType.class,
			IndoorCyclingWorkoutType.class
			};
	public enum FeedbackPanelPosition { Top, Middle, Bottom }

	private static final long NOTIFICATION_UPDATE_FREQUENCY = 1000;
	private static Map<Integer, WorkoutType> goalMap = new HashMap<Integer, WorkoutType>();

	protected Workout workout;
	protected PendingIntent pending;

	/**
	 * The default leaves the notification untouched and returns false; the subclasses shown fill
	 * it and return true.
	 */
	public boolean updateNotification(Notification n, Workout workout) {
		return false;
	}

	/**
	 * Built on the first call and reused after; SINGLE_TOP brings an activity already on top
	 * forward instead of starting a copy, and FLAG_UPDATE_CURRENT reuses one matching
	 * PendingIntent under request code 0.
	 */
	public PendingIntent getGoalNotificationIntent() {
		if (pending == null) {
			Intent intent = new Intent(PribenixOnApplication.getInstance(), RunInProgressActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pending = PendingIntent.getActivity(PribenixOnApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return pending;
	}

	public void onWorkoutStarted() { }
	public void onWorkoutPaused() { }
	public void onWorkoutResumed() { }
	public void onWorkoutStopped() { }

	/**
	 * Example: id 3 indexes RunningWorkoutType, so the first call creates it and later calls
	 * return that same object. An id outside 0 to 24 throws inside the try, so the stack trace is
	 * printed and null is returned.
	 */
	public static WorkoutType getWorkoutType(int currentRunMode) {
		WorkoutType mode = null;
		try {
			if (!goalMap.containsKey(currentRunMode))
				goalMap.put(currentRunMode, (WorkoutType) allRunmodes[currentRunMode].newInstance());

			mode =  goalMap.get(currentRunMode);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return mode;
	}

	/**
	 * A new manager on every call, built from whatever setWorkout last stored, which is null
	 * before the first setWorkout.
	 */
	public RunModeSpeechManager getSpeechManager() {
		return new RunModeSpeechManager(workout);
	}

	public void setWorkout(Workout workout) {
		this.workout = workout;
	}

	public long getNotificationUpdateFrequency() {
		return NOTIFICATION_UPDATE_FREQUENCY;
	}

	public abstract int getGoalWorkoutType();
	public abstract int getGoalTitleResource();
	public abstract  HealthsetInterface.HealthsetActivityMode getActivityMode();
}
