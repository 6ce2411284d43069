/*
 * Runs the resting heart rate test screen: a two-page pager holding a music page and a test page,
 * a live countdown, a BPM readout, and the score saved at the end. onCreateView sets everything
 * up: it registers the out-of-ear receiver, hooks this activity to the resting-HR goal, builds the
 * pager, may switch the music playlist, and registers for elapsed-time updates once the workout
 * tracker connects. Each workoutDataChanged call then refreshes the countdown and BPM, and inEar,
 * which the receiver sets, decides whether a number or "--" is shown. onDestroy releases the
 * chart, tracker listener and receiver registrations.
 */
package com.pribenix.iriveron.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.data.types.RestingHRTestWorkoutGoal;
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
import com.pribenix.iriveron.views.StripChartView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 안정 심박수 측정 이벤트 입니다
 *
 */
public class RestingHeartrateTestActivity extends BaseTestActivity
                                implements WorkoutListener,RestingHRTestWorkoutGoal.OnTestCompletedListener, ViewPager.OnPageChangeListener {
    
    /**
     * Resting-HR goal taken from WorkoutType; it calls back onTestComplete when the test ends, and
     * getWorkoutType returns it to the base class.
     */
    private RestingHRTestWorkoutGoal goal;
    /**
     * Page indexes shared by the adapter's getItem and by onPageSelected, which also uses them as
     * positions in indicators, so indicators must list its views in this same page order.
     */
    private final int MUSIC_PAGE = 0;
    private final int TEST_PAGE = 1;
    
    private RestingHeartrateTestPagerAdapter adapter = null;
    
    private ScrollerAwareViewPager pager;
    /**
     * One indicator view per adapter page, in page order.
     */
    private List<View> indicators = null;
    
    /**
     * lblBpm and imgs are not assigned in this class; they must be set before workoutDataChanged
     * runs with a connected healthset.
     */
    public TextView lblBpm;
    public ImageView[] imgs;
    
    /**
     * Null until the tracker connects, which is why onDestroy checks it before unregistering.
     */
    public WorkoutTracker _workoutTracker;
 // 테스트 준비단계에서 여러번 호출되지 않게 함
    boolean isStart = true;
    /**
     * Holds the seconds remaining (120 minus elapsed), not the elapsed time.
     */
    public int elapsedTime = 0;
    /**
     * Only set from outside this class; connectViews and onDestroy act on it only when it is
     * non-null.
     */
    public StripChartView stripChart = null;


    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_test_common);

        // 이어폰 상태 변화를 체크 하기 위해 필요함
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO");
        // Paired with unregisterReceiver in onDestroy; until the first broadcast arrives, inEar
        // stays false and the BPM label shows "--".
        registerReceiver(mReceiver, mFilter);

        goal = (RestingHRTestWorkoutGoal) WorkoutType.getWorkoutType(CodeUtils.WORKOUT_TYPE_RESTING_HR);
        goal.setOnTestCompletedListener(this);

        indicators = new ArrayList<View>();
        indicators.add(findViewById(R.id.img_page1));
        indicators.add(findViewById(R.id.img_page2));

        pager = (ScrollerAwareViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);


        adapter = new RestingHeartrateTestPagerAdapter(getSupportFragmentManager(), null);
        pager.setAdapter(adapter);
        pager.setCurrentItem(TEST_PAGE);
        // Runs the selection logic by hand for the starting page, so the indicators and the
        // pager's scroll id match the test page from the start.
        onPageSelected(TEST_PAGE);

        pager.setIsMapView(false);
        
        SlideToStopView slider = (SlideToStopView) findViewById(R.id.slide_to_stop);
        slider.setOnSlideCompleteListener(new SlideToStopView.OnSlideCompleteListener() {
            public void onSlideComplete(SlideToStopView slideView) {
            }
        });
        
        // switch to the profile's playlist unless play type 2 is set or the playlist is the silence track
        int playType = PribenixOnApplication.getSharedPreferences().getInt("setup_play_type", 0);
        String playlist = PribenixOnApplication.getInstance().getCurrentProfile().getPlaylist();
        if(playType != CodeUtils.PLAY_TYPE_NOMUSIC && playlist != null && !playlist.equals(MusicPlayerService.getSilenceTitle(RestingHeartrateTestActivity.this))) {
            activityHelper.changeMusicService(playlist);
        }

        addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {

            public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) {
                _workoutTracker = workoutTracker;

                // Callbacks are delivered through the main looper, so workoutDataChanged can
                // update views directly.
                _workoutTracker.registerListener(RestingHeartrateTestActivity.this, getMainLooper(), WorkoutListener.WORKOUT_PARAMETER_ELAPSED_TIME);
            }

        });

    }

    @Override
    protected void onDestroy() {
        // Each registration made in onCreateView or its tracker callback is undone here;
        // unregisterReceiver expects the receiver registered in onCreateView.
        super.onDestroy();

        if( stripChart != null ) stripChart.unregister();
        if( _workoutTracker != null ) _workoutTracker.unregisterListener(this);

        unregisterReceiver(mReceiver);

    }
    
	public void onPageSelected(int position) {
		// Change the current position indicator
		for (int i = 0; i < indicators.size(); i++) {
			View v = indicators.get(i);
            // Enables only the indicator whose index equals position; position 1 enables the
            // second view and disables the first.
            v.setEnabled(i == position);
		}
		
		pager.setScrollId(position);
		
	}

	public void onPageScrollStateChanged(int state) {
		
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	/**
	 * Returns the lowest 5-sample moving average of the staged BPM readings and also stores it as
	 * the workout score. total is a rolling window sum: each sample is added, and from i = 4 on
	 * the truncated average is compared before the window's oldest sample is removed. Example:
	 * 70,72,68,66,64,62 gives 340/5 = 68 at i=4, then 70 leaves and 62 enters for 332/5 = 66.4,
	 * truncated to 66, so the result is 66. Fewer than five samples gives 0 and a score of 0; null
	 * staged data returns 0 and leaves the score alone.
	 */
	private int calculateRestingHeartrate(Workout workout) {
		int heartrate = 0;

		if (workout.getStagedSensorData() != null) {
			int total = 0;
			for (int i = 0; i < workout.getStagedSensorData().size(); i++) {
				int bpm = workout.getStagedSensorData().get(i).getBpm();
				total = total + bpm;
				
				if (i>=4) {
					int average = (int)(total/5f);
					Log.v(RestingHeartrateTestActivity.class.getSimpleName(), "Averages ["+heartrate+","+average+"]");
					// 0 means no average yet, so the first window always sets heartrate; an
					// average of exactly 0 leaves it unset for the next window to replace.
					if (heartrate == 0 ) {
						heartrate=average;
					} else {
					    heartrate = Math.min(heartrate, average);
					}
					// Removes sample i-4 so the sum holds samples i-3 through i before the next
					// one is added.
					total = total - workout.getStagedSensorData().get(i-4).getBpm();
				}
			}

			workout.setScore(heartrate);
		}

		return heartrate;
	}

    @Override
    protected void saveTestSpecificData(Workout workout, UserProfile userProfile) {
    	// The same value is stored on the profile, with the current time as its measurement date.
    	int heartrate = calculateRestingHeartrate(workout);
        userProfile.setRestingHeartrate(heartrate);
        userProfile.setRestingHeartrateMeasureDate(new Date());
    }

	// from WorkoutListener
	// Indicates more sensor data is available.  Use getCurrent***, getNext***, getPrevious*** methods
	// to retrieve sensor data
	@Override
	public void workoutDataChanged(int flags) {

        // connect the strip chart if we can
        if ( isStart) {
            // Only the first callback tries this; if stripChart is still null then, the chart is
            // never connected later because isStart is already false.
            if( stripChart != null) connectViews();
            isStart = false;
        }

		// activityHelper comes from the base class, and every tracker lookup below goes through
		// it.
		if (activityHelper == null) return;
        if(!activityHelper.getWorkoutTracker().getHealthset().isHealthsetConnected()) {
            onHealthsetNoData();
        } else {
            // remaining time of the 120 second test
            elapsedTime = 120 - activityHelper.getWorkoutTracker().getCurrentWorkout().getWorkoutElapsedTime();
            // Example: 45 seconds elapsed leaves 75, which changeSecondsToTimeMmss formats for the
            // imgs digit views.
            setMMSSResource(WorkoutUtils.changeSecondsToTimeMmss( elapsedTime ), imgs);

            String heartrate = "--";
            // A BPM number appears only while the receiver last reported the earpiece in the ear.
            if( inEar) heartrate =Integer.toString(activityHelper.getWorkoutTracker().getCurrentWorkout().getCurrentBPM());
            lblBpm.setText( heartrate );
            onHealthsetCheckFailed();
        }


	};
    
    
    // ////////////////////////////////////////
    // Adapter
    //
    // ////////////////////////////////////////
    public class RestingHeartrateTestPagerAdapter extends FragmentPagerAdapter {

	    /**
	     * Covers page indexes 0 and 1 only; getItem throws for any other index.
	     */
	    public final int SUMMARY_PAGE_COUNT = 2;
	    
	    /**
	     * The activityHelper argument is not stored; getItem reads the enclosing activity's
	     * activityHelper field instead.
	     */
	    public RestingHeartrateTestPagerAdapter(FragmentManager fm, ActivityHelper activityHelper) {
	        super(fm);
	    }
	    
	    @Override
	    public int getCount() {
	    	return SUMMARY_PAGE_COUNT;
	    }
	
	    @Override
	    public Fragment getItem(int index) {
	        Fragment fragment = null;
	
	        switch (index) {
	            case MUSIC_PAGE:
	                fragment = MusicFragment.newInstance(activityHelper);
	                break;
	
	            case TEST_PAGE:
	                fragment = TestFragment.newInstance(CodeUtils.WORKOUT_TYPE_RESTING_HR, 0);
	            	break;

	            default:
	                throw new IllegalArgumentException();
	        }
	
	        return fragment;
	    }  
    }

    /******************************************************************************
	 *
     * Goal fires this when the test has ended
     *
     ******************************************************************************/
    @Override
    public void onTestComplete() {
    	testComplete();
    }
    
    @Override
    protected WorkoutType getWorkoutType() {
        return goal;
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

    // Called when a health set command failed.
    @Override
    public void healthsetCommandFailed() {
        onHealthsetCommandFailed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the tracker on stripChart through a connection listener, so it is applied when the
     * tracker connection is reported; stripChart must be non-null at that time.
     */
    private void connectViews() {

        //싱글 스트립 차트 하나

        addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {

            public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) {
                stripChart.setWorkoutTracker(workoutTracker);
            }

        });

    }

    /**
     * Last in-ear state from the OUTOFEAR_INFO broadcast; workoutDataChanged reads it to pick
     * between a BPM number and "--".
     */
    private boolean inEar = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO")){
                // A broadcast without the InEar extra counts as out of ear.
                inEar = intent.getBooleanExtra("InEar", false);
            }
        }

    };


}
