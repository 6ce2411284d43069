/*
 * Checks the home screen against workout rows written straight into the database: the latest
 * workout card, its achievement and heart-rate labels, the statistic labels, the empty state and
 * which screen each button starts. saveWorkout inserts rows through the workout DAO before the
 * activity is built. startHome then builds the activity and waits for its asynchronous load to
 * reach the views before any assertion reads them.
 */
package com.pribenix.iriveron.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeViewActivityTest {

	@Before
	public void setUp() {
		AppHost.prepare();
		// The flag is written with commit, which returns only once the value is stored, so it is
		// already in place when the test builds its first activity.
		PribenixOnApplication.getSharedPreferences().edit().putBoolean("firstsetup_call_flag", true).commit();
	}

	/** Saves a workout row as the tracker leaves it: type, goal, time, miles, kcal, avg and max bpm. */
	static void saveWorkout(int type, int goalType, int seconds, float miles, int calories, int avgBpm, int maxBpm) throws Exception {
		// Every value is bound as a string. goalCalories is fixed at 600, currentBPM repeats the
		// average, and startTime is the current moment, so a row saved later in a test never
		// carries an earlier time.
		PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao().updateRaw(
				"INSERT INTO workout (workoutType, goalType, goalCalories, seconds, distance, currentCalories,"
						+ " averageBPM, currentBPM, maxBPM, healthsetConnected, startTime) VALUES (?, ?, 600, ?, ?, ?, ?, ?, ?, 1, ?)",
				"" + type, "" + goalType, "" + seconds, "" + miles, "" + calories, "" + avgBpm, "" + avgBpm, "" + maxBpm,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
	}

	private HomeViewActivity startHome() throws InterruptedException {
		HomeViewActivity home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
		TextView goal = (TextView) home.findViewById(R.id.lblGoal);
		String loading = goal.getText().toString();
		// Polls at most 100 times, 20 ms apart, about two seconds, and idles the main looper on
		// each pass so results posted to it are delivered. It stops as soon as the goal label
		// leaves its first text or a workout is loaded.
		for (int i = 0; i < 100 && goal.getText().toString().equals(loading) && home.getWorkout() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more pause and idle after the loop lets updates posted after that first change land
		// before the assertions run.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void showsTheLatestNonTestWorkout() throws Exception {
		// The type 0 row is expected on the card even though the type 7 row is saved after it.
		saveWorkout(0, 8, 1800, 3.5f, 300, 140, 171);
		saveWorkout(7, 7, 900, 1f, 90, 120, 130);

		HomeViewActivity home = startHome();
		List<String> texts = AppHost.visibleTexts(home);

		assertEquals(0, home.getWorkout().getType());
		// 300 kcal against the fixed goal of 600 is the expected 50%, and the record label shows
		// the 300 itself.
		assertEquals("50%", ((TextView) home.findViewById(R.id.lblAchievementRate)).getText().toString());
		assertEquals("300", ((TextView) home.findViewById(R.id.lblRecordValue)).getText().toString());
		assertEquals("140", ((TextView) home.findViewById(R.id.lblHeartRateCurrent1)).getText().toString());
		assertEquals("171", ((TextView) home.findViewById(R.id.lblHeartRateMax1)).getText().toString());
		// the statistic chosen in preferences, by default the heart rate of the last day over all
		// workouts: average and maximum
		assertEquals(texts.toString(), "130", ((TextView) home.findViewById(R.id.lblStatisticValue)).getText().toString());
		// The 130 above is the mean of the two rows' average rates, 140 and 120, so the type 7 row
		// counts in the statistic even though it is not the one shown. This 140 is the higher of
		// those averages, not either row's maxBPM.
		assertEquals("140", ((TextView) home.findViewById(R.id.lblStatisticValue2)).getText().toString());
	}

	@Test
	public void withoutWorkoutsShowsTheEmptyState() throws Exception {
		HomeViewActivity home = startHome();

		assertEquals(null, home.getWorkout());
		assertEquals(home.getString(R.string.start_new_workout), ((TextView) home.findViewById(R.id.lblGoal)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layRecordText).getVisibility());
	}

	@Test
	public void buttonsStartTheirScreens() throws Exception {
		saveWorkout(0, 8, 1800, 3.5f, 300, 140, 171);
		HomeViewActivity home = startHome();
		int[] buttons = { R.id.btnTrophy, R.id.btnStatistcs, R.id.btnExercise, R.id.btnHomesetup,
				R.id.layLatestWorkout, R.id.btnHistory, R.id.btnSettings };
		Class<?>[] screens = { TrophyViewActivity.class, StatisticsViewActivity.class, RunInProgressActivity.class,
				HomeSetupViewActivity.class, WorkoutSummaryActivity.class, HistoryViewActivity.class,
				SettingViewActivity.class };

		// buttons and screens are parallel arrays. getNextStartedActivity takes each intent off
		// the queue, so every click is matched against the screen it started and nothing earlier.
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Index 4 is the latest-workout card, whose intent must carry the shown workout's id;
			// the -1 default fails the comparison if the extra is missing.
			if (i == 4) {
				assertEquals(home.getWorkout().getWorkoutId(), started.getIntExtra("workout_id", -1));
			}
		}
	}
}
