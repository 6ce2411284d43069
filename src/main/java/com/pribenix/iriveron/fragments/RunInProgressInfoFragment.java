/*
 * Shows the running workout's live figures and keeps them refreshed from the workout tracker.
 * onCreateView registers a receiver for in-ear broadcasts, resolves the current workout and picks
 * one of two layouts: heart-rate goals get the headset layout with a strip chart, other goals the
 * non-headset layout with a progress bar. The fragment registers with the tracker through
 * listeners queued on the host activity, and each workoutDataChanged call reformats the workout
 * into text views, time digit images, the goal percentage, colours and the progress bar. The inEar
 * flag, set only by the receiver, decides whether the current BPM is shown. onStop queues
 * unregistering from the tracker, and onDestroy unregisters the receiver.
 */
package com.pribenix.iriveron.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.RunInProgressActivity;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.manager.ProgressbarManager;
import com.pribenix.iriveron.manager.WorkoutManager;
import com.pribenix.iriveron.utils.ActivityHelper;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.OnWorkoutTrackerConnectionListener;
import com.pribenix.iriveron.utils.StringUtils;
import com.pribenix.iriveron.utils.WorkoutUtils;
import com.pribenix.iriveron.utils.WorkoutTrackerConnector;
import com.pribenix.iriveron.views.StripChartView;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class RunInProgressInfoFragment extends Fragment implements WorkoutListener
{
	RelativeLayout layBox1, layBox2;
	ImageView imgMark, imgSync;
	ImageView[] imgTime;
	TextView txtHeader, txtNowVal, txtGoalVal, txtVal1, txtVal2, txtVal3, txtVal4, txtGoalUnit, txtUnit1, txt_percentB;
	TextView lblHeartRateCurrent1, lblHeartRateMax1;
	LinearLayout progressbar;
	/**
	 * Rebuilt on each update: slot 0 goes to txtVal1, slot 1 to the current value, and slot 2,
	 * when not empty, replaces the goal text.
	 */
	String[]  strOutput;
	Context context;
	
	UserProfile profile;
	Workout wk;
	
	protected ActivityHelper activityHelper = null;
	ProgressbarManager progressbarmanager = null;
	HealthsetInterface healthset = null;
	WorkoutManager wm = null;
	StripChartView stripChart = null;
	
	/**
	 * Stays false until the first in-ear broadcast arrives, so until then the current BPM shows
	 * "--" and -1 is passed to the progress bar.
	 */
	private boolean inEar = false;
	
	/**
	 * The helper is set only here; if the fragment is created another way it stays null, and
	 * onCreateView takes it from the hosting RunInProgressActivity.
	 */
	public static Fragment newInstance (ActivityHelper pActivityHelper)
	{
		RunInProgressInfoFragment ret = new RunInProgressInfoFragment();
		ret.activityHelper = pActivityHelper;
		return ret;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The application context feeds WorkoutManager and ProgressbarManager, so neither holds on
		// to the activity.
		context = getActivity().getApplicationContext();
		profile = PribenixOnApplication.getInstance().getCurrentProfile();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The hosting activity must implement WorkoutTrackerConnector, or this cast throws.
		WorkoutTrackerConnector connector = (WorkoutTrackerConnector)(getActivity());
		
		// Another connection listener is queued on each resume; once the tracker connects, it
		// binds the strip chart and registers this fragment for updates.
		connector.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener()
		{
			@Override
			public void onWorkoutTrackerConnected (WorkoutTracker tracker)
			{
				if(stripChart != null)
				{
					stripChart.setWorkoutTracker(tracker);
				}
				// The main looper is passed so workoutDataChanged runs on the thread that owns the
				// views it updates.
				tracker.registerListener(RunInProgressInfoFragment.this, getActivity().getMainLooper(), WORKOUT_PARAMETER_ELAPSED_TIME);
			}
		});
		
		if(imgSync != null)
		{
			// Restores the sync icon from the last known inEar value.
			imgSync.setImageResource(inEar? R.drawable.device_sync_icon_on :R.drawable.device_sync_icon_off);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if(stripChart != null)
		{
			// The strip chart is unregistered in onPause, onStop and onDestroy, so the call runs
			// up to three times per lifecycle.
			stripChart.unregister();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if(stripChart != null)
		{
			stripChart.unregister();
		}
		
		// Unlike onResume, this casts to the concrete RunInProgressActivity, so hosting in any
		// other activity throws here.
		RunInProgressActivity activity = (RunInProgressActivity)(getActivity());
		
		activity.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener()
		{
			@Override
			public void onWorkoutTrackerConnected (WorkoutTracker tracker)
			{
				// Unregistration waits for a connected tracker, just as registration did.
				tracker.unregisterListener(RunInProgressInfoFragment.this);
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(stripChart != null)
		{
			stripChart.unregister();
		}
		
		// Pairs with the registration made in onCreateView; it uses getActivity, so the fragment
		// must still be attached.
		getActivity().unregisterReceiver(mReceiver);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_runinprogress_info, null);
		
		//=====================================================
		//	Sync icon on/off
		//=====================================================
		IntentFilter filter = new IntentFilter();
        // The same action string is checked again in mReceiver.onReceive.
        filter.addAction("com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO");
        getActivity().registerReceiver(mReceiver, filter);
        //=====================================================
		
		healthset = HealthsetInterface.getInstance(PribenixOnApplication.getInstance());
		wm = new WorkoutManager(context);
		
		// Covers the case where newInstance was not used to pass a helper.
		if(activityHelper == null)
		{
			activityHelper = ((RunInProgressActivity)getActivity()).activityHelper;
		}
		// If the tracker or its workout is not available yet, wk stays null and workoutDataChanged
		// retries on each event until it gets one.
		try
		{
			wk = activityHelper.getWorkoutTracker().getCurrentWorkout();
		}
		catch (Exception e)
		{
			String errMessage = e.getMessage();
			if(errMessage != null)
			{
				Log.d(null, "runinfo fragment error:" + e.getMessage());
			}
		}
		
		RelativeLayout layout;
		// Heart-rate goals use the headset layout, where the first tile shows calories; other
		// goals use the non-headset layout, where it shows time.
		if(profile.getCurrentGoalType() == CodeUtils.GOAL_TYPE_HEART_RATE)
		{
			((RelativeLayout)view.findViewById(R.id.layNonHeadset)).setVisibility(View.GONE);
			((RelativeLayout)view.findViewById(R.id.layNonHeadsetContents)).setVisibility(View.GONE);
			((RelativeLayout)view.findViewById(R.id.layHeadset)).setVisibility(View.VISIBLE);
			((RelativeLayout)view.findViewById(R.id.layHeadsetContents)).setVisibility(View.VISIBLE);
			
			layout = (RelativeLayout)view.findViewById(R.id.layHeadset);
			
			stripChart = (StripChartView)view.findViewById(R.id.chart);
			
			((TextView)view.findViewById(R.id.txt_title1)).setText(getResources().getString(R.string.calorie));
		}
		else
		{
			((RelativeLayout)view.findViewById(R.id.layNonHeadset)).setVisibility(View.VISIBLE);
			((RelativeLayout)view.findViewById(R.id.layNonHeadsetContents)).setVisibility(View.VISIBLE);
			((RelativeLayout)view.findViewById(R.id.layHeadset)).setVisibility(View.GONE);
			((RelativeLayout)view.findViewById(R.id.layHeadsetContents)).setVisibility(View.GONE);
			
			layout = (RelativeLayout)view.findViewById(R.id.layNonHeadset);
			
			progressbar = (LinearLayout)view.findViewById(R.id.progress);
			
			((TextView)view.findViewById(R.id.txt_title1)).setText(getResources().getString(R.string.time));
		}
		
		((TextView)view.findViewById(R.id.txt_title2)).setText(getResources().getString(R.string.pace));
		((TextView)view.findViewById(R.id.txt_title3)).setText(getResources().getString(R.string.distance));
		((TextView)view.findViewById(R.id.txt_title4)).setText(getResources().getString(R.string.speed));
		
		// Adds a trailing space only when the prefix text is not empty, so "Goal" becomes "Goal "
		// and an empty prefix stays empty.
		final TextView txtHeaderBefore = (TextView)layout.findViewById(R.id.txtHeaderBefore);
		if(txtHeaderBefore != null) txtHeaderBefore.setText((txtHeaderBefore.getText().equals("")) ? "" : (txtHeaderBefore.getText() + " "));
		
		final TextView txtHeaderAfter = (TextView)layout.findViewById(R.id.txtHeaderAfter);
		if(txtHeaderAfter != null) txtHeaderAfter.setText((txtHeaderAfter.getText().equals("")) ? "" : (" " + txtHeaderAfter.getText()));
		
		imgMark = (ImageView)view.findViewById(R.id.imgMark);
		imgSync = (ImageView)view.findViewById(R.id.imgSync);
		txtHeader = (TextView)layout.findViewById(R.id.txtHeader);
		txtNowVal = (TextView)view.findViewById(R.id.txt_nowValue);
		txtGoalVal = (TextView)view.findViewById(R.id.txt_goalValue);
		txtVal1 = (TextView)view.findViewById(R.id.txt_val1);
		txtVal2 = (TextView)view.findViewById(R.id.txt_val2);
		txtVal3 = (TextView)view.findViewById(R.id.txt_val3);
		txtVal4 = (TextView)view.findViewById(R.id.txt_val4);
		txtUnit1 = (TextView)view.findViewById(R.id.txt_unit1);
		txtGoalUnit = (TextView)view.findViewById(R.id.lbl_goalUnit);
		
		lblHeartRateCurrent1 = (TextView)view.findViewById(R.id.lblHeartRateCurrent1);
		lblHeartRateMax1 = (TextView)view.findViewById(R.id.lblHeartRateMax1);
		
		// The six digit images are filled by WorkoutManager.setTimerResource from the formatted
		// time on every update.
		imgTime = new ImageView[6];
		imgTime[0] = (ImageView)view.findViewById(R.id.img_timeH1);
		imgTime[1] = (ImageView)view.findViewById(R.id.img_timeH2);
		imgTime[2] = (ImageView)view.findViewById(R.id.img_timeM1);
		imgTime[3] = (ImageView)view.findViewById(R.id.img_timeM2);
		imgTime[4] = (ImageView)view.findViewById(R.id.img_timeS1);
		imgTime[5] = (ImageView)view.findViewById(R.id.img_timeS2);
		
		// Orange marks a goal still in progress; workoutDataChanged tests for this colour to
		// switch to the complete colour only once.
		txtHeader.setTextColor(getResources().getColor(R.color.orange));
		txtNowVal.setTextColor(getResources().getColor(R.color.orange));
		txtVal1.setTextColor(getResources().getColor(R.color.orange));
		txtVal2.setTextColor(getResources().getColor(R.color.orange));
		txtVal3.setTextColor(getResources().getColor(R.color.orange));
		txtVal4.setTextColor(getResources().getColor(R.color.orange));
		
		// Each formatted array holds the display value at index 0 and its unit at index 1; only
		// the units are used here.
		String[] sTime = wm.getFormatValue(WorkoutManager.WorkoutVal.time, wk);
		String[] sPace = wm.getFormatValue(WorkoutManager.WorkoutVal.pace, wk);
		String[] sDistance = wm.getFormatValue(WorkoutManager.WorkoutVal.distance, wk);
		String[] sSpeed = wm.getFormatValue(WorkoutManager.WorkoutVal.avgspeed, wk);
		String[] sCalorie = wm.getFormatValue(WorkoutManager.WorkoutVal.calories, wk);
		
		// Index 0 is the goal's text and index 1 its unit.
		String[] goalValue = wm.getGoalValueName(profile);
		txtGoalVal.setText(goalValue[0]);
		
		if(profile.getCurrentGoalType() == CodeUtils.GOAL_TYPE_HEART_RATE)
		{
			// stripChart is found only in the heart-rate branch, so this queues a second tracker
			// listener alongside the one added in onResume.
			if(stripChart != null) {
				connectViews();
			}
			
			final String[] exerciseType = getResources().getStringArray(R.array.type_of_heart_rate_zone);
			
			// The profile's zone index must lie within the type_of_heart_rate_zone array, or this
			// throws.
			txtHeader.setText(exerciseType[profile.getHeartRateZoneTextIndex()]);
			// The header leaves orange here, so in heart-rate mode the completion colour change in
			// workoutDataChanged never fires.
			txtHeader.setTextColor(getResources().getColor(R.color.defaultText));
			
			txtGoalUnit.setText((WorkoutUtils.UNIT_BPM.equals("")) ? "" : (" " + WorkoutUtils.UNIT_BPM));
			txtUnit1.setText(sCalorie[1]);
		}
		else
		{
			txtGoalUnit.setText((goalValue[1].equals("")) ? "" : (" " + goalValue[1]));
			txtUnit1.setText(sTime[1]);
		}
		
		wm.setFontStyle(false, txtGoalUnit);
		
		TextView txtHeartRateCurrentUnit1 = (TextView)view.findViewById(R.id.lblHeartRateCurrentUnit1);
		wm.setFontStyle(false, txtHeartRateCurrentUnit1);
		TextView txtHeartRateMaxUnit1 = (TextView)view.findViewById(R.id.lblHeartRateMaxUnit1);
		wm.setFontStyle(false, txtHeartRateMaxUnit1);
		
		((TextView)view.findViewById(R.id.txt_exerciseType)).setText(wm.getExerciseTypeName(profile));
		((TextView)view.findViewById(R.id.txt_unit2)).setText(sPace[1]);
		((TextView)view.findViewById(R.id.txt_unit3)).setText(sDistance[1]);
		((TextView)view.findViewById(R.id.txt_unit4)).setText(sSpeed[1]);
		
		// Only the non-headset layout has a progress bar. It starts as a BPM bar, and
		// workoutDataChanged swaps the type when the headset connection changes.
		if(progressbar != null)
		{
			// The bar starts as a BPM bar; workoutDataChanged swaps its type to follow the headset
			// connection.
			progressbarmanager = new ProgressbarManager(context, progressbar, ProgressbarManager.PROGRESS_TYPE_BPM);
		}
		
		return view;
	}
	
	private void connectViews()
	{
		WorkoutTrackerConnector connector = (WorkoutTrackerConnector)(getActivity());
		
		connector.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener()
		{
			@Override
			public void onWorkoutTrackerConnected (WorkoutTracker tracker)
			{
				if(stripChart != null)
				{
					stripChart.setWorkoutTracker(tracker);
				}
				tracker.registerListener(RunInProgressInfoFragment.this, getActivity().getMainLooper(), WORKOUT_PARAMETER_ELAPSED_TIME);
			}
		});
	}
	
	@Override
	public void healthsetConnected(String deviceID) {}
	
	@Override
	public void healthsetDisconnected() {}
	
	@Override
	public void healthsetCommandFailed() {}
	
	@Override
	public void workoutDataChanged(int eventMask)
	{
		// Once the activity flags the run as ended, further tracker events leave the display
		// frozen.
		if(((RunInProgressActivity)getActivity()).isEnd == true){
			return;
		}
		
		// The workout may not be available yet when the view was created
		if(wk == null)
		{
			// Even when the retry finds the workout, this event still returns without drawing; the
			// next event draws.
			try
			{
				wk = activityHelper.getWorkoutTracker().getCurrentWorkout();
			}
			catch (Exception e)
			{
				String errMessage = e.getMessage();
				if(errMessage != null)
				{
					Log.d(null, "runinfo fragment error:" + e.getMessage());
				}
			}
			Log.d(null, "runinfo fragment wk:null");
			return;
		}

		String[] sTime = wm.getFormatValue(WorkoutManager.WorkoutVal.time, wk);
		String[] sPace = wm.getFormatValue(WorkoutManager.WorkoutVal.pace, wk);
		String[] sDistance = wm.getFormatValue(WorkoutManager.WorkoutVal.distance, wk);
		String[] sSpeed = wm.getFormatValue(WorkoutManager.WorkoutVal.avgspeed, wk);
		String[] sCalorie = wm.getFormatValue(WorkoutManager.WorkoutVal.calories, wk);
		// Goal progress in percent; 100 or more triggers the completion colours.
		int iPercent = wm.getGoalPercent(wk);
		boolean isHealthsetConnected = wk.isHealthsetConnected();

		if(progressbar != null && progressbarmanager != null)
		{
			// The bar is rebuilt only when its type disagrees with the connection state: PERCENT
			// when disconnected, BPM when connected.
			if(!isHealthsetConnected && (progressbarmanager.barType == ProgressbarManager.PROGRESS_TYPE_BPM))
			{
				progressbarmanager = new ProgressbarManager(context, progressbar, ProgressbarManager.PROGRESS_TYPE_PERCENT);
			}
			// For example, if a disconnected run has a PERCENT bar and the headset then connects,
			// a new BPM bar replaces it; a matching type is left alone.
			if(isHealthsetConnected && (progressbarmanager.barType == ProgressbarManager.PROGRESS_TYPE_PERCENT))
			{
				progressbarmanager = new ProgressbarManager(context, progressbar, ProgressbarManager.PROGRESS_TYPE_BPM);
			}
		}
		if(iPercent >= 100)
		{
			// Only the first update at or past 100% recolours the views; after that the header is
			// no longer orange.
			if(txtHeader.getTextColors().getDefaultColor() == getResources().getColor(R.color.orange))
			{
				txtHeader.setTextColor(getResources().getColor(R.color.complete));
				txtNowVal.setTextColor(getResources().getColor(R.color.complete));
				txtVal1.setTextColor(getResources().getColor(R.color.complete));
				txtVal2.setTextColor(getResources().getColor(R.color.complete));
				txtVal3.setTextColor(getResources().getColor(R.color.complete));
				txtVal4.setTextColor(getResources().getColor(R.color.complete));
			}
		}

		wm.setTimerResource(sTime[0], imgTime);

		strOutput = new String[3];
		strOutput[0] = sTime[0];
		strOutput[1] = "";
		strOutput[2] = "";

		// Goal types not listed leave imgMark unchanged and the current value empty.
		switch(wk.getGoalType())
		{
		case CodeUtils.GOAL_TYPE_CALORIE:
			imgMark.setVisibility(View.VISIBLE);
			imgMark.setBackgroundResource(R.drawable.main_calorie_mark);
			strOutput[1] = sCalorie[0];
			break;
		case CodeUtils.GOAL_TYPE_DISTANCE:
			imgMark.setVisibility(View.VISIBLE);
			imgMark.setBackgroundResource(R.drawable.main_distance_mark);
			strOutput[1] = sDistance[0];
			break;
		case CodeUtils.GOAL_TYPE_TIME:
			imgMark.setVisibility(View.VISIBLE);
			imgMark.setBackgroundResource(R.drawable.main_time_mark);
			strOutput[1] = sTime[0];
			break;
		case CodeUtils.GOAL_TYPE_HEART_RATE:
			imgMark.setVisibility(View.GONE);
			String[] sBpm = wm.getFormatValue(WorkoutManager.WorkoutVal.bpm, wk);
			String[] sMaxbpm = wm.getFormatValue(WorkoutManager.WorkoutVal.maxbpm, wk);
			// In heart-rate mode the first tile shows calories, the current value shows current
			// BPM and the goal text is replaced by maximum BPM.
			strOutput[0] = sCalorie[0];
			strOutput[1] = sBpm[0];
			strOutput[2] = sMaxbpm[0];
			String[] sAvgbpm = wm.getFormatValue(WorkoutManager.WorkoutVal.avgbpm, wk);
			// Current BPM is shown only while the headset reports in-ear; the maximum is always
			// shown.
			lblHeartRateCurrent1.setText(inEar? sBpm[0]:"--");
			lblHeartRateMax1.setText(sMaxbpm[0]);
			break;
		}

		txtNowVal.setText(strOutput[1]);
		// The goal text is replaced only when slot 2 was filled, which only the heart-rate case
		// does.
		if(strOutput[2].length() > 0) txtGoalVal.setText(strOutput[2]);
		txtVal1.setText(strOutput[0]);
		txtVal2.setText(StringUtils.translatePaceFormat(sPace[0]));
		txtVal3.setText(sDistance[0]);
		txtVal4.setText(sSpeed[0]);

		// Heart-rate mode keeps the zone name set in onCreateView as its header instead of a
		// percentage.
		if(wk.getGoalType() != CodeUtils.GOAL_TYPE_HEART_RATE)
		{
			txtHeader.setText(String.valueOf(iPercent) + "%");
		}
		if(progressbarmanager != null)
		{
			// -1 stands for no current BPM reading when the headset is not in the ear.
			int bpm = inEar?wk.getCurrentBPM() : -1;
			progressbarmanager.setNormalPercent(iPercent,bpm );
		}
	}
	
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (action.equals("com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO"))
			{
				// A broadcast without the "InEar" extra counts as out of ear.
				inEar = intent.getBooleanExtra("InEar", false);
				if(imgSync != null){
					imgSync.setImageResource(inEar? R.drawable.device_sync_icon_on :R.drawable.device_sync_icon_off);
				}
			}
		}
	};
}
