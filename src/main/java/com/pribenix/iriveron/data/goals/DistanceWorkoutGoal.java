/*
 * Distance goal: its notification shows the workout's distance in miles and the percentage of the
 * profile's distance goal reached, and tapping it opens the run screen.
 */
package com.pribenix.iriveron.data.goals;

import android.app.Notification;
import android.text.Html;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.StringUtils;

public class DistanceWorkoutGoal extends WorkoutGoal {
	private String notificationFormat;
	private StringUtils.Formatter distanceFormatter;

	@Override
	public int getGoalWorkoutType() {
		return CodeUtils.GOAL_TYPE_DISTANCE;
	}

	@Override
	public int getGoalTitleResource() {
		return R.string.distance;
	}

	@Override
	public boolean updateNotification(Notification notification, Workout workout) {
		// The format is loaded once from resources and kept for later updates.
		if (notificationFormat == null) {
			notificationFormat = PribenixOnApplication.getInstance().getString(R.string.notification_goal_distance_text);
		}
		if (distanceFormatter == null) {
			distanceFormatter = new StringUtils.totalDistanceFormatter();
		}
		UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
		// Percent of the goal distance, truncated by the int cast; the format receives the raw
		// mile value alongside it.
		int pct = (int) (workout.getDistanceInMiles()/profile.getGoalDistance()*100f);
		String text = String.format(notificationFormat, workout.getDistanceInMiles(), pct);
		notification.setLatestEventInfo(PribenixOnApplication.getInstance(),
		                                PribenixOnApplication.getInstance().getString(R.string.notification_goal_distance_title),
		                                Html.fromHtml(text),
		                                pending);
		notification.contentIntent = getGoalNotificationIntent();
		return true;
	}
}
