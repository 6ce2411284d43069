/*
 * Checks the statistics choices from two sides: the picker screens that set each choice, and the
 * value StatisticsManager computes for it. Rows go straight into the workout table through save,
 * dated some days back, so the duration filters can include or exclude them. The screen test walks
 * Home, the statistics list and its three pickers, then resumes Home and waits for the recomputed
 * value. The manager test writes the three choices to preferences and reads the two strings the
 * manager returns: the value first, then a unit or a second value.
 */
package com.pribenix.iriveron.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.manager.StatisticsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	@Before
	public void setUp() {
		AppHost.prepare();
		PribenixOnApplication.getSharedPreferences().edit().putBoolean("firstsetup_call_flag", true).commit();
	}

	/** Saves a workout row in the given unit (0 km, 1 miles), started daysAgo days ago. */
	private static void save(int unit, float distance, int seconds, int calories, int bpm, int daysAgo) throws Exception {
		// Moves now back by daysAgo days and keeps the time of day, so a row with daysAgo 0 falls
		// inside the last-day period.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		// averageBPM, currentBPM and maxBPM all get the same bpm, so any heart-rate average or
		// maximum comes only from differences between rows.
		PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao().updateRaw(
				"INSERT INTO workout (workoutType, goalType, goalCalories, seconds, distance, currentCalories, averageBPM,"
						+ " currentBPM, maxBPM, measureUnit, healthsetConnected, startTime) VALUES (0, 8, 600, ?, ?, ?, ?, ?, ?, ?, 1, ?)",
				"" + seconds, "" + distance, "" + calories, "" + bpm, "" + bpm, "" + bpm, "" + unit,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(c.getTime()));
	}

	private static void idleUntil(TextView view, String text) throws InterruptedException {
		// Waits at most 150 rounds of 20 ms, about three seconds, and never fails itself; the
		// caller's assertions report a timeout as a mismatch.
		for (int i = 0; i < 150 && !text.equals(view.getText().toString()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens a row's picker from the statistics screen, checks its current entry and picks another. */
	private static void pick(Activity statistics, int row, Class<? extends Activity> picker, int listId, int choice) {
		ListView rows = (ListView) statistics.findViewById(R.id.statisticslist);
		rows.performItemClick(rows.getChildAt(row), row, row);
		// The picker is not started automatically; its intent is taken from the statistics screen
		// and the picker is built from it, so extras pass unchanged.
		Intent started = shadowOf(statistics).getNextStartedActivity();
		assertEquals(picker.getName(), started.getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(picker, started).setup().get();
		ListView list = (ListView) screen.findViewById(listId);
		ImageView current = (ImageView) list.getChildAt(0).findViewById(R.id.imgRightMenu);
		// A check mark on entry 0 means the picker opened on its first entry, the default choice.
		assertEquals(R.drawable.list_btn_check_n, shadowOf(current.getDrawable()).getCreatedFromResId());
		list.performItemClick(list.getChildAt(choice), choice, choice);
		// A pick must finish the picker at once.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void picksChangeTheStatisticOnHome() throws Exception {
		save(0, 5f, 1800, 300, 140, 0);
		save(1, 2f, 1200, 200, 150, 0);
		save(0, 100f, 3600, 900, 120, 10);
		ActivityController<HomeViewActivity> home = Robolectric.buildActivity(HomeViewActivity.class).setup();
		TextView unit = (TextView) home.get().findViewById(R.id.lblStatisticUnit);
		home.get().findViewById(R.id.btnStatistcs).performClick();
		Intent started = shadowOf(home.get()).getNextStartedActivity();
		// Home is paused while the statistics screens run, and resuming it later must recompute
		// from the new choices.
		home.pause();
		ActivityController<StatisticsViewActivity> statistics = Robolectric.buildActivity(StatisticsViewActivity.class, started).setup();

		// before any pick, the rows show the entries that Home computes and the pickers check
		assertEquals(Arrays.asList("STATISTICS", "Type of statistics", "Total", "Type of information", "Heart Rate",
				"Duration", "Last day"), AppHost.visibleTexts(statistics.get()).subList(0, 7));
		// Each pick takes entry 1: Average, Distance and Last 7 days.
		pick(statistics.get(), 0, TypeStatisticsActivity.class, R.id.type_statistics_list, 1);
		pick(statistics.get(), 1, TypeInformationActivity.class, R.id.type_information_list, 1);
		pick(statistics.get(), 2, DurationViewActivity.class, R.id.type_duration_list, 1);
		// Pausing and resuming makes the statistics screen show the stored choices again, as on
		// returning from a picker.
		statistics.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("STATISTICS", "Type of statistics", "Average", "Type of information", "Distance",
				"Duration", "Last 7 days"), AppHost.visibleTexts(statistics.get()).subList(0, 7));
		assertEquals(1, PribenixOnApplication.getSharedPreferences().getInt("statistics_type_of_duration", -1));

		// average distance of the last 7 days in km: (5 km + 2 miles) / 2; the 10-day-old row is left out
		home.resume();
		idleUntil(unit, "km");
		assertEquals("Last 7 days Average Distance", ((TextView) home.get().findViewById(R.id.lblDuration)).getText().toString());
		// 2 miles is about 3.22 km, so (5 + 3.22) / 2 is about 4.11, shown as 4.1.
		assertEquals("4.1", ((TextView) home.get().findViewById(R.id.lblStatisticValue)).getText().toString());
		assertEquals("km", unit.getText().toString());
	}

	private static String[] statistic(int type, int information, int duration) {
		// All three choices are written in one commit before the manager is built, so each call
		// sees exactly the combination under test.
		PribenixOnApplication.getSharedPreferences().edit().putInt("statistics_type_of_statistics", type)
				.putInt("statistics_type_of_information", information).putInt("statistics_type_of_duration", duration).commit();
		return new StatisticsManager(RuntimeEnvironment.getApplication()).getStatisticsValue();
	}

	@Test
	public void managerConvertsUnitsAndAggregatesPerChoice() throws Exception {
		save(0, 5f, 1800, 300, 140, 0);
		save(1, 2f, 1201, 201, 150, 0);
		// Two days old: outside the last day but inside seven days and a year.
		save(0, 100f, 3600, 900, 120, 2);
		// Results come back in miles from here on. 5 km is 3.11 miles, plus 2 miles gives 5.1. The
		// yearly calorie average is (300 + 201 + 900) / 3 = 467.0.
		PribenixOnApplication.getInstance().getCurrentProfile().setMeasureUnit(1);

		// total distance of the last day in miles: 5 km * 0.621371 + 2 miles
		assertArrayEquals(new String[] { "5.1", "miles" }, statistic(0, 1, 0));
		// average time, (1800 + 1201) / 2 = 1500.5 s, cut to whole seconds
		assertArrayEquals(new String[] { "00:25:00", "" }, statistic(1, 3, 0));
		// average calories of the last year, all three rows
		assertArrayEquals(new String[] { "467.0", "kcal" }, statistic(1, 2, 5));
		// heart rate: the total shows the average and the maximum, the average shows "bpm"
		assertArrayEquals(new String[] { "145", "150" }, statistic(0, 0, 0));
		// The 7-day average takes all three rows: (140 + 150 + 120) / 3 = 136.67, shown as 137.
		// The total above covers only today's two rows, averaging 145 with a maximum of 150.
		assertArrayEquals(new String[] { "137", "bpm" }, statistic(1, 0, 1));
		// no workout in the period
		PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao().updateRaw("DELETE FROM workout");
		// With no rows the value is 0.0 in the profile's unit, not an empty string.
		assertArrayEquals(new String[] { "0.0", "miles" }, statistic(0, 1, 0));
	}
}
