/*
 * Shows the home dashboard, with buttons that open the trophy, statistics, workout, setup, history
 * and settings screens, and a summary of the latest workout. onCreate builds the managers and
 * fills the views with placeholder text. Each onResume may first open the first-setup flow, then
 * loadInformation shows a loading dialog and starts a worker thread. That thread reads the newest
 * workout whose type is not 7 to 11, loads the trophy score and posts message 1. The handler then
 * dismisses the dialog and, on the main thread, fills the latest-workout panel, statistics line,
 * graph fragment, trophy image and progress bars from the shared workout field. The ViewFlipper
 * can be swiped through onTouch only while setLatestWorkout keeps it attached.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.manager.FacebookManager;
import com.pribenix.iriveron.manager.HeartrateManager;
import com.pribenix.iriveron.manager.ProgressbarManager;
import com.pribenix.iriveron.manager.StatisticsManager;
import com.pribenix.iriveron.manager.TrophyManager;
import com.pribenix.iriveron.manager.WorkoutManager;
import com.pribenix.iriveron.utils.CodeUtils;
import com.j256.ormlite.dao.Dao;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.weibo.AccessTokenKeeper;

import java.sql.SQLException;

/**
 * Registers itself as the flipper's touch listener so onTouch can turn horizontal swipes into page
 * changes.
 */
public class HomeViewActivity extends BaseFragmentActivity implements View.OnTouchListener {
	private boolean		fetchingWorkouts		= false;

	/**
	 * Looked up in setCommon and again in setLatestWorkout; setViewByNoHeartRate sets it to null,
	 * after which onTouch matches no view and swipes are ignored.
	 */
	ViewFlipper		flipper;

	private ImageView	imgComplete;					//完成标志

	private TextView	lblStatisticsDuration;			//当前时间
	private ImageView	imgStatisticsHeartRate;			//当前时间心跳图标
	private TextView	lblStatisticsValue1;			//当前时间值
	private TextView	lblStatisticsUnit1;				//当前时间单位
	private ImageView	imgStatisticsSlash;				//当前时间/
	private TextView	lblStatisticsValue2;			//当前时间结束值

	private TextView	lblLatestTxt1;					//目标锻炼文本1
	private TextView	lblLatestGoalAchieved;			//目标锻炼值
	private TextView	lblLatestTxt2;					//目标锻炼文本2
	private TextView	lblLatestRecordValue1;			//记录值
	private TextView	lblLatestRecordUnit1;			//记录单位
	private TextView	lblLatestRecordValue2;			//目标值

	private TextView	lblLatestHeartRateTitle;		//最新数据心跳文本
	private TextView	lblLatestHeartRateValue1;		//最新数据心跳
	private TextView	lblLatestHeartRateValue2;		//最大心跳

	private ImageView	imgMark;
	private ImageView	imgProgressBar;
	LinearLayout layLatestWorkout;

	private TextView	lblHeartRateCurrent;
	private TextView	lblHeartRateMax;

	private TextView	lblHeartRateCurrent1;
	private TextView	lblHeartRateMax1;

	/**
	 * Loaded from R.array.type_of_information; element 0 is the heart-rate heading shown before
	 * data arrives and for heart-rate goals, and setStatistics compares against the same entry.
	 */
	private String[]	items;

	private TrophyManager trophy = null;

	/**
	 * Written by getLatestWorkout on the worker thread before message 1 is sent, and read by the
	 * handler's callbacks and the click listeners on the main thread; null until a lookup finds a
	 * row.
	 */
	private Workout workout = null;
	private WorkoutManager workoutmanager = null;
	private ProgressbarManager progressbarmanager = null;
	// -----------------[ On Create ]---------------------
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homeview);
		workoutmanager = new WorkoutManager(this);
		trophy = new TrophyManager(this);
		//进度条
        LinearLayout progressbar = (LinearLayout) findViewById(R.id.progress);
        // The handler sets this bar's average and normal percentages once the workout is loaded.
        progressbarmanager = new ProgressbarManager(this,progressbar,ProgressbarManager.PROGRESS_TYPE_SMALL);
		// Must be loaded before setCommon, which reads items[0].
		items = getResources().getStringArray(R.array.type_of_information);
		setButton();
		// setCommon calls workoutmanager.setFontStyle, so it has to run after the manager is
		// built.
		setCommon();

	}
	/*
	 * 功能:设置按钮点击事件
	 */
	private void setButton() {
		((Button)findViewById(R.id.btnTrophy)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(HomeViewActivity.this, TrophyViewActivity.class);
				startActivity(i);

			}
		});
		((Button) findViewById(R.id.btnStatistcs)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeViewActivity.this, StatisticsViewActivity.class);
				startActivity(i);
			}
		});
		((LinearLayout) findViewById(R.id.layLatestWorkout)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing until a workout has loaded; the summary screen receives the
				// workout id under the key workout_id.
				if (getWorkout() != null) {
					Intent intent = new Intent(HomeViewActivity.this, WorkoutSummaryActivity.class);
					intent.putExtra("workout_id", getWorkout().getWorkoutId());
					startActivity(intent);
				}


			}
		});

		((Button) findViewById(R.id.btnExercise)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeViewActivity.this, RunInProgressActivity.class);
				startActivity(i);
			}
		});

		((Button) findViewById(R.id.btnHomesetup)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(HomeViewActivity.this, HomeSetupViewActivity.class);
				startActivity(i);

			}
		});
		((ImageButton) findViewById(R.id.btnHistory)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent i = new Intent(HomeViewActivity.this, HistoryViewActivity.class);
				// With no transition animation and this activity finished, history replaces the
				// home screen instead of stacking above it.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		((ImageButton) findViewById(R.id.btnSettings)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Same replacement pattern as the history button.
				Intent i = new Intent(HomeViewActivity.this, SettingViewActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();

			}

		});
	}

	private void setCommon() {
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		flipper.setOnTouchListener(this);
		// Number of flipper pages; onTouch stops moving forward once flipperIndex reaches it.
		TotalIndex = flipper.getChildCount();

		((LinearLayout) findViewById(R.id.layFlickingBtn)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.layRecordText)).setVisibility(View.GONE);

		layBox1 = (RelativeLayout) findViewById(R.id.layBox1);
        layBox2 = (RelativeLayout) findViewById(R.id.layBox2);
        imgMark = (ImageView) findViewById(R.id.imgMark);
        layLatestWorkout = (LinearLayout) findViewById(R.id.layLatestWorkout);

        lblHeartRateCurrent = (TextView)findViewById(R.id.lblHeartRateCurrent);
        lblHeartRateMax = (TextView)findViewById(R.id.lblHeartRateMax);
        lblHeartRateCurrent1 = (TextView)findViewById(R.id.lblHeartRateCurrent1);
        lblHeartRateMax1 = (TextView)findViewById(R.id.lblHeartRateMax1);

        imgComplete = (ImageView)findViewById(R.id.imgComplete);

        // Hidden until setLatestWorkout finds a non-heart-rate goal at 100 percent or more.
        imgComplete.setVisibility(View.GONE);

		lblStatisticsDuration = (TextView) findViewById(R.id.lblDuration);

		imgStatisticsHeartRate = (ImageView) findViewById(R.id.imgHeartRate);
		lblStatisticsValue1 = (TextView) findViewById(R.id.lblStatisticValue);
		lblStatisticsUnit1 = (TextView) findViewById(R.id.lblStatisticUnit);

		imgStatisticsSlash = (ImageView) findViewById(R.id.imgStatisticsSlash);
		lblStatisticsValue2 = (TextView) findViewById(R.id.lblStatisticValue2);

		lblLatestTxt1 = (TextView) findViewById(R.id.lblGoal);
		lblLatestGoalAchieved = (TextView) findViewById(R.id.lblAchievementRate);
		lblLatestTxt2 = (TextView) findViewById(R.id.lblAchieved);
		lblLatestRecordValue1 = (TextView) findViewById(R.id.lblRecordValue);
		lblLatestRecordUnit1 = (TextView) findViewById(R.id.lblRecordUnit);
		lblLatestRecordValue2 = (TextView) findViewById(R.id.lblGoalValue);

		lblLatestHeartRateTitle = (TextView) findViewById(R.id.lblHeartRateCurrentTitle);
		// These two fields resolve to the same views as lblHeartRateCurrent and lblHeartRateMax,
		// so text and colour set through either name change the same widgets.
		lblLatestHeartRateValue1 = (TextView) findViewById(R.id.lblHeartRateCurrent);
		lblLatestHeartRateValue2 = (TextView) findViewById(R.id.lblHeartRateMax);

		imgProgressBar = (ImageView) findViewById(R.id.progressBar);

		workoutmanager.setFontStyle(false, lblLatestRecordUnit1);
		workoutmanager.setFontStyle(true, lblStatisticsUnit1);

		workoutmanager.setFontStyle(true, (TextView)findViewById(R.id.lblHeartRateCurrentUnit));
		workoutmanager.setFontStyle(true, (TextView)findViewById(R.id.lblHeartRateMaxUnit));
		workoutmanager.setFontStyle(true, (TextView)findViewById(R.id.lblHeartRateCurrentUnit1));
		workoutmanager.setFontStyle(true, (TextView)findViewById(R.id.lblHeartRateMaxUnit1));

		// Placeholder state shown until the handler runs; it stays when no workout is found,
		// because setLatestWorkout and setStatistics skip their updates when the workout is null.
		lblStatisticsDuration.setText(getString(R.string.touch_to_set_stats));
		imgStatisticsHeartRate.setVisibility(View.GONE);
		lblStatisticsValue1.setText("00:00:00");
		lblStatisticsUnit1.setText("");
		imgStatisticsSlash.setVisibility(View.GONE);
		lblStatisticsValue2.setText("");
		lblLatestTxt1.setText(getString(R.string.start_new_workout));
		lblLatestGoalAchieved.setText("");
		lblLatestTxt2.setText("");
		lblLatestRecordValue1.setText(getString(R.string.record));
		lblLatestRecordUnit1.setText("");
		lblLatestRecordValue2.setText(getString(R.string.goal));

		lblLatestHeartRateTitle.setText(items[0]);
		lblLatestHeartRateValue1.setText("0");
		lblLatestHeartRateValue2.setText("0");

	}
	// -----------------[ On Resume ]---------------------
	@Override
	protected void onResume() {
		super.onResume();
		if (!fetchingWorkouts) {
			fetchingWorkouts = true;
		}
		// Until firstsetup_call_flag is true in shared preferences, every resume opens first setup
		// and then the welcome screen; the welcome screen is started second, so it sits above
		// first setup and is seen first.
		boolean firstset = PribenixOnApplication.getSharedPreferences().getBoolean("firstsetup_call_flag", false);
		if (!firstset) {
			Intent firstSetupView = new Intent(HomeViewActivity.this, FirstSetupActivity.class);
			startActivity(firstSetupView);
			Intent WelcomeActivityView = new Intent(HomeViewActivity.this, WelcomeActivity.class);
			startActivity(WelcomeActivityView);
		}

		// Runs on every resume, including the return from setup, so the dashboard reloads each
		// time it is shown.
		loadInformation();

	}

	private void loadInformation() {
		// Dismissed by the handler when message 1 arrives.
		showProgressDialog(getString(R.string.loading));



		Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(HomeViewActivity.this);
		ImageView imgUserPhoto = (ImageView)findViewById(R.id.imgUserPhoto);

		FacebookManager f = new FacebookManager(getApplicationContext());
		// The photo background is cleared only when neither the Facebook nor the Weibo session is
		// valid; otherwise the Facebook picture is used if one is returned, and a null picture
		// leaves the background as it was.
		if(!f.isSessionValid() && !mAccessToken.isSessionValid()){
			//取消背景
            imgUserPhoto.setBackgroundColor(Color.argb(0, 0, 0, 0));
	    }else {

	    	Drawable d = f.getFacebookImg();
	    	if (d!=null) {
	    		imgUserPhoto.setBackgroundDrawable(d);
			}
		}

		// Database and score work run off the main thread, and the handler is told to update the
		// views only after both calls return. getLatestWorkout catches its own exceptions, so
		// message 1 is still sent when the lookup fails.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				getLatestWorkout();
				trophy.getScore();
				handler.sendEmptyMessage(1);
			}
		});
		thread.start();
	}

	/**
	 * 查询最新的workout
	 */
	private void getLatestWorkout() {
		// Stays 0 if the cursor yields no rows.
		int id = 0;
		try {
			StringBuilder sql = new StringBuilder();

			DatabaseHelper db=new DatabaseHelper(this);
			db.open();
			// Picks the highest id among workouts whose type, compared as text, is none of 7 to
			// 11.
			sql.append(" SELECT MAX(id) AS id FROM workout ");
			sql.append("  WHERE (workoutType != '7') ");
			sql.append("    AND (workoutType != '8') ");
			sql.append("    AND (workoutType != '9') ");
			sql.append("    AND (workoutType != '10') ");
			sql.append("    AND (workoutType != '11') ");
			Cursor cursor = db.getData(sql);

			final int index1 = cursor.getColumnIndex("id");
			cursor.moveToFirst();

			// An aggregate query returns a single row, so this loop keeps that row's id.
			while (!cursor.isAfterLast()) {
				id = cursor.getInt(index1);
				cursor.moveToNext();
			}
			if(cursor != null) {
				cursor.close();
			}
			db.close();

			// The id from the raw cursor is loaded as a full Workout through the application's
			// ORMLite DAO. queryForId gives null when no row has that id, which leaves the
			// dashboard in its placeholder state.
			Dao<Workout, Integer> workoutDao = PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao();
			setWorkout(workoutDao.queryForId(id));

		} catch (final SQLException e) {
			// This runs on the worker thread, so the toasts are shown on the main thread.
			final String message = e.getMessage();
			// A toast is shown only when the exception has a message, and the workout field keeps
			// its earlier value either way.
			if (message != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(HomeViewActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (Exception e) {
			// Any other failure is handled the same way as the SQL case above.
			final String message = e.getMessage();
			if (message != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(HomeViewActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// A message that arrives after the activity starts finishing is dropped without
			// touching the views or the dialog.
			if (isFinishing()) {
				return;
			}
			dismissProgressDialog();
			switch (msg.what) {
			case 1:
				// The latest-workout panel runs first and may null the flipper; then come the
				// statistics line, the graph fragment and the trophy image, all reading the
				// workout set by the worker.
				setLatestWorkout();
				setStatistics();
				drawGraph();
				trophy.setTrophyResource((ImageView)findViewById(R.id.imgTrophy));
				// Parsing the formatted bpm strings can throw; any exception here is caught and
				// the bars stay as they were.
				try {
					if (getWorkout() != null) {
						if (getWorkout().getGoalType() == CodeUtils.GOAL_TYPE_HEART_RATE) {
							String[] recordBpm = workoutmanager.getFormatValue(WorkoutManager.WorkoutVal.avgbpm, getWorkout());
							String[] goalBpm = workoutmanager.getFormatValue(WorkoutManager.WorkoutVal.maxbpm, getWorkout());
							float f_recordBpm = Float.parseFloat(recordBpm[0]);
							float f_goalBpm = Float.parseFloat(goalBpm[0]);
							// Heart-rate bars scale bpm against 250, so an average of 150 gives
							// round(150/250*100) = 60 and a maximum of 200 gives 80.
							int recordNum = Math.round(f_recordBpm/250*100);
							int goalNum = Math.round(f_goalBpm/250*100);

							progressbarmanager.setAveragePercent(recordNum);
							progressbarmanager.setNormalPercent(goalNum,0);


						}else
						{
							// Other goal types put the goal percentage on the normal bar and clear
							// the average bar to 0.
							int per = workoutmanager.getGoalPercent(getWorkout());
							progressbarmanager.setAveragePercent(0);
							progressbarmanager.setNormalPercent(per, 0);

						}

					}
				} catch (Exception e) {
				}
				break;

			default:
				break;
			}
		}
	};

	// View Fliper
	/** Finger starting position */
	float xAtDown;
	/** Finger ending position */
	float xAtUp;
	/**
	 * Page count of the flipper, refreshed each time the flipper is looked up.
	 */
	int TotalIndex = 0;
	/**
	 * One-based index of the shown flipper page, kept in step with showNext and showPrevious by
	 * onTouch.
	 */
	int flipperIndex = 1;
	RelativeLayout layBox1, layBox2;

	/**
	 * Fills the latest-workout panel from getWorkout(): heart-rate labels, goal texts, record and
	 * goal values, colours, the completion mark and the progress-bar image. It then decides
	 * whether the flipper stays swipeable.
	 */
	private void setLatestWorkout() {

		if (getWorkout() != null) {
			// Each getFormatValue result is used as a pair, with element 0 as the value text and
			// element 1 as the unit.
			String[] recordDis = workoutmanager.getFormatValue(WorkoutManager.WorkoutVal.distance, getWorkout());
			String[] recordCal = workoutmanager.getFormatValue(WorkoutManager.WorkoutVal.calories, getWorkout());
			String[] recordTime = workoutmanager.getFormatValue(WorkoutManager.WorkoutVal.time, getWorkout());
			String[] recordHeartRate = workoutmanager.getFormatValue(WorkoutManager.WorkoutVal.avgbpm, getWorkout());
			String[] maxHeartRate = workoutmanager.getFormatValue(WorkoutManager.WorkoutVal.maxbpm, getWorkout());
			lblHeartRateCurrent1.setText(recordHeartRate[0]);
			lblHeartRateCurrent.setText(recordHeartRate[0]);
			lblHeartRateMax1.setText(maxHeartRate[0]);
			lblHeartRateMax.setText(maxHeartRate[0]);

			lblLatestRecordValue1.setTextColor(getResources().getColor(R.color.orange));
			lblLatestRecordValue2.setTextColor(getResources().getColor(R.color.defaultText));
			String[] heartRateZones = getResources().getStringArray(R.array.type_of_heart_rate_zone);
			// The workout's zone text index selects the heading from type_of_heart_rate_zone.
			lblLatestHeartRateTitle.setText(heartRateZones[getWorkout().getHeartRateZoneTextIndex()]);
			imgComplete.setVisibility(View.GONE);
			String percentStr = "";
			String[] goalValue = {"",""};
			String[] recordValue = {"",""};

			String latestTxt1 = getString(R.string.goal_percent);
			String latestTxt2 = getString(R.string.goal_achieve);

			int percent = workoutmanager.getGoalPercent(getWorkout());
			// Completion applies only to non-heart-rate goals: 100 percent or more switches to the
			// complete colour and shows imgComplete, while 99 stays orange.
			if (getWorkout().getGoalType() != CodeUtils.GOAL_TYPE_HEART_RATE && percent >= 100)
			{
				lblLatestRecordValue1.setTextColor(getResources().getColor(R.color.complete));
				lblLatestGoalAchieved.setTextColor(getResources().getColor(R.color.complete));
				lblLatestHeartRateValue1.setTextColor(getResources().getColor(R.color.dark_green));
				lblLatestHeartRateValue2.setTextColor(getResources().getColor(R.color.orange));
				imgComplete.setVisibility(View.VISIBLE);
			}
			else
			{
				lblLatestRecordValue1.setTextColor(getResources().getColor(R.color.orange));
				lblLatestGoalAchieved.setTextColor(getResources().getColor(R.color.orange));
				lblLatestHeartRateValue1.setTextColor(getResources().getColor(R.color.dark_green));
				lblLatestHeartRateValue2.setTextColor(getResources().getColor(R.color.orange));
				imgComplete.setVisibility(View.GONE);
			}
			// Distance, calorie and time goals show box 1 with a mark and a percentage; heart-rate
			// goals show box 2 with average against maximum bpm. Any other goal type leaves
			// percentStr and both value pairs empty.
			switch (getWorkout().getGoalType()) {
			case CodeUtils.GOAL_TYPE_DISTANCE:
				layBox1.setVisibility(View.VISIBLE);
				layBox2.setVisibility(View.GONE);
				imgMark.setVisibility(View.VISIBLE);

				imgMark.setBackgroundResource(R.drawable.main_distance_mark);
				percentStr = percent + "%";
				recordValue = recordDis;
				// The record's unit is blanked because the unit label is taken from goalValue[1];
				// this writes into the array that getFormatValue returned.
				recordValue[1] = "";
				goalValue = workoutmanager.getGoalValueName(getWorkout());
				imgProgressBar.setBackgroundResource(R.drawable.info_graph_percent);

				break;
			case CodeUtils.GOAL_TYPE_CALORIE:
				layBox1.setVisibility(View.VISIBLE);
				layBox2.setVisibility(View.GONE);
				imgMark.setVisibility(View.VISIBLE);
				imgMark.setBackgroundResource(R.drawable.main_calorie_mark);
				percentStr = percent + "%";
				recordValue = recordCal;
				recordValue[1] = "";

				goalValue = workoutmanager.getGoalValueName(getWorkout());
				imgProgressBar.setBackgroundResource(R.drawable.info_graph_percent);
				break;
			case CodeUtils.GOAL_TYPE_TIME:
				layBox1.setVisibility(View.VISIBLE);
				layBox2.setVisibility(View.GONE);
				imgMark.setVisibility(View.VISIBLE);
				imgMark.setBackgroundResource(R.drawable.main_time_mark);
				percentStr = percent + "%";
				recordValue = recordTime;
				recordValue[1] = "";
				goalValue = workoutmanager.getGoalValueName(getWorkout());
				imgProgressBar.setBackgroundResource(R.drawable.info_graph_percent);
				break;
			case CodeUtils.GOAL_TYPE_HEART_RATE:
				layBox1.setVisibility(View.GONE);
				layBox2.setVisibility(View.VISIBLE);
				imgMark.setVisibility(View.GONE);
				percentStr = "";
				recordValue = workoutmanager.getFormatValue(WorkoutManager.WorkoutVal.avgbpm, getWorkout());
				// For heart-rate goals the goal slot shows the workout's maximum bpm, and the unit
				// label comes from that same pair.
				goalValue = maxHeartRate;

				latestTxt1 = items[0];
				latestTxt2 = "";
				lblLatestRecordValue1.setTextColor(getResources().getColor(R.color.avgHeartRate));
				lblLatestRecordValue2.setTextColor(getResources().getColor(R.color.orange));
				imgProgressBar.setBackgroundResource(R.drawable.info_graph_bpm);
				break;
			default:
				break;
			}

			// Spaces are added only next to non-empty texts, so a heart-rate goal shows items[0]
			// and a space, with nothing after it.
			lblLatestTxt1.setText(latestTxt1.equals("") ? "" : latestTxt1 + " ");
			lblLatestGoalAchieved.setText(percentStr);
			lblLatestTxt2.setText(latestTxt2.equals("") ? "" : " "+latestTxt2);
			lblLatestRecordValue1.setText(recordValue[0]);
			lblLatestRecordUnit1.setText(goalValue[1].equals("") ? "" :  " "+goalValue[1]);
			lblLatestRecordValue2.setText(goalValue[0]);
			// When isHealthsetConnected is true the flipper is looked up and attached again, since
			// an earlier setViewByNoHeartRate may have set it to null.
			if (getWorkout().isHealthsetConnected() == true) {
				flipper = (ViewFlipper) findViewById(R.id.flipper);
				flipper.setOnTouchListener(this);
				TotalIndex = flipper.getChildCount();

				((LinearLayout) findViewById(R.id.layFlickingBtn)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.layRecordText)).setVisibility(View.GONE);

			}else {
				setViewByNoHeartRate();
			}
		}else {
			setViewByNoHeartRate();
		}

	}

	/**
	 * Hides the page indicators, shows the record text, returns to the first page and nulls the
	 * flipper so onTouch ignores swipes until setLatestWorkout attaches it again.
	 */
	private void setViewByNoHeartRate(){
		((LinearLayout) findViewById(R.id.layFlickingBtn)).setVisibility(View.GONE);
        if(flipper!=null){
        	flipper.setDisplayedChild(0);//设置显示哪一页
        }

        flipper = null;
        ((LinearLayout) findViewById(R.id.layRecordText)).setVisibility(View.VISIBLE);

	}

	/**
	 * Builds the statistics line from StatisticsManager. title[2] and title[1] form the heading,
	 * with type_of_statistics[1] placed between them when title[0] equals it; values[0] is the
	 * main value, and values[1] is either a second value after a slash or a unit.
	 */
	private void setStatistics() {
		if(getWorkout() != null) {
			StatisticsManager sm = new StatisticsManager(this);
			String[] title = sm.getStatisticsSetupTitle();
			String[] values = sm.getStatisticsValue();

			if(title[0].equals(getResources().getStringArray(R.array.type_of_statistics)[1])) {
				lblStatisticsDuration.setText(title[2] + " " +getResources().getStringArray(R.array.type_of_statistics)[1] + " " + title[1] );
			}
			else {
				lblStatisticsDuration.setText(title[2] + " " + title[1] );
			}
			lblStatisticsValue1.setText(values[0]);
			// The slash layout is used only when title[1] is type_of_information[0] and title[0]
			// is type_of_statistics[0].
			if (title[1].equals(getResources().getStringArray(R.array.type_of_information)[0]) &&
					title[0].equals(getResources().getStringArray(R.array.type_of_statistics)[0]) ) {
				lblStatisticsUnit1.setVisibility(View.GONE);
				imgStatisticsSlash.setVisibility(View.VISIBLE);
				lblStatisticsValue2.setVisibility(View.VISIBLE);

				lblStatisticsValue2.setText(values[1]);
			}
			else {
				lblStatisticsUnit1.setVisibility(View.VISIBLE);
				imgStatisticsSlash.setVisibility(View.GONE);
				lblStatisticsValue2.setVisibility(View.GONE);

				lblStatisticsUnit1.setText(values[1]);
			}
			imgStatisticsHeartRate.setVisibility(View.GONE);
			// When title[1] matches type_of_information[0], values[0] is read as an integer bpm,
			// mapped to a zone and shown as a circle icon.
			if(title[1].equals(getResources().getStringArray(R.array.type_of_information)[0])) {
				int avgBpm = Integer.parseInt(values[0]);
				HeartrateManager heartrateManager = new HeartrateManager();
				int zone = heartrateManager.rangeBpm(avgBpm);
				Drawable draw = heartrateManager.getHeartDrawable(HeartrateManager.HeartResourceType.circle, zone,this);
				imgStatisticsHeartRate.setImageDrawable(draw);
				imgStatisticsHeartRate.setVisibility(View.VISIBLE);
			}
		}
	}

	private void drawGraph() {
		if (getWorkout() != null) {
			// Calling the fragment's onResume directly makes it rerun its resume work now that a
			// workout is loaded.
			final Fragment pager = getSupportFragmentManager().findFragmentById(R.id.fragment_homeview);
			pager.onResume();
		}
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the current flipper consumes touches; once setViewByNoHeartRate has nulled it, this
		// returns false.
		if(v==flipper){

	        if(event.getAction()==MotionEvent.ACTION_DOWN){
	        	xAtDown = event.getX();

	        }else if(event.getAction()==MotionEvent.ACTION_UP){
	        	xAtUp = event.getX();
	        	// A swipe left moves forward and a swipe right moves back, each within pages 1 to
	        	// TotalIndex. With two pages, a left swipe at index 1 shows page 2, and a further
	        	// left swipe is ignored because 2 is not less than 2.
	        	if(xAtUp<xAtDown){
	        		flipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
	        		flipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
	        		if(TotalIndex>flipperIndex){
	        			flipper.showNext();//显示下一页
	        			flipperIndex++;
	        		}
	        	}else if(xAtUp>xAtDown){
	        		flipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in));
	        		flipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_out));

	        		if(1<flipperIndex){
	        			flipper.showPrevious();//显示上一页
	        			flipperIndex--;
	        		}
	        	}
	        	((ImageView) findViewById(R.id.imgPage1)).setImageResource(R.drawable.flicking_btn_n);
	        	((ImageView) findViewById(R.id.imgPage2)).setImageResource(R.drawable.flicking_btn_n);
	        	// Both indicators are reset, then page 1 or, for any later page, page 2 is
	        	// highlighted.
	        	if(flipperIndex==1){
	        		((ImageView) findViewById(R.id.imgPage1)).setImageResource(R.drawable.flicking_btn_f);
	        	}else{
	        		((ImageView) findViewById(R.id.imgPage2)).setImageResource(R.drawable.flicking_btn_f);
	        	}
	        }
	        // Returning true on the down event keeps the matching up event coming to this
	        // listener.
	        return true;
		}
		return false;

	}
	@Override
	public void onBackPressed() {
		// Back asks for confirmation. OK finishes this activity and calls the application's
		// shutdown, while cancel only closes the dialog.
		final AlertDialog aDlg = (new AlertDialog.Builder(HomeViewActivity.this))
									.setTitle(getString(R.string.confirm_txt))
									.setMessage(getString(R.string.exit_txt))
									.setCancelable(true)
									.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											dialog.dismiss();
											HomeViewActivity.this.finish();
											PribenixOnApplication.getInstance().shutdown();
										}
									})
									.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											dialog.dismiss();
										}
									})
									.create();
		aDlg.show();
	}

	@Override
	public void onStop() {
		super.onStop();
        // Drops a pending message 1 so the handler does not update views once the activity has
        // stopped.
        handler.removeMessages(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Removed again on destroy in case a message was queued after onStop.
        handler.removeMessages(1);
	}

	/**
	 * Read on the main thread by the handler's callbacks and the latest-workout click listener.
	 */
	public Workout getWorkout() {
		return workout;
	}

	public void setWorkout(Workout workout) {
		this.workout = workout;
	}

}
