/*
 * Defines the indoor cycling workout kind: the CodeUtils type code, the indoor_cycling title
 * string and the CYCLING activity mode, plus a notification refresh with empty title and text.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.widget.RemoteViews;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class IndoorCyclingWorkoutType extends WorkoutType {

    RemoteViews remoteView;
    
    @Override
    public int getGoalWorkoutType() {
        return CodeUtils.WORKOUT_TYPE_INDOOR_CYCLING;
    }

    @Override
    public int getGoalTitleResource() {
        return R.string.indoor_cycling;
    }
    

    @Override
    public HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.CYCLING;
	}
    
    @Override
	public boolean updateNotification(Notification notification, Workout workoutInfo) {		
        // The inherited pending goes in first; contentIntent is then set from
        // getGoalNotificationIntent, so that assignment decides the tap target, and true is always
        // returned.
        notification.setLatestEventInfo(PribenixOnApplication.getInstance(), "", "", pending); 
     	notification.contentIntent = getGoalNotificationIntent();
		return true;
	}
}
