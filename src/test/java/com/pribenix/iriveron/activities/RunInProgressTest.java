/*
 * Drives the run screen and the workout tracker service under Robolectric, checking a headset run,
 * GPS and mock-route runs, heart-rate zone readings and the checks made before a start. Each test
 * sets up the app host and a profile in setUp, opens the screen through start(), then moves the
 * shadow clock with advance(), runs the main looper with idle() and polls with waitFor until the
 * tracker's background work shows up on screen or in the database. settle() gives the tracker's
 * once-a-second worker real time to run. Private tracker state is read by reflection, and tearDown
 * ends the tracker after every test.
 */
package com.pribenix.iriveron.activities;

import static com.pribenix.iriveron.AppHost.idle;
import static com.pribenix.iriveron.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LevelListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.HeartrateReading;
import com.pribenix.iriveron.data.SensorData;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutEvent;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.graphics.PribenixOnRouteSegmentOverlay;
import com.pribenix.iriveron.models.GPSReading;
import com.pribenix.iriveron.views.StripChartView;
import com.lantelix.android.healthset.bluetooth.mock.NormalHealthsetBluetoothFactory;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The run screen and the tracker behind it (issue 6: jobs 1, 2, 4 and 5).
 */
@RunWith(RobolectricTestRunner.class)
public class RunInProgressTest {

	/**
	 * The application returned by AppHost.prepare(); it serves system services and broadcasts in
	 * every test.
	 */
	private Application app;
	/**
	 * The current profile; tests change its goal, run mode and body figures before start() so the
	 * tracker reads them when the run begins.
	 */
	private UserProfile profile;
	/**
	 * The tracker service obtained in setUp; tearDown calls its onDestroy.
	 */
	private WorkoutTracker tracker;
	private LocationManager locationManager;
	/**
	 * The run screen most recently built by start() or by a test's own controller.
	 */
	private RunInProgressActivity activity;
	/**
	 * Names of headset callbacks seen so far, in arrival order, filled by the listener in
	 * connectHeadset; tests wait on entries such as "set", "started" and "stopped".
	 */
	private final List<String> headsetEvents = new ArrayList<String>();

	@Before
	public void setUp() {
		app = AppHost.prepare();
		// the host's part: the player knows each clip as a short sound
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
		profile = PribenixOnApplication.getInstance().getCurrentProfile();
		// the runner's own figures, as first setup stores them
		profile.getUser().setGender("male");
		profile.getUser().setBirthday("1990/1/1");
		profile.getUser().setHeight(175);
		profile.getUser().setWeight(70);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on by default, so tests that don't touch it pass the GPS start check.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tracker = AppHost.service(WorkoutTracker.class);
		// Runs anything the tracker posted while starting before a test begins.
		idle();
	}

	@After
	public void tearDown() {
		// Ends the tracker once per test, whatever the test left running.
		tracker.onDestroy();
	}

	// ---- job 1: a run with the emulator's headset, paused, resumed, stopped and saved ----

	@Test
	public void headsetRunCountsPausesAndSavesOnSlideToStop() throws Exception {
		// Goal type 8 with a 2-calorie goal makes the header a percentage of 2 calories: 1 calorie
		// gives round(1 / 2 * 100) = 50%.
		profile.setCurrentGoalType(8);
		profile.setGoalCalories(2);
		connectHeadset();
		start();

		// the tracker sent the profile, then started the headset's workout
		waitFor(() -> headsetEvents.contains("set"));
		// Moves the shadow clock one second before waiting, because the workout start is expected
		// only after time has passed following the "set" step.
		advance(1000);
		waitFor(() -> headsetEvents.contains("started"));
		Workout workout = tracker.getCurrentWorkout();
		// two in-ear readings in a row start the clock; the headset counts from its own start
		waitFor(() -> workout.isInEar() && workout.getCurrentCalories() > 0, 15000);
		settle();
		// the tracker runs in the foreground, holding the CPU awake
		assertEquals(R.drawable.shortcut, shadowOf(tracker).getLastForegroundNotification().icon);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		View info = page(1);
		waitFor(() -> !text(info, R.id.txt_val1).equals("00:00:00"));
		String time = text(info, R.id.txt_val1);
		assertTrue(time, time.matches("00:00:[0-5][0-9]"));
		// The clock reads "00:00:SS", so charAt(7) is the last seconds digit; the seconds image
		// must show that digit as its drawable level, e.g. "00:00:07" gives level 7.
		assertEquals(time.charAt(7) - '0', ((LevelListDrawable) ((ImageView) info.findViewById(R.id.img_timeS2)).getDrawable()).getLevel());
		assertEquals(String.valueOf((int) workout.getCurrentCalories()), text(info, R.id.txt_nowValue));
		assertEquals(Math.round(workout.getCurrentCalories() / 2 * 100) + "%", text(info, R.id.txtHeader));
		assertEquals(PribenixOnApplication.roundValue(workout.getDistanceInMiles()), text(info, R.id.txt_val3));
		assertEquals(PribenixOnApplication.roundValue(workout.getAverageSpeed()), text(info, R.id.txt_val4));
		assertTrue(workout.getCurrentBPM() >= 100);
		assertEquals(String.valueOf(workout.getCurrentBPM()), text(page(2), R.id.layHeartRateValue));

		// Pause stops the clock, Resume lets it run on
		Button pause = (Button) activity.findViewById(R.id.btn_pause);
		pause.performClick();
		assertEquals("Resume", pause.getText().toString());
		settle();
		// Read after one settle, then compared after two more, so the clock must stay still across
		// about 2.4 s of worker passes while paused.
		String paused = text(info, R.id.txt_val1);
		settle();
		settle();
		assertEquals(paused, text(info, R.id.txt_val1));
		pause.performClick();
		assertEquals("Pause", pause.getText().toString());
		// After Resume the clock has to move past the paused value again.
		waitFor(() -> !text(info, R.id.txt_val1).equals(paused));

		slideToStop();
		Intent summary = shadowOf(activity).getNextStartedActivity();
		assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
		int id = summary.getIntExtra("workout_id", 0);
		assertTrue(id > 0);
		// The summary screen gets the same id as the tracker's workout, which is later used to
		// query the saved rows.
		assertEquals(workout.getWorkoutId(), id);
		assertTrue(activity.isFinishing());
		waitFor(() -> headsetEvents.contains("stopped"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		DatabaseHelper db = PribenixOnApplication.getInstance().getDatabaseHelper();
		// Saving happens off the main thread, so the test polls until the stored workout reports
		// its data loaded.
		waitFor(() -> saved(id));
		List<WorkoutEvent.Type> types = new ArrayList<WorkoutEvent.Type>();
		for (WorkoutEvent e : db.getWorkoutEventDao().queryForEq(WorkoutEvent.WORKOUT_ID, id)) {
			types.add(e.getType());
		}
		// The saved events keep their order: one Pause and one Resume between Start and Stop.
		assertEquals(List.of(WorkoutEvent.Type.Start, WorkoutEvent.Type.Pause, WorkoutEvent.Type.Resume,
				WorkoutEvent.Type.Stop), types);
		List<SensorData> data = db.getSensorDataDao().queryForEq(SensorData.WORKOUT_ID, id);
		// Every sensor reading staged during the run is stored, no more and no fewer.
		assertEquals(workout.getStagedSensorData().size(), data.size());
		assertTrue(data.get(data.size() - 1).getBpm() >= 100);
		// the run joins the profile's totals
		assertTrue(workout.getWorkoutElapsedTime() > 0);
		// A single run means the profile totals equal this run's time and its calories cut to an
		// int.
		assertEquals(workout.getWorkoutElapsedTime(), profile.getTotalTimes());
		assertEquals((int) workout.getCurrentCalories(), profile.getTotalCalories());
	}

	@Test
	public void stopWhilePausedReplacesThePause() throws Exception {
		start();
		activity.findViewById(R.id.btn_pause).performClick();
		Workout workout = tracker.getCurrentWorkout();
		slideToStop();
		int id = shadowOf(activity).getNextStartedActivity().getIntExtra("workout_id", 0);
		assertEquals(workout.getWorkoutId(), id);
		waitFor(() -> saved(id));
		List<WorkoutEvent.Type> types = new ArrayList<WorkoutEvent.Type>();
		for (WorkoutEvent e : PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutEventDao()
				.queryForEq(WorkoutEvent.WORKOUT_ID, id)) {
			types.add(e.getType());
		}
		assertEquals(List.of(WorkoutEvent.Type.Start, WorkoutEvent.Type.Stop), types);
	}

	@Test
	public void theBandConnectingAfterARunWithoutItReachesTheTracker() {
		start();
		slideToStop();
		HealthsetInterface.getInstance(app).setHealthsetBluetoothFactory(new NormalHealthsetBluetoothFactory());
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		Intent connected = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
		// a headset that gives no name is not the band
		app.sendBroadcast(connected);
		idle();
		shadowOf(device).setName("pribenixOn");
		app.sendBroadcast(connected);
		SharedPreferences prefs = app.getSharedPreferences("workoutTracker", Context.MODE_PRIVATE);
		waitFor(() -> "00:11:22:33:44:66".equals(prefs.getString("healthsetId", null)));
	}

	@Test
	public void aSavedRunNoLongerListensToTheTracker() throws Exception {
		start();
		slideToStop();
		assertTrue(activity.isFinishing());
		// Reads the tracker's private listeners map by reflection; after the stop the finishing
		// activity must no longer be a key in it.
		Field listeners = WorkoutTracker.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertFalse(((Map<?, ?>) listeners.get(tracker)).containsKey(activity));
	}

	@Test
	public void heartRateGoalShowsTheZoneAndTheStripChart() {
		profile.setCurrentGoalType(6);
		connectHeadset();
		start();
		View info = page(1);
		assertEquals(View.GONE, info.findViewById(R.id.layNonHeadset).getVisibility());
		assertTrue(info.findViewById(R.id.layHeadset).isShown());
		assertTrue(info.findViewById(R.id.chart) instanceof StripChartView);
		assertEquals("Warm-up zone", text(info.findViewById(R.id.layHeadset), R.id.txtHeader));
		assertEquals("Calories", text(info, R.id.txt_title1));
	}

	// ---- job 2: GPS without a headset, the map's route, and heart-rate zone readings ----

	@Test
	public void gpsFixesGiveDistanceSpeedCaloriesAndTheMapRoute() throws Exception {
		start();
		RunInProgressActivity run = activity;
		((android.support.v4.view.ViewPager) run.findViewById(R.id.pager)).setCurrentItem(3);
		idle();
		waitFor(() -> run.mapView.getOverlays().size() == 3);

		// Three fixes due north, each 3 s apart on the shadow clock and each reporting 2.5 m/s.
		fix(37.5665, 126.9780);
		fix(37.5668, 126.9780);
		fix(37.5671, 126.9780);
		Workout workout = tracker.getCurrentWorkout();
		float[] metres = new float[1];
		Location.distanceBetween(37.5665f, 126.9780f, 37.5671f, 126.9780f, metres);
		// The tracker's distance is expected to equal the distance between the first and last fix
		// in kilometres, within 0.002.
		assertEquals(metres[0] / 1000f, workout.getDistanceInMiles(), 0.002f);
		assertEquals(9.0f, workout.getMaxSpeed(), 0.01f); // 2.5 m/s in km/h
		// 2.5 m/s covers 1000 m in 1000 / 2.5 = 400 s, so the pace is 400 seconds.
		assertEquals(400, workout.getCurrentPaceInSeconds());
		assertTrue(workout.getCurrentCalories() > 0);
		settle();
		View info = page(1);
		assertEquals(PribenixOnApplication.roundValue(workout.getDistanceInMiles()), text(info, R.id.txt_val3));

		// the map draws the route, starting with its start marker
		assertTrue(run.mapView.getOverlays().get(0) instanceof PribenixOnRouteSegmentOverlay);
		Bitmap bitmap = Bitmap.createBitmap(run.mapView.getWidth(), run.mapView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		run.mapView.draw(canvas);
		// The shadow canvas records each draw call as text, so the assertions look for the start
		// marker's resource name and a drawn path.
		String drawn = shadowOf(canvas).getDescription();
		assertTrue(drawn, drawn.contains("navigation_workout_start_mark"));
		assertTrue(drawn, drawn.contains("Path"));
	}

	@Test
	public void enteringTheRedZoneIsSavedAsAHeartrateReading() throws Exception {
		// a maximum heart rate of 220 - 120 = 100 puts the headset's 100 bpm and more in zone 4
		profile.getUser().setBirthday("1905/1/1");
		// Run mode 4 makes zone changes get recorded while the headset sends heart rates.
		profile.setCurrentRunMode(4);
		connectHeadset();
		start();
		waitFor(() -> headsetEvents.contains("set"));
		advance(1000);
		waitFor(() -> headsetEvents.contains("started"));
		Workout workout = tracker.getCurrentWorkout();

		// the first bpm only arms the zones; the next one enters zone 4
		waitFor(() -> workout.getStagedSensorData() != null && workout.getStagedSensorData().size() >= 2, 15000);
		List<HeartrateReading> readings = PribenixOnApplication.getInstance().getDatabaseHelper().getHeartrateReadingDao().queryForAll();
		assertEquals(1, readings.size());
		HeartrateReading reading = readings.get(0);
		assertEquals(workout.getWorkoutId(), reading.getWorkoutId());
		assertEquals(4, reading.getHeartrate());
		// The stored reading holds zone 4, event code "W" and the bpm of the second staged
		// reading.
		assertEquals("W", reading.getEventcode());
		assertEquals(workout.getStagedSensorData().get(1).getBpm(), reading.getBpm());
	}

	@Test
	public void mapLeftBeforeItsRouteIsBuiltTakesNoMoreUpdates() throws Exception {
		ActivityController<RunInProgressActivity> controller = Robolectric.buildActivity(RunInProgressActivity.class,
				new Intent(app, RunInProgressActivity.class)).setup();
		activity = controller.get();
		((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
		controller.pause();
		settle();
		Field listeners = WorkoutTracker.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		// FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
		// so this finds the map page's fragment.
		Fragment map = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		assertFalse(((Map<?, ?>) listeners.get(tracker)).containsKey(map));
	}

	// ---- job 4: the checks before a start ----

	@Test
	public void startChecksSendTheUserToWhatIsMissing() {
		profile.setCurrentGoalType(6);
		assertCheck(R.string.sensor_disconnected_stop_msg, GoalMainViewActivity.class.getName());

		profile.setCurrentGoalType(7);
		profile.setCurrentRunMode(4);
		assertCheck(R.string.sensor_disconnected_stop_msg, ExerciseKindViewActivity.class.getName());

		profile.setCurrentRunMode(0);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Intent settings = assertCheck(R.string.gps_disconnected_stop_msg, null);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// no workout was started
		assertEquals(null, tracker.getCurrentWorkout().getStagedWorkoutEvents());
	}

	// ---- job 5: the mock route ----

	/**
	 * The host's part of a test provider: on a phone the location service hands the locations
	 * that the app sets for its test provider to that provider's listeners.
	 */
	@Implements(LocationManager.class)
	public static class TestProviderLocationManager extends ShadowLocationManager {
		@Implementation
		protected void setTestProviderEnabled(String provider, boolean enabled) {
			setProviderEnabled(provider, enabled);
		}

		@Implementation
		protected void setTestProviderLocation(String provider, Location location) {
			simulateLocation(location);
		}
	}

	@Test
	@Config(shadows = TestProviderLocationManager.class)
	public void mockLocationsReplayTheRouteAndTheDistanceGrows() throws Exception {
		// Mock locations need both the app preference and the system's allow-mock setting; GPS is
		// turned off so only the test provider can supply fixes.
		PribenixOnApplication.getSharedPreferences().edit().putBoolean("mockLocations", true).commit();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		Workout workout = tracker.getCurrentWorkout();
		// fixes come every 3 s from the provider's thread
		waitFor(() -> {
			// Each poll moves the shadow clock 100 ms so the provider's 3-second interval can pass
			// within the 15 s wait.
			advance(100);
			return workout.getStagedGPSReadings() != null && workout.getStagedGPSReadings().size() >= 3;
		}, 15000);

		GPSReading first = workout.getStagedGPSReadings().get(0);
		// on the route's first leg, one ~8 m step from its start
		assertTrue(first.getLatitude() > 37.5665f && first.getLatitude() < 37.5685f);
		assertTrue(first.getLongitude() > 126.9780f && first.getLongitude() < 126.9800f);
		// Three readings along the route must already add up to more than 0.01.
		assertTrue(workout.getDistanceInMiles() > 0.01f);
	}

	@Test
	public void mockPreferenceWithoutTheSystemSettingRunsOnGps() throws Exception {
		PribenixOnApplication.getSharedPreferences().edit().putBoolean("mockLocations", true).commit();
		start();
		fix(37.5665, 126.9780);
		assertEquals(1, tracker.getCurrentWorkout().getStagedGPSReadings().size());
	}

	// ---- helpers ----

	private Intent assertCheck(int message, String opens) {
		start();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (opens != null) {
			assertEquals(opens, next.getComponent().getClassName());
		}
		assertTrue(activity.isFinishing());
		return next;
	}

	/** Starts the run screen as Home's exercise button does; the tracker gets its start. */
	private void start() {
		activity = Robolectric.buildActivity(RunInProgressActivity.class, new Intent(app, RunInProgressActivity.class))
				.setup().get();
		idle();
	}

	/**
	 * Registers a listener that records headset callbacks on the main looper, puts in the mock
	 * Bluetooth factory, connects and waits for the connection.
	 */
	private void connectHeadset() {
		HealthsetInterface healthset = HealthsetInterface.getInstance(app);
		healthset.registerListener(new HealthsetInterface.HealthsetListener() {
			@Override public void onHealthsetConnected(String address) { headsetEvents.add("connected"); }
			@Override public void onHealthsetDisconnected() { }
			@Override public void onHealthsetSetParametersComplete() { headsetEvents.add("set"); }
			@Override public void onHealthsetGetParametersComplete(Map<HealthsetInterface.HealthsetReadableParam, String> params) { }
			@Override public void onHealthsetWorkoutStarted() { headsetEvents.add("started"); }
			@Override public void onHealthsetWorkoutPaused() { }
			@Override public void onHealthsetWorkoutResumed() { }
			@Override public void onHealthsetWorkoutStopped() { headsetEvents.add("stopped"); }
			@Override public void onHealthsetCommandFailed(FailureType type) { headsetEvents.add("failed " + type); }
		}, Looper.getMainLooper());
		healthset.setHealthsetBluetoothFactory(new NormalHealthsetBluetoothFactory());
		healthset.connectToHealthset("test");
		waitFor(healthset::isHealthsetConnected);
	}

	private void fix(double lat, double lng) {
		// Settling and then advancing 3 s spaces consecutive fixes 3 s apart on the shadow clock,
		// which is the interval used for the speed and pace figures.
		settle();
		advance(3000);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(2.5f);
		location.setAccuracy(5f);
		location.setTime(System.currentTimeMillis());
		// Time stamps come from the shadowed clocks, so they move with advance().
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		idle();
	}

	private void slideToStop() {
		View slider = activity.findViewById(R.id.slide_to_stop);
		// The touch goes down at half the slider's height from its left edge, moves to its full
		// width and lifts, all with one timestamp; the screen is expected to treat that as a full
		// slide.
		float y = slider.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, y, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
		idle();
	}

	/** Lets the tracker's worker, which wakes every second, pass its figures to the screen. */
	private static void settle() {
		// Sixty rounds of idle plus a 20 ms sleep span about 1.2 s of real time, so a worker
		// waking once a second gets at least one pass, and its posts reach the screen.
		for (int i = 0; i < 60; i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	private boolean saved(int id) {
		try {
			// A missing row throws on the null result and any query error is also caught, so both
			// count as not saved yet and waitFor keeps polling.
			return PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao().queryForId(id).isWorkoutDataLoaded();
		} catch (Exception e) {
			return false;
		}
	}

	/** The view of the run screen's page, as the pager made it. */
	private View page(int position) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		return fragment.getView();
	}

	private static String text(View root, int id) {
		// Trimmed, so padding in the displayed text does not break comparisons.
		return ((TextView) root.findViewById(id)).getText().toString().trim();
	}

	private static void advance(long ms) {
		// Only the shadow clock moves; idle() then runs whatever became due.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		idle();
	}
}
