/*
 * Defines the Rockport test workout: its type code, the rockport title, the RUNNING mode and an
 * intent that opens RockportTestActivity. Each notification refresh checks whether the distance
 * has reached one mile in the workout's unit. If so, it only notifies the completion listener and
 * returns false. Otherwise it shows the distance and the percent of the profile's goal distance,
 * and returns true.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.RockportTestActivity;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.StringUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class RockportTestWorkoutGoal extends WorkoutType {

    /**
     * Invoked on each updateNotification call made after the mile is covered, so it can fire more
     * than once.
     */
    public interface OnTestCompletedListener {
        public void onTestComplete();
    }

    private String notificationFormat;
    private StringUtils.Formatter distanceFormatter;
    private OnTestCompletedListener _listener;
    
    @Override
    public int getGoalWorkoutType() {
        return CodeUtils.WORKOUT_TYPE_ROCKPORT;
    }

    @Override
    public int getGoalTitleResource() {
        return R.string.rockport;
    }    

    @Override
    public PendingIntent getGoalNotificationIntent() {
        // The intent is created on first request and cached; SINGLE_TOP reuses an activity
        // instance that is already on top.
        if (pending == null) {
            Intent i = new Intent(PribenixOnApplication.getInstance(), RockportTestActivity.class);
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
        
        // one mile in the workout's unit: the field holds kilometres when the measure unit is 0
        if (workoutInfo.getDistanceInMiles() >= (workoutInfo.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? 1.609344f : 1)) {
            if (_listener != null) {
                _listener.onTestComplete();
            }
        } else {
            if (notificationFormat == null) {
                notificationFormat = PribenixOnApplication.getInstance().getString(R.string.notification_rockport_test_text);
            }

            if (distanceFormatter == null) {
                distanceFormatter = new StringUtils.totalDistanceFormatter();
            }

            UserProfile p = PribenixOnApplication.getInstance().getCurrentProfile();

            // This is the percent of the profile's goal distance, not of the mile threshold,
            // truncated by the cast: 0.5 against a goal of 2 gives 25.
            int progress = (int)((workoutInfo.getDistanceInMiles() / p.getGoalDistance()) * 100);

            // The format string receives the raw distance first and the integer progress second.
            String notificationText = String.format(notificationFormat, workoutInfo.getDistanceInMiles(), progress);

            notification.setLatestEventInfo(PribenixOnApplication.getInstance(), 
                    PribenixOnApplication.getInstance().getString(R.string.rockport), notificationText, pending);
            notification.contentIntent = getGoalNotificationIntent();
            update = true;
        }

        return update;
    }

	@Override
	public HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.RUNNING;
	}
}
