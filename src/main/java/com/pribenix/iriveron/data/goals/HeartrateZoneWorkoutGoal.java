/*
 * Heart-rate-zone goal whose notification carries the zone title and a fixed body text, with the
 * run screen as its tap target.
 */
package com.pribenix.iriveron.data.goals;

import android.app.Notification;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;

public class HeartrateZoneWorkoutGoal extends WorkoutGoal {
	@Override
	public int getGoalWorkoutType() {
		return CodeUtils.GOAL_TYPE_HEART_RATE;
	}

	@Override
	public int getGoalTitleResource() {
		return R.string.heartrate;
	}

	/**
	 * Always returns true after setting the title, body and tap intent.
	 */
	@Override
	public boolean updateNotification(Notification notification, Workout workout) {
		notification.setLatestEventInfo(PribenixOnApplication.getInstance(),
		                                PribenixOnApplication.getInstance().getString(R.string.notification_heart_rate_zone_title),
		                                "Placeholder",
		                                pending);
		notification.contentIntent = getGoalNotificationIntent();
		return true;
	}
}
