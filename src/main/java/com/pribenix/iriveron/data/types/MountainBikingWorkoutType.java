/*
 * Defines the mountain biking workout kind: the CodeUtils type code, the mountain_biking title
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

public class MountainBikingWorkoutType extends WorkoutType {

    RemoteViews remoteView;
    
    @Override
    public int getGoalWorkoutType() {
        return CodeUtils.WORKOUT_TYPE_MOUNTAIN_BIKING;
    }

    @Override
    public int getGoalTitleResource() {
        return R.string.mountain_biking;
    }
    
    @Override
	public boolean updateNotification(Notification notification, Workout workoutInfo) {		
        // The inherited pending goes in as it currently stands; contentIntent is then set from
        // getGoalNotificationIntent, and each call reports true.
        notification.setLatestEventInfo(PribenixOnApplication.getInstance(), "", "", pending); 
     	notification.contentIntent = getGoalNotificationIntent();
		return true;
	}

	@Override
	public HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.CYCLING;
	}
}
