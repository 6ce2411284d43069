/*
 * Runs a running-distance calibration test and turns the distance the sensor reports into a run
 * scale for the user profile. onCreateView wires the calibration goal, a two-page pager (music and
 * test), optional music playback and the finish button, and registers for elapsed-time updates
 * once the workout tracker connects. The test ends either through the finish button, which checks
 * the measured distance against the reference distance and asks to save or discard, or through the
 * goal's onTestComplete callback. Both ends write sensorDist, which saveTestSpecificData later
 * divides into the reference distance.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.SensorData;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.data.types.RunningDistanceCalibrationWorkoutGoal;
import com.pribenix.iriveron.data.types.WorkoutType;
import com.pribenix.iriveron.fragments.MusicFragment;
import com.pribenix.iriveron.fragments.TestFragment;
import com.pribenix.iriveron.utils.ActivityHelper;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.MusicPlayerService;
import com.pribenix.iriveron.utils.OnWorkoutTrackerConnectionListener;
import com.pribenix.iriveron.utils.WorkoutUtils;
import com.pribenix.iriveron.views.ScrollerAwareViewPager;
import com.pribenix.iriveron.views.SlideToStopView;

import java.util.ArrayList;
import java.util.List;

public class RunningDistanceCalibrationTestActivity extends BaseTestActivity implements WorkoutListener,
		RunningDistanceCalibrationWorkoutGoal.OnTestCompletedListener, ViewPager.OnPageChangeListener{
	
	/**
	 * Stays null until the tracker-connection callback runs, which is why onDestroy checks it
	 * before unregistering.
	 */
	public WorkoutTracker _workoutTracker;
	/**
	 * Read from the "disType" intent extra, defaulting to 0; it selects the reference distance
	 * through CodeUtils.getCalibrationMeters and is also passed to the TestFragment.
	 */
	int disType;
	boolean isPaused = false;
	
	//viewpager
	private final int MUSIC_PAGE = 0;
	/**
	 * The page indices must match the cases in the adapter's getItem and the order of the
	 * indicators list.
	 */
	private final int TEST_PAGE = 1;
	private ScrollerAwareViewPager pager;
	private RunningDistanceCalibrationPagerAdapter adapter = null;
	/**
	 * Indicator i belongs to page i; onPageSelected enables only the one for the current page.
	 */
	private List<View> indicators = null;
	
	/** The goal for this test. */
	RunningDistanceCalibrationWorkoutGoal goal;
	public ImageView[] imgs;
	
	/**
	 * Stays 0 until a finish path reads a sensor sample; while it is 0, saveTestSpecificData
	 * leaves the run scale unchanged.
	 */
	int sensorDist = 0;
	public Workout workout;
	
	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_test_calibration);
		
		disType = getIntent().getIntExtra("disType", 0);
		// The cast relies on this workout-type code yielding a
		// RunningDistanceCalibrationWorkoutGoal; registering this activity lets the goal end the
		// test through onTestComplete.
		goal = (RunningDistanceCalibrationWorkoutGoal) WorkoutType.getWorkoutType(CodeUtils.WORKOUT_TYPE_RUNNING_DISTANCE_CALIBRATION);
		goal.setOnTestCompletedListener(this);
		
		indicators = new ArrayList<View>();
		indicators.add(findViewById(R.id.img_page1));
		indicators.add(findViewById(R.id.img_page2));
		pager = (ScrollerAwareViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);
		
		adapter = new RunningDistanceCalibrationPagerAdapter(getSupportFragmentManager(), null);
		pager.setAdapter(adapter);
		pager.setCurrentItem(TEST_PAGE);
		// Called directly so the indicators and the pager's scroll id match the starting test
		// page.
		this.onPageSelected(TEST_PAGE);
		pager.setIsMapView(false);
		
		
		SlideToStopView slider = (SlideToStopView) findViewById(R.id.slide_to_stop);
		slider.setOnSlideCompleteListener(new SlideToStopView.OnSlideCompleteListener() {
			@Override
			public void onSlideComplete(SlideToStopView view) {
			}
		});
		
		
		String playList = PribenixOnApplication.getInstance().getCurrentProfile().getPlaylist();
		// Music starts only when the play type is not no-music, a playlist is set and that
		// playlist is not the silence title.
		if( PribenixOnApplication.getSharedPreferences().getInt("setup_play_type", 0)!=CodeUtils.PLAY_TYPE_NOMUSIC && playList!=null
				&& !playList.equals(MusicPlayerService.getSilenceTitle(RunningDistanceCalibrationTestActivity.this)) ){
			activityHelper.changeMusicService(playList);
		}
		
		Button btnFinished = (Button) findViewById(R.id.btn_finished);
		btnFinished.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFinishedButtonClick();
			}
		});
		
		
		// Listener registration waits for the tracker connection because the tracker is not yet
		// available during onCreateView.
		addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {
			@Override
			public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) {
				_workoutTracker = workoutTracker;
				_workoutTracker.registerListener(RunningDistanceCalibrationTestActivity.this, RunningDistanceCalibrationTestActivity.this.getMainLooper(), WorkoutListener.WORKOUT_PARAMETER_ELAPSED_TIME);
			}
		});
		
	};
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(_workoutTracker != null)
		{
			// Unregisters only if the connection callback has run and stored the tracker.
			_workoutTracker.unregisterListener(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	} 
	
	@Override
	protected void resizePanels(int panelSize) {
	}
	
	@Override
	protected boolean autoStart() {
		return true;
	}
	
	@Override
	public void workoutDataChanged(int mask) {
		// Exceptions from the health set check are swallowed, so the time display below still
		// refreshes.
		try{
			if(!activityHelper.getWorkoutTracker().getHealthset().isHealthsetConnected()) {
				onHealthsetNoData();
				return;
			} else {
				onHealthsetCheckFailed();
			}
		}catch(Exception ex){
		}								
		
		// The mask is ignored; every callback reformats the workout's total elapsed seconds as
		// minutes and seconds into the image digits.
		int elapsedTime = activityHelper.getWorkoutTracker().getCurrentWorkout().getWorkoutElapsedTime();
		setMMSSResource(WorkoutUtils.changeSecondsToTimeMmss(elapsedTime), imgs); 	
	}
	
	public void healthsetConnected(String btDeviceAddr) {
	}

	public void healthsetDisconnected() {
		onHealthsetDisconnected();
	}
	
	public void healthsetCommandFailed(){
		onHealthsetCommandFailed();
	}

	@Override
	protected WorkoutType getWorkoutType() {
		return goal;
	}

	public void onFinishedButtonClick() {
		// Pausing first stops the workout while the user decides in the dialog.
		activityHelper.getWorkoutTracker().pauseWorkout();
		
		// The measured distance comes from the last staged sample; if the list is null or empty,
		// sensorDist keeps its earlier value.
		if(activityHelper.getWorkoutTracker().getCurrentWorkout().getStagedSensorData() != null) {
			List<SensorData> sensorDatas = activityHelper.getWorkoutTracker().getCurrentWorkout().getStagedSensorData();
			if (!sensorDatas.isEmpty()) {
				SensorData sensorData = sensorDatas.get(sensorDatas.size()-1);
				sensorDist = sensorData.getDist();
			}
		}
		
		// Compares the absolute value of measured distance divided by reference distance minus one
		// against CALIBRATION_ERROR; beyond that tolerance, discarding is the only choice offered.
		if(Math.abs(sensorDist/CodeUtils.getCalibrationMeters(disType)-1)>CALIBRATION_ERROR){
			// A new dialog is built only when none is showing, so repeated taps do not stack
			// dialogs.
			if (dialog == null || dialog.isShowing()==false) {
				activityHelper.getWorkoutTracker().pauseWorkout();
	            dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.confirm_txt)
	            .setMessage(R.string.confirm_error_calibration_message)
	            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int which){
	                  // Discarding stops the workout and music, drops the speech listener, deletes
	                  // the stored workout and returns RESULT_CANCELED.
	                  activityHelper.getWorkoutTracker().stopWorkout();
	        		  activityHelper.stopMusicService();
	        		  activityHelper.getWorkoutTracker().unregisterListener(speechListener);
	        		  dialog.dismiss();
	        		  // Deletion and clearing run on a background thread while the activity
	        		  // finishes; the thread reads the current workout from the tracker when it
	        		  // runs.
	        		  new Thread(new Runnable() {
	        			    @Override
	        			    public void run() {
	        			    	PribenixOnApplication.getInstance().getDatabaseHelper().deleteWorkout(activityHelper.getWorkoutTracker().getCurrentWorkout());
	        			    	activityHelper.getWorkoutTracker().clearWorkout();
	        			    }
	        		  }).start();
	        		  setResult(RESULT_CANCELED);
	        		  finish();
	                }
	            }).show();
	        }
		}else{
			// Within tolerance, the user chooses between saving through testComplete and the same
			// discard steps as above.
			if (dialog == null || dialog.isShowing()==false) {
				activityHelper.getWorkoutTracker().pauseWorkout();
				dialog = new AlertDialog.Builder(this)
		                    .setTitle(R.string.confirm_txt)
		                    .setMessage(R.string.confirm_stop_calibration_message)
		                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                            	// Saving uses the same testComplete path that
		                            	// onTestComplete reaches when the goal ends the test.
		                            	testComplete();
		                            }
		                    })
		                    .setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                            	activityHelper.getWorkoutTracker().stopWorkout();
		                            	activityHelper.stopMusicService();
		                            	activityHelper.getWorkoutTracker().unregisterListener(speechListener);
		                            	dialog.dismiss();
		                            	new Thread(new Runnable() {
		                        			    @Override
		                        			    public void run() {
		                        			    	PribenixOnApplication.getInstance().getDatabaseHelper().deleteWorkout(activityHelper.getWorkoutTracker().getCurrentWorkout());
		                        			    	activityHelper.getWorkoutTracker().clearWorkout();
		                        			    }
		                        		  }).start();
		                            	setResult(RESULT_CANCELED);
		                            	finish();
		                            }
		                    })
		                    .show();
			}
		}
	}
	
	@Override
	public void onTestComplete() {
		// Ended by the goal, not the finish button: the distance is the last staged sample's.
		SensorData sensorData = activityHelper.getWorkoutTracker().getCurrentWorkout().getLastSenesorData();
		// A null sample leaves sensorDist at whatever the finish button or its initial value set.
		if (sensorData != null) sensorDist = sensorData.getDist();
		testComplete();
	}
	
	
	/**
     * Handles rendering of pages in the calibration test view.
     */
    public class RunningDistanceCalibrationPagerAdapter extends FragmentPagerAdapter {
        
        /** The number of pages in this view. */
        public final int SUMMARY_PAGE_COUNT = 2;

        /**
         * Constructor.
         *
         * @param fm the fragment manager
         * @param activityHelper the activity helper
         */
        public RunningDistanceCalibrationPagerAdapter(FragmentManager fm, ActivityHelper activityHelper) {
            // Only the fragment manager is used; the activityHelper argument is not stored, so
            // getItem uses the enclosing activity's own activityHelper field.
            super(fm);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // Two pages, matching MUSIC_PAGE and TEST_PAGE.
            return SUMMARY_PAGE_COUNT;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Fragment getItem(int pageIndex) {
        	Fragment rFrag = null;
                // Page 0 is the music fragment and page 1 the calibration test fragment for
                // disType; any other index throws IllegalArgumentException.
                switch (pageIndex) {
                case MUSIC_PAGE:
                	rFrag = MusicFragment.newInstance(activityHelper);        		
                	break;
                
                case TEST_PAGE:
                	rFrag = TestFragment.newInstance(CodeUtils.WORKOUT_TYPE_RUNNING_DISTANCE_CALIBRATION,disType);
                	break;
                
                default:
                	throw new IllegalArgumentException();
                }
        	
            return rFrag;
        }
    }
	
    
    public void onPageSelected(int index) {
		 for(int i=0;i<indicators.size();i++){
			View v = indicators.get(i);
			// Enables only the indicator whose index equals the selected page.
			v.setEnabled(i==index);
		}
		 // Tells the pager which page is current through setScrollId.
		 pager.setScrollId(index);
	}
	public void onPageScrolled(int position, float positionOffset,  int positionOffsetPixels) {}
	public void onPageScrollStateChanged(int state) {}
	
	@Override
	protected void saveTestSpecificData(Workout workout, UserProfile up) {
		// Run scale is the reference distance divided by the measured distance; the guard skips
		// the update when nothing was measured and avoids dividing by zero.
		if (sensorDist > 0)
			up.setRunScale(CodeUtils.getCalibrationMeters(disType)/sensorDist);
    }
	
}
