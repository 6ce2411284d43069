/*
 * Runs a timed walking distance calibration: the user walks a set course, and the distance the
 * sensor reported is compared with the course length for disType. A two-page pager holds a music
 * page and a test page. Elapsed time from the workout tracker is drawn as mm:ss images through
 * workoutDataChanged. The test ends either from the finish button or from the goal through
 * onTestComplete. The button opens a save-or-discard dialog when the ratio is within
 * CALIBRATION_ERROR and a discard-only dialog otherwise. Both paths leave the measured distance in
 * sensorDist, which saveTestSpecificData turns into the profile's walk scale.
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
import com.pribenix.iriveron.data.types.WalkingDistanceCalibrationWorkoutGoal;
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

public class WalkingDistanceCalibrationTestActivity extends BaseTestActivity 
	implements WorkoutListener, WalkingDistanceCalibrationWorkoutGoal.OnTestCompletedListener, ViewPager.OnPageChangeListener
{
	boolean isPaused = false;
	/**
	 * Course selector taken from the launching intent, default 0; it picks the calibration meters
	 * and is also passed to TestFragment.
	 */
	int disType;

	/**
	 * Pager positions; the switch in getItem and the order of the indicators list both depend on
	 * these values.
	 */
	private final int MUSIC_PAGE=0;
	private final int TEST_PAGE=1;
	
	private ScrollerAwareViewPager pager;
	private WalkingDistanceCalibrationPagerAdapter adapter = null;
	
	WalkingDistanceCalibrationWorkoutGoal goal;

	private List<View> indicators = null;
	
	/**
	 * Distance from the last sensor sample read; it stays 0 while no sample has been read, which
	 * makes saveTestSpecificData skip the scale update.
	 */
	int sensorDist = 0;
	
	public ImageView[] imgs;
	public Workout workout;
	public WorkoutTracker _workoutTracker; 
    
	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_test_calibration);
		
		disType = getIntent().getIntExtra("disType", 0);
		
		goal = (WalkingDistanceCalibrationWorkoutGoal)WorkoutType.getWorkoutType(CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION);
		// Registering here lets the goal end the test by calling onTestComplete.
		goal.setOnTestCompletedListener(this);
		
		indicators = new ArrayList<View>();
		indicators.add(findViewById(R.id.img_page1));
		indicators.add(findViewById(R.id.img_page2));
		
		pager = (ScrollerAwareViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);
		// The constructor ignores its second argument; the music page gets the activity's own
		// activityHelper inside getItem.
		adapter = new WalkingDistanceCalibrationPagerAdapter(getSupportFragmentManager(), null);
		pager.setAdapter(adapter);
		
		pager.setCurrentItem(TEST_PAGE);
		// Called directly so the indicators and the pager's scroll id match the test page from the
		// start.
		onPageSelected(TEST_PAGE);
		
		pager.setIsMapView(false);
		
		SlideToStopView _stopWorkoutView = (SlideToStopView) findViewById(R.id.slide_to_stop);
		_stopWorkoutView.setOnSlideCompleteListener(new SlideToStopView.OnSlideCompleteListener() {
			@Override
			public void onSlideComplete(SlideToStopView view) {
			}
		});
		
		UserProfile currentUser = PribenixOnApplication.getInstance().getCurrentProfile();
		String playlist = currentUser.getPlaylist();
		// Music is changed only when the play type is not no-music and the profile has a playlist
		// other than the silence title.
		int type = PribenixOnApplication.getSharedPreferences().getInt("setup_play_type", 0);
		if(type!=CodeUtils.PLAY_TYPE_NOMUSIC){
			if (playlist == null || playlist.equals(MusicPlayerService.getSilenceTitle(this))) {
			} else {
				activityHelper.changeMusicService(playlist);
			}
		}
		
		Button btnFinished = (Button)findViewById(R.id.btn_finished);
		btnFinished.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFinishedButtonClick();
			}
		});
		
		// The tracker arrives through this callback, so registration waits for it; only
		// elapsed-time changes are requested, delivered on the main looper to workoutDataChanged.
		addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {
			@Override
			public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) {
				_workoutTracker = workoutTracker;
				_workoutTracker.registerListener(WalkingDistanceCalibrationTestActivity.this, getMainLooper(),
						 WorkoutListener.WORKOUT_PARAMETER_ELAPSED_TIME);
				
			}
		});

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// _workoutTracker is set only after the connection callback has fired, hence the null
		// check.
		if(_workoutTracker!=null) _workoutTracker.unregisterListener(this);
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
	protected boolean autoStart() {
		return true;
	}
	
	@Override
	protected void resizePanels(int panelSize) {
		
	}
	
	@Override
	public void healthsetConnected(String deviceId) {
		
	}

	@Override
	public void healthsetDisconnected() {
		onHealthsetDisconnected();
	}

	@Override
	public void healthsetCommandFailed() {
		onHealthsetCommandFailed();
	}
	
    public void onFinishedButtonClick() {
    	activityHelper.getWorkoutTracker().pauseWorkout();
	    
	    // With no staged data, sensorDist keeps its earlier value, which is 0 unless it was set
	    // before.
	    if (activityHelper.getWorkoutTracker().getCurrentWorkout().getStagedSensorData() != null) {
	    	List<SensorData> sensorDataList = activityHelper.getWorkoutTracker().getCurrentWorkout().getStagedSensorData();
	    	// The last staged sample's distance is taken as the walked distance.
	    	SensorData sensorData = sensorDataList.get(sensorDataList.size() - 1);
	    	sensorDist = sensorData.getDist();
	    }

		// Ratio of measured to expected distance: 1.0 means the sensor matched the course exactly,
		// and a deviation beyond CALIBRATION_ERROR in either direction rejects the test.
		float dist = sensorDist / CodeUtils.getCalibrationMeters(disType);
		if (Math.abs(dist - 1.0f) > CALIBRATION_ERROR) {
			// Skips this while a dialog is already showing, so repeated taps do not stack dialogs.
			if(dialog == null || !dialog.isShowing()) {
				activityHelper.getWorkoutTracker().pauseWorkout();
				
				dialog = new AlertDialog.Builder(this)
		        .setTitle(R.string.confirm_txt)
		        .setMessage(R.string.confirm_error_calibration_message)
		        
		        .setNegativeButton(R.string.ok, 
		        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
	            		// Rejected test: the workout, the music and the speech listener are
	            		// stopped. The workout record is then deleted and cleared on a background
	            		// thread, and the activity finishes with RESULT_CANCELED without waiting
	            		// for that thread.
	            		activityHelper.getWorkoutTracker().stopWorkout();
	            		activityHelper.stopMusicService();
	            		activityHelper.getWorkoutTracker().unregisterListener(speechListener);
		            	dialog.dismiss();	            	
		            	Thread deleteWorkoutThread = new Thread(new Runnable() {
							@Override
							public void run() {
								PribenixOnApplication app = PribenixOnApplication.getInstance();		
								app.getDatabaseHelper().deleteWorkout(activityHelper.getWorkoutTracker().getCurrentWorkout());
								activityHelper.getWorkoutTracker().clearWorkout();
							}
						});
						deleteWorkoutThread.start();
						setResult(RESULT_CANCELED);
				    	finish();
	            	}
		        })
		         .show();
			}
	    } else {
			if(dialog == null || !dialog.isShowing()) {
				activityHelper.getWorkoutTracker().pauseWorkout();
				
				dialog = new AlertDialog.Builder(this)
		        .setTitle(R.string.confirm_txt)
		        .setMessage(R.string.confirm_stop_calibration_message)
		        
		        .setPositiveButton(R.string.save, 
		        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		            	// Saving goes through the base class testComplete.
		            	testComplete();
	            	}
		        })
				.setNegativeButton(R.string.dont_save, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						//Not saved, not recording, Music pause
						activityHelper.getWorkoutTracker().stopWorkout();
		            	activityHelper.stopMusicService();
		            	activityHelper.getWorkoutTracker().unregisterListener(speechListener);
						dialog.dismiss();

						
						Thread deleteWorkoutThread = new Thread(new Runnable() {
							@Override
							public void run() {
								PribenixOnApplication app = PribenixOnApplication.getInstance();		
								app.getDatabaseHelper().deleteWorkout(activityHelper.getWorkoutTracker().getCurrentWorkout());
								activityHelper.getWorkoutTracker().clearWorkout();
							}
						});
						deleteWorkoutThread.start();
						setResult(RESULT_CANCELED);
				    	finish();
					}
		        })
		         .show();
			}
	    }
	}
	

	@Override
	public void workoutDataChanged(int eventMask) {
		int mmss=0;
		try{
			// A disconnected health set shows the no-data state and skips the time update; an
			// exception from this check is swallowed, so the time is still drawn.
			boolean connected = activityHelper.getWorkoutTracker().getHealthset().isHealthsetConnected();
			if (!connected) {
				onHealthsetNoData();
				return;
			}
			else {
				onHealthsetCheckFailed();
			}
		}catch(Exception e){
			
		}
		// Elapsed seconds, converted to mm:ss before being drawn into imgs.
		mmss = activityHelper.getWorkoutTracker().getCurrentWorkout().getWorkoutElapsedTime();
		setMMSSResource(WorkoutUtils.changeSecondsToTimeMmss(mmss), imgs);
	}
	
	@Override
	protected WorkoutType getWorkoutType() {
		return goal;
	}

	@Override
	protected void saveTestSpecificData(Workout workout, UserProfile userProfile) {
		// Auto calibration using last Distance
		if (sensorDist > 0) {
			// The walk scale is expected over measured distance, the inverse of the ratio checked
			// in onFinishedButtonClick.
			userProfile.setWalkScale(CodeUtils.getCalibrationMeters(disType) / sensorDist);
		}
	}

	@Override
	public void onTestComplete() {
		// Ended by the goal, not the finish button: the distance is the last staged sample's.
		SensorData sensorData = activityHelper.getWorkoutTracker().getCurrentWorkout().getLastSenesorData();
		// A null sample leaves sensorDist as it was before testComplete runs.
		if (sensorData != null) sensorDist = sensorData.getDist();
		testComplete();
	}
	
	/**
	 * Two fixed pages; any index other than MUSIC_PAGE or TEST_PAGE throws
	 * IllegalArgumentException.
	 */
	public class WalkingDistanceCalibrationPagerAdapter extends FragmentPagerAdapter {
		public final int SUMMARY_PAGE_COUNT = 2;
		
		public WalkingDistanceCalibrationPagerAdapter(FragmentManager fm, ActivityHelper activityHelper) {
			super(fm);
		}

		@Override
		public int getCount() {
			return SUMMARY_PAGE_COUNT;
		}
		
			@Override
			public Fragment getItem(int pageIndex) {
				switch(pageIndex) {
				case MUSIC_PAGE:
					return MusicFragment.newInstance(activityHelper);
					
				case TEST_PAGE:
					return TestFragment.newInstance(CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION,disType);
					
				default:
					throw new IllegalArgumentException();
				}
			}
	}

	//ViewPager Listener
	@Override
	public void onPageSelected(int selected) {
		// Enables only the indicator at the selected position and tells the pager which page is
		// showing.
		for (int i=0; i < indicators.size(); i++) {
			View v = indicators.get(i);
			v.setEnabled(i == selected);
		};
		pager.setScrollId(selected);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

}
