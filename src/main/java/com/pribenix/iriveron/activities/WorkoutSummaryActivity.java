/*
 * Shows the summary of one stored workout and lets the user swipe or tap through the neighbouring
 * workouts. onCreate reads the starting id from the intent and hands it to setWorkout, which loads
 * the row, skips ids that are missing or of a test type, and calls bindData. bindData fills the
 * text fields, colours and share button, recomputes the id range through getIndexData and calls
 * setMap and setProgress. setMap builds the route and heart-rate overlays on a background task and
 * shares the mapView, heartOverlay and routeCreationTask fields with it. onResume and onPause add
 * and remove the one MapView, and onTouch and the arrow images step the displayed id through
 * flipNext and flipPrevious.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.HeartrateReading;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutEvent;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.graphics.PribenixOnRouteSegmentOverlay;
import com.pribenix.iriveron.manager.FacebookManager;
import com.pribenix.iriveron.manager.HeartrateReadingManager;
import com.pribenix.iriveron.manager.ProgressbarManager;
import com.pribenix.iriveron.manager.WorkoutManager;
import com.pribenix.iriveron.manager.WorkoutManager.WorkoutVal;
import com.pribenix.iriveron.models.GPSReading;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.HeartItemizedOverlay;
import com.pribenix.iriveron.utils.StringUtils;
import com.j256.ormlite.dao.Dao;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.weibo.AccessTokenKeeper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class WorkoutSummaryActivity extends MapActivity implements OnTouchListener {
    @SuppressWarnings("unused")
    private static final String TAG = "WorkoutSummaryActivity";
    /**
     * Minimum horizontal swipe distance in dp; onTouch converts it to pixels before comparing.
     */
    private static final float TOUCH_MARGIN = 2.0F;
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    /**
     * Set to this activity in onCreate and used by the listeners, managers and the route task for
     * resources and database access.
     */
    static Context context;

    private MapView mapViewMain = null;
    private MapView mapView;
    private FrameLayout host;
    private HeartItemizedOverlay heartOverlay;
    ViewFlipper flipper;
    float xAtDown;
    float xAtUp;
    RelativeLayout layPannel;
    private WorkoutManager wm;
    Workout workout;

    /**
     * Id of the workout on screen; setWorkout compares a requested id against it to decide which
     * way to skip.
     */
    private int workoutId;
    /**
     * Non-null while a route build is running; onPostExecute and onCancelled reset it, and setMap
     * uses it to decide whether to cancel or start a build.
     */
    private AsyncTask<Void, Void, PribenixOnRouteSegmentOverlay> routeCreationTask;
    /**
     * FrameLayout that currently holds mapViewMain, or null after onPause, so the view can be
     * detached before it is added again.
     */
    private FrameLayout currentMapViewParent;

    private ImageView imgProgressBar;

    private ProgressbarManager progressbarmanager = null;
    private Button sharebutton;
    /**
     * Taken from the intent; bindData clears it after the first bind, so flipping to other
     * workouts does not share them again.
     */
    private boolean isShare = false;
    private IWeiboShareAPI mWeiboShareAPI = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_summary);
        context = this;
        // The Weibo API object is created once here and reused by the share button.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, APP_KEY);
        if(!mWeiboShareAPI.isWeiboAppInstalled()) {
            mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
                public void onCancel() {
                    Toast.makeText(WorkoutSummaryActivity.this,
                            "웨이보 다운 취소", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Created before setCommon, which already calls wm.setFontStyle.
        wm = new WorkoutManager(context);
        setCommon();
        // With no extra the id is 0; setWorkout then looks up row 0 and, if it is missing, returns
        // without binding, because the id equals workoutId and neither skip branch applies.
        this.workoutId = getIntent().getIntExtra("workout_id", 0);
        // setCommon has to run before this call, because bindData uses the arrow images, the map
        // host and the progress bar manager that setCommon assigns.
        this.isShare = getIntent().getBooleanExtra("facebookAutoShare", false);
        setWorkout(workoutId);
    }

    /**
     * Sets the fixed labels and looks up the views that keep their identity across workouts: the
     * flipper, the swipe panel, the arrows, the map host and the progress bar.
     */
    private void setCommon() {
        TextView lblTitle = (TextView) findViewById(R.id.commonTopTitle);
        lblTitle.setText(this.getResources().getString(R.string.history_title));

        ImageView imgTitle = (ImageView) findViewById(R.id.commonTopImg);
        imgTitle.setImageResource(R.drawable.title_icon_summary);

        // Distance, calories and time titles come from positions 1, 2 and 3 of this array;
        // position 0 is not used here.
        String[] items = getResources().getStringArray(R.array.type_of_information);
        TextView lbltextSummaryDisTitle = (TextView) findViewById(R.id.textSummaryDisTitle);
        lbltextSummaryDisTitle.setText(items[1]);

        TextView lblSummaryCalTitle = (TextView) findViewById(R.id.textSummaryCalTitle);
        lblSummaryCalTitle.setText(items[2]);

        TextView lblSummaryTimeTitle = (TextView) findViewById(R.id.textSummaryTimeTitle);
        lblSummaryTimeTitle.setText(items[3]);

        TextView lblSummaryAvgPaceTitle = (TextView) findViewById(R.id.textSummaryAvgPaceTitle);
        lblSummaryAvgPaceTitle.setText(this.getResources().getString(R.string.avg_pace));

        TextView lblSummaryAvgSpeedTitle = (TextView) findViewById(R.id.textSummaryAvgSpeedTitle);
        lblSummaryAvgSpeedTitle.setText(this.getResources().getString(R.string.avg_speed));
        wm.setFontStyle(false, (TextView)findViewById(R.id.lbl_unitLeft));
        wm.setFontStyle(false, (TextView)findViewById(R.id.lbl_unitRight));

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        // The flipper gets this listener too, but onTouch only acts on, and only consumes, events
        // from layPannel.
        flipper.setOnTouchListener(this);

        layPannel = (RelativeLayout) this.findViewById(R.id.layPannel);
        layPannel.setOnTouchListener(this);

        imgPrev = (ImageView) findViewById(R.id.imgPrev);
        imgNext = (ImageView) findViewById(R.id.imgNext);

        imgPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                flipPrevious();
            }
        });

        imgNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                flipNext();
            }
        });

        // Built in code rather than from the layout so the same MapView can be moved in and out of
        // host by addMapViewToHost and removeMapViewFromHost.
        this.mapViewMain = new MapView(this, getString(R.string.mapApiKey));
        this.host = (FrameLayout) this.findViewById(R.id.map_host);

        LinearLayout progressbar = (LinearLayout) findViewById(R.id.progress);
        progressbarmanager = new ProgressbarManager(context,progressbar,ProgressbarManager.PROGRESS_TYPE_BIG);

        imgProgressBar = (ImageView) this.findViewById(R.id.progressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches the map after onPause detached it. On the first start it also runs right
        // after the setMap in bindData, so that earlier build is cancelled and rebuilt.
        setMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the shared MapView; setMap re-attaches it in onResume.
        removeMapViewFromHost(host);
    }

    /**
     * Loads the workout with the given id and binds it, or skips ids that are absent or of a test
     * type. Each skip moves one step further in the direction of the request, compared with
     * workoutId, until MinIndex or MaxIndex is reached.
     */
    private void setWorkout(int newWorkoutId) {
        // flipPrevious and flipNext pass -1 when no move is allowed, so this return keeps the
        // current workout on screen.
        if (newWorkoutId < 0) {
            return;
        }

        Dao<Workout, Integer> workoutDao = PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao();
        try {
            Workout _workout = workoutDao.queryForId(newWorkoutId);
            if ((_workout == null)||(CodeUtils.isWorkoutTypeTest(_workout.getType()))) {
                // Example: with workoutId 10 and MinIndex 3, a request for 9 that is missing tries
                // 8, 7 and so on. At id 3 the range check fails and the call returns without
                // changing the display.
                if (newWorkoutId < workoutId && newWorkoutId>MinIndex) {
                    setWorkout(newWorkoutId - 1);
                } else if (newWorkoutId > workoutId && newWorkoutId<MaxIndex) {
                    setWorkout(newWorkoutId + 1);
                }
                return;
            }

            // The fields change only after a usable row is found, so a failed skip leaves the
            // previous workout bound. An SQLException also leaves everything unchanged.
            workout = _workout;
            workoutId = newWorkoutId;
            bindData();
        } catch (SQLException e) {
        }
    }

    /**
     * Writes the bound workout into every field on the screen, refreshes the prev/next bounds and
     * the map, and sets up sharing and the progress bar. It runs again for each workout the user
     * flips to.
     */
    private void bindData() {
        setMap();

        getIndexData();
        // getIndexData has just refreshed MinIndex and MaxIndex, and flipperIndex is re-synced to
        // the id on screen, so the arrow checks below and the bounds in flipPrevious and flipNext
        // compare like with like.
        flipperIndex = workoutId;

        // Both arrows are shown first, then the one pointing past the range is hidden. When there
        // is a single workout, MinIndex equals MaxIndex and both arrows are hidden.
        imgPrev.setVisibility(View.VISIBLE);
        imgNext.setVisibility(View.VISIBLE);
        if(MinIndex==flipperIndex)
        {
            imgPrev.setVisibility(View.INVISIBLE);
        }
        if(MaxIndex==flipperIndex)
        {
            imgNext.setVisibility(View.INVISIBLE);
        }

        // The English locale keeps the AM/PM marker in English on any device language. The hour
        // is on the 12-hour clock the marker belongs to.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd', 'hh:mm aaa", Locale.ENGLISH);
        String sDt = dt.format(workout.getStartTime());
        ((TextView)findViewById(R.id.textSummaryDate)).setText(sDt);

        LinearLayout layMap=(LinearLayout) findViewById(R.id.summarybutton);
        layMap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SummaryDetailActivity.class);
                // Reads workout when the click happens, so after a flip the detail screen opens
                // for the workout now shown.
                intent.putExtra("workout_id", workout.getWorkoutId());
                startActivity(intent);
            }
        });

        wm.setExerciseTypeResource(workout.getType(),(ImageView)findViewById(R.id.img_exerciseType));

        // Each getFormatValue result holds the display value at index 0 and its unit at index 1.
        String[] recordDis  = wm.getFormatValue(WorkoutVal.distance, workout);
        ((TextView)findViewById(R.id.textSummaryDis)).setText(recordDis[0]);
        ((TextView)findViewById(R.id.lbl_unitDis)).setText(recordDis[1]);


        String[] recordCal  = wm.getFormatValue(WorkoutVal.calories, workout);
        ((TextView)findViewById(R.id.textSummaryCal)).setText(recordCal[0]);
        ((TextView)findViewById(R.id.lbl_unitCal)).setText(recordCal[1]);

        String[] recordTime = wm.getFormatValue(WorkoutVal.time, workout);
        ((TextView)findViewById(R.id.textSummaryTime)).setText(recordTime[0]);

        String[] recordAvgPace  = wm.getFormatValue(WorkoutVal.avgpace, workout);
        ((TextView)findViewById(R.id.textSummaryAvgPace)).setText(StringUtils.translatePaceFormat(recordAvgPace[0]));
        ((TextView)findViewById(R.id.lbl_unitAvgPace)).setText(recordAvgPace[1]);

        String[] recordAvgSpeed  = wm.getFormatValue(WorkoutVal.avgspeed, workout);
        ((TextView)findViewById(R.id.textSummaryAvgSpeed)).setText(recordAvgSpeed[0]);
        ((TextView)findViewById(R.id.lbl_unitAvgSpeed)).setText(recordAvgSpeed[1]);

        String[] avgHeartRate = wm.getFormatValue(WorkoutVal.avgbpm, workout);

        ((TextView) findViewById(R.id.textCalLeft)).setTextColor(getResources().getColor(
                R.color.orange));
        ((TextView) findViewById(R.id.textCalRight)).setTextColor(getResources().getColor(
                R.color.defaultText));

        //목표운동 값 표시 (그거는 운동별로 항목이 틀림)
        String[] recordValue = recordDis;

        // The left figure shows the measure the goal was set on: calories or time for those goal
        // types, and distance for any other.
        int goalType = workout.getGoalType();
        if(goalType==CodeUtils.GOAL_TYPE_CALORIE)
        {
            recordValue = recordCal;
        }
        else if(goalType==CodeUtils.GOAL_TYPE_TIME)
        {
            recordValue = recordTime;
        }
        ((TextView) findViewById(R.id.textCalLeft)).setText(recordValue[0]);
        ((TextView) findViewById(R.id.lbl_unitLeft)).setVisibility(View.GONE);


        //Goal 값 표시
        String[] goalValue = wm.getGoalValueName(workout);
        ((TextView) findViewById(R.id.textCalRight)).setText(goalValue[0]);
        ((TextView) findViewById(R.id.lbl_unitRight)).setText(goalValue[1].equals("")?"":" " + goalValue[1]);

        // Hidden by default and shown again only for heart-rate goals below.
        LinearLayout layTime = (LinearLayout) findViewById(R.id.layTime);
        layTime.setVisibility(View.GONE);

        boolean isHeadSet = false;
        ((TextView) findViewById(R.id.txtTopInfo)).setTextColor(getResources().getColor(
                R.color.orange));

        ((TextView) findViewById(R.id.textCalLeft)).setTextColor(getResources().getColor(
                R.color.orange));
        ((TextView) findViewById(R.id.textSummaryDis)).setTextColor(getResources().getColor(
                R.color.orange));
        ((TextView) findViewById(R.id.textSummaryCal)).setTextColor(getResources().getColor(
                R.color.orange));
        ((TextView) findViewById(R.id.textSummaryTime)).setTextColor(getResources().getColor(
                R.color.orange));
        ((TextView) findViewById(R.id.textSummaryAvgPace)).setTextColor(getResources().getColor(
                R.color.orange));
        ((TextView) findViewById(R.id.textSummaryAvgSpeed)).setTextColor(getResources().getColor(
                R.color.orange));
        // Computed once here and also used to pick the completion colour below; setProgress asks
        // for it again on its own.
        int iPercent = wm.getGoalPercent(workout);

        // For heart-rate goals, the left and right figures show the average and maximum bpm
        // instead of the goal values set above, and the top line shows the zone name.
        if (goalType == CodeUtils.GOAL_TYPE_HEART_RATE) {

            layTime.setVisibility(View.VISIBLE);

            ((TextView)findViewById(R.id.lbl_unitLeft)).setVisibility(View.VISIBLE);

            // The zone text is picked by the index the workout reports, so that index has to lie
            // within this resource array.
            String[] heartRateZones = getResources().getStringArray(R.array.type_of_heart_rate_zone);
            ((TextView) findViewById(R.id.txtTopInfoSub1)).setText(heartRateZones[workout.getHeartRateZoneTextIndex()]);
            ((TextView) findViewById(R.id.txtTopInfo)).setText("");
            ((TextView) findViewById(R.id.txtTopInfoSub2)).setText("");

            ((TextView) findViewById(R.id.textCalLeft)).setTextColor(getResources().getColor(
                    R.color.avgHeartRate));
            ((TextView) findViewById(R.id.textCalRight)).setTextColor(getResources().getColor(
                    R.color.orange));

            ((TextView) findViewById(R.id.textCalLeft)).setText(avgHeartRate[0]);
            ((TextView) findViewById(R.id.lbl_unitLeft)).setText(avgHeartRate[1].equals("")?"":" " + avgHeartRate[1]);

            String[] maxHeartRate = wm.getFormatValue(WorkoutVal.maxbpm, workout);
            ((TextView) findViewById(R.id.textCalRight)).setText(maxHeartRate[0]);
            ((TextView) findViewById(R.id.lbl_unitRight)).setText(maxHeartRate[1].equals("")?"":" " + maxHeartRate[1]);
        } else if (goalType != CodeUtils.GOAL_TYPE_HEART_RATE && isHeadSet) {
            ((TextView) findViewById(R.id.txtTopInfoSub1)).setText(getString(R.string.avg_heart_rete) + " ");
            ((TextView) findViewById(R.id.txtTopInfo)).setText(wm.getFormatValue(WorkoutVal.avgbpm, workout)[0]);
            ((TextView) findViewById(R.id.txtTopInfoSub2)).setText(" bpm");
        } else {
            ((TextView) findViewById(R.id.txtTopInfoSub1)).setText(getString(R.string.goal_percent).equals("") ? ""
                    : getString(R.string.goal_percent) + " ");
            ((TextView) findViewById(R.id.txtTopInfo)).setText(iPercent + "%");
            ((TextView) findViewById(R.id.txtTopInfoSub2)).setText(" " + getString(R.string.goal_achieve));
        }
        // The progress image changes with the goal type; a goal at or above 100 percent also
        // switches every figure from orange to the completion colour.
        if (goalType == CodeUtils.GOAL_TYPE_HEART_RATE)
        {
            imgProgressBar.setBackgroundResource(R.drawable.info_graph_bpm);
        } else {
            if(iPercent >= 100)
            {
                ((TextView) findViewById(R.id.txtTopInfo))
                        .setTextColor(getResources().getColor(R.color.complete));
                ((TextView) findViewById(R.id.textCalLeft))
                        .setTextColor(getResources().getColor(R.color.complete));
                ((TextView) findViewById(R.id.textSummaryDis))
                        .setTextColor(getResources().getColor(R.color.complete));
                ((TextView) findViewById(R.id.textSummaryCal))
                        .setTextColor(getResources().getColor(R.color.complete));
                ((TextView) findViewById(R.id.textSummaryTime))
                        .setTextColor(getResources().getColor(R.color.complete));
                ((TextView) findViewById(R.id.textSummaryAvgPace))
                        .setTextColor(getResources().getColor(R.color.complete));
                ((TextView) findViewById(R.id.textSummaryAvgSpeed))
                        .setTextColor(getResources().getColor(R.color.complete));
            }
            imgProgressBar.setBackgroundResource(R.drawable.info_graph_percent);
        }

        // Auto-share happens only when the intent asked for it and the share_flag preference is
        // set. The flag is cleared in either case, so the feed is posted at most once per activity
        // start.
        if (isShare) {
            FacebookManager f = new FacebookManager(context);
            if (f.getStringPreferencesBoolean("share_flag")) {
                if (workout != null) {
                    f.sharedFeed(workout);
                }
            }
            isShare = false;
        }

        sharebutton = (Button) findViewById(R.id.sharebutton);
        FacebookManager f = new FacebookManager(getApplicationContext());
        Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(this);
        String btnText;
        // The button label follows the login state when the screen is bound. FacebookManager's
        // session is checked first, so when both sessions are valid, sharing goes to
        // FacebookManager, not Weibo.
        if(f.isSessionValid()==false && mAccessToken.isSessionValid()==false)
        {
            btnText = getResources().getString(R.string.setup_fitnesstest_sharelogin);
        }
        else if(f.isSessionValid())
        {
            btnText = getResources().getString(R.string.setup_fitnesstest_shareonfacebook);
        }
        else{
            btnText = getResources().getString(R.string.setup_fitnesstest_shareonweibo);
        }
        sharebutton.setText(btnText);
        sharebutton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The sessions are read again at click time, since the user may have logged in or
                // out after the label was set.
                FacebookManager f = new FacebookManager(context);
                Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(WorkoutSummaryActivity.this);
                if(f.isSessionValid()==false && mAccessToken.isSessionValid()==false)
                {
                    AlertDialog aDlg = new  AlertDialog.Builder(WorkoutSummaryActivity.this)
                            .setMessage(context.getString(R.string.login_check))
                            .setCancelable(true)
                            .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    aDlg.show();
                }
                else if(f.isSessionValid()) {
                    if (workout != null) {
                        f.uploadWorkout(workout);
                    }
                }
                else {
                    try {
                        // checkEnvironment(true) can throw WeiboShareException; the catch below
                        // prints its message as a toast instead of sharing.
                        if (mWeiboShareAPI.checkEnvironment(true)) {

                            mWeiboShareAPI.registerApp();	// 将应用注册到微博客户端
                            if (workout != null) {
                                f.uploadWorkoutWeibo(workout, mWeiboShareAPI);
                            }
                        }
                    } catch (WeiboShareException e) {
                        e.printStackTrace();
                        Toast.makeText(WorkoutSummaryActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        setProgress();

    }

    /**
     * (이전,다음)기록을 표시하기 위한 index데이터를 가져옴
     */
    private void getIndexData() {
        try {
            // Finds the largest and smallest workout ids, leaving out workout types 7 to 11, so
            // that the swipe range and arrow visibility follow these ids.
            StringBuilder sql = new StringBuilder();

            // Opens its own DatabaseHelper instead of the ORMLite DAO used in setWorkout, and
            // closes it after reading.
            DatabaseHelper db = new DatabaseHelper(context);
            db.open();
            sql.append(" SELECT MAX(id) AS MAX ");
            sql.append("      , MIN(id) AS MIN ");
            sql.append("   FROM workout ");
            sql.append("  WHERE (workoutType != '7') ");
            sql.append("    AND (workoutType != '8') ");
            sql.append("    AND (workoutType != '9') ");
            sql.append("    AND (workoutType != '10') ");
            sql.append("    AND (workoutType != '11') ");
            Cursor cursor = db.getData(sql);

            int index1 = cursor.getColumnIndex("MAX");
            int index2 = cursor.getColumnIndex("MIN");

            cursor.moveToFirst();

            // An aggregate query returns a single row, so the loop stores MaxIndex and MinIndex
            // once.
            while (!cursor.isAfterLast()) {
                MaxIndex = cursor.getInt(index1);
                MinIndex = cursor.getInt(index2);
                cursor.moveToNext();
            }

            if (cursor != null) {
                cursor.close();
            }

            db.close();
        } catch (SQLException e) {
            // Any failure leaves MaxIndex and MinIndex at their earlier values; only a non-null
            // message is shown as a toast.
            String error = e.getMessage();
            if (error != null) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            String error = e.getMessage();
            if (error != null) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 목표 달성률 또는 심박수(최대 250 기준)로 진행 막대를 갱신
     */
    private void setProgress() {
        // Heart-rate goals fill the bar with bpm on a scale where 250 counts as 100; other goals
        // fill it with the goal percentage and leave the average marker at 0.
        try{
            if (workout != null) {
                if(workout.getGoalType()==CodeUtils.GOAL_TYPE_HEART_RATE){
                    String[] avgHeartRate = wm.getFormatValue(WorkoutVal.avgbpm, workout);
                    String[] maxHeartRate = wm.getFormatValue(WorkoutVal.maxbpm, workout);
                    // The formatted display strings are parsed back to numbers; if parsing fails,
                    // the exception is swallowed and the bar keeps its previous state.
                    float fAvg = Float.parseFloat(avgHeartRate[0]);
                    float fMax = Float.parseFloat(maxHeartRate[0]);
                    // Example: an average of 150 bpm gives round(150 / 250 * 100) = 60, and a
                    // maximum of 200 gives 80.
                    int iAvg = Math.round((fAvg/250)*100);
                    int iMax = Math.round((fMax/250)*100);
                    progressbarmanager.setAveragePercent(iAvg);
                    progressbarmanager.setNormalPercent(iMax,0);
                }
                else{
                    int per = wm.getGoalPercent(workout);
                    progressbarmanager.setAveragePercent(0);
                    progressbarmanager.setNormalPercent(per,0);
                }
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bar is filled again each time the window gains focus, in addition to the call at the
        // end of bindData.
        if (hasFocus) {
            setProgress();
        }

    }


    private void setMap() {
        // Puts the shared MapView into host and clears its overlays, so the route of the
        // previously shown workout disappears before the new one is built.
        this.mapView = addMapViewToHost(host);

        this.mapView.setBuiltInZoomControls(true);
        this.mapView.setClickable(true);
        this.mapView.getOverlays().clear();

        Drawable drawable = this.getResources().getDrawable(
                R.drawable.navigation_info_bpm_blue);
        // A new heart overlay is made for every call; the background task fills it and
        // onPostExecute adds it to the map.
        this.heartOverlay = new HeartItemizedOverlay(drawable, this.mapView,
                this);

        // A running build is cancelled, and the field stays non-null, so no second task starts
        // here. Its onCancelled clears the field and calls setMap again, and that call starts the
        // fresh build.
        if (this.routeCreationTask != null) {
            this.routeCreationTask.cancel(true);
        }

        if (this.routeCreationTask == null) {
            this.routeCreationTask = new AsyncTask<Void, Void, PribenixOnRouteSegmentOverlay>() {

                // Bounds start outside the valid latitude and longitude range, so the first GPS
                // reading replaces all four. With no readings they stay, and the map is centred at
                // 0,0.
                float minLat = 900;
                float minLng = 900;
                float maxLat = -900;
                float maxLng = -900;

                @Override
                protected PribenixOnRouteSegmentOverlay doInBackground(Void... params) {
                    PribenixOnRouteSegmentOverlay overlay = new PribenixOnRouteSegmentOverlay(context);

                    try {
                        // Falls back to the staged events and readings when either stored
                        // collection is null.
                        Collection<WorkoutEvent> events = WorkoutSummaryActivity.this.workout.getWorkoutEvents();
                        Collection<GPSReading> readings = WorkoutSummaryActivity.this.workout.getGpsReadings();
                        if ((events == null) || (readings == null)) {
                            events = WorkoutSummaryActivity.this.workout.getStagedWorkoutEvents();
                            readings = WorkoutSummaryActivity.this.workout.getStagedGPSReadings();
                        }

                        List<WorkoutEvent> eventList = new ArrayList<WorkoutEvent>();
                        eventList.addAll(events);
                        HeartrateReadingManager hm = new HeartrateReadingManager(context);

                        List<HeartrateReading> heartrates = hm.listHeartrateReading(WorkoutSummaryActivity.this.workout.getWorkoutId());

                        int currentEventIndex = 0;
                        // An empty event list throws here; the catch below logs it, and the
                        // overlay is returned with no points.
                        WorkoutEvent current = eventList.get(currentEventIndex);
                        GeoPoint point = null;
                        GPSReading previous = null;

                        for (GPSReading reading : readings) {
                            minLat = (reading.getLatitude() < minLat ? reading.getLatitude() : minLat);
                            minLng = (reading.getLongitude() < minLng ? reading.getLongitude() : minLng);
                            maxLat = (reading.getLatitude() > maxLat ? reading.getLatitude() : maxLat);
                            maxLng = (reading.getLongitude() > maxLng ? reading.getLongitude() : maxLng);

                            // GeoPoint takes integer microdegrees, hence the 1E6 factor.
                            point = new GeoPoint((int) (reading.getLatitude() * 1E6),
                                    (int) (reading.getLongitude() * 1E6));

                            // A Start event is placed at the first reading it meets, whatever its
                            // timestamp, and the walk moves on to the next event.
                            if ((current != null) && (current.getType() == WorkoutEvent.Type.Start)) {
                                overlay.addPoint(point, mapWorkoutEventTypeToOverlayType(current.getType()));
                                currentEventIndex++;
                                if (currentEventIndex <= (eventList.size() - 1)) {
                                    current = eventList.get(currentEventIndex);
                                } else {
                                    current = null;
                                }
                            }

                            // At most one further event is placed per reading: the first one whose
                            // timestamp is not after this reading's. Example: readings at 0, 10
                            // and 20 with events Start 0, Pause 15 and Resume 25 put Start at the
                            // first reading and Pause at the second reading when the third is
                            // processed. Resume is left for the end.
                            if ((current != null) && (current.getTimeStamp().compareTo(reading.getTimestamp()) <= 0)) {
                                if ((current.getType() == WorkoutEvent.Type.Pause)
                                        || (current.getType() == WorkoutEvent.Type.Stop)) {

                                    // Pause and Stop are drawn at the previous reading, the last
                                    // position before the event, not at the reading that passed
                                    // it; at the first reading, there is none before it.
                                    GPSReading before = (previous != null) ? previous : reading;
                                    GeoPoint previousPoint = new GeoPoint((int) (before.getLatitude() * 1E6),
                                            (int) (before.getLongitude() * 1E6));

                                    overlay.addPoint(previousPoint, mapWorkoutEventTypeToOverlayType(current.getType()));
                                    currentEventIndex++;
                                    if (currentEventIndex <= (eventList.size() - 1)) {
                                        current = eventList.get(currentEventIndex);
                                    } else {
                                        current = null;
                                    }

                                } else {
                                    // Events other than Pause and Stop, such as Resume, are marked
                                    // at the reading that reached their time.
                                    overlay.addPoint(point, mapWorkoutEventTypeToOverlayType(current.getType()));
                                    currentEventIndex++;
                                    if (currentEventIndex < eventList.size()) {
                                        current = eventList.get(currentEventIndex);
                                    } else {
                                        current = null;
                                    }

                                }
                            }

                            // Every reading also becomes a path point, after any event markers for
                            // it.
                            overlay.addPoint(point, PribenixOnRouteSegmentOverlay.Type.Path);
                            previous = reading;
                        }

                        if (point != null) {
                            if (current != null) {
                                // 남은 이벤트를 마지막 지점에 모두 표시
                                while (currentEventIndex < eventList.size()) {
                                    // The index is advanced before the get, so the loop reads
                                    // every remaining event exactly once and stops when the list
                                    // is used up.
                                    ++currentEventIndex;
                                    current = eventList.get(currentEventIndex - 1);
                                    overlay.addPoint(point, mapWorkoutEventTypeToOverlayType(current.getType()));
                                }
                            } else {
                                // When all events were placed, the route still ends with a Stop
                                // marker at the last reading.
                                overlay.addPoint(point, PribenixOnRouteSegmentOverlay.Type.Stop);
                            }
                        }

                        // The heart-rate readings only gather items here; populateItem in
                        // onPostExecute runs on the UI thread before the overlay is shown.
                        if (heartrates != null) {
                            for (int i = 0; i < heartrates.size(); i++) {
                                HeartrateReading reading = heartrates.get(i);

                                GeoPoint point1 = new GeoPoint((int) (reading.getLatitude() * 1E6),
                                        (int) (reading.getLongitude() * 1E6));

                                // The reading id, as text, becomes the item title, with an empty
                                // snippet.
                                OverlayItem overlayItem = new OverlayItem(point1, Integer.toString(reading.getId()),
                                        "");
                                heartOverlay.addOverlay(overlayItem);
                            }
                        }

                    } catch (Exception e) {
                        String error = e.getMessage();
                        if (error != null) {
                            Log.d("devlog", "map exception : " + error);
                        }
                    }

                    return overlay;
                }

                @Override
                protected void onPostExecute(PribenixOnRouteSegmentOverlay result) {
                    // Centres on the middle of the bounding box and zooms to its size. Example:
                    // latitudes from 37.50 to 37.52 centre at 37.51, that is 37510000
                    // microdegrees, with a latitude span of 20000.
                    MapController controller = mapView.getController();
                    GeoPoint point = new GeoPoint(
                            (int) (((minLat + maxLat) / 2) * 1E6), (int) (((minLng + maxLng) / 2) * 1E6));
                    controller.animateTo(point);
                    controller.zoomToSpan((int) ((maxLat - minLat) * 1E6),
                            (int) ((maxLng - minLng) * 1E6));

                    heartOverlay.populateItem();

                    mapView.getOverlays().add(result);
                    mapView.getOverlays().add(heartOverlay);
                    // Clearing the field lets the next setMap start a build without cancelling
                    // anything.
                    routeCreationTask = null;
                }

                @Override
                protected void onCancelled() {
                    Log.d(null, "jdoe onCancelled() setMap()/id : "
                            + workout.getWorkoutId());
                    // Clearing the field before calling setMap is what lets that call start a new
                    // build instead of cancelling again.
                    routeCreationTask = null;
                    setMap();
                }
            }.execute();
        }
    }

    /**
     * Moves the single shared MapView into host and returns it. An Android view can have only one
     * parent, so it is removed from the previous host first. It is inserted at index 0, below the
     * host's other children.
     */
    public MapView addMapViewToHost(FrameLayout host) {
        if (this.currentMapViewParent != null) {
            this.currentMapViewParent.removeView(this.mapViewMain);
        }

        this.currentMapViewParent = host;
        host.addView(this.mapViewMain, 0);
        return this.mapViewMain;
    }

    /**
     * Clearing currentMapViewParent stops the next addMapViewToHost from trying to remove the view
     * again.
     */
    public void removeMapViewFromHost(FrameLayout host) {
        host.removeView(this.mapViewMain);
        this.currentMapViewParent = null;
    }

    /**
     * MapActivity requires this override; false reports that no route information is shown.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Converts an event type to the matching marker type; any type other than these four returns
     * null.
     */
    private PribenixOnRouteSegmentOverlay.Type mapWorkoutEventTypeToOverlayType(final WorkoutEvent.Type type) {
        PribenixOnRouteSegmentOverlay.Type t = null;
        switch (type) {
            case Start:
                t = PribenixOnRouteSegmentOverlay.Type.Start;
                break;

            case Stop:
                t = PribenixOnRouteSegmentOverlay.Type.Stop;
                break;

            case Pause:
                t = PribenixOnRouteSegmentOverlay.Type.Pause;
                break;

            case Resume:
                t = PribenixOnRouteSegmentOverlay.Type.Resume;
                break;
        }

        return t;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // Only swipes on the panel are consumed; touches on the flipper fall through with false.
        if (v == layPannel) {
            handled = true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                xAtDown = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                xAtUp = event.getX();

                // The horizontal distance is truncated to whole pixels and must be larger than
                // TOUCH_MARGIN converted from dp to pixels, so short taps do not flip.
                int delta_move = (int) Math.abs(xAtUp - xAtDown);
                if (delta_move > PribenixOnApplication.PixelFromDP(TOUCH_MARGIN, this)) {
                    // Moving the finger left shows the next workout, and moving it right shows the
                    // previous one.
                    if (xAtUp < xAtDown) {
                        flipNext();
                    } else if (xAtUp > xAtDown) {
                        flipPrevious();
                    }
                }

            }
        }
        return handled;
    }

    /**
     * Bounds of the swipe range from getIndexData and the position of the displayed workout;
     * bindData sets flipperIndex to the displayed id.
     */
    int MaxIndex = 0;
    int flipperIndex = 1;
    int MinIndex = 0;

    private ImageView imgPrev;
    private ImageView imgNext;

    /**
     * 이전페이지로 넘기는 부분
     */
    private void flipPrevious() {
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
        // With flipperIndex already at MinIndex, -1 is passed on and setWorkout returns without
        // doing anything.
        int workoutId = -1;
        if (MinIndex < flipperIndex) {
            flipper.showPrevious();
            --flipperIndex;
            // Asks for the next lower id; setWorkout skips further down if that id is missing or a
            // test workout.
            workoutId = this.workoutId - 1;
        }

        // The flip animation has already run at this point, even if setWorkout then finds no
        // usable workout in that direction.
        setWorkout(workoutId);
    }

    /**
     * 다음페이지로 넘기는 부분
     */
    private void flipNext() {
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
        // Same rule as flipPrevious, against MaxIndex: at the upper bound, -1 is passed and
        // nothing changes.
        int workoutId = -1;
        if (MaxIndex > flipperIndex) {
            flipper.showNext();
            ++flipperIndex;
            // Asks for the next higher id; setWorkout skips further up while ids are missing or of
            // a test type, stopping at MaxIndex.
            workoutId = this.workoutId + 1;
        }

        setWorkout(workoutId);
    }
}
