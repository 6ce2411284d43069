/*
 * Base for the run-mode goals: subclasses report a goal type code and title resource and may
 * rewrite the ongoing workout notification, while the base lazily builds one tap intent to the run
 * screen and supplies empty workout lifecycle hooks.
 */
package com.pribenix.iriveron.data.goals;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.activities.RunInProgressActivity;
import com.pribenix.iriveron.data.Workout;

public abstract class WorkoutGoal {
	public enum FeedbackPanelPosition {
		Top,
		Middle,
		Bottom
	}

	protected PendingIntent pending;
	protected Workout workout;

	public abstract int getGoalWorkoutType();
	public abstract int getGoalTitleResource();

	public void setWorkout(Workout workout) {
		this.workout = workout;
	}

	/**
	 * The base makes no change and returns false; each goal class here overrides it and returns
	 * true.
	 */
	public boolean updateNotification(Notification notification, Workout workout) {
		return false;
	}

	public PendingIntent getGoalNotificationIntent() {
		// Built once per goal instance; FLAG_UPDATE_CURRENT refreshes a matching pending intent
		// instead of creating another, and SINGLE_TOP reuses a run screen already on top.
		if (pending == null) {
			Intent intent = new Intent(PribenixOnApplication.getInstance(), RunInProgressActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pending = PendingIntent.getActivity(PribenixOnApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pending;
	}

	public void onWorkoutStarted() {}
	public void onWorkoutPaused() {}
	public void onWorkoutResumed() {}
	public void onWorkoutStopped() {}

	private static final long NOTIFICATION_UPDATE_FREQUENCY = 1000l; //once a second
	public long getNotificationUpdateFrequency() { return NOTIFICATION_UPDATE_FREQUENCY; }

	/**
	 * One shared instance per goal type, so cached formats and the pending intent persist across
	 * workouts.
	 */
	public static final WorkoutGoal runModeGoals[] = {
			new HeartrateZoneWorkoutGoal(),
			new DistanceWorkoutGoal(),
			new TimeWorkoutGoal(),
			new CalorieWorkoutGoal()
	};
}
