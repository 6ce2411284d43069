/*
 * Running workout definition: a workout code, a title string, the RUNNING Healthset activity mode
 * and a plain notification.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.widget.RemoteViews;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class RunningWorkoutType extends WorkoutType {
	RemoteViews remoteView;

	public int getGoalWorkoutType() {
		return CodeUtils.WORKOUT_TYPE_RUNNING;
	}

	public int getGoalTitleResource() {
		return R.string.running;
	}

	/**
	 * Leaves title and text empty and sets the click target from the base class, which builds that
	 * intent once and keeps it in pending; returns true where the base default returns false.
	 */
	public boolean updateNotification(Notification n, Workout workout) {
		n.setLatestEventInfo(PribenixOnApplication.getInstance(), "", "", pending);
		n.contentIntent = getGoalNotificationIntent();
		return true;
	}

	public  HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.RUNNING;
	}
}
