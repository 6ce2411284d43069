/*
 * Walking distance calibration run mode: it has its own workout code and title, reports RUNNING to
 * the Healthset SDK, and redirects the notification click from the in-progress screen to the
 * calibration test screen. It also holds a test-completion listener set by callers.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.WalkingDistanceCalibrationTestActivity;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class WalkingDistanceCalibrationWorkoutGoal extends WorkoutType {
	public interface OnTestCompletedListener {
		void onTestComplete();
	}

	private String notificationFormat;
	private WalkingDistanceCalibrationWorkoutGoal.OnTestCompletedListener _listener;

	@Override
	public int getGoalWorkoutType() {
		return CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION;
	}

	@Override
	public int getGoalTitleResource() {
		return R.string.calibrationwalk;
	}

	/**
	 * Tapping the notification opens the calibration test activity instead of the base in-progress
	 * screen; the intent is built on the first call and then reused from pending, and SINGLE_TOP
	 * reuses that activity when it is already on top.
	 */
	@Override
	public PendingIntent getGoalNotificationIntent() {
		if (pending == null) {
			Intent intent = new Intent(PribenixOnApplication.getInstance(), WalkingDistanceCalibrationTestActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pending = PendingIntent.getActivity(PribenixOnApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pending;
	}

	/**
	 * Keeps one listener, replacing any earlier one; passing null clears it.
	 */
	public void setOnTestCompletedListener(WalkingDistanceCalibrationWorkoutGoal.OnTestCompletedListener listener) {
		this._listener = listener;
	}

	/**
	 * Titles the notification with the calibration walk string and empty text; the format string
	 * is fetched only on the first call.
	 */
	@Override
	public boolean updateNotification(Notification n, Workout workout) {
		if (notificationFormat == null)
			notificationFormat = getNotificationFormat();

		n.setLatestEventInfo(PribenixOnApplication.getInstance(),
				PribenixOnApplication.getInstance().getString(R.string.calibrationwalk), "", pending);

		n.contentIntent = getGoalNotificationIntent();

		return true;
	}

	public  HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.RUNNING;
	}

	public String getNotificationFormat() {
		return "Walking calibration in progress";
	}
}
