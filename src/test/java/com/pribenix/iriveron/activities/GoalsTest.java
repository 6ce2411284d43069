/*
 * Robolectric tests drive the goal list and the time, distance, calorie and heart-rate editors
 * through their on-screen digit keys and plus/minus buttons. After each save they read the goal
 * back from the default profile, then follow the editor's return intent to Home setup and check
 * the goal subtitle shown there. setUp shuts the headset interface down, so every test starts
 * without a connection, and tearDown shuts it again after the heart-rate test has connected. The
 * helpers start activities, press digit keys by character and read text from views or from adapter
 * rows built on demand.
 */
package com.pribenix.iriveron.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantelix.android.healthset.bluetooth.mock.NormalHealthsetBluetoothFactory;
import com.lantelix.android.healthset.sdk.HealthsetInterface;
import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The goal list and its time, distance, calorie and heart-rate editors (issue 5, jobs 2 and 3).
 */
@RunWith(RobolectricTestRunner.class)
public class GoalsTest {

	/**
	 * The current profile at setup; changing its measure unit before an editor starts changes the
	 * editor's defaults, as the miles test does.
	 */
	private UserProfile profile;
	private HealthsetInterface headset;

	@Before
	public void setUp() {
		AppHost.prepare();
		profile = PribenixOnApplication.getInstance().getCurrentProfile();
		headset = HealthsetInterface.getInstance(PribenixOnApplication.getInstance());
		// Shutting down first means the no-headset test sees no connection; the zone test makes
		// its own.
		headset.shutdown();
	}

	@After
	public void tearDown() {
		headset.shutdown();
	}

	@Test
	public void goalListShowsFourGoalsAndOpensTheirEditors() {
		Activity goals = start(GoalMainViewActivity.class);
		ListView list = (ListView) goals.findViewById(R.id.list);
		String[] titles = { "Heart rate", "Distance", "Time", "Calories" };
		Class<?>[] editors = { GoalHeartRateViewActivity.class, GoalDistanceViewActivity.class,
				GoalTimeViewActivity.class, GoalCaloriesViewActivity.class };
		for (int row = 0; row < 4; row++) {
			assertEquals(titles[row], rowText(list, row, R.id.textCellTitle));
			// only the current goal (distance by default) shows its value
			assertEquals(row == 1 ? "8.0km" : "", rowText(list, row, R.id.txt_subtitle));
			// The row view is built from the adapter and passed with its position as both position
			// and id, as a real tap would pass them.
			list.performItemClick(row(list, row), row, row);
			// getNextStartedActivity consumes the intent, so each pass reads only the editor
			// opened by that row's click.
			assertEquals(editors[row].getName(), shadowOf(goals).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void timeGoalSavesHoursAndMinutesAsSecondsAndHomeSetupShowsIt() {
		Activity editor = start(GoalTimeViewActivity.class);
		// The time editor opens on its hours field showing the default of one hour.
		assertEquals("01", text(editor, R.id.txtValue1));
		keys(editor, "25"); // 25 hours is past the maximum: the 5 is dropped
		// The hours field keeps only "2" because the 5 was refused.
		assertEquals("2", text(editor, R.id.txtValue1));
		// Clicking the minutes field sends the next keys there.
		editor.findViewById(R.id.txtValue2).performClick();
		keys(editor, "30");
		// Minus on the hours takes 2 back to 1, so the goal saved is 1 h 30 min.
		editor.findViewById(R.id.btnMinus1).performClick();
		editor.findViewById(R.id.btnSetProfile).performClick();

		// 9 is the goal-type code the time editor stores.
		assertEquals(9, Profiles.getDefaultProfile().getCurrentGoalType());
		// Seconds: 1 × 3600 + 30 × 60 = 5400.
		assertEquals(3600 + 30 * 60, Profiles.getDefaultProfile().getGoalTime());
		assertEquals("01:30:00", homeSetupGoal(editor));
	}

	@Test
	public void distanceGoalInKilometresIsStoredInMiles() {
		Activity editor = start(GoalDistanceViewActivity.class);
		// The default 8.0 km is split into a whole field ("8") and a tenths field ("0").
		assertEquals("8", text(editor, R.id.txtValue1));
		assertEquals("0", text(editor, R.id.txtValue2));
		// Typing into the active whole field replaces 8 with 10, and plus on the tenths takes 0 to
		// 1, giving 10.1 km.
		keys(editor, "10");
		editor.findViewById(R.id.btnPlus2).performClick();
		editor.findViewById(R.id.btnSetProfile).performClick();

		assertEquals(7, Profiles.getDefaultProfile().getCurrentGoalType());
		// Stored in miles, 10.1 × 0.621371 ≈ 6.2758, compared with a float tolerance; Home setup
		// shows it back in km with one decimal.
		assertEquals(10.1f * 0.621371f, Profiles.getDefaultProfile().getGoalDistance(), 0.0001f);
		assertEquals("10.1km", homeSetupGoal(editor));
	}

	@Test
	public void distanceGoalInMilesIsStoredAsEntered() {
		// Unit 1 is miles here, so the editor opens on the default 5 and stores the value without
		// conversion.
		profile.setMeasureUnit(1);
		Activity editor = start(GoalDistanceViewActivity.class);
		assertEquals("5", text(editor, R.id.txtValue1));
		editor.findViewById(R.id.txtValue2).performClick();
		// The tenths field goes to 5, giving 5.5 miles.
		keys(editor, "5");
		editor.findViewById(R.id.btnSetProfile).performClick();

		assertEquals(5.5f, Profiles.getDefaultProfile().getGoalDistance(), 0.0001f);
		assertEquals("5.5miles", homeSetupGoal(editor));
	}

	@Test
	public void calorieStepGrowsWithTheValueAndGoalIsSaved() {
		Activity editor = start(GoalCaloriesViewActivity.class);
		// Each pair is a typed value and the value after one plus: the step is 10 below 250, 50
		// from 250, 100 from 1000 and 1000 from 10000, and at 49500 plus leaves the value
		// unchanged.
		String[][] steps = { { "9", "19" }, { "250", "300" }, { "1000", "1100" }, { "10000", "11000" },
				{ "49500", "49500" } };
		for (String[] step : steps) {
			editor.findViewById(R.id.txtValue1).performClick();
			keys(editor, step[0]);
			editor.findViewById(R.id.btnPlus1).performClick();
			// The typed value is the failure message, so a failing row names itself.
			assertEquals(step[0], step[1], text(editor, R.id.txtValue1));
		}
		editor.findViewById(R.id.btnMinus1).performClick();
		// Minus at 49500 steps down by 1000.
		assertEquals("48500", text(editor, R.id.txtValue1));
		editor.findViewById(R.id.btnSetProfile).performClick();

		assertEquals(8, Profiles.getDefaultProfile().getCurrentGoalType());
		assertEquals(48500, Profiles.getDefaultProfile().getGoalCalories());
		assertEquals("48500kcal", homeSetupGoal(editor));
	}

	@Test
	public void editorsRefuseZeroWithTheirMessage() {
		Activity time = start(GoalTimeViewActivity.class);
		// The time editor is set to 0 hours and 0 minutes; the distance editor gets 0 whole with
		// its tenths left at 0; the calorie editor gets 0.
		keys(time, "0");
		time.findViewById(R.id.txtValue2).performClick();
		keys(time, "0");
		Activity distance = start(GoalDistanceViewActivity.class);
		keys(distance, "0");
		Activity calories = start(GoalCaloriesViewActivity.class);
		keys(calories, "0");

		for (Activity editor : new Activity[] { time, distance, calories }) {
			editor.findViewById(R.id.btnSetProfile).performClick();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Please enter a value greater than 0.", shadowOf(alert).getMessage().toString());
			alert.dismiss();
			// A refused save starts no return to Home setup.
			assertNull(shadowOf(editor).getNextStartedActivity());
		}
		// After all three refusals the goal type is still the default.
		assertEquals(UserProfile.DEFAULT_GOAL_TYPE, Profiles.getDefaultProfile().getCurrentGoalType());
	}

	@Test
	public void heartRateZoneRowsSaveZoneAndCustomRowSavesZoneFiveOnResult() throws Exception {
		// The mock bluetooth factory lets connectToHealthset succeed without a device.
		headset.setHealthsetBluetoothFactory(new NormalHealthsetBluetoothFactory());
		headset.connectToHealthset("test");
		// The connection is polled for up to 5 s, idling the main looper each pass so callbacks
		// posted to it can run.
		long deadline = System.currentTimeMillis() + 5000;
		while (!headset.isHealthsetConnected() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(headset.isHealthsetConnected());

		Activity zones = start(GoalHeartRateViewActivity.class);
		ListView list = (ListView) zones.findViewById(R.id.list);
		// Connected, the zone list has five rows.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Fat-burning zone", rowText(list, 1, R.id.textCellTitle));
		// A zone row saves goal type 6 with the row position as the zone index, then returns to
		// Home setup.
		list.performItemClick(row(list, 2), 2, 2);
		assertEquals(6, Profiles.getDefaultProfile().getCurrentGoalType());
		assertEquals(2, Profiles.getDefaultProfile().getHeartRateZoneIndex());
		assertEquals("Aerobic zone", homeSetupGoal(zones));

		// A fresh screen is used for the last row because the first one finished after its save.
		Activity custom = start(GoalHeartRateViewActivity.class);
		list = (ListView) custom.findViewById(R.id.list);
		// Row 4 does not save directly; it opens the heart-rate profile screen for a result.
		list.performItemClick(row(list, 4), 4, 4);
		Intent forResult = shadowOf(custom).getNextStartedActivity();
		assertEquals(ProfileHRViewActivity.class.getName(), forResult.getComponent().getClassName());
		// A cancelled result leaves the earlier zone index 2 in place; only RESULT_FIRST_USER
		// stores 5 and finishes the screen.
		shadowOf(custom).receiveResult(forResult, Activity.RESULT_CANCELED, null);
		assertEquals(2, Profiles.getDefaultProfile().getHeartRateZoneIndex());
		shadowOf(custom).receiveResult(forResult, Activity.RESULT_FIRST_USER, null);
		assertEquals(5, Profiles.getDefaultProfile().getHeartRateZoneIndex());
		assertTrue(custom.isFinishing());
	}

	@Test
	public void heartRateGoalWithoutHeadsetShowsTheAdInstead() {
		// With no headset connected the screen shows the ad image and leaves the list without an
		// adapter.
		Activity zones = start(GoalHeartRateViewActivity.class);
		ImageView ad = (ImageView) zones.findViewById(R.id.imgAD);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(R.drawable.list_heartrate_ad, shadowOf(ad.getDrawable()).getCreatedFromResId());
		assertNull(((ListView) zones.findViewById(R.id.list)).getAdapter());
	}

	private static Activity start(Class<? extends Activity> type) {
		// setup() runs the activity through create, start and resume before the shared button
		// check.
		Activity activity = Robolectric.buildActivity(type).setup().get();
		AppHost.assertButtonsShow(activity);
		return activity;
	}

	/** Follows the editor back to Home setup and returns its goal row's subtitle. */
	private static String homeSetupGoal(Activity editor) {
		// Consumes the next started intent, so it must be called once, right after the save click.
		Intent back = shadowOf(editor).getNextStartedActivity();
		assertEquals(HomeSetupViewActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(editor.isFinishing());
		// Home setup is built from the returned intent, so any extras it carries reach that
		// screen; row 0 holds the goal.
		ListView list = (ListView) Robolectric.buildActivity(HomeSetupViewActivity.class, back).setup().get()
				.findViewById(R.id.list);
		return rowText(list, 0, R.id.txtSubTitle);
	}

	private static void keys(Activity editor, String digits) {
		int[] ids = { R.id.btn_Number0, R.id.btn_Number1, R.id.btn_Number2, R.id.btn_Number3, R.id.btn_Number4,
				R.id.btn_Number5, R.id.btn_Number6, R.id.btn_Number7, R.id.btn_Number8, R.id.btn_Number9 };
		for (char digit : digits.toCharArray()) {
			// digit - '0' turns '0'..'9' into an index into ids; any other character falls outside
			// the array.
			editor.findViewById(ids[digit - '0']).performClick();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		// A fresh row view is built from the adapter on each call, so rows can be read without a
		// layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}
}
