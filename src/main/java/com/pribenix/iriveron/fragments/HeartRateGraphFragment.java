/*
 * Shows live workout figures (heart rate, pace, speed, calories, distance) and a goal header while
 * a run is in progress. onCreateView inflates the layout, registers a broadcast receiver for the
 * in-ear state, fetches the current Workout from the activity's tracker and fills in units, titles
 * and the exercise type once. After that the tracker calls workoutDataChanged, which reformats the
 * values through WorkoutManager and writes them into the text views. The fragment registers itself
 * with the tracker in onResume and unregisters in onStop, both through connection callbacks on the
 * host activity. The inEar flag, set by the receiver, decides the sync icon and whether heart rate
 * is shown or replaced by "--".
 */
package com.pribenix.iriveron.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.RunInProgressActivity;
import com.pribenix.iriveron.data.SensorData;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.manager.WorkoutManager;
import com.pribenix.iriveron.utils.ActivityHelper;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.OnWorkoutTrackerConnectionListener;
import com.pribenix.iriveron.utils.StringUtils;
import com.pribenix.iriveron.utils.WorkoutTrackerConnector;

public class HeartRateGraphFragment extends Fragment implements WorkoutListener {
    protected ActivityHelper activityHelper = null;
    /**
     * Starts false, so heart rate shows "--" and the sync icon is off until a broadcast reports
     * InEar true.
     */
    private boolean inEar = false;
    WorkoutManager wm = null;

    TextView txtHeader, txtHeartRate, txtPace, txtSpeed, txtDistance, txtCalories, txtHeaderBefore, txtHeaderAfter;
    TextView layHeartRateUnit, layPaceUnit, laySpeedUnit, layDistanceUnit, layCaloriesUnit;
    ImageView imgSync;
    UserProfile profile;
    Workout wk;
    Context context;

    /**
     * The helper is stored in a field, not in arguments; when it is null, onCreateView uses the
     * RunInProgressActivity's own activityHelper instead.
     */
    public static Fragment newInstance(ActivityHelper activityHelper) {
        HeartRateGraphFragment fragment = new HeartRateGraphFragment();
        fragment.activityHelper = activityHelper;

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept, not the activity, and WorkoutManager is built with it
        // in onCreateView.
        context = getActivity().getApplicationContext();
        profile = PribenixOnApplication.getInstance().getCurrentProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must implement WorkoutTrackerConnector or this cast throws; the
        // fragment registers only once the tracker is connected, with updates sent on the main
        // looper.
        final WorkoutTrackerConnector c = (WorkoutTrackerConnector) getActivity();
        c.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {

            @Override
            public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) {
                Looper looper = getActivity().getMainLooper();
                workoutTracker.registerListener(HeartRateGraphFragment.this, looper, WORKOUT_PARAMETER_ELAPSED_TIME);
            }
        });

        // Refreshes the icon from the last broadcast state; the receiver stays registered from
        // onCreateView to onDestroy, so inEar may have changed while the fragment was not visible.
        if (imgSync != null)
            imgSync.setImageResource(inEar ? R.drawable.device_sync_icon_on : R.drawable.device_sync_icon_off);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This cast needs the host to be a RunInProgressActivity, matching onResume, where the
        // fragment was added as a tracker listener.
        final RunInProgressActivity activity = (RunInProgressActivity) getActivity();
        activity.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {
            @Override
            public void onWorkoutTrackerConnected(WorkoutTracker tracker) {
                tracker.unregisterListener(HeartRateGraphFragment.this);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_runinprogress_heart_rate, null);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO");
        // The receiver is paired with the unregisterReceiver call in onDestroy.
        getActivity().registerReceiver(mReceiver, filter);

        wm = new WorkoutManager(context);
        if (activityHelper == null)
            activityHelper = ((RunInProgressActivity) getActivity()).activityHelper;
        // If fetching the workout throws, wk stays null and only a debug message is logged;
        // workoutDataChanged tries again later.
        try {
            wk = activityHelper.getWorkoutTracker().getCurrentWorkout();
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null)
                Log.d(null, "devlog fragment error:" + message);
        }

        imgSync = (ImageView) v.findViewById(R.id.imgSync);

        txtHeader = (TextView) v.findViewById(R.id.txtHeader);
        txtHeaderBefore = (TextView) v.findViewById(R.id.txtHeaderBefore);
        txtHeaderAfter = (TextView) v.findViewById(R.id.txtHeaderAfter);

        txtHeartRate = (TextView) v.findViewById(R.id.layHeartRateValue);
        txtPace = (TextView) v.findViewById(R.id.layPaceValue);
        txtSpeed = (TextView) v.findViewById(R.id.laySpeedValue);
        txtCalories = (TextView) v.findViewById(R.id.layCaloriesValue);
        txtDistance = (TextView) v.findViewById(R.id.layDistanceValue);

        layHeartRateUnit = (TextView) v.findViewById(R.id.layHeartRateUnit);
        layPaceUnit = (TextView) v.findViewById(R.id.layPaceUnit);
        laySpeedUnit = (TextView) v.findViewById(R.id.laySpeedUnit);
        layCaloriesUnit = (TextView) v.findViewById(R.id.layCaloriesUnit);
        layDistanceUnit = (TextView) v.findViewById(R.id.layDistanceUnit);


        // Each getFormatValue result is used as a pair: index 0 is the display value and index 1
        // its unit.
        String[] sHeartRate = wm.getFormatValue(WorkoutManager.WorkoutVal.bpm, wk);
        String[] sPace = wm.getFormatValue(WorkoutManager.WorkoutVal.pace, wk);
        String[] sDistance = wm.getFormatValue(WorkoutManager.WorkoutVal.distance, wk);
        String[] sSpeed = wm.getFormatValue(WorkoutManager.WorkoutVal.avgspeed, wk);
        String[] sCalorie = wm.getFormatValue(WorkoutManager.WorkoutVal.calories, wk);

        // Units are set only here; workoutDataChanged updates the value fields alone.
        layHeartRateUnit.setText(sHeartRate[1]);
        layPaceUnit.setText(sPace[1]);
        laySpeedUnit.setText(sSpeed[1]);
        layCaloriesUnit.setText(sCalorie[1]);
        layDistanceUnit.setText(sDistance[1]);

        wm.setFontStyle(false, layHeartRateUnit);
        wm.setFontStyle(false, layPaceUnit);
        wm.setFontStyle(false, laySpeedUnit);
        wm.setFontStyle(false, layCaloriesUnit);
        wm.setFontStyle(false, layDistanceUnit);

        TextView layHeartRateTitle = (TextView) v.findViewById(R.id.layHeartRateTitle);
        layHeartRateTitle.setText(getString(R.string.detail_title_HeartRate));
        TextView layPaceTitle = (TextView) v.findViewById(R.id.layPaceTitle);
        layPaceTitle.setText(getString(R.string.detail_title_Pace));
        TextView laySpeedTitle = (TextView) v.findViewById(R.id.laySpeedTitle);
        laySpeedTitle.setText(getString(R.string.detail_title_Speed));
        TextView layCaloriesTitle = (TextView) v.findViewById(R.id.layCaloriesTitle);
        layCaloriesTitle.setText(getString(R.string.detail_title_Calories));
        TextView layDistanceTitle = (TextView) v.findViewById(R.id.layDistanceTitle);
        layDistanceTitle.setText(getString(R.string.detail_title_Distance));

        TextView txt_exerciseType = (TextView) v.findViewById(R.id.txt_exerciseType);
        txt_exerciseType.setText(wm.getExerciseTypeName(profile));

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void workoutDataChanged(int eventMask) {
        // This callback also requires a RunInProgressActivity host, and once the activity's isEnd
        // is set, later updates are ignored.
        final RunInProgressActivity activity = (RunInProgressActivity) getActivity();
        if (activity.isEnd)
            return;
        String sHeartRate[] = null;
        String sPace[] = null;
        String sDistance[] = null;
        String sSpeed[] = null;
        String sCalorie[] = null;

        // With no workout yet, this event only retries the fetch and leaves the views as they are;
        // values first appear on the next event after wk is found.
        if (wk == null) {
            try {
                wk = activityHelper.getWorkoutTracker().getCurrentWorkout();
            } catch (Exception e) {
                String message = e.getMessage();
                if (message != null)
                    Log.d(null, "devlog fragment error:" + e.getMessage());
            }
            Log.d(null, "devlog fragment wk:null");
        } else {
            sHeartRate = wm.getFormatValue(WorkoutManager.WorkoutVal.bpm, wk);
            sPace = wm.getFormatValue(WorkoutManager.WorkoutVal.pace, wk);
            sDistance = wm.getFormatValue(WorkoutManager.WorkoutVal.distance, wk);
            // Speed is built here instead of with getFormatValue: it defaults to "0.0" and its
            // unit is km/h for the kilometre setting, mph otherwise.
            sSpeed = new String[2];
            sSpeed[0] = "0.0";
            sSpeed[1] = (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) ? "km/h" : "mph";
            SensorData sensorData = wk.getLastSenesorData();
            if (sensorData != null) {
                // The sensor reading is divided by 1000 before rounding, e.g. 12500 gives 12.5,
                // which is then passed to roundValue.
                sSpeed[0] = PribenixOnApplication.roundValue(sensorData.getMph() / 1000f);
            }
            sCalorie = wm.getFormatValue(WorkoutManager.WorkoutVal.calories, wk);


            // For a heart-rate goal, the percent header is hidden and the zone name is taken from
            // type_of_heart_rate_zone at the profile's zone index; any other goal type shows the
            // goal percent, e.g. " 42% ".
            if (profile.getCurrentGoalType() == CodeUtils.GOAL_TYPE_HEART_RATE) {
                txtHeader.setVisibility(View.GONE);
                txtHeaderAfter.setVisibility(View.GONE);
                String[] exerciseType = getResources().getStringArray(R.array.type_of_heart_rate_zone);
                txtHeaderBefore.setText(" " + exerciseType[profile.getHeartRateZoneTextIndex()] + " ");
            } else {
                txtHeader.setVisibility(View.VISIBLE);
                txtHeaderAfter.setVisibility(View.VISIBLE);
                txtHeader.setText(" " + wm.getGoalPercent(wk) + "% ");
            }

            // Heart rate is shown only while inEar is true; otherwise "--" stands in place of a
            // value.
            txtHeartRate.setText(inEar == true ? sHeartRate[0] : "--");
            // The pace string goes through translatePaceFormat before display, unlike the other
            // values, which are shown as formatted.
            txtPace.setText(StringUtils.translatePaceFormat(sPace[0]));
            txtSpeed.setText(sSpeed[0]);
            txtCalories.setText(sCalorie[0]);
            txtDistance.setText(sDistance[0]);
        }
    }

    /**
     * Keeps inEar current from tracker broadcasts and updates the sync icon if the view already
     * exists.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO")) {
                // A broadcast without the InEar extra counts as out of ear.
                inEar = intent.getBooleanExtra("InEar", false);
                if (imgSync != null)
                    imgSync.setImageResource(inEar ? R.drawable.device_sync_icon_on : R.drawable.device_sync_icon_off);
            }
        }
    };

    /**
     * The healthset connection callbacks from WorkoutListener have no effect here; the sync icon
     * follows only the in-ear broadcast.
     */
    @Override
    public void healthsetConnected(String address) {
    }

    @Override
    public void healthsetDisconnected() {
    }

    @Override
    public void healthsetCommandFailed() {
    }
}
