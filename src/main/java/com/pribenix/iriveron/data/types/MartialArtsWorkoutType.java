/*
 * Defines the martial arts workout kind: the CodeUtils type code, the martial_arts title string
 * and the RUNNING activity mode, plus a notification refresh with blank title and text.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.widget.RemoteViews;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class MartialArtsWorkoutType extends WorkoutType {

    RemoteViews remoteView;
    
    @Override
    public int getGoalWorkoutType() {
        return CodeUtils.WORKOUT_TYPE_MARTIAL_ARTS;
    }

    @Override
    public int getGoalTitleResource() {
        return R.string.martial_arts;
    }
    

    @Override
    public HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.RUNNING;
	}
    
    @Override
	public boolean updateNotification(Notification notification, Workout workoutInfo) {		
        // Pending is passed as it stands; contentIntent is then replaced by
        // getGoalNotificationIntent's result, and the method returns true on every call.
        notification.setLatestEventInfo(PribenixOnApplication.getInstance(), "", "", pending); 
     	notification.contentIntent = getGoalNotificationIntent();
		return true;
	}
}
