/*
 * Robolectric tests of the workout setup screen and the exercise-kind list. The home button leads
 * to the setup screen, whose three rows show the profile's goal, run mode and music choice and
 * open the matching screens. The kind list shows twenty rows, checks the stored kind and saves a
 * pick back to the profile. setUp keeps the current profile, which a test edits before building an
 * activity because the rows read it when built. The helpers rebuild one row through the adapter to
 * read its text or icon resource, or to click it.
 */
package com.pribenix.iriveron.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Home setup (issue 5, job 1) and the exercise kind list (job 4).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSetupTest {

	/**
	 * The application's current profile. A test edits it before building an activity, and the
	 * setup list then shows the edit, as row 2 does for the playlist.
	 */
	private UserProfile profile;

	@Before
	public void setUp() {
		AppHost.prepare();
		// commit() writes at once, so the flag is stored before any activity in the test is built.
		PribenixOnApplication.getSharedPreferences().edit().putBoolean("firstsetup_call_flag", true).commit();
		profile = PribenixOnApplication.getInstance().getCurrentProfile();
	}

	@Test
	public void homeSetupShowsChoicesAndOpensRowsAndRun() {
		profile.setPlaylist("Morning run");
		Activity home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
		home.findViewById(R.id.btnHomesetup).performClick();
		// The click only records a start request; followStarts hands back the activity it leads
		// to, which must be the setup screen.
		Activity setup = AppHost.followStarts(home, 1000);
		assertTrue(setup instanceof HomeSetupViewActivity);

		ListView list = (ListView) setup.findViewById(R.id.list);
		// default goal: 4.970968 miles shown in km; default run mode walking; play type 0 = playlist
		assertEquals("Goal", rowText(list, 0, R.id.txtListTitle));
		assertEquals("8.0km", rowText(list, 0, R.id.txtSubTitle));
		assertEquals("Walking", rowText(list, 1, R.id.txtSubTitle));
		// Icons are compared by the drawable resource they were created from.
		assertEquals(R.drawable.workout_icon_walk, rowIcon(list, 1, R.id.imgListIcon));
		assertEquals("Morning run", rowText(list, 2, R.id.txtSubTitle));

		// Each getNextStartedActivity call takes the oldest recorded start. Checking right after
		// each click therefore pairs every row with the screen it opened.
		Class<?>[] opened = { GoalMainViewActivity.class, ExerciseKindViewActivity.class, MusicMainViewActivity.class };
		for (int row = 0; row < 3; row++) {
			clickRow(list, row);
			assertEquals(opened[row].getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		}

		setup.findViewById(R.id.btn_start).performClick();
		assertEquals(RunInProgressActivity.class.getName(),
				shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void homeSetupMusicRowNamesOtherPlayTypes() {
		// Stored before the activity is built, since the row is filled when the screen is set up.
		PribenixOnApplication.getSharedPreferences().edit().putInt("setup_play_type", 2).commit();
		ListView list = (ListView) Robolectric.buildActivity(HomeSetupViewActivity.class).setup().get()
				.findViewById(R.id.list);

		assertEquals("No music", rowText(list, 2, R.id.txtSubTitle));
	}

	@Test
	public void exerciseKindListsKindsInCodeOrderAndSavesChoice() {
		Activity kinds = Robolectric.buildActivity(ExerciseKindViewActivity.class).setup().get();
		ListView list = (ListView) kinds.findViewById(R.id.list);
		// Expected icons in row order. The row index is not the stored code: row 12 below stores
		// 17.
		int[] icons = { R.drawable.workout_icon_walk, R.drawable.workout_icon_walktm, R.drawable.workout_icon_hiking,
				R.drawable.workout_icon_run, R.drawable.workout_icon_runtm, R.drawable.workout_icon_cycle,
				R.drawable.workout_icon_mb, R.drawable.workout_icon_cross, R.drawable.workout_icon_nordic,
				R.drawable.workout_icon_skating, R.drawable.workout_icon_downhill, R.drawable.workout_icon_climbing,
				R.drawable.workout_icon_aerobic, R.drawable.workout_icon_dance, R.drawable.workout_icon_boxing,
				R.drawable.workout_icon_martial, R.drawable.workout_icon_taichi, R.drawable.workout_icon_badminton,
				R.drawable.workout_icon_shopping, R.drawable.workout_icon_indoorcycle };
		assertEquals(20, list.getAdapter().getCount());
		for (int row = 0; row < 20; row++) {
			assertEquals("row " + row, icons[row], rowIcon(list, row, R.id.imgLeftMenu));
		}
		assertEquals("Cross-country", rowText(list, 7, R.id.textListMenu));
		assertEquals("Indoor cycling", rowText(list, 19, R.id.textListMenu));
		assertEquals(View.GONE, row(list, 4).findViewById(R.id.imgNaviIcon).getVisibility());
		assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.imgNaviIcon).getVisibility());
		// The default run mode, walking, checks row 0.
		assertEquals(R.drawable.list_btn_check_2_n, rowIcon(list, 0, R.id.imgRightMenu));

		clickRow(list, 12);
		// The pick is saved both in the in-memory profile and in the stored default profile read
		// back through Profiles.
		assertEquals(17, PribenixOnApplication.getInstance().getCurrentProfile().getCurrentRunMode());
		assertEquals(17, Profiles.getDefaultProfile().getCurrentRunMode());
		Intent back = shadowOf(kinds).getNextStartedActivity();
		assertEquals(HomeSetupViewActivity.class.getName(), back.getComponent().getClassName());
		// The returning intent must carry CLEAR_TOP, and the kind screen finishes itself.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(kinds.isFinishing());

		// the stored type 17 maps back to row 12 on both screens
		Activity setup = Robolectric.buildActivity(HomeSetupViewActivity.class, back).setup().get();
		ListView setupList = (ListView) setup.findViewById(R.id.list);
		assertEquals("Aerobic dance", rowText(setupList, 1, R.id.txtSubTitle));
		assertEquals(R.drawable.workout_icon_aerobic, rowIcon(setupList, 1, R.id.imgListIcon));
		ListView again = (ListView) Robolectric.buildActivity(ExerciseKindViewActivity.class).setup().get()
				.findViewById(R.id.list);
		assertEquals(R.drawable.list_btn_check_2_n, rowIcon(again, 12, R.id.imgRightMenu));
		assertEquals(R.drawable.list_btn_check_blank, rowIcon(again, 0, R.id.imgRightMenu));
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a new row on each call, so rows can be read
		// without laying out the list.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static int rowIcon(ListView list, int position, int id) {
		ImageView image = (ImageView) row(list, position).findViewById(id);
		// Fails plainly when the image has no drawable, rather than passing null to shadowOf.
		assertFalse(image.getDrawable() == null);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static void clickRow(ListView list, int position) {
		// The position is also passed as the row id that the item listener receives.
		list.performItemClick(row(list, position), position, position);
	}
}
