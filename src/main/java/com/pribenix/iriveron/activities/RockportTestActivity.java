/*
 * Runs the Rockport test screen: a two-page music/test pager, a live distance display in percent
 * of a mile and in miles, a BPM readout, and a Rockport score saved at the end. onCreateView
 * registers the out-of-ear receiver, hooks this activity to the Rockport goal, builds the pager,
 * may switch the playlist, and registers for total-distance updates once the workout tracker
 * connects. workoutDataChanged turns each distance reading into digit levels on LevelListDrawable
 * image views. saveTestSpecificData uses the last staged heart rate, the workout time and the
 * user's weight, age and gender to compute the score. onDestroy undoes the chart, tracker and
 * receiver registrations.
 */
package com.pribenix.iriveron.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.data.types.RockportTestWorkoutGoal;
import com.pribenix.iriveron.data.types.WorkoutType;
import com.pribenix.iriveron.fragments.MusicFragment;
import com.pribenix.iriveron.fragments.TestFragment;
import com.pribenix.iriveron.models.User;
import com.pribenix.iriveron.utils.ActivityHelper;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.MusicPlayerService;
import com.pribenix.iriveron.utils.OnWorkoutTrackerConnectionListener;
import com.pribenix.iriveron.views.ScrollerAwareViewPager;
import com.pribenix.iriveron.views.SlideToStopView;
import com.pribenix.iriveron.views.StripChartView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 로코포 테스트 입니다
 *
 */
public class RockportTestActivity extends BaseTestActivity
                                implements WorkoutListener,RockportTestWorkoutGoal.OnTestCompletedListener, ViewPager.OnPageChangeListener {

    /**
     * Rockport goal from WorkoutType; it reports completion through onTestComplete and is returned
     * by getWorkoutType.
     */
    private RockportTestWorkoutGoal goal;
    /**
     * Page indexes used by getItem and by onPageSelected as positions in indicators, so indicators
     * must follow this page order.
     */
    private final int MUSIC_PAGE = 0;
    private final int TEST_PAGE = 1;

    private RockportTestPagerAdapter adapter = null;

    private ScrollerAwareViewPager pager;
    private List<View> indicators = null;

    /**
     * lblBpm, imgs and imgMiles are not assigned in this class; imgs is the three-digit percentage
     * display and imgMiles holds two views for the miles digit and the tenths digit.
     */
    public TextView lblBpm;
    public ImageView[] imgs;
    public ImageView[] imgMiles;
    /**
     * Null until the tracker connects, hence the null check in onDestroy.
     */
    public WorkoutTracker _workoutTracker;
    // 테스트 준비단계에서 여러번 호출되지 않게 함
    boolean isStart = true;
    /**
     * Only set from outside this class; connectViews and onDestroy use it only when it is
     * non-null.
     */
    public StripChartView stripChart = null;


    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_test_common);

        // 이어폰 상태 변화를 체크 하기 위해 필요함
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO");
        // Paired with unregisterReceiver in onDestroy; inEar stays false until a broadcast says
        // otherwise.
        registerReceiver(mReceiver, mFilter);

        goal = (RockportTestWorkoutGoal) WorkoutType.getWorkoutType(CodeUtils.WORKOUT_TYPE_ROCKPORT);
        goal.setOnTestCompletedListener(this);

        indicators = new ArrayList<View>();
        indicators.add(findViewById(R.id.img_page1));
        indicators.add(findViewById(R.id.img_page2));

        pager = (ScrollerAwareViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);


        adapter = new RockportTestPagerAdapter(getSupportFragmentManager(), null);
        pager.setAdapter(adapter);
        pager.setCurrentItem(TEST_PAGE);
        // Applies the starting page's selection by hand, so the indicators and scroll id match the
        // test page at once.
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
        if(playType != CodeUtils.PLAY_TYPE_NOMUSIC && playlist != null && !playlist.equals(MusicPlayerService.getSilenceTitle(RockportTestActivity.this))) {
            activityHelper.changeMusicService(playlist);
        }

        addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {

            public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) {
                _workoutTracker = workoutTracker;

                // Listens for total-distance changes, delivered through the main looper so the
                // view updates in workoutDataChanged run on the UI thread.
                _workoutTracker.registerListener(RockportTestActivity.this, getMainLooper(), WorkoutListener.WORKOUT_PARAMETER_TOTAL_DISTANCE);
            }

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if( stripChart != null ) stripChart.unregister();
        if( _workoutTracker != null ) _workoutTracker.unregisterListener(this);

        unregisterReceiver(mReceiver);
    }

	public void onPageSelected(int position) {
		// Change the current position indicator
		for (int i = 0; i < indicators.size(); i++) {
			View v = indicators.get(i);
            // Only the indicator at position is enabled; all others are disabled.
            v.setEnabled(i == position);
		}

		pager.setScrollId(position);

	}

	public void onPageScrollStateChanged(int state) {

	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Shows a number as three digits by setting the level of each view's LevelListDrawable, so
	 * each of the three views must hold a LevelListDrawable. Example: "125" sets levels 1, 2, 5,
	 * and "7" is padded to "007" first. Nothing happens unless img holds exactly three views.
	 */
	private void setPercentResource(String percentage, ImageView[] img) {
        if ( img != null && img.length == 3 ) {

            String sPercent = PribenixOnApplication.lPad(percentage, 3, "0");

            // left pad the percentage to three digits and set the resources 
            for ( int i = 0; i < 3; i++ ) {
                int value = Integer.parseInt(sPercent.substring(i, i + 1));
                LevelListDrawable drawable = (LevelListDrawable) img[i].getDrawable();
                
                // Sets the level only when it differs, which skips redundant setLevel calls.
                if (drawable.getLevel() != value){
                    drawable.setLevel(value);
                }
            }            
        }
    }
    
    /**
     * Splits mileage into its last whole-mile digit and its tenths digit, both truncated. Example:
     * 1.25 gives 1 and 12.5 % 10 = 2.5, so 2; 12.3 gives 2 and 3, so the tens of miles drop out.
     * Nothing happens unless img holds exactly two views.
     */
    private void setMileResource(float mileage, ImageView[] img) {

    	if ( img != null && img.length == 2 ) {
            int mvalue = (int)(mileage % 10);
            LevelListDrawable drawable = (LevelListDrawable) img[0].getDrawable();
            
            if (drawable.getLevel() != mvalue){
                drawable.setLevel(mvalue);
            }
            
        	int dvalue = (int)(mileage * 10 % 10);
            drawable = (LevelListDrawable) img[1].getDrawable();
        	
            if (drawable.getLevel() != dvalue){
                drawable.setLevel(dvalue);
            }
    	}
    }
	
	/**
	 * Computes the Rockport estimate from the weight term, age in whole years, gender (1 for
	 * "male" in any letter case, else 0), elapsed time divided by 60 in float math, and the final
	 * heart rate. Example: weight 70, age 30, male, 900 elapsed, 140 bpm gives 132.853 - 11.8675 -
	 * 11.631 + 6.315 - 48.9735 - 21.91, about 44.79. Returns 0 when staged data is null.
	 */
	private float calculateRockportScore(Workout workout, User user) {

		float rockport_score = 0;

		if (workout.getStagedSensorData() != null) {

			int gender = 1;

			if(user.getGender().equalsIgnoreCase("male")) {
				gender = 1;
			} else {
				gender = 0;
			}

			//extract the heart rate from the last Sensor Data Reading
			int last = workout.getStagedSensorData().size() - 1;
			int heartrate = workout.getStagedSensorData().get(last).getBpm();

			// Truncates to whole years: 400 months is 33.33, so 33.
			int age = (int)(user.getAgeInMonths()/12f);
            /*
    		132.853 -(0.0769 * weight * 2.2046225)
			-(0.3877 * age[yrs]) +
			 (6.3150 * gender{0=female,1=male}) -
			(3.2649 * Time[mins] / 60) -
			(0.1565 * heartrate[bpm])
			*/
            rockport_score = 132.853f  - (0.0769f * user.getWeight() * 2.2046225f)
            							- (0.3877f * age)
            			+ (6.3150f * gender)
            			- (3.2649f * workout.getWorkoutElapsedTime()/60)
            			- (0.1565f * heartrate);

		}
		return rockport_score;
	}

    @Override
    protected void saveTestSpecificData(Workout workout, UserProfile userProfile) {
        // The score is stored on the profile with the current time as its measurement date.
        float rockport_score= calculateRockportScore(workout, userProfile.getUser());
        userProfile.setRockportScore(rockport_score);
        userProfile.setRockportScoreMeasureDate(new Date());
    }

	// from WorkoutListener
	// Indicates more sensor data is available.  Use getCurrent***, getNext***, getPrevious*** methods
	// to retrieve sensor data
	@Override
	public void workoutDataChanged(int flags) {


		// connect the strip chart if we can
		if ( isStart) {
            // Only the first callback tries to connect the chart; a stripChart still null then is
            // not retried, since isStart turns false.
            if( stripChart != null) connectViews();
            isStart = false;
        }

		// Any exception during the update is caught and dropped, so a failure leaves the rest of
		// that refresh undone without ending the callback with an error.
		try {
            if(!activityHelper.getWorkoutTracker().getHealthset().isHealthsetConnected()) {
                onHealthsetNoData();
            } else {
                float mileage = activityHelper.getWorkoutTracker().getCurrentWorkout().getDistanceInMiles();
                // Truncated hundredths of a mile: 1.257 miles gives 125, shown as digits 1, 2, 5
                // on imgs.
                int percent = (int) ( mileage*100 );

                setPercentResource( Integer.toString( percent ), imgs );
                setMileResource( mileage, imgMiles );

                String heartrate = "--";
                // A BPM number appears only while the last broadcast reported the earpiece in the
                // ear; otherwise the label shows "--".
                if( inEar) heartrate =Integer.toString(activityHelper.getWorkoutTracker().getCurrentWorkout().getCurrentBPM());
                lblBpm.setText( heartrate );
                onHealthsetCheckFailed();
            }

		} catch (Exception e) {

        }
	}


    // ////////////////////////////////////////
    // Adapter
    //
    // ////////////////////////////////////////
    public class RockportTestPagerAdapter extends FragmentPagerAdapter {

        /**
         * Matches the two page indexes; getItem throws for any other index.
         */
        public final int SUMMARY_PAGE_COUNT = 2;

        /**
         * The activityHelper argument is not kept; getItem uses the enclosing activity's
         * activityHelper field.
         */
        public RockportTestPagerAdapter(FragmentManager fm, ActivityHelper activityHelper) {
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
                    fragment = TestFragment.newInstance(CodeUtils.WORKOUT_TYPE_ROCKPORT, 0);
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

    protected WorkoutType getWorkoutType() { return goal; }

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

    @Override
    protected void resizePanels(int panelSize) {

    }


    /**
     * Sets the tracker on stripChart from a connection listener, so it is applied when the tracker
     * connection is reported; stripChart must be non-null by then.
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
     * Last in-ear state from the OUTOFEAR_INFO broadcast, read when each BPM label update is made.
     */
    private boolean inEar = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO")){
                // A broadcast without the InEar extra is treated as out of ear.
                inEar = intent.getBooleanExtra("InEar", false);
            }
        }

    };
}
