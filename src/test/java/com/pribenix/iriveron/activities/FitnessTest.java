/*
 * Exercises the fitness-test screens against a real WorkoutTracker service and the headset SDK's
 * mock Bluetooth factory, under a host clock the test moves by hand. setUp fixes the profile and
 * builds the tracker. connectHeadset, startWorkout and waitInEar must then run in that order,
 * since each waits for headset events or readings that the step before set going. Readings are fed
 * straight into the tracker's SDK callback, and advance moves ShadowSystemClock and drains the
 * main looper so timed work fires. Results travel back by handing one screen's result code to the
 * screen below it through receiveResult.
 */
package com.pribenix.iriveron.activities;

import static com.pribenix.iriveron.AppHost.idle;
import static com.pribenix.iriveron.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.data.types.WorkoutType;
import com.j256.ormlite.dao.Dao;
import com.lantelix.android.healthset.bluetooth.mock.NormalHealthsetBluetoothFactory;
import com.lantelix.android.healthset.sdk.HealthsetInterface;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetReadableParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The fitness tests (issue 10): the list, the start screen and the five test screens. */
@RunWith(RobolectricTestRunner.class)
// the tracker reads the host's clock, so the tests' clock moves its elapsed time (the headset keeps real time)
@Config(instrumentedPackages = "com.pribenix.iriveron.data")
public class FitnessTest {

	private Application app;
	private UserProfile profile;
	private WorkoutTracker tracker;
	/**
	 * Events recorded by the listener registered in connectHeadset; steps wait on them and clear
	 * the list so a later wait sees only new events.
	 */
	private final List<String> headsetEvents = new ArrayList<String>();

	@Before
	public void setUp() {
		app = AppHost.prepare();
		// Every sound clip is reported as 200 ms long, so the screens' clips end quickly.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
		profile = PribenixOnApplication.getInstance().getCurrentProfile();
		// Fixed values; the Rockport check below uses the male term, the 80 as kilograms and the
		// age this birthday gives.
		profile.getUser().setGender("male");
		profile.getUser().setBirthday("1980/1/1");
		profile.getUser().setHeight(180);
		profile.getUser().setWeight(80);
		// The same tracker instance is read and fed by every test and ended in tearDown.
		tracker = AppHost.service(WorkoutTracker.class);
		idle();
	}

	@After
	public void tearDown() {
		// Ends the tracker built in setUp once each test is done.
		tracker.onDestroy();
	}

	// ---- job 1: the list, the distance choice, the start screen and the result ----

	@Test
	public void listShowsResultsAndOpensEachTestThroughItsStartScreen() throws Exception {
		// Scores set before the list opens are what rows 2 and 3 must show.
		profile.setRockportScore(45.2f);
		profile.setRestingHeartrate(58);
		// a running calibration done before
		Dao<Workout, Integer> workouts = PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao();
		Workout calibration = new Workout();
		workouts.create(calibration);
		// The raw update marks the saved workout as type 10, the type the running calibration test
		// asserts, which turns row 1 into Calibrated.
		workouts.updateRaw("UPDATE workout SET workoutType = ? WHERE id = ?", "10", Integer.toString(calibration.getWorkoutId()));

		SettingViewActivity settings = Robolectric.buildActivity(SettingViewActivity.class).setup().get();
		settings.findViewById(R.id.btn_fitnesstest).performClick();
		// launch checks that the settings screen asked for the list, and builds the list from that
		// intent.
		FitnessTestActivity list = launch(settings, FitnessTestActivity.class).get();
		assertEquals("Fitness tests", text(list, R.id.commonTopTitle));
		assertEquals(4, rows(list).getCount());
		assertEquals("Walking distance calibration", row(list, 0, R.id.txtListTitle));
		assertEquals("Not calibrated yet", row(list, 0, R.id.txt_latestscore));
		assertEquals("Calibrated", row(list, 1, R.id.txt_latestscore));
		assertEquals("Latest VO2max : ", row(list, 2, R.id.txt_latestscore));
		assertEquals("45.2", row(list, 2, R.id.txt_bpm));
		assertEquals("58 bpm", row(list, 3, R.id.txt_bpm));

		// a calibration asks the distance first; the start screen shows the walk's title, picture and text
		clickRow(list, 0);
		AlertDialog distances = ShadowAlertDialog.getLatestAlertDialog();
		// Three distance choices; item 2 is the one whose start intent carries distance 2 and the
		// title Walk 0.1 mile.
		assertEquals(3, distances.getListView().getCount());
		distances.getListView().performItemClick(null, 2, 2);
		idle();
		// The list starts the start screen for a result, so the result-carrying intent is read
		// rather than a plain started one.
		ShadowActivity.IntentForResult toStart = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(11, toStart.intent.getIntExtra("testTypeField", 0));
		assertEquals(2, toStart.intent.getIntExtra("testTypeDistance", 0));
		FitnessTestStartActivity start = Robolectric.buildActivity(FitnessTestStartActivity.class, toStart.intent).setup().get();
		assertEquals("Walking distance calibration", text(start, R.id.commonTopTitle));
		assertEquals(R.drawable.testinfo_popup_img_walk, picture(start, R.id.imageView2));
		assertEquals("Walk 0.1 mile", text(start, R.id.tvTitle));
		assertTrue(start.findViewById(R.id.tvInfo).isShown());

		start.findViewById(R.id.button1).performClick();
		ShadowActivity.IntentForResult toTest = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(WalkingDistanceCalibrationTestActivity.class.getName(), toTest.intent.getComponent().getClassName());
		// The start screen forwards the chosen distance to the test as disType.
		assertEquals(2, toTest.intent.getIntExtra("disType", 0));

		// a cancelled test leaves the start screen open; a completed one closes it and the list says so
		shadowOf(start).receiveResult(toTest.intent, Activity.RESULT_CANCELED, null);
		assertFalse(start.isFinishing());
		shadowOf(start).receiveResult(toTest.intent, Activity.RESULT_OK, null);
		assertTrue(start.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
		// Handing the OK result to the list stands in for the start screen finishing, and must
		// raise the Test complete dialog.
		shadowOf(list).receiveResult(toStart.intent, Activity.RESULT_OK, null);
		AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Test complete", shadowOf(complete).getTitle().toString());

		// Rockport and resting heart rate open their start screens at once
		int[] types = { 7, 9 };
		int[] pictures = { R.drawable.testinfo_popup_img_3, R.drawable.testinfo_popup_img_2 };
		String[] titles = { "Rockport walking test", "Resting heart rate test" };
		Class<?>[] tests = { RockportTestActivity.class, RestingHeartrateTestActivity.class };
		// Rows 2 and 3 skip the distance dialog; their type, title, picture and test screen are
		// matched by index in the arrays above.
		for (int i = 0; i < 2; i++) {
			clickRow(list, 2 + i);
			FitnessTestStartActivity next = launch(list, FitnessTestStartActivity.class).get();
			assertEquals(types[i], next.getIntent().getIntExtra("testTypeField", 0));
			assertEquals(titles[i], text(next, R.id.commonTopTitle));
			assertEquals(pictures[i], picture(next, R.id.imageView2));
			// Unlike the calibration's info text, these start screens keep their text block
			// hidden.
			assertFalse(next.findViewById(R.id.layoutText).isShown());
			next.findViewById(R.id.button1).performClick();
			assertEquals(tests[i].getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aRecycledCalibrationRowShowsTheVo2maxScore() {
		FitnessTestActivity list = Robolectric.buildActivity(FitnessTestActivity.class).setup().get();
		ListView rows = rows(list);
		// the list hands the walking calibration's row back for the VO2max row
		View row = rows.getAdapter().getView(2, rows.getAdapter().getView(0, null, rows), rows);
		// The adapter must make the score view visible again on a reused view, not only on a fresh
		// one.
		assertEquals(View.VISIBLE, row.findViewById(R.id.txt_bpm).getVisibility());
	}

	// ---- job 2 and job 6: Rockport to one mile, its VO2max, the totals and the list ----

	@Test
	public void rockportEndsAtOneMileAndSavesVo2maxAndTotals() {
		// a kilometre profile: the test is still a one-mile walk
		profile.setMeasureUnit(0);
		// Starting totals, so the saved test's miles, calories and beats can be checked as
		// increments.
		profile.setTotalMiles(5f);
		profile.setTotalCalories(1000);
		profile.setTotalHeartbeats(20000);
		connectHeadset();
		ActivityController<FitnessTestActivity> listController = Robolectric.buildActivity(FitnessTestActivity.class).setup();
		FitnessTestActivity list = listController.get();
		// Row 2 is the Rockport row, which opens its start screen with no distance dialog.
		clickRow(list, 2);
		ShadowActivity.IntentForResult toStart = shadowOf(list).getNextStartedActivityForResult();
		FitnessTestStartActivity start = Robolectric.buildActivity(FitnessTestStartActivity.class, toStart.intent).setup().get();
		start.findViewById(R.id.button1).performClick();
		ShadowActivity.IntentForResult toTest = shadowOf(start).getNextStartedActivityForResult();
		RockportTestActivity rockport = Robolectric.buildActivity(RockportTestActivity.class, toTest.intent).setup().get();
		startWorkout();
		Workout workout = tracker.getCurrentWorkout();
		// The tracker's current workout is the one the test screen started; 7 is the type the
		// Rockport row sends.
		assertEquals(7, workout.getType());
		waitInEar(workout);

		// ten minutes on, 1200 m is past a kilometre but short of the mile: the test goes on
		nextReading(workout, 600000);
		tracker.onHealthsetGetParametersComplete(reading(150, 1200));
		// the tracker's second pass starts once its first has judged the distance
		for (int pass = 0; pass < 2; pass++) {
			// Each pass advances 1.5 s and waits until either the screen finishes or the elapsed
			// seconds move, so a wrongly ended test is caught before the assertion.
			int elapsed = workout.getWorkoutElapsedTime();
			advance(1500);
			waitFor(() -> rockport.isFinishing() || workout.getWorkoutElapsedTime() > elapsed);
		}
		assertFalse(rockport.isFinishing());
		// The tracker's foreground notification must show walking progress while the test runs.
		assertTrue(notificationText(), notificationText().contains(" walked, "));

		// twelve minutes on, the band reports just over a mile (1700 m) at 150 bpm
		nextReading(workout, 117000);
		Map<HealthsetReadableParam, String> mile = reading(150, 1700);
		mile.put(HealthsetReadableParam.CALORIES, "95");
		mile.put(HealthsetReadableParam.BPM_AVERAGE, "140");
		tracker.onHealthsetGetParametersComplete(mile);
		// The reading alone does not end the test; the tracker's next timed pass must judge it.
		assertFalse(rockport.isFinishing());
		advance(1500);
		waitFor(rockport::isFinishing, 15000);
		assertEquals(Activity.RESULT_OK, shadowOf(rockport).getResultCode());

		// The advances after the in-ear wait are 600 s, two 1.5 s passes, 117 s and 1.5 s, 721.5 s
		// in all; the assertion expects the whole seconds, 721.
		assertEquals(721, workout.getWorkoutElapsedTime());
		int age = profile.getUser().getAgeInMonths() / 12;
		// Rockport's estimate with weight in pounds (80 kg times 2.2046225), the male term 6.315
		// added, minutes as 721/60 (about 12.02) and the 150 bpm of the last reading.
		double vo2 = 132.853 - 0.0769 * 80 * 2.2046225 - 0.3877 * age + 6.315 - 3.2649 * 721 / 60 - 0.1565 * 150;
		assertEquals(vo2, profile.getRockportScore(), 0.01);
		assertNotNull(profile.getRockportScoreMeasureDate());
		// 1700 m is 1.0563 miles; 140 bpm for 12 whole minutes is 1680 beats
		assertEquals(5f + 1.0563f, profile.getTotalMiles(), 0.001f);
		// 1000 from before plus the reading's 95 calories.
		assertEquals(1095, profile.getTotalCalories());
		assertEquals(21680, profile.getTotalHeartbeats());

		// the result goes back through the start screen to the list, which shows the new score
		shadowOf(start).receiveResult(toTest.intent, shadowOf(rockport).getResultCode(), null);
		shadowOf(list).receiveResult(toStart.intent, shadowOf(start).getResultCode(), null);
		assertEquals("Test complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The list is paused and resumed, as on a return to it, before the score row is read.
		listController.pause().resume();
		// The row shows the score with one decimal, formatted here with the same default locale.
		assertEquals(String.format("%.1f", profile.getRockportScore()), row(list, 2, R.id.txt_bpm));
	}

	// ---- job 3: resting heart rate ----

	@Test
	public void restingHeartRateIsTheLowestFiveReadingAverageAfterTwoMinutes() {
		connectHeadset();
		RestingHeartrateTestActivity resting = Robolectric.buildActivity(RestingHeartrateTestActivity.class).setup().get();
		startWorkout();
		Workout workout = tracker.getCurrentWorkout();
		waitInEar(workout);
		// windows of five: 75, 71.8, 69.8, 73.8, 77.8; the lowest reading alone is 50
		for (int bpm : new int[] { 90, 60, 75, 75, 75, 74, 50, 95, 95 }) {
			// Each reading enters the tracker directly, with no clock advance between them.
			tracker.onHealthsetGetParametersComplete(reading(bpm, 0));
		}
		// 100 s in is still short of the two minutes, so the screen must stay open.
		advance(100000);
		waitFor(() -> workout.getWorkoutElapsedTime() >= 100);
		assertFalse(resting.isFinishing());
		// While the test runs, the notification reads Elapsed time and ends with a percentage in
		// brackets.
		assertTrue(notificationText(), notificationText().matches("Elapsed time .*%\\)"));

		// 21 s more takes the clock past 120 s, which ends the test.
		advance(21000);
		waitFor(resting::isFinishing, 15000);
		assertEquals(Activity.RESULT_OK, shadowOf(resting).getResultCode());
		// The lowest window, 69.8, is expected as 69: whole beats, cut rather than rounded.
		assertEquals(69, profile.getRestingHeartrate());
		assertEquals(69f, workout.getScore(), 0f);
		assertNotNull(profile.getRestingHeartrateMeasureDate());
	}

	@Test
	public void restingTestPageIsBuiltAgainWhenTheScreenIsRecreated() {
		ActivityController<RestingHeartrateTestActivity> controller = Robolectric.buildActivity(RestingHeartrateTestActivity.class).setup();
		// Recreating the activity makes the pager rebuild its fragments; the test page must still
		// get its title set.
		controller.recreate();
		idle();
		assertEquals(app.getString(R.string.setup_restinghrtest), text(page(controller.get()), R.id.lblTitle));
	}

	// ---- job 4: calibrations ----

	@Test
	public void runningCalibrationWithinFortyPercentSavesTheRunScaleForLaterWorkouts() {
		profile.setTotalMiles(2f);
		// The walking scale must come out of a running calibration unchanged.
		float walkScale = profile.getWalkScale();
		connectHeadset();
		// disType 1 asks for the 100 metre run, as the page title shows.
		Intent intent = new Intent(app, RunningDistanceCalibrationTestActivity.class).putExtra("disType", 1);
		RunningDistanceCalibrationTestActivity running = Robolectric.buildActivity(RunningDistanceCalibrationTestActivity.class, intent).setup().get();
		assertEquals("Run 100 metres", text(page(running), R.id.tvTitle));
		startWorkout();
		Workout workout = tracker.getCurrentWorkout();
		assertEquals(10, workout.getType());
		waitInEar(workout);

		// 80 m measured for 100 m run
		tracker.onHealthsetGetParametersComplete(reading(120, 80));
		// Finishing asks for confirmation; the positive button saves the calibration.
		running.findViewById(R.id.btn_finished).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.confirm_stop_calibration_message), shadowOf(save).getMessage().toString());
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(running::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(running).getResultCode());
		// The expected scale is run distance over measured distance, 100 / 80 = 1.25.
		assertEquals(1.25f, profile.getRunScale(), 0.0001f);
		assertEquals(walkScale, profile.getWalkScale(), 0f);
		// the km of a km profile join the total in miles
		assertEquals(2f + 0.08f * 0.621371f, profile.getTotalMiles(), 0.0001f);

		// a later workout sends the scale to the headset
		ShadowLog.clear();
		// A workout of type 3 started straight on the tracker must log the saved scale among its
		// headset commands; the log was cleared just before so only this workout's lines are
		// searched.
		tracker.startWorkout(true, true, WorkoutType.getWorkoutType(3));
		idle();
		assertTrue(logged("TEST", "RUN_SCALE=10240"));
	}

	@Test
	public void walkingCalibrationTooFarOffShowsTheErrorAndDiscardsTheTest() {
		connectHeadset();
		// disType 0 is the 100 yard walk, 91.44 m.
		Intent intent = new Intent(app, WalkingDistanceCalibrationTestActivity.class).putExtra("disType", 0);
		WalkingDistanceCalibrationTestActivity walking = Robolectric.buildActivity(WalkingDistanceCalibrationTestActivity.class, intent).setup().get();
		startWorkout();
		Workout workout = tracker.getCurrentWorkout();
		waitInEar(workout);
		// The id is taken once the workout row exists, so its deletion can be checked later.
		int id = savedId(workout);
		float walkScale = profile.getWalkScale();

		// 150 m measured for 100 yd (91 m) walked
		tracker.onHealthsetGetParametersComplete(reading(110, 150));
		walking.findViewById(R.id.btn_finished).performClick();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// 150 m against 91.44 m is about 64% over, and the finish dialog shows the error message.
		assertEquals(app.getString(R.string.confirm_error_calibration_message), shadowOf(error).getMessage().toString());
		// The negative button closes the screen as cancelled, the workout row is removed and the
		// walking scale stays as it was.
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(walking.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(walking).getResultCode());
		waitFor(() -> deleted(id));
		assertEquals(walkScale, profile.getWalkScale(), 0f);
	}

	// ---- job 5: Quickfit ----

	@Test
	public void quickfitCountsDownSquatsThenAMinuteAndSavesItsScore() {
		connectHeadset();
		// The screen is built from the intent that the type 8 goal's notification would open, as a
		// tap on it would.
		Intent notification = shadowOf(WorkoutType.getWorkoutType(8).getGoalNotificationIntent()).getSavedIntent();
		QuickfitTestActivity quickfit = Robolectric.buildActivity(QuickfitTestActivity.class, notification).setup().get();
		startWorkout();
		Workout workout = tracker.getCurrentWorkout();
		assertEquals(8, workout.getType());
		waitInEar(workout);

		advance(12000);
		// digits joins the level of each digit image, so the four images must read 0018 twelve
		// seconds in.
		waitFor(() -> digits(quickfit.imgs).equals("0018"));
		advance(19000);
		View squats = page(quickfit).findViewById(R.id.layoutFinishedSquats);
		waitFor(squats::isShown);
		// When the squats end, the finished-squats button shows, the time block is hidden and the
		// digits read 0100.
		assertFalse(page(quickfit).findViewById(R.id.layoutTime).isShown());
		assertEquals("0100", digits(quickfit.imgs));

		squats.performClick();
		assertFalse(squats.isShown());
		// The minute starts from the squat button; originalElapsedTime turns positive once that
		// phase has begun.
		waitFor(() -> quickfit.originalElapsedTime > 0);
		advance(20000);
		// Twenty seconds into the minute the digits read 0040; forty seconds more ends the test.
		waitFor(() -> digits(quickfit.imgs).equals("0040"));
		advance(40000);
		waitFor(quickfit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(quickfit).getResultCode());
		assertEquals(1, profile.getQuickfitScore());
		assertNotNull(profile.getQuickfitScoreMeasureDate());
	}

	// ---- job 6: stopping without saving ----

	@Test
	public void stopButtonOrSensorDialogDeletesTheWorkoutAndReturnsCancelled() {
		connectHeadset();
		ActivityController<RockportTestActivity> controller = Robolectric.buildActivity(RockportTestActivity.class).setup();
		RockportTestActivity rockport = controller.get();
		startWorkout();
		Workout first = tracker.getCurrentWorkout();
		waitInEar(first);
		int id = savedId(first);

		rockport.findViewById(R.id.btnStart).performClick();
		// The stop button pauses the workout before its dialog is answered.
		assertTrue(tracker.isWorkoutPaused());
		AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.confirm_stop_no_save_message), shadowOf(stop).getMessage().toString());
		stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(rockport.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rockport).getResultCode());
		// The positive answer deletes the row, and the tracker moves on to a new current workout.
		waitFor(() -> deleted(id) && tracker.getCurrentWorkout() != first);
		controller.pause().stop().destroy();

		// the headset drops out during the next test, as its SDK tells the tracker
		headsetEvents.clear();
		// With the events cleared just above, startWorkout waits for this screen's own set and
		// started events.
		RestingHeartrateTestActivity resting = Robolectric.buildActivity(RestingHeartrateTestActivity.class).setup().get();
		startWorkout();
		Workout second = tracker.getCurrentWorkout();
		waitInEar(second);
		int secondId = savedId(second);
		// The disconnect goes straight to the tracker's SDK callback; the screen must answer with
		// the sensor dialog.
		tracker.onHealthsetDisconnected();
		idle();
		AlertDialog sensor = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sensor_disconnected), shadowOf(sensor).getMessage().toString());
		// Its positive button ends the test as cancelled and removes the second workout's row.
		sensor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(resting.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(resting).getResultCode());
		waitFor(() -> deleted(secondId));
	}

	@Test
	public void stopDialogLeftWithBackOrCancelLetsTheTestGoOnAndReportTheSensor() {
		connectHeadset();
		RockportTestActivity rockport = Robolectric.buildActivity(RockportTestActivity.class).setup().get();
		startWorkout();
		waitInEar(tracker.getCurrentWorkout());
		rockport.findViewById(R.id.btnStart).performClick();
		// Backing out of the stop dialog must resume the paused workout.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		assertFalse(tracker.isWorkoutPaused());

		// after Cancel, the headset drops out
		rockport.findViewById(R.id.btnStart).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// After Cancel the test is still running, so a dropped headset must still raise the sensor
		// dialog.
		tracker.onHealthsetDisconnected();
		idle();
		AlertDialog sensor = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sensor_disconnected), shadowOf(sensor).getMessage().toString());
	}

	@Test
	public void testScreensClosedBeforeTheTrackerConnectsClose() {
		// Each screen is created and destroyed before any start or tracker connection; the test
		// passes if neither step throws.
		Robolectric.buildActivity(RockportTestActivity.class).create().destroy();
		Robolectric.buildActivity(RestingHeartrateTestActivity.class).create().destroy();
		Robolectric.buildActivity(QuickfitTestActivity.class).create().destroy();
	}

	// ---- helpers ----

	private static <T extends Activity> ActivityController<T> launch(Activity from, Class<T> type) {
		// Reads the intent that the from activity last started, checks its target and builds that
		// activity from it through a full setup.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup();
	}

	private static ListView rows(FitnessTestActivity list) {
		return (ListView) list.findViewById(R.id.setuptestlist);
	}

	private static String row(FitnessTestActivity list, int position, int id) {
		ListView rows = rows(list);
		// Builds the row fresh from the adapter with no view to reuse, so rows not yet laid out
		// can be read too.
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
	}

	private static void clickRow(FitnessTestActivity list, int position) {
		ListView rows = rows(list);
		// performItemClick runs the list's item click listener; idling lets any dialog or activity
		// start it posts take place.
		rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
		idle();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int picture(Activity activity, int id) {
		// The shadow records the resource id the drawable was loaded from, so pictures are
		// compared by resource.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The test page, as the pager made it. */
	private static View page(BaseTestActivity activity) {
		// FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>, so
		// position 1 is the pager's second page.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
	}

	private static String digits(ImageView[] images) {
		StringBuilder levels = new StringBuilder();
		for (ImageView image : images) {
			// Appends each image's level in order; a level above 9 would add two characters.
			levels.append(((LevelListDrawable) image.getDrawable()).getLevel());
		}
		return levels.toString();
	}

	/** The band's reading, as its SDK hands it to the tracker: worn, with this heart rate and distance in metres. */
	private static Map<HealthsetReadableParam, String> reading(int bpm, int metres) {
		Map<HealthsetReadableParam, String> reading = new HashMap<HealthsetReadableParam, String>();
		reading.put(HealthsetReadableParam.IN_EAR, "0");
		reading.put(HealthsetReadableParam.BPM, Integer.toString(bpm));
		reading.put(HealthsetReadableParam.DISTANCE, Integer.toString(metres));
		return reading;
	}

	private void connectHeadset() {
		HealthsetInterface healthset = HealthsetInterface.getInstance(app);
		// Events arrive through the main looper, so they are recorded when it is drained, as
		// advance does.
		healthset.registerListener(new HealthsetInterface.HealthsetListener() {
			@Override public void onHealthsetConnected(String address) { headsetEvents.add("connected"); }
			@Override public void onHealthsetDisconnected() { }
			@Override public void onHealthsetSetParametersComplete() { headsetEvents.add("set"); }
			@Override public void onHealthsetGetParametersComplete(Map<HealthsetReadableParam, String> params) { }
			@Override public void onHealthsetWorkoutStarted() { headsetEvents.add("started"); }
			@Override public void onHealthsetWorkoutPaused() { }
			@Override public void onHealthsetWorkoutResumed() { }
			@Override public void onHealthsetWorkoutStopped() { }
			@Override public void onHealthsetCommandFailed(FailureType type) { }
		}, Looper.getMainLooper());
		// The mock package's normal factory stands in for Bluetooth, so connecting needs no
		// device.
		healthset.setHealthsetBluetoothFactory(new NormalHealthsetBluetoothFactory());
		healthset.connectToHealthset("test");
		waitFor(() -> headsetEvents.contains("connected"));
		// the tracker sends the profile to a new headset after 2 s, before any test starts
		advanceUntil("set");
		// Cleared so startWorkout waits for the set that the test screen's start causes, not this
		// one.
		headsetEvents.clear();
	}

	/** The test screen's start reaches the tracker, which starts the headset's workout. */
	private void startWorkout() {
		// Idling lets the screen's start reach the tracker, which then sets the profile on the
		// headset again.
		idle();
		waitFor(() -> headsetEvents.contains("set"));
		// the tracker starts the headset's workout 1 s after the profile is set
		advanceUntil("started");
	}

	/** Moves the clock on in small steps until the headset reports the event. */
	private void advanceUntil(String event) {
		waitFor(() -> {
			// Each poll moves the clock 100 ms and drains the looper, so a timer due after 2 s
			// fires within about 20 polls.
			advance(100);
			return headsetEvents.contains(event);
		});
	}

	/** Two worn readings in a row start the test's clock. */
	private void waitInEar(Workout workout) {
		while (!workout.isInEar()) {
			// 3.5 s per step; each step waits for a new sample or an in-ear change before the loop
			// checks again.
			nextReading(workout, 3500);
		}
	}

	/** Moves the clock on and waits for the tracker's next headset reading. */
	private void nextReading(Workout workout, long ms) {
		HealthsetInterface healthset = HealthsetInterface.getInstance(app);
		// Waiting for the headset to be free keeps the advance from landing while a command is
		// still in flight.
		waitFor(() -> !healthset.isHealthsetBusy());
		idle();
		// Sample count and in-ear state before the advance; either one changing afterwards shows
		// the reading has arrived. A null staged list counts as zero samples.
		int samples = workout.getStagedSensorData() == null ? 0 : workout.getStagedSensorData().size();
		boolean inEar = workout.isInEar();
		advance(ms);
		waitFor(() -> workout.isInEar() != inEar
				|| (workout.getStagedSensorData() != null && workout.getStagedSensorData().size() > samples));
	}

	/** The text of the tracker's notification, as the test's goal last wrote it. */
	private String notificationText() {
		// String.valueOf turns a missing text into "null", so the assertions fail with it as the
		// message instead of a NullPointerException.
		return String.valueOf(shadowOf(tracker).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The id the workout's saver gave it once its row was written. */
	private static int savedId(Workout workout) {
		// Id 0 means the row is not written yet.
		waitFor(() -> workout.getWorkoutId() != 0);
		return workout.getWorkoutId();
	}

	private static boolean deleted(int id) {
		try {
			return PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao().queryForId(id) == null;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Matches a substring of any message under the tag; an empty log gives false.
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void advance(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		// Draining the main looper after each clock move runs every callback that has become due.
		idle();
	}
}
