/*
 * Calorie goal: its notification shows calories burned so far and the percentage of the current
 * profile's calorie goal, and tapping it opens the run screen.
 */
package com.pribenix.iriveron.data.goals;

import android.app.Notification;
import android.text.Html;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;

public class CalorieWorkoutGoal extends WorkoutGoal {
	private String notificationFormat;

	@Override
	public int getGoalWorkoutType() {
		return CodeUtils.GOAL_TYPE_CALORIE;
	}

	@Override
	public int getGoalTitleResource() {
		return R.string.calorie;
	}

	@Override
	public boolean updateNotification(Notification notification, Workout workout) {
		// The format string is read from resources on the first update and reused afterwards.
		if (notificationFormat == null) {
			notificationFormat = PribenixOnApplication.getInstance().getString(R.string.notification_goal_calories_text);
		}
		UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
		// Current calories over the profile's goal, times 100, truncated toward zero by the int
		// cast.
		int pct = (int) (workout.getCurrentCalories()/profile.getGoalCalories()*100f);
		String text = String.format(notificationFormat, workout.getCurrentCalories(), pct);
		notification.setLatestEventInfo(PribenixOnApplication.getInstance(),
		                                PribenixOnApplication.getInstance().getString(R.string.notification_goal_calorie_title),
		                                Html.fromHtml(text),
		                                pending);
		notification.contentIntent = getGoalNotificationIntent();
		return true;
	}
}
