/*
 * Defines the hiking workout kind: the CodeUtils type code, the hiking title string and the
 * RUNNING activity mode, plus a notification refresh that blanks title and text.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.widget.RemoteViews;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class HikingWorkoutType extends WorkoutType {

    RemoteViews remoteView;
    
    @Override
    public int getGoalWorkoutType() {
        return CodeUtils.WORKOUT_TYPE_HIKING;
    }

    @Override
    public int getGoalTitleResource() {
        return R.string.hiking;
    }
    

    @Override
    public HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.RUNNING;
	}
    
    @Override
	public boolean updateNotification(Notification notification, Workout workoutInfo) {		
        // Pending is passed as it currently stands; the following assignment takes contentIntent
        // from getGoalNotificationIntent, and true is returned on each call.
        notification.setLatestEventInfo(PribenixOnApplication.getInstance(), "", "", pending); 
     	notification.contentIntent = getGoalNotificationIntent();
		return true;
	}
}
