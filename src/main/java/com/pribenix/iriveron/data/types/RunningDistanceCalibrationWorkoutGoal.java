/*
 * Defines the running distance calibration workout: its type code, the calibrationrunning title,
 * the RUNNING mode and an intent that opens RunningDistanceCalibrationTestActivity. Every
 * notification refresh shows that title with empty body text and returns true.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.RunningDistanceCalibrationTestActivity;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class RunningDistanceCalibrationWorkoutGoal extends WorkoutType {

    /**
     * Completion callback stored through setOnTestCompletedListener; a later call replaces the
     * stored listener, and null clears it.
     */
    public interface OnTestCompletedListener {
        public void onTestComplete();
    }

    private String notificationFormat;
    private OnTestCompletedListener _listener;

    @Override
    public int getGoalWorkoutType() {
        return CodeUtils.WORKOUT_TYPE_RUNNING_DISTANCE_CALIBRATION;
    }

    @Override
    public int getGoalTitleResource() {
        return R.string.calibrationrunning;
    }    

    @Override
    public PendingIntent getGoalNotificationIntent() {
        // The intent is built once and cached in the inherited pending field; FLAG_UPDATE_CURRENT
        // keeps one PendingIntent for request code 0 and refreshes its extras.
        if (pending == null) {
            Intent i = new Intent(PribenixOnApplication.getInstance(), RunningDistanceCalibrationTestActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pending = PendingIntent.getActivity(PribenixOnApplication.getInstance(), 0, i, 
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        return pending;
    }

    public void setOnTestCompletedListener(OnTestCompletedListener l) {
        _listener = l;
    }

    @Override
    public boolean updateNotification(Notification notification, Workout workoutInfo) {
        boolean update = false;
        
        // The format is cached from getNotificationFormat on the first call; the body text passed
        // below is the empty string, not this value.
        if (notificationFormat == null) {
            notificationFormat = getNotificationFormat();
        }

        notification.setLatestEventInfo(PribenixOnApplication.getInstance(), 
                PribenixOnApplication.getInstance().getString(R.string.calibrationrunning), "", pending);
        notification.contentIntent = getGoalNotificationIntent();
        update = true;

        return update;
    }
    /**
     * Returns a fixed English sentence rather than a string resource.
     */
    public String getNotificationFormat() {
    	return  "Running calibration in progress";
    }
    
	@Override
	public HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.RUNNING;
		
	}
}
