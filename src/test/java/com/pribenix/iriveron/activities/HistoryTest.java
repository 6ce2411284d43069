/*
 * Robolectric tests with native graphics store workouts and their route rows directly in the app
 * database. They then drive History, the workout summary and the summary detail screens and check
 * what those screens show, open and delete. Workouts are built by calling their setters through
 * reflection (call), and route writes events, GPS readings, sensor rows and heart-rate readings on
 * a fixed one-minute timeline. Map checks wait until the route overlays are on the map, replay
 * them onto a recording Canvas (Drawn) and compare where each image landed with the projection's
 * pixel for its coordinate. Touch helpers dispatch real down and up events and advance the main
 * looper, so long presses and delayed clicks fire.
 */
package com.pribenix.iriveron.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.HeartrateReading;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.SensorData;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutEvent;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.models.GPSReading;
import com.pribenix.iriveron.utils.BalloonOverlayView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** History, the workout summary and its detail pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

	/** The saved route: five GPS readings, 60 s apart, going north-east. */
	private static final float LAT = 37.50f, LNG = 127.00f, STEP = 0.005f;

	private PribenixOnApplication app;

	@Before
	public void setUp() {
		AppHost.prepare();
		app = PribenixOnApplication.getInstance();
		PribenixOnApplication.getSharedPreferences().edit().putBoolean("firstsetup_call_flag", true).commit();
	}

	@Test
	public void historyMarksTheMonthListsADayAndOpensItsSummary() throws Exception {
		// Moving to the 1st makes month's DAY_OF_WEEK that of the first day, which the cell
		// arithmetic below relies on.
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		String thisMonth = yearMonth(month);
		month.add(Calendar.MONTH, -1);
		// goal time reached on the 12th, missed on the 20th; a fitness test on the 25th
		Workout reached = workout(day(month, 12), "setType", 3, "setGoalType", 9, "setGoalTime", 1800,
				"setWorkoutElapsedTime", 2000, "setDistanceInMiles", 5.0f);
		// Elapsed 900 s falls short of the 1800 s goal, whereas the 12th's 2000 s reaches it; this
		// decides the goal mark against the plain mark.
		workout(day(month, 20), "setType", 3, "setGoalType", 9, "setGoalTime", 1800, "setWorkoutElapsedTime", 900);
		workout(day(month, 25), "setType", 8, "setGoalType", 9, "setGoalTime", 1800, "setWorkoutElapsedTime", 2000);

		HomeViewActivity home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
		home.findViewById(R.id.btnHistory).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(HistoryViewActivity.class.getName(), started.getComponent().getClassName());
		HistoryViewActivity history = Robolectric.buildActivity(HistoryViewActivity.class, started).setup().get();
		TextView title = (TextView) history.findViewById(R.id.txtYearMonth);
		GridView grid = (GridView) history.findViewById(R.id.gridCalendar);
		ListView list = (ListView) history.findViewById(R.id.historylist);
		assertEquals(thisMonth, title.getText().toString());

		history.findViewById(R.id.btnPrev).performClick();
		assertEquals(yearMonth(month), title.getText().toString());
		// cells run from the Sunday before the 1st
		int first = month.get(Calendar.DAY_OF_WEEK) - 1;
		// The 5th has no workout, so selecting it empties the list.
		grid.performItemClick(null, first + 4, 0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(R.drawable.calendar_workout_goal, cellMark(grid, first + 11));
		assertEquals(R.drawable.calendar_workout, cellMark(grid, first + 19));
		// The fitness test's day has no mark; -1 means the background was not created from a
		// resource.
		assertEquals(-1, cellMark(grid, first + 24));

		// one week a row: the seven cells of the first row stand side by side
		AppHost.idle();
		// Each of the first row's cells must start at or right of its left neighbour's right edge,
		// have a width, and share its top.
		for (int day = 1; day < 7; day++) {
			View left = grid.getChildAt(day - 1), right = grid.getChildAt(day);
			assertTrue(right.getLeft() >= left.getRight() && right.getWidth() > 0);
			assertEquals(left.getTop(), right.getTop());
		}
		// The 12th is chosen with a real touch, not performItemClick, so the grid's own touch
		// handling is exercised.
		tap(grid.getChildAt(first + 11));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(1, list.getAdapter().getCount());
		// The value set through setDistanceInMiles is shown as given, with the km label of measure
		// unit 0.
		assertEquals("5.0", text(row, R.id.textDistance));
		assertEquals("km", text(row, R.id.lbl_unit));
		// 2000 s is 33 min 20 s.
		assertEquals("00:33:20", text(row, R.id.textTime));
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_complete).getVisibility());

		list.performItemClick(row, 0, 0);
		Intent summary = shadowOf(history).getNextStartedActivity();
		assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
		// The summary is opened for the tapped row's workout through the workout_id extra.
		assertEquals(reached.getWorkoutId(), summary.getIntExtra("workout_id", -1));

		history.findViewById(R.id.btnNext).performClick();
		assertEquals(thisMonth, title.getText().toString());
	}

	@Test
	public void longPressAsksThenDeletesTheWorkoutWithItsRowsAndTotals() throws Exception {
		Workout workout = workout(Calendar.getInstance().getTime(), "setType", 3, "setGoalType", 9,
				"setGoalTime", 1800, "setWorkoutElapsedTime", 1800, "setDistanceInMiles", 5.0f,
				"setCurrentCalories", 300f, "setAverageHeartRate", 120f);
		// the rows were saved by an earlier run of the app, through its own helper
		DatabaseHelper earlierRun = new DatabaseHelper(app);
		// The rows are written through a separate helper that is closed, so the screen must find
		// them through the app's own helper.
		route(workout, earlierRun);
		earlierRun.close();
		UserProfile profile = app.getCurrentProfile();
		// Totals are set so that the deletion can be checked by subtraction below.
		profile.setTotalMiles(10f);
		profile.setTotalCalories(1000);
		profile.setTotalTimes(5000);
		profile.setTotalHeartbeats(20000);
		Profiles.insertOrUpdateProfile(profile);

		HistoryViewActivity history = Robolectric.buildActivity(HistoryViewActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.historylist);
		assertEquals(1, list.getAdapter().getCount());
		AppHost.idle();
		// 700 ms is held long enough to fire the list's long-press callback before the release.
		press(list.getChildAt(0), 700);
		// the press asks and only asks: the row's summary does not open on release
		assertNull(shadowOf(history).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(history.getString(R.string.delete), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs any work the confirm button posted before the database is checked.
		shadowOf(Looper.getMainLooper()).idle();

		DatabaseHelper db = app.getDatabaseHelper();
		// The workout and every row keyed to its id (GPS, sensor, event and heart-rate) are gone.
		assertNull(db.getWorkoutDao().queryForId(workout.getWorkoutId()));
		assertEquals(0, db.getGpsReadingDao().queryForEq(GPSReading.WORKOUT_ID, workout.getWorkoutId()).size());
		assertEquals(0, db.getSensorDataDao().queryForEq(SensorData.WORKOUT_ID, workout.getWorkoutId()).size());
		assertEquals(0, db.getWorkoutEventDao().queryForEq(WorkoutEvent.WORKOUT_ID, workout.getWorkoutId()).size());
		assertEquals(0, db.getHeartrateReadingDao().queryForEq(HeartrateReading.WORKOUT_ID, workout.getWorkoutId()).size());
		assertEquals(0, list.getAdapter().getCount());
		UserProfile saved = Profiles.getDefaultProfile();
		// 5 km is 3.106855 miles; 120 bpm for 30 minutes is 3600 beats
		assertEquals(10f - 5f * 0.621371f, saved.getTotalMiles(), 0.0001f);
		assertEquals(700, saved.getTotalCalories());
		assertEquals(3200, saved.getTotalTimes());
		assertEquals(16400, saved.getTotalHeartbeats());
	}

	@Test
	public void summaryShowsTheFiguresTheRouteAndABalloonForATappedHeart() throws Exception {
		Calendar start = Calendar.getInstance();
		// Seconds are left as they are; the date line shows only down to minutes.
		start.set(2024, Calendar.MARCH, 15, 14, 30);
		Workout workout = workout(start.getTime(), "setType", 3, "setGoalType", 8, "setGoalCalories", 400,
				"setCurrentCalories", 300f, "setWorkoutElapsedTime", 1800, "setDistanceInMiles", 5.0f,
				"setAveragePace", 360f, "setAverageSpeed", 10.0f);
		List<HeartrateReading> hearts = route(workout, app.getDatabaseHelper());

		WorkoutSummaryActivity summary = summary(workout);
		assertEquals("2024-03-15, 02:30 PM", text(summary, R.id.textSummaryDate));
		assertEquals("5.0 km", text(summary, R.id.textSummaryDis) + " " + text(summary, R.id.lbl_unitDis));
		assertEquals("300 kcal", text(summary, R.id.textSummaryCal) + " " + text(summary, R.id.lbl_unitCal));
		assertEquals("00:30:00", text(summary, R.id.textSummaryTime));
		// An average pace of 360 s is 6 min 0 s per km.
		assertEquals("06'00\" /km", text(summary, R.id.textSummaryAvgPace) + " " + text(summary, R.id.lbl_unitAvgPace));
		assertEquals("10.0 km/h", text(summary, R.id.textSummaryAvgSpeed) + " " + text(summary, R.id.lbl_unitAvgSpeed));
		// 300 of the 400 kcal goal is 75%.
		assertEquals("75%", text(summary, R.id.txtTopInfo));
		assertEquals(R.drawable.info_graph_percent, shadowOf(summary.findViewById(R.id.progressBar).getBackground()).getCreatedFromResId());

		MapView map = awaitRoute((FrameLayout) summary.findViewById(R.id.map_host));
		Drawn drawn = draw(map);
		assertTrue(drawn.paths > 0);
		// route marks centred on the first and last readings; one heart per reading, in its zone's
		// colour, standing on its point
		Rect begin = drawn.where(summary, R.drawable.navigation_workout_start_mark);
		Rect stop = drawn.where(summary, R.drawable.navigation_workout_end_mark);
		Rect heart1 = drawn.where(summary, R.drawable.navigation_event_yellow);
		Rect heart3 = drawn.where(summary, R.drawable.navigation_event_orange);
		// Start and end marks are centred on their points, while hearts stand with their bottom
		// edge on the point.
		assertEquals(pixel(map, LAT, LNG), new Point(begin.centerX(), begin.centerY()));
		assertEquals(pixel(map, LAT + 4 * STEP, LNG + 4 * STEP), new Point(stop.centerX(), stop.centerY()));
		assertEquals(pixel(map, LAT + STEP, LNG + STEP), new Point(heart1.centerX(), heart1.bottom));
		assertEquals(pixel(map, LAT + 3 * STEP, LNG + 3 * STEP), new Point(heart3.centerX(), heart3.bottom));

		HeartrateReading tapped = hearts.get(1);
		// hearts.get(1) is the reading on point 3: bpm 142 and distance 0.6 × 3 = 1.8.
		tap(map, pixel(map, tapped.getLatitude(), tapped.getLongitude()));
		// The balloon is added as the map's first child.
		BalloonOverlayView balloon = (BalloonOverlayView) map.getChildAt(0);
		assertEquals("142", text(balloon, R.id.txtHeart));
		assertEquals("1.8", text(balloon, R.id.txtDist));
		assertEquals("km", text(balloon, R.id.txtUnit));

		summary.findViewById(R.id.summarybutton).performClick();
		Intent detail = shadowOf(summary).getNextStartedActivity();
		assertEquals(SummaryDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(workout.getWorkoutId(), detail.getIntExtra("workout_id", -1));
	}

	@Test
	public void summaryEndsARoutePausedAtItsFirstFixWithItsStop() throws Exception {
		Workout workout = workout(new Date(), "setType", 3);
		// A pause at 0 ms falls at the first fix's own timestamp, and the end mark must still land
		// on the last reading.
		route(workout, app.getDatabaseHelper(), 0L);
		WorkoutSummaryActivity summary = summary(workout);
		MapView map = awaitRoute((FrameLayout) summary.findViewById(R.id.map_host));
		Rect stop = draw(map).where(summary, R.drawable.navigation_workout_end_mark);
		assertEquals(pixel(map, LAT + 4 * STEP, LNG + 4 * STEP), new Point(stop.centerX(), stop.centerY()));
	}

	@Test
	public void summaryShowsTheZoneAndHeartRatesForAHeartRateGoal() throws Exception {
		Workout workout = workout(new Date(), "setType", 0, "setGoalType", 6, "setHeartRateZoneIndex", 5,
				"setAverageHeartRate", 135f, "setMaximumHeartRate", 170);

		WorkoutSummaryActivity summary = summary(workout);
		// Zone index 5 is the one the custom heart-rate row saves in GoalsTest.
		assertEquals("Custom zone", text(summary, R.id.txtTopInfoSub1));
		assertEquals("135 avg", text(summary, R.id.textCalLeft) + text(summary, R.id.lbl_unitLeft));
		assertEquals("170 max", text(summary, R.id.textCalRight) + text(summary, R.id.lbl_unitRight));
		assertEquals(R.drawable.info_graph_bpm, shadowOf(summary.findViewById(R.id.progressBar).getBackground()).getCreatedFromResId());
	}

	@Test
	public void previousNextAndSwipesSkipTestWorkoutsAndStopAtTheEnds() throws Exception {
		workout(new Date(), "setType", 3, "setDistanceInMiles", 1.0f);
		// The middle workout is type 10, which previous, next and swipes pass over.
		workout(new Date(), "setType", 10, "setDistanceInMiles", 2.0f);
		Workout last = workout(new Date(), "setType", 3, "setDistanceInMiles", 3.0f);

		WorkoutSummaryActivity summary = summary(last);
		View prev = summary.findViewById(R.id.imgPrev), next = summary.findViewById(R.id.imgNext);
		assertEquals(View.VISIBLE, prev.getVisibility());
		// Opened on the newest workout, next is hidden and previous shows.
		assertEquals(View.INVISIBLE, next.getVisibility());

		// Previous skips the 2.0 workout and lands on the 1.0 one, the first, where previous
		// hides; a further click leaves the screen unchanged.
		prev.performClick();
		assertEquals("1.0", text(summary, R.id.textSummaryDis));
		assertEquals(View.INVISIBLE, prev.getVisibility());
		prev.performClick();
		assertEquals("1.0", text(summary, R.id.textSummaryDis));

		View panel = summary.findViewById(R.id.layPannel);
		// A 200 px leftward drag on the panel moves forward, skipping the type-10 workout again,
		// to the 3.0 one.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 40, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 40, 0));
		assertEquals("3.0", text(summary, R.id.textSummaryDis));
		summary.findViewById(R.id.summarybutton).performClick();
		// The summary button carries the id of the workout now shown, not the one the screen
		// opened on.
		assertEquals(last.getWorkoutId(), shadowOf(summary).getNextStartedActivity().getIntExtra("workout_id", -1));
	}

	@Test
	public void detailFitsTheMapToTheRouteAndGraphsEachSeriesAgainstTime() throws Exception {
		Workout workout = workout(new Date(), "setType", 3, "setWorkoutElapsedTime", 300,
				"setAverageHeartRate", 135f);
		route(workout, app.getDatabaseHelper());
		Intent intent = new Intent(app, SummaryDetailActivity.class).putExtra("workout_id", workout.getWorkoutId());
		SummaryDetailActivity detail = Robolectric.buildActivity(SummaryDetailActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.run_details_pager);

		MapView map = awaitRoute((FrameLayout) page(detail, 0).getView().findViewById(R.id.map_host));
		// After fitting, every one of the five readings lies inside the map's bounds.
		for (int i = 0; i < 5; i++) {
			Point p = pixel(map, LAT + i * STEP, LNG + i * STEP);
			assertTrue(p.x >= 0 && p.x <= map.getWidth() && p.y >= 0 && p.y <= map.getHeight());
		}
		// The route is a straight diagonal, so its middle reading sits at the map centre, within 2
		// px.
		Point centre = pixel(map, LAT + 2 * STEP, LNG + 2 * STEP);
		assertEquals(map.getWidth() / 2, centre.x, 2);
		assertEquals(map.getHeight() / 2, centre.y, 2);
		assertTrue(detail.findViewById(R.id.imgPage1).isEnabled());

		// The graph button moves the pager to page 1 and hides itself.
		detail.findViewById(R.id.btn_graph).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(detail.findViewById(R.id.imgPage2).isEnabled());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_graph).getVisibility());

		// title, value; x from 00:00 to the end; y from the highest value down to the lowest
		String[][] pages = {
				{ "Avg. pace", "00'00\"", "07:30", "05:00" },
				{ "Avg. heart rate", "135", "150", "120" },
				{ "Avg. speed", "0.0", "12.0", "8.0" },
				{ "Elevation", "0.0", "30", "10" },
				{ "Avg. cadence", "0.0", "180", "150" } };
		for (int i = 1; i <= 5; i++) {
			pager.setCurrentItem(i);
			shadowOf(Looper.getMainLooper()).idle();
			View graph = page(detail, i).getView();
			// The pace and cadence pages use the three-step y axis; the others use the four-step
			// one.
			ViewGroup axis = (ViewGroup) graph.findViewById(i == 1 || i == 5 ? R.id.layYBy3 : R.id.layYBy4);
			String[] expected = pages[i - 1];
			assertEquals(expected[0], text(graph, R.id.textGraphTitle));
			assertEquals(expected[1], text(graph, R.id.textValue));
			assertEquals("00:00", text(graph, R.id.lblStartX));
			// The x axis ends at the workout's 300 s elapsed time.
			assertEquals("05:00", text(graph, R.id.lblEndX));
			assertEquals(View.VISIBLE, axis.getVisibility());
			assertEquals(expected[2], text(axis, R.id.lblY0));
			assertEquals(expected[3], text(axis, i == 1 || i == 5 ? R.id.lblY3 : R.id.lblY4));
		}
	}

	@Test
	public void detailGraphPageKeepsItsMetricWhenTheScreenIsRecreated() throws Exception {
		Workout workout = workout(new Date(), "setType", 3, "setWorkoutElapsedTime", 300);
		route(workout, app.getDatabaseHelper());
		Intent intent = new Intent(app, SummaryDetailActivity.class).putExtra("workout_id", workout.getWorkoutId());
		ActivityController<SummaryDetailActivity> controller = Robolectric.buildActivity(SummaryDetailActivity.class, intent).setup();
		// Recreating the activity rebuilds its fragments, and page 1 must still graph pace.
		controller.recreate();
		assertEquals("Avg. pace", text(page(controller.get(), 1).getView(), R.id.textGraphTitle));
	}

	@Test
	public void detailRouteClosesWithOneStopAfterItsLastEvent() throws Exception {
		Workout workout = workout(new Date(), "setType", 3);
		DatabaseHelper helper = app.getDatabaseHelper();
		long t0 = workout.getStartTime().getTime();
		helper.getWorkoutEventDao().create(event(workout, WorkoutEvent.Type.Start, t0));
		// The readings run at 0 to 240 s with a pause at 90 s and a resume at 150 s, and no Stop
		// event is stored.
		helper.getWorkoutEventDao().create(event(workout, WorkoutEvent.Type.Pause, t0 + 90000L));
		helper.getWorkoutEventDao().create(event(workout, WorkoutEvent.Type.Resume, t0 + 150000L));
		for (int i = 0; i < 5; i++) {
			GPSReading reading = new GPSReading(workout);
			reading.setLatitude(LAT + i * STEP);
			reading.setLongitude(LNG + i * STEP);
			reading.setTimestamp(new Date(t0 + 60000L * i));
			helper.getGpsReadingDao().create(reading);
		}
		Intent intent = new Intent(app, SummaryDetailActivity.class).putExtra("workout_id", workout.getWorkoutId());
		SummaryDetailActivity detail = Robolectric.buildActivity(SummaryDetailActivity.class, intent).setup().get();

		MapView map = awaitRoute((FrameLayout) page(detail, 0).getView().findViewById(R.id.map_host));
		Drawn drawn = draw(map);
		// solid to the pause, dashed to the resume, solid to the end
		assertEquals(3, drawn.paths);
		// where also asserts the end mark is drawn only once.
		Rect stop = drawn.where(detail, R.drawable.navigation_workout_end_mark);
		assertEquals(pixel(map, LAT + 4 * STEP, LNG + 4 * STEP), new Point(stop.centerX(), stop.centerY()));
	}

	// ---- saved workouts, as WorkoutSaver stores them

	/** A km workout started at start; the rest is set through Workout's own setters, by name. */
	private Workout workout(Date start, Object... setters) throws Exception {
		Workout workout = new Workout();
		// setStartTime is called through reflection like the other setters; measure unit 0 makes
		// the workout use km.
		call(workout, "setStartTime", start);
		workout.setMeasureUnit(0);
		// Setters come as name/value pairs; an odd count runs past the array on the last name.
		for (int i = 0; i < setters.length; i += 2) {
			call(workout, (String) setters[i], setters[i + 1]);
		}
		app.getDatabaseHelper().getWorkoutDao().create(workout);
		return workout;
	}

	/**
	 * The route: Start, a Pause at each of pausedAt (ms from the start), five GPS readings a minute
	 * apart (altitudes 10-30 m), Stop after the last; four sensor rows (speed, bpm, cadence) and two
	 * heart-rate readings, on readings 1 and 3.
	 */
	private List<HeartrateReading> route(Workout workout, DatabaseHelper helper, long... pausedAt) throws Exception {
		long t0 = workout.getStartTime().getTime();
		// Start at t0 and pauses relative to t0 are stored before the readings, and Stop at 270 s
		// comes 30 s after the last reading at 240 s.
		helper.getWorkoutEventDao().create(event(workout, WorkoutEvent.Type.Start, t0));
		for (long pause : pausedAt) {
			helper.getWorkoutEventDao().create(event(workout, WorkoutEvent.Type.Pause, t0 + pause));
		}
		float[] altitudes = { 10, 20, 15, 30, 25 };
		for (int i = 0; i < 5; i++) {
			GPSReading reading = new GPSReading(workout);
			reading.setLatitude(LAT + i * STEP);
			reading.setLongitude(LNG + i * STEP);
			reading.setAltitude(altitudes[i]);
			// Duration is in seconds since the start: 0, 60, ..., 240.
			reading.setDuration(60 * i);
			reading.setTimestamp(new Date(t0 + 60000L * i));
			helper.getGpsReadingDao().create(reading);
		}
		helper.getWorkoutEventDao().create(event(workout, WorkoutEvent.Type.Stop, t0 + 270000L));
		// Each sensor row is {mph, bpm, spm}, recorded at 60, 120, 180 and 240 s.
		int[][] sensors = { { 10000, 120, 160 }, { 12000, 150, 170 }, { 8000, 130, 150 }, { 11000, 140, 180 } };
		for (int i = 0; i < sensors.length; i++) {
			SensorData data = new SensorData(workout);
			data.setDuration(60 * (i + 1));
			data.setRecordedAt(new Date(t0 + 60000L * (i + 1)));
			data.setMph(sensors[i][0]);
			data.setBpm(sensors[i][1]);
			data.setSpm(sensors[i][2]);
			helper.getSensorDataDao().create(data);
		}
		List<HeartrateReading> hearts = new ArrayList<HeartrateReading>();
		// Each entry is {reading index, bpm, heartrate}; the index sets the position and a
		// distance of 0.6 × index.
		int[][] readings = { { 1, 128, 1 }, { 3, 142, 3 } };
		for (int[] r : readings) {
			HeartrateReading heart = new HeartrateReading();
			heart.setWorkoutId(workout.getWorkoutId());
			heart.setBpm(r[1]);
			heart.setHeartrate(r[2]);
			heart.setDist(0.6f * r[0]);
			heart.setLatitude(LAT + r[0] * STEP);
			heart.setLongitude(LNG + r[0] * STEP);
			helper.getHeartrateReadingDao().create(heart);
			hearts.add(heart);
		}
		return hearts;
	}

	private static WorkoutEvent event(Workout workout, WorkoutEvent.Type type, long time) throws Exception {
		WorkoutEvent event = new WorkoutEvent(workout, type);
		// The timestamp setter is reached through reflection, like the workout setters.
		call(event, "setTimeStamp", new Date(time));
		return event;
	}

	/** The data classes keep most setters to their own package, for the tracker and saver. */
	private static void call(Object target, String setter, Object value) throws Exception {
		// Only the class's own declared methods are searched, so inherited setters are not found.
		for (Method m : target.getClass().getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			// A primitive parameter accepts any boxed value and relies on invoke to unbox and
			// widen (an Integer 3 into a float, for example); the first name match is taken, and a
			// mismatched value fails inside invoke.
			if (m.getName().equals(setter) && types.length == 1 && (types[0].isPrimitive() || types[0].isInstance(value))) {
				m.setAccessible(true);
				m.invoke(target, value);
				return;
			}
		}
		throw new NoSuchMethodException(setter);
	}

	private static Date day(Calendar month, int day) {
		Calendar c = (Calendar) month.clone();
		c.set(Calendar.DAY_OF_MONTH, day);
		// 10 o'clock keeps the workout well inside its day.
		c.set(Calendar.HOUR_OF_DAY, 10);
		return c.getTime();
	}

	private static String yearMonth(Calendar c) {
		// Gives, for example, "2024.03", with US digits whatever the default locale.
		return String.format(Locale.US, "%04d.%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
	}

	// ---- screens

	private WorkoutSummaryActivity summary(Workout workout) {
		Intent intent = new Intent(app, WorkoutSummaryActivity.class).putExtra("workout_id", workout.getWorkoutId());
		return Robolectric.buildActivity(WorkoutSummaryActivity.class, intent).setup().get();
	}

	private static Fragment page(SummaryDetailActivity detail, int position) {
		// Idling first lets pending fragment transactions commit before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		// The tag follows the well-known name FragmentPagerAdapter gives its pages:
		// "android:switcher:", then the pager's id and the position.
		return detail.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.run_details_pager + ":" + position);
	}

	/** The background mark of a calendar cell, as the grid's adapter draws it. */
	/** A finger's tap at the middle of the view, as the screen hands it to the window. */
	private static void tap(View view) {
		press(view, 0);
	}

	/** A finger on the middle of the view, held for heldMs when more than 0, then lifted. */
	private static void press(View view, long heldMs) {
		int[] at = new int[2];
		// Window coordinates are used because the events are dispatched to the root view, passing
		// through the whole hierarchy as a real touch does.
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View window = view.getRootView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		if (heldMs > 0) {
			// Advancing the looper clock by the hold lets a posted long-press callback fire before
			// the release.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMs));
		}
		// The release is stamped at least 50 ms after the down.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + Math.max(50, heldMs), MotionEvent.ACTION_UP, x, y, 0));
		// the list shows the press for a moment before it clicks
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static int cellMark(GridView grid, int position) {
		// A fresh cell is built from the adapter, independent of the grid's laid-out children.
		View cell = grid.getAdapter().getView(position, null, grid);
		return shadowOf(cell.findViewById(R.id.cellText).getBackground()).getCreatedFromResId();
	}

	private static String text(Object in, int id) {
		View view = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	// ---- the map

	/** Waits for the route task to put its route and heart overlays on the host's map. */
	private static MapView awaitRoute(FrameLayout host) throws InterruptedException {
		// Polls for up to 200 × 25 ms ≈ 5 s, idling the main looper so the route task's results
		// can be delivered.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			MapView map = (MapView) host.getChildAt(0);
			// Two overlays are expected (route and hearts), and a laid-out width is needed for the
			// projection to give real pixels.
			if (map != null && map.getOverlays().size() == 2 && map.getWidth() > 0) {
				return map;
			}
			Thread.sleep(25);
		}
		fail("no route on the map");
		return null;
	}

	private static Point pixel(MapView map, float lat, float lng) {
		// GeoPoint takes microdegrees; for example, 37.50 becomes 37500000.
		return map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), null);
	}

	/** A finger tap just above the point, on its marker. */
	private static void tap(MapView map, Point point) {
		long now = SystemClock.uptimeMillis();
		// The touch is 4 px above the point, inside the heart image, which stands on its point.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y - 4, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y - 4, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the map's overlays as MapView does, noting the lines and where each image lands. */
	private static Drawn draw(MapView map) {
		Drawn canvas = new Drawn();
		for (Overlay overlay : map.getOverlays()) {
			// Each overlay gets the shadow pass and then the normal pass.
			overlay.draw(canvas, map, true);
			overlay.draw(canvas, map, false);
		}
		return canvas;
	}

	private static class Drawn extends Canvas {
		int paths;
		float dx, dy;
		final List<Bitmap> images = new ArrayList<Bitmap>();
		final List<Rect> places = new ArrayList<Rect>();

		@Override
		public int save() {
			return 1;
		}

		@Override
		public void restore() {
			dx = dy = 0;
		}

		@Override
		public void translate(float x, float y) {
			dx += x;
			dy += y;
		}

		@Override
		public void drawPath(Path path, Paint paint) {
			paths++;
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			images.add(bitmap);
			Rect at = new Rect(dst);
			// The destination is shifted by the current translation, giving the image's place on
			// the map.
			at.offset((int) dx, (int) dy);
			places.add(at);
		}

		/** Where the one image of this drawable was drawn. */
		Rect where(android.content.Context context, int drawable) {
			Bitmap wanted = ((BitmapDrawable) context.getResources().getDrawable(drawable)).getBitmap();
			Rect found = null;
			for (int i = 0; i < images.size(); i++) {
				// Drawn images are matched to the drawable by pixels; a second match fails the
				// test, and null is returned when the image was never drawn.
				if (images.get(i).sameAs(wanted)) {
					assertNull("drawn once", found);
					found = places.get(i);
				}
			}
			return found;
		}
	}
}
