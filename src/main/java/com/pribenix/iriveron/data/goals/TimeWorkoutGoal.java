/*
 * Time goal: its notification text joins an HTML prefix, the formatted elapsed time and an HTML
 * suffix holding the percentage of the profile's time goal reached.
 */
package com.pribenix.iriveron.data.goals;

import android.app.Notification;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.StringUtils;

public class TimeWorkoutGoal extends WorkoutGoal {
	private String notificationFormat1;
	private String notificationFormat2;
	private StringUtils.elapsedTimeFormatter elapsedTimeFormatter;

	@Override
	public int getGoalWorkoutType() {
		return CodeUtils.GOAL_TYPE_TIME;
	}

	@Override
	public int getGoalTitleResource() {
		return R.string.time;
	}

	@Override
	public boolean updateNotification(Notification notification, Workout workout) {
		// Both formats are loaded together, so testing the first is enough.
		if (notificationFormat1 == null) {
			notificationFormat1 = PribenixOnApplication.getInstance().getString(R.string.notification_goal_time_text1);
			notificationFormat2 = PribenixOnApplication.getInstance().getString(R.string.notification_goal_time_text2);
		}
		if (elapsedTimeFormatter == null) {
			elapsedTimeFormatter = new StringUtils.elapsedTimeFormatter();
		}
		// A SpannableStringBuilder keeps the styling from each Html.fromHtml piece while plain
		// text is appended between them.
		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(Html.fromHtml(notificationFormat1));
		text.append(elapsedTimeFormatter.format(workout.getWorkoutElapsedTime()));
		text.append(" ");
		UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
		// The float cast keeps the division from truncating: 900 elapsed against a goal of 1800
		// gives 0.5, then 50.
		int pct = (int) ((float) workout.getWorkoutElapsedTime()/profile.getGoalTime()*100f);
		String formattedString = String.format(notificationFormat2, pct);
		text.append(Html.fromHtml(formattedString));
		notification.setLatestEventInfo(PribenixOnApplication.getInstance(),
		                                PribenixOnApplication.getInstance().getString(R.string.notification_goal_time_title),
										text,
		                                pending);
		notification.contentIntent = getGoalNotificationIntent();
		return true;
	}
}
