/*
 * Runs the live workout screen: a four-page pager (music, run info, heart-rate graph, map) with
 * page indicators, a slide-to-stop control, a pause toggle and map search buttons. onCreate checks
 * the health set connection and the run mode. It either aborts through a confirmation dialog, or
 * it sends handler message 1 to start the workout and registers for location after a 3 second
 * delay. The workout tracker arrives through connection listeners on activityHelper: startWorkout
 * registers listeners and starts tracking, and stopWorkout adds the totals to the profile once,
 * guarded by isEnd. A DIALOG_INFO broadcast toggles a wait panel, and workoutDataChanged turns it
 * into the sensor error flow after 120 of elapsed time.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.data.types.WorkoutType;
import com.pribenix.iriveron.fragments.FeedbackPanelHostFragment;
import com.pribenix.iriveron.fragments.HeartRateGraphFragment;
import com.pribenix.iriveron.fragments.MapviewFeedbackPanelFragment;
import com.pribenix.iriveron.fragments.MusicFragment;
import com.pribenix.iriveron.fragments.RunInProgressInfoFragment;
import com.pribenix.iriveron.utils.ActivityHelper;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.LocationHelper;
import com.pribenix.iriveron.utils.MusicPlayerService;
import com.pribenix.iriveron.utils.OnWorkoutTrackerConnectionListener;
import com.pribenix.iriveron.utils.RunModeSpeechManager;
import com.pribenix.iriveron.utils.WorkoutUtils;
import com.pribenix.iriveron.views.ScrollerAwareViewPager;
import com.pribenix.iriveron.views.SlideToStopView;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for the first location fix to start the workout, for page changes to update indicators
 * and map controls, and for workout events (elapsed time and health set callbacks) from the
 * tracker.
 */
public class RunInProgressActivity extends BaseFragmentActivity implements LocationListener, ViewPager.OnPageChangeListener,
        WorkoutListener
{
    public static final String                          TAG = RunInProgressActivity.class.getSimpleName();

    /**
     * Built from the profile's current run mode. The first connection listener attaches the
     * tracker's fresh workout to it, and startWorkout passes it to tracker.startWorkout.
     */
    private WorkoutType                                 goal;
    private ScrollerAwareViewPager                      pager;
    /**
     * The single map view shared with the map page; addMapViewToHost moves it between host
     * layouts.
     */
    MapView                                             mapView                      = null;
    public RunModeSpeechManager                         speechManager;

    /**
     * Set only inside the tracker connection callback of startWorkout; onLocationChanged reads it
     * to avoid starting a second time once the tracker has started.
     */
    private boolean                                     workoutStarted               = false;
    private UserProfile                                 profile                      = null;
    /**
     * Toggled only by the pause button; the tracker is paused or resumed in the same click.
     */
    boolean                                             isPaused                     = false;
    /**
     * Set by every ending path (stopWorkout, the no-save dialog, the sensor error flow).
     * stopWorkout checks it so the profile totals are added at most once.
     */
    public boolean                                      isEnd                        = false;
    protected static final int                          WORKOUT_SAVED                = 0;

    /**
     * These indices must match the order of the indicators list and the cases in
     * RunInProgressPagerAdapter.getItem.
     */
    private final static int                            MUSIC_PAGE                   = 0;
    private final static int                            RUN_PAGE                     = 1;
    private final static int                            HEART_RATE_PAGE              = 2;
    private final static int                            MAP_PAGE                     = 3;

    private FrameLayout                                 currentMapViewParent;
    /**
     * Page indicator views in page order; onPageSelected enables only the one whose index equals
     * the selected page.
     */
    private List<View>                                  indicators                   = null;

    private RunInProgressPagerAdapter                   adapter                      = null;

    HealthsetInterface                                  healthset                    = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_run_in_progress);

        profile = PribenixOnApplication.getInstance().getCurrentProfile();
        // The run mode picks the workout type, and onCreate checks the same run mode again to
        // decide whether a health set or location is required.
        goal = WorkoutType.getWorkoutType(profile.getCurrentRunMode());

        // Four indicators for the four pages, e.g. selecting MAP_PAGE (3) enables only img_page4.
        indicators = new ArrayList<View>();
        indicators.add(findViewById(R.id.img_page1));
        indicators.add(findViewById(R.id.img_page2));
        indicators.add(findViewById(R.id.img_page3));
        indicators.add(findViewById(R.id.img_page4));

        pager = (ScrollerAwareViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);

        adapter = new RunInProgressPagerAdapter(getSupportFragmentManager(), activityHelper);
        pager.setAdapter(adapter);
        // onPageSelected is called directly so the indicators, shadows and GPS buttons match the
        // starting page without relying on the listener for the initial selection.
        pager.setCurrentItem(RUN_PAGE);
        onPageSelected(RUN_PAGE);

        healthset = HealthsetInterface.getInstance(PribenixOnApplication.getInstance());

        // Created here, but only shown once the map page fragment attaches it through
        // addMapViewToHost.
        mapView = new MapView(this, getString(R.string.mapApiKey));
        activityHelper.setNeedsMusic(true);
        // Runs once the tracker is connected: the previous workout is cleared and the goal gets
        // the new current workout before startWorkout starts tracking with that goal.
        activityHelper.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener()
        {
            @Override
            public void onWorkoutTrackerConnected(final WorkoutTracker tracker)
            {
                tracker.clearWorkout();
                goal.setWorkout(tracker.getCurrentWorkout());
            }
        });

        SlideToStopView slider = (SlideToStopView) findViewById(R.id.slide_to_stop);
        // Completing the slide is turned into a click so the stop-and-save path runs exactly as a
        // tap would.
        slider.setOnSlideCompleteListener(new SlideToStopView.OnSlideCompleteListener()
        {
            @Override
            public void onSlideComplete(SlideToStopView view)
            {
                // The layout names onStopSaveButtonClick as the slider's onClick handler.
                view.performClick();
            }
        });

        final Button btnPause = (Button) findViewById(R.id.btn_pause);
        btnPause.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // isPaused holds the paused state; each press flips it and swaps the button label
                // between pause and resume.
                if (isPaused)
                {
                    activityHelper.getWorkoutTracker().resumeWorkout();
                    isPaused = false;
                    btnPause.setText(getString(R.string.pause));
                    onResume();
                }
                else
                {
                    activityHelper.getWorkoutTracker().pauseWorkout();
                    isPaused = true;
                    btnPause.setText(getString(R.string.resume));
                    onPause();
                }
            }
        });

        Button btnMap = (Button) findViewById(R.id.btn_GpsSerch);
        btnMap.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                searchLocation();
            }
        });

        // Leaves map mode and jumps back to the heart-rate page, calling onPageSelected so the
        // map-only controls are hidden again.
        Button btnGpsBack = (Button) findViewById(R.id.btn_GpsBack);
        btnGpsBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pager.setIsMapView(false);
                pager.setCurrentItem(HEART_RATE_PAGE);
                onPageSelected(HEART_RATE_PAGE);
            }
        });

        Log.d("cha", "4" + String.valueOf(healthset.isHealthsetConnected()));

        // Without a health set, heart-rate goals abort with type 0 (back to the goal screen) and
        // treadmill or indoor cycling modes abort with type 1 (back to exercise choice). The
        // return skips the start sequence and receiver registration.
        if (!healthset.isHealthsetConnected())
        {
            if (profile.getCurrentGoalType() == CodeUtils.GOAL_TYPE_HEART_RATE)
            {
                onStopNoSaveButtonClick(0);
                return;
            }

            if (profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_RUNNING_TREADMILL || profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_WALKING_TREADMILL || profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_INDOOR_CYCLING)
            {
                onStopNoSaveButtonClick(1);
                return;
            }
        }

        // Outdoor modes need location: if it is unavailable the type 2 dialog offers location
        // settings and nothing is started or registered.
        if (profile.getCurrentRunMode() != CodeUtils.WORKOUT_TYPE_RUNNING_TREADMILL && profile.getCurrentRunMode() != CodeUtils.WORKOUT_TYPE_WALKING_TREADMILL && profile.getCurrentRunMode() != CodeUtils.WORKOUT_TYPE_INDOOR_CYCLING)
        {
            if (!LocationHelper.getInstance().isAvailable())
            {
                onStopNoSaveButtonClick(2);
            }
            else
            {
                // Location registration waits 3000 ms, while message 1 asks the handler to call
                // startWorkout on the main thread. Whichever runs first, onLocationChanged only
                // starts the workout if workoutStarted is still false.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LocationHelper.getInstance().register(RunInProgressActivity.this);
                    }
                }, 3000);

                handler.sendEmptyMessage(1);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.pribenix.iriveron.data.WorkoutTracker.action.DIALOG_INFO");
                // Registered only on the paths that start a workout, which is why onDestroy
                // ignores the exception thrown when unregistering a receiver that was never
                // registered.
                registerReceiver(dialogReceiver, intentFilter);
            }
        }
        else
        {
            // Indoor modes (treadmill and indoor cycling) run the same start sequence, including
            // the delayed location registration.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    LocationHelper.getInstance().register(RunInProgressActivity.this);
                }
            }, 3000);

            handler.sendEmptyMessage(1);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pribenix.iriveron.data.WorkoutTracker.action.DIALOG_INFO");
            registerReceiver(dialogReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregistering is wrapped because the abort paths in onCreate return before
        // dialogReceiver is registered.
        super.onDestroy();

        try
        {
            unregisterReceiver(dialogReceiver);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Back is ignored, so the screen is left only through the slider, the pause-independent stop
     * paths or the dialogs.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stop receiving location updates
        LocationHelper.getInstance().unregister(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Starts music from the profile playlist unless the setup_play_type preference is the no-music
     * type, the playlist is null, or it equals the silence title. It then defers the tracker work
     * until the tracker is connected.
     */
    protected void startWorkout()
    {
        String PlayListMP3 = PribenixOnApplication.getInstance().getCurrentProfile().getPlaylist();
        if (!(PribenixOnApplication.getSharedPreferences().getInt("setup_play_type", 0) == CodeUtils.PLAY_TYPE_NOMUSIC))
        {
            if (PlayListMP3 != null && !PlayListMP3.equals(MusicPlayerService.getSilenceTitle(RunInProgressActivity.this)))
                activityHelper.changeMusicService(PlayListMP3);
        }

        activityHelper.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener()
        {

            @Override
            public void onWorkoutTrackerConnected(WorkoutTracker tracker)
            {
                // Set before registration, so even if the calls below throw and the exception is
                // swallowed, later location fixes will not call startWorkout again.
                workoutStarted = true;

                speechManager = tracker.getSpeechManager();

                try
                {
                    // The speech manager receives the events it declares, and this activity
                    // receives elapsed-time events on the main looper, which drive
                    // workoutDataChanged.
                    tracker.registerListener(speechManager, RunInProgressActivity.this.getMainLooper(),
                            speechManager.required_events());
                    tracker.registerListener(RunInProgressActivity.this, RunInProgressActivity.this.getMainLooper(),
                            WorkoutListener.WORKOUT_PARAMETER_ELAPSED_TIME);
                    tracker.startWorkout(true, true, goal);

                }
                catch (Exception e)
                {

                }

            }

        });
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int pageNum)
    {
        // Enables exactly one indicator, the one at the selected index.
        for (int i = 0; i < indicators.size(); i++)
        {
            View v = indicators.get(i);
            v.setEnabled(i == pageNum);
        }

        // Each branch sets map mode and the scroll id for the pager. Only the map page shows the
        // shadows, the GPS search and back buttons and the indicator background. The music page
        // (else branch) uses scroll id 0.
        if (pageNum == RUN_PAGE)
        {

            pager.setIsMapView(false);
            pager.setScrollId(R.id.scroller);
            ((ImageView) findViewById(R.id.img_ShadowTop)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img_ShadowBottom)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_GpsSerch)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_GpsBack)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.pager_indicator)).setBackgroundDrawable(null);
        }
        else if (pageNum == MAP_PAGE)
        {
            pager.setIsMapView(true);
            pager.setScrollId(R.id.scroller);
            ((ImageView) findViewById(R.id.img_ShadowTop)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.img_ShadowBottom)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.btn_GpsSerch)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.btn_GpsBack)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.pager_indicator)).setBackgroundResource(R.drawable.navigation_bg);

        }
        else if (pageNum == HEART_RATE_PAGE)
        {
            pager.setIsMapView(false);
            pager.setScrollId(R.id.scroller);
            ((ImageView) findViewById(R.id.img_ShadowTop)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img_ShadowBottom)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_GpsSerch)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_GpsBack)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.pager_indicator)).setBackgroundDrawable(null);
        }
        else
        {
            pager.setIsMapView(false);
            pager.setScrollId(0);
            ((ImageView) findViewById(R.id.img_ShadowTop)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img_ShadowBottom)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_GpsSerch)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_GpsBack)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.pager_indicator)).setBackgroundDrawable(null);
        }
    }

    /**
     * Every touch on the screen is passed to each registered listener before normal dispatch;
     * listeners are added and never removed.
     */
    private ArrayList<MapOnTouchListener> onTouchListeners     = new ArrayList<MapOnTouchListener>();
    @Override
    public boolean  dispatchTouchEvent(MotionEvent ev)
    {
        for (MapOnTouchListener listener : onTouchListeners)
        {
            listener.onTouch(ev);
        }
        // Listeners only observe the event; dispatch still continues normally whatever they do.
        return super.dispatchTouchEvent(ev);
    }

    public void  registerMapOnTouchListener(MapOnTouchListener listener)
    {
        onTouchListeners.add(listener);
    }

    public interface MapOnTouchListener
    {
        public void onTouch(MotionEvent event);
    }

    /**
     * Wired from the layout as the slider's click handler; type 0 saves and opens the summary.
     */
    public void onStopSaveButtonClick(View view)
    {
        stopWorkout(0);

    }

    /**
     * Work is deferred through a connection listener, so it runs once the tracker is available.
     * Type 0 opens the summary, type 1 shows a sensor-disconnected toast, and any other value only
     * saves the totals. If isEnd is already true, nothing is stopped or saved.
     */
    public void stopWorkout(final int type)
    {
        activityHelper.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener()
        {
            @Override
            public void onWorkoutTrackerConnected(WorkoutTracker tracker)
            {
                if (!isEnd)
                {
                    isEnd = true;
                    UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();

                    // Tracking stops before the workout is read, so the totals below come from the
                    // final values; the workout is fetched before clearWorkout discards it.
                    tracker.stopWorkout();
                    try
                    {
                        // A failure while stopping music is ignored so that saving the totals
                        // still happens.
                        activityHelper.stopMusicService();
                    }
                    catch (Exception e)
                    {

                    }
                    tracker.unregisterListener(speechManager);
                    tracker.unregisterListener(RunInProgressActivity.this);

                    final Workout workout = tracker.getCurrentWorkout();
                    tracker.clearWorkout();

                    float dist;
                    // Kilometre workouts have their distance multiplied by
                    // WorkoutUtils.KilometerToMiles before being added; other units add
                    // getDistanceInMiles unchanged.
                    if (workout.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM)
                        dist = (workout.getDistanceInMiles() * WorkoutUtils.KilometerToMiles);
                    else
                        dist = (workout.getDistanceInMiles());
                    // Keeps the larger of the stored maximum and this workout's maximum heart
                    // rate.
                    profile.setMaxMeasuredHeartRate(Math.max(profile.getMaxMeasuredHeartRate(), workout.getMaximumHeartRate()));
                    // Estimated beats are the average heart rate times elapsed time divided by 60,
                    // added to the previous total and cast to int. For example, an average of 150
                    // with 1800 elapsed adds 150 * 30 = 4500.
                    profile.setTotalHeartbeats(
                            (int) (workout.getAverageHeartRate() * (workout.getWorkoutElapsedTime() / 60) + profile.getTotalHeartbeats()));
                    profile.setTotalCalories((int) (workout.getCurrentCalories() + profile.getTotalCalories()));
                    profile.setTotalMiles(profile.getTotalMiles() + dist);
                    profile.setTotalTimes(profile.getTotalTimes() + workout.getWorkoutElapsedTime());
                    // The profile is saved before navigating, so the summary screen and later
                    // screens see the updated totals.
                    Profiles.insertOrUpdateProfile(PribenixOnApplication.getInstance().getCurrentProfile());

                    if (type == 0)
                    {
                        // The summary is opened with the workout id and an auto-share flag, and
                        // this screen finishes so it cannot be returned to.
                        Intent i = new Intent(RunInProgressActivity.this, WorkoutSummaryActivity.class);
                        i.putExtra("workout_id", workout.getWorkoutId());
                        i.putExtra("facebookAutoShare", true);
                        startActivity(i);
                        finish();
                    }
                    else if (type == 1)
                    {
                        Toast.makeText(RunInProgressActivity.this,
                                RunInProgressActivity.this.getResources().getString(R.string.msg_sensor_disconnected),
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Nothing is saved here. isEnd is set first so any later stopWorkout call skips saving. Type 2
     * shows the GPS message and every other type shows the sensor message; OK navigates by type,
     * while cancel just finishes.
     */
    public void onStopNoSaveButtonClick(final int type)
    {
        isEnd = true;

        new AlertDialog.Builder(this).setTitle(R.string.confirm_txt)
                .setMessage(type == 2 ? R.string.gps_disconnected_stop_msg : R.string.sensor_disconnected_stop_msg)
                .setPositiveButton(R.string.sensor_disconnected_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();

                        if (type == 0)
                        {
                            Intent i = new Intent(RunInProgressActivity.this, GoalMainViewActivity.class);
                            startActivity(i);
                        }
                        else if (type == 1)
                        {
                            Intent i = new Intent(RunInProgressActivity.this, ExerciseKindViewActivity.class);
                            startActivity(i);
                        }
                        else if (type == 2)
                        {
                            // Type 2 opens the system location settings so the user can enable
                            // location before trying again.
                            Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(i);
                        }

                        // Every OK choice finishes this screen after the navigation, including
                        // types without a target screen.
                        finish();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }

    public void onSensorErrorButtonClick()
    {
        // Stops the beep before anything else, so the alert sound ends whichever branch follows.
        speechManager.stopBeep();

        if (activityHelper == null)
            return;

        // Modes that rely on the sensor (heart-rate goal, treadmills, indoor cycling) end the
        // workout at once without saving. Other modes pause and let the user continue or end.
        if (profile.getCurrentGoalType() == CodeUtils.GOAL_TYPE_HEART_RATE || profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_RUNNING_TREADMILL || profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_WALKING_TREADMILL
                || profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_INDOOR_CYCLING)

        {
            isEnd = true;
            activityHelper.getWorkoutTracker().stopWorkout();
            activityHelper.stopMusicService();
            activityHelper.getWorkoutTracker().unregisterListener(speechManager);
            activityHelper.getWorkoutTracker().unregisterListener(this);

            // Not cancelable, so the user must press OK, which finishes the screen.
            new AlertDialog.Builder(this).setTitle(R.string.confirm_txt).setMessage(R.string.sensor_error_test_mode).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();

        }
        else
        {
            // The workout stays paused until the user picks one of the two buttons, since the
            // dialog cannot be cancelled.
            activityHelper.getWorkoutTracker().pauseWorkout();

            new AlertDialog.Builder(this).setTitle(R.string.confirm_txt).setMessage(R.string.sensor_error).setCancelable(false)
                    .setPositiveButton(R.string.sensor_error_continue_workout, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Passes 0 to setHealthsetConnected on the current workout before
                            // resuming, so tracking continues in the state that value sets.
                            activityHelper.getWorkoutTracker().getCurrentWorkout().setHealthsetConnected(0);
                            activityHelper.getWorkoutTracker().resumeWorkout();
                        }
                    }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            // Ends like the sensor-mode branch: stop, stop music, drop both
                            // listeners and finish without saving totals.
                            isEnd = true;
                            activityHelper.getWorkoutTracker().stopWorkout();
                            activityHelper.stopMusicService();
                            activityHelper.getWorkoutTracker().unregisterListener(speechManager);
                            activityHelper.getWorkoutTracker().unregisterListener(RunInProgressActivity.this);
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * A view can have only one parent, so the map is removed from the previous host first. Adding
     * it at index 0 places it beneath the host's other children.
     */
    public MapView addMapViewToHost(FrameLayout host)
    {
        if (currentMapViewParent != null)
            currentMapViewParent.removeView(mapView);
        currentMapViewParent = host;
        host.addView(mapView, 0);
        return mapView;
    }

    /**
     * Clearing currentMapViewParent stops a later addMapViewToHost from trying to detach the map
     * from this host again.
     */
    public void removeMapViewFromHost(FrameLayout host)
    {
        host.removeView(mapView);
        currentMapViewParent = null;
    }

    /**
     * Serves a fixed set of four pages whose order matches the page constants.
     */
    public class RunInProgressPagerAdapter extends FragmentPagerAdapter
    {
        public final int SUMMARY_PAGE_COUNT = 4;
        ActivityHelper   activityHelper     = null;

        public RunInProgressPagerAdapter(FragmentManager fm, ActivityHelper activityHelper)
        {
            super(fm);
            this.activityHelper = activityHelper;

        }

        @Override
        public int getCount()
        {
            return SUMMARY_PAGE_COUNT;
        }

        /**
         * Left empty, so pages scrolled away are not detached by the base class and keep their
         * fragments alive.
         */
        @Override
        public void destroyItem(View container, int position, Object object)
        {
        }

        @Override
        public Fragment getItem(int pageIndex)
        {
            Fragment result;

            switch (pageIndex)
            {

                case MUSIC_PAGE:
                    result = MusicFragment.newInstance(activityHelper);
                    break;

                case RUN_PAGE:
                    result = RunInProgressInfoFragment.newInstance(activityHelper);
                    break;

                case HEART_RATE_PAGE:
                    result = HeartRateGraphFragment.newInstance(activityHelper);
                    break;

                case MAP_PAGE:
                    // The map page gets the tracker through a connection listener because the
                    // tracker may not be connected when the page is created.
                    final FeedbackPanelHostFragment fragment = MapviewFeedbackPanelFragment.createInstance(R.layout.feedback_mapview);
                    activityHelper.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener()
                    {
                        @Override
                        public void onWorkoutTrackerConnected(WorkoutTracker tracker)
                        {
                            fragment.setWorkoutTracker(tracker);
                        }
                    });
                    result = fragment;
                    break;
                default:
                    // Only indices 0 to 3 are valid; any other index throws.
                    throw new IllegalArgumentException();
            }

            return result;
        }
    }

    /**
     * Only the first fix is used: updates stop immediately, and the workout starts if the handler
     * path has not already started it.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        LocationHelper.getInstance().unregister(this);
        if (!workoutStarted)
            startWorkout();
    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }
    /**
     * Message 0 runs the Runnable carried in obj, and message 1 starts the workout; other message
     * codes are ignored. Runnables posted with postDelayed run as callbacks without reaching this
     * switch.
     */
    private Handler handler = new Handler()
                            {
                                @Override
                                public void handleMessage(Message msg)
                                {
                                    switch (msg.what)
                                    {
                                        case 0: // Handle internal tasks by using the calling Runnable
                                            Runnable r = (Runnable) msg.obj;
                                            r.run();
                                            break;
                                        case 1:
                                            startWorkout();
                                            break;
                                    }
                                }
                            };
    /**
     * Picks the best enabled provider for low accuracy and low power, takes its last known
     * location and animates the map there. GeoPoint takes integer microdegrees, so 37.5 degrees
     * becomes 37500000. Any failure, such as no provider or no last location, shows the
     * no-location toast instead.
     */
    private void searchLocation()
    {
        try
        {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            Criteria c = new Criteria();
            // make the critera more specific
            c.setAccuracy(Criteria.ACCURACY_LOW);
            c.setAltitudeRequired(false);
            c.setBearingRequired(false);
            c.setCostAllowed(true);
            c.setPowerRequirement(Criteria.POWER_LOW);
            String strLocationProvider = lm.getBestProvider(c, true);
            Location lastLoc = lm.getLastKnownLocation(strLocationProvider);
            Double geoLat = lastLoc.getLatitude() * 1E6;
            Double geoLng = lastLoc.getLongitude() * 1E6;

            GeoPoint point = new GeoPoint(geoLat.intValue(), geoLng.intValue());
            mapView.getController().animateTo(point);

        }
        catch (Exception e)
        {
            Toast.makeText(this, getResources().getString(R.string.msg_no_location), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the dialog_view_wheel panel when the VISIBLE extra is true and hides it otherwise,
     * including when the extra is missing. Nothing happens if the layout has no such panel.
     */
    private BroadcastReceiver dialogReceiver = new BroadcastReceiver()
                                             {
                                                 @Override
                                                 public void onReceive(Context context, Intent intent)
                                                 {
                                                     if (intent.getAction()
                                                             .equals("com.pribenix.iriveron.data.WorkoutTracker.action.DIALOG_INFO"))
                                                     {
                                                         LinearLayout lay = (LinearLayout) findViewById(R.id.dialog_view_wheel);
                                                         if (lay != null)
                                                         {
                                                             if (intent.getBooleanExtra("VISIBLE", false))
                                                                 lay.setVisibility(View.VISIBLE);
                                                             else
                                                                 lay.setVisibility(View.GONE);
                                                         }
                                                     }
                                                 }
                                             };

    /**
     * Called for elapsed-time events. If the wait panel is still visible once elapsed time reaches
     * 120, it is hidden first so later events do not repeat this, and the sensor error flow
     * starts.
     */
    @Override
    public void workoutDataChanged(int eventMask)
    {
        LinearLayout lay = (LinearLayout) findViewById(R.id.dialog_view_wheel);
        if (lay != null)
            if (lay.getVisibility() == View.VISIBLE
                    && activityHelper.getWorkoutTracker().getCurrentWorkout().getWorkoutElapsedTime() >= 120)
            {
                lay.setVisibility(View.GONE);
                onSensorErrorButtonClick();
            }
    }

    @Override
    public void healthsetConnected(String serial)
    {

    }

    @Override
    public void healthsetDisconnected()
    {

    }

    /**
     * A failed health set command goes through the same sensor error flow as the 120 wait-panel
     * timeout.
     */
    @Override
    public void healthsetCommandFailed()
    {
        onSensorErrorButtonClick();
    }
}
