/*
 * Defines the quick-fit test workout: its type code, the quickfit title and the RUNNING activity
 * mode. It also builds, on first use, an intent that opens QuickfitTestActivity from the
 * notification. Each notification refresh shows a fixed title with HTML-styled body text loaded
 * once from resources.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.QuickfitTestActivity;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class QuickfitTestWorkoutGoal extends WorkoutType {

    private String notificationFormat;
    
    @Override
    public int getGoalWorkoutType() {
        return CodeUtils.WORKOUT_TYPE_QUICK_FIT;
    }

    @Override
    public int getGoalTitleResource() {
        return R.string.quickfit;
    }    

    @Override
    public PendingIntent getGoalNotificationIntent() {
        // The intent is built on first request and kept in the inherited pending field. SINGLE_TOP
        // brings an existing activity instance to the front instead of stacking a new one, and
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent while replacing its extras.
        if (pending == null) {
            Intent i = new Intent(PribenixOnApplication.getInstance(), QuickfitTestActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pending = PendingIntent.getActivity(PribenixOnApplication.getInstance(), 0, i, 
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        return pending;
    }

    @Override
	public boolean updateNotification(Notification notification, Workout workoutInfo) {		
		// The format string is read once and cached, but Html.fromHtml still reparses it on every
		// call.
		if (notificationFormat == null) {
			notificationFormat = PribenixOnApplication.getInstance().getString(R.string.notification_quickfit_test_text);
		}
		CharSequence notificationText = Html.fromHtml( notificationFormat  );
		
		notification.setLatestEventInfo(PribenixOnApplication.getInstance(),  PribenixOnApplication.getInstance().getString(R.string.notification_quickfit_test_title), 
				notificationText, pending);
     	notification.contentIntent = getGoalNotificationIntent();
 
		return true;
	}

	@Override
	public HealthsetInterface.HealthsetActivityMode getActivityMode() {
		return HealthsetInterface.HealthsetActivityMode.RUNNING;
	}
}
