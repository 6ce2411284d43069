/*
 * Runs the quick-fit test screen: a two-page pager holding a music page and the test page, plus a
 * countdown driven by elapsed-time updates from the workout tracker. setChildrenWorkoutTracker
 * registers this activity for those updates once the tracker connects, and workoutDataChanged
 * moves elapsedStatus through three phases. Phase 0 counts down 30 seconds of workout time, and
 * phase 1 hides the timer and waits for a tap on the finished-squats panel. Phase 2 counts down 60
 * seconds from a baseline taken at its first update, then calls testComplete. Each phase change
 * unregisters the listener and registers it again through a new connection listener.
 */
package com.pribenix.iriveron.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.data.types.QuickfitTestWorkoutGoal;
import com.pribenix.iriveron.data.types.WorkoutType;
import com.pribenix.iriveron.fragments.MusicFragment;
import com.pribenix.iriveron.fragments.TestFragment;
import com.pribenix.iriveron.utils.ActivityHelper;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.OnWorkoutTrackerConnectionListener;
import com.pribenix.iriveron.utils.WorkoutUtils;
import com.pribenix.iriveron.views.ScrollerAwareViewPager;
import com.pribenix.iriveron.views.SlideToStopView;
import com.pribenix.iriveron.views.StripChartView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QuickfitTestActivity extends BaseTestActivity implements WorkoutListener, ViewPager.OnPageChangeListener	{

	private QuickfitTestWorkoutGoal goal;

    /**
     * Pager positions; the adapter's getItem maps these two indexes to fragments.
     */
    private final int MUSIC_PAGE = 0;
    private final int TEST_PAGE = 1;

    private ScrollerAwareViewPager pager;
    
    public WorkoutTracker _workoutTracker;
    public Workout workout;
    /**
     * Workout elapsed time seen at the first phase-2 update; 0 means it has not been captured yet,
     * and onCreateView resets it.
     */
    public int originalElapsedTime = 0;
    public int elapsedTime = 0;
    /**
     * Test phase: 0 is the first countdown, 1 is waiting for the squats tap, 2 is the second
     * countdown.
     */
    public int elapsedStatus = 0;
    /**
     * Stays true until the first workout update, which is when the strip chart, if there is one,
     * gets connected.
     */
    boolean isStart = true;
    public LinearLayout layoutTime;
    public LinearLayout layoutFinishedSquats;		
    public TextView lblBpm;
    public ImageView[] imgs;  

    
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
    	setContentView(R.layout.activity_test_common);
    	
    	this.elapsedStatus = 0;
    	this.elapsedTime = 0;
    	this.originalElapsedTime = 0;

    	// Registers for elapsed-time updates once the tracker connects; workout and
    	// _workoutTracker stay null until then.
    	setChildrenWorkoutTracker();
    	goal = (QuickfitTestWorkoutGoal) WorkoutType.getWorkoutType(CodeUtils.WORKOUT_TYPE_QUICK_FIT);
    	
        indicators = new ArrayList<View>();
        indicators.add(findViewById(R.id.img_page1));
        indicators.add(findViewById(R.id.img_page2));
        
        pager = (ScrollerAwareViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);
        adapter = new QuickfitTestPagerAdapter(getSupportFragmentManager(), null);
        pager.setAdapter(adapter);
        pager.setCurrentItem(TEST_PAGE);
        // Called directly so the page indicators and the pager's scroll id match the test page
        // from the start.
        onPageSelected(TEST_PAGE);
        pager.setIsMapView(false);
        
        SlideToStopView slider = (SlideToStopView)findViewById(R.id.slide_to_stop);      
        slider.setOnSlideCompleteListener(
        	new SlideToStopView.OnSlideCompleteListener() 
        	{              
        		@Override
        		public void onSlideComplete(SlideToStopView view) 
        		{
        		}          
        	}
        ); 
    }
    
    
    @Override
	protected void onResume()
    {
    	super.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Both unregister calls stop further callbacks into the destroyed activity; each is
    	// guarded because the chart or the tracker may never have been set.
    	if(stripChart != null)
		stripChart.unregister();
    	
    	if(_workoutTracker != null)
		_workoutTracker.unregisterListener(this);
    }
    
    private List<View> indicators = null;
    private QuickfitTestPagerAdapter adapter = null;
    @Override
    protected void onPause()
    {
    	 super.onPause();
    }

    @Override
    protected WorkoutType getWorkoutType() {
        return goal;
    }
    
    @Override
    protected void saveTestSpecificData(Workout workout, UserProfile user) {
        // The score and its measurement date are stored together on the user profile.
        user.setQuickfitScore(calculateQuickfitScore(workout));
        user.setQuickfitScoreMeasureDate(new Date());
    }

    @Override
    protected void resizePanels(int percent) {
        
    }

    public class QuickfitTestPagerAdapter extends FragmentPagerAdapter {

        public final int SUMMARY_PAGE_COUNT = 2;
        
        public QuickfitTestPagerAdapter(FragmentManager fm, ActivityHelper activityHelper) {
            super(fm);
        }

        @Override
        public int getCount() {
            return SUMMARY_PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int pageIndex) {
            Fragment frag = null;

            // Any index other than the two page constants throws; getCount keeps the pager at 0
            // and 1. The music page gets the enclosing activity's activityHelper.
            switch (pageIndex) {
                case MUSIC_PAGE:
                    frag = MusicFragment.newInstance(activityHelper); 
                    break;
                case TEST_PAGE:
                    frag = TestFragment.newInstance(CodeUtils.WORKOUT_TYPE_QUICK_FIT, 0);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return frag;
        }
    
    }

    public StripChartView stripChart = null;
    
    @Override
    public void onPageScrollStateChanged(int state) {
        
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int checkedPosition) {
        // Only the indicator at the selected position is enabled; all the others are disabled.
        for (int i = 0; i < indicators.size(); i++) {
            View indicator = indicators.get(i);
            indicator.setEnabled(i == checkedPosition);
        }
        pager.setScrollId(checkedPosition);
    }

    @Override
    public void workoutDataChanged(int updateType) 
    {
    	if(isStart)
    	{
    		if(stripChart != null)
		connectViews();
    		isStart=false;
    	}
    	// Without health-set data no phase advances; onHealthsetNoData handles that state instead.
    	if (!this.activityHelper.getWorkoutTracker().getHealthset().isHealthsetConnected()) 
    	{
            onHealthsetNoData();
                	
        }
    	else
        {
    		// phase 0: 30 second countdown, phase 2: 60 second countdown after the squats
    		if(this.elapsedStatus == 0)
            {  
            	if(this.workout != null)
                {

                	this.elapsedTime = this.workout.getWorkoutElapsedTime();
                	// Remaining time is 30 minus the workout's elapsed seconds, so 12 seconds
                	// elapsed shows 18 remaining.
                	setMMSSResource(WorkoutUtils.changeSecondsToTimeMmss(30-this.elapsedTime), imgs);
                }
                // Compares the last elapsed time read, so phase 1 starts on the first update at or
                // beyond 30 seconds.
                if(this.elapsedTime >= 30)
                {
                	moveToPhase2();            	
                }
            }
            else if(this.elapsedStatus == 2)
            {
            	if(this.originalElapsedTime == 0)
            	{
            		this.originalElapsedTime = this.workout.getWorkoutElapsedTime();
            	}
            	// Seconds since the phase-2 baseline: a baseline of 45 and a current 80 give 35,
            	// so 25 seconds remain; at 60 or more the test completes.
            	int status = this.workout.getWorkoutElapsedTime() - this.originalElapsedTime;
            	setMMSSResource(WorkoutUtils.changeSecondsToTimeMmss(60-status), imgs);
            	if(status >= 60)
            	{
            		testComplete();
            	}
            }    
    		// BPM is refreshed on every update in every phase while the health set is connected.
    		this.lblBpm.setText(""+this.workout.getCurrentBPM());
    		
            onHealthsetCheckFailed();
        }
    }

    @Override
    public void healthsetConnected(String deviceName) {
    }

    @Override
    public void healthsetDisconnected() {
    	onHealthsetDisconnected();
    }
    
    @Override
    public void healthsetCommandFailed() {
    }

    /**
     * Waits for the tracker connection before handing the tracker to the strip chart.
     */
    private void connectViews()
    {
    	addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {
			@Override
			public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) {
				stripChart.setWorkoutTracker(workoutTracker);
			}
		});
    }


	private void moveToPhase2() 
	{
		// workoutDataChanged has no branch for phase 1, so no countdown runs in it. The timer is
		// replaced by the finished-squats panel, and the display is preset to one minute for phase
		// 2.
		this.elapsedStatus = 1;
		this.setContentTo(0);
		this.layoutTime.setVisibility(View.GONE);
		this.layoutFinishedSquats.setVisibility(View.VISIBLE);
		this.layoutFinishedSquats.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				onFinishedSquats();
			}
		});
		this.setMMSSResource("01:00", imgs);
		// Registering again also replaces workout with the tracker's current workout when the
		// connection callback runs.
		_workoutTracker.unregisterListener(this);
		setChildrenWorkoutTracker();
	}
	
	private void onFinishedSquats()
    {
		// Reached only from a tap on the finished-squats panel. Phase 2 takes its 60-second
		// baseline from the next update, because originalElapsedTime is still 0.
		this.elapsedStatus = 2;
		this.setContentTo(0);
		this.layoutTime.setVisibility(View.VISIBLE);
		this.layoutFinishedSquats.setVisibility(View.GONE);
		
		_workoutTracker.unregisterListener(this);
		setChildrenWorkoutTracker();
    }
	
	private int calculateQuickfitScore(Workout workout)
    {
		int result = 1;
    	
    	return result;
    }
	
	private void setChildrenWorkoutTracker()
	{
		// The callback stores both the tracker and its current workout before registering this
		// activity, on the main looper, for the elapsed-time parameter.
		this.activityHelper.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {
			@Override
			public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) 
			{
				workout = workoutTracker.getCurrentWorkout();
				_workoutTracker = workoutTracker;
				_workoutTracker.registerListener(QuickfitTestActivity.this, getMainLooper(), WorkoutListener.WORKOUT_PARAMETER_ELAPSED_TIME);
			}
		});	
	}
	
}
