/*
 * Defines the resting heart rate test: its type code, the restinghr title, the RUNNING mode and an
 * intent that opens RestingHeartrateTestActivity. While elapsed time is under 120, the
 * notification shows the elapsed time and a percentage toward 120. From 120 on, the notification
 * is left untouched, the registered listener is told the test is complete, and the method returns
 * false.
 */
package com.pribenix.iriveron.data.types;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.RestingHeartrateTestActivity;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.StringUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class RestingHRTestWorkoutGoal extends WorkoutType {

    /**
     * Callback for the end of the test. It is invoked on each updateNotification call made once
     * elapsed time has reached 120, so the receiver must tolerate repeat calls.
     */
    public interface OnTestCompletedListener {
        public void onTestComplete();
    }

    private String notificationFormat1;
    private String notificationFormat2;    
    private StringUtils.elapsedTimeFormatter elapsedTimeFormatter;
    private OnTestCompletedListener _listener;

    @Override
    public int getGoalWorkoutType() {
        return CodeUtils.WORKOUT_TYPE_RESTING_HR;
    }

    @Override
    public int getGoalTitleResource() {
        return R.string.restinghr;
    }    

    @Override
    public PendingIntent getGoalNotificationIntent() {
        if (pending == null) {
            Intent i = new Intent(PribenixOnApplication.getInstance(), RestingHeartrateTestActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pending = PendingIntent.getActivity(PribenixOnApplication.getInstance(), 0, i, 
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        return pending;
    }
    
    /**
     * Replaces any earlier listener; passing null stops the completion callback.
     */
    public void setOnTestCompletedListener(OnTestCompletedListener l) {
        _listener = l;
    }
    
    @Override
    public boolean updateNotification(Notification notification, Workout workoutInfo) {
        boolean update = false;
        // A SpannableStringBuilder keeps the styling of each Html.fromHtml piece when the pieces
        // are joined.
        SpannableStringBuilder notificationText = new SpannableStringBuilder();
        
        if (workoutInfo.getWorkoutElapsedTime() >= 120) {

            notificationText.append(Html.fromHtml(PribenixOnApplication.getInstance().getString(R.string.test_complete)));
            if (_listener != null) {
                _listener.onTestComplete();
            }
        } else {
        
            // Both formats are loaded together, so checking only the first one is enough.
            if (notificationFormat1 == null) {
                notificationFormat1 = PribenixOnApplication.getInstance().getString(R.string.notification_resting_hr_test_text1);
                notificationFormat2 = PribenixOnApplication.getInstance().getString(R.string.notification_resting_hr_test_text2);
            }
            
            if (elapsedTimeFormatter == null) {
                elapsedTimeFormatter = new StringUtils.elapsedTimeFormatter();
            }
            
            notificationText.append(Html.fromHtml(notificationFormat1));
            notificationText.append(elapsedTimeFormatter.format(workoutInfo.getWorkoutElapsedTime()));
            notificationText.append(" ");
            
            // The fraction of the 120 mark becomes a whole percent, truncated by the cast. For
            // example, 30 gives 30/120 = 0.25, so 25; 119 gives 99.16, so 99.
            int progress = (int)(workoutInfo.getWorkoutElapsedTime()/120f * 100);
            // The progress is substituted before HTML parsing, so the format string's specifiers
            // are filled in first.
            String format = String.format(notificationFormat2, progress);
            notificationText.append(Html.fromHtml(format));
                    
            // The title comes from the restinghr string; the text is the elapsed time and progress.
            notification.setLatestEventInfo(PribenixOnApplication.getInstance(), 
                    PribenixOnApplication.getInstance().getString(R.string.restinghr), notificationText, pending);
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
