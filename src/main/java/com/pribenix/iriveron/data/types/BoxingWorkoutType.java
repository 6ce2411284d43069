/*
 * Defines the boxing workout kind: the CodeUtils type code, the boxing title string and the
 * RUNNING activity mode, plus a notification refresh with empty title and text.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.widget.RemoteViews;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class BoxingWorkoutType extends WorkoutType {

    RemoteViews remoteView;
    
    @Override
    public int getGoalWorkoutType() {
        return CodeUtils.WORKOUT_TYPE_BOXING;
    }

    @Override
    public int getGoalTitleResource() {
        return R.string.boxing;
    }
    

    @Override
    public HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.RUNNING;
	}
    
    @Override
	public boolean updateNotification(Notification notification, Workout workoutInfo) {		
        // The inherited pending goes in first; the following assignment sets contentIntent from
        // getGoalNotificationIntent, and true is returned on each call.
        notification.setLatestEventInfo(PribenixOnApplication.getInstance(), "", "", pending); 
     	notification.contentIntent = getGoalNotificationIntent();
		return true;
	}
}
