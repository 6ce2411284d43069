/*
 * Shopping workout definition: a workout code, a title string and a plain notification, reported
 * to the Healthset SDK in RUNNING activity mode.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.widget.RemoteViews;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class ShoppingWorkoutType extends WorkoutType {
	RemoteViews remoteView;

	@Override
	public int getGoalWorkoutType() {
		return CodeUtils.WORKOUT_TYPE_SHOPPING;
	}

	@Override
	public int getGoalTitleResource() {
		return R.string.shopping;
	}

	/**
	 * Shares the RUNNING mode with the walking and running types.
	 */
	@Override
	public  HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.RUNNING;
	}
	/**
	 * Fills an empty-text notification whose click opens the intent built once and cached by the
	 * base class; returns true, unlike the base default of false.
	 */
	@Override
	public boolean updateNotification(Notification n, Workout workout) {
		n.setLatestEventInfo(PribenixOnApplication.getInstance(), "", "", pending);
		n.contentIntent = getGoalNotificationIntent();
		return true;
	}
}
