/*
 * Checks the trophy screen and TrophyManager against totals set directly on the current profile.
 * The screen test waits for the score label to fill, then switches tabs. It reads trophy cells
 * through cell, which joins the visible labels of one slot. The level test builds a fresh
 * TrophyManager after each change of totals and compares its level name, score within the band,
 * band size, percent and image.
 */
package com.pribenix.iriveron.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.manager.TrophyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrophyTest {

	/**
	 * Each list row holds three slots. Each slot has a plus label, a trophy label and an
	 * achievement label, and cell joins whichever of them are visible.
	 */
	private static final int[][] CELLS = { { R.id.lbl_plus1, R.id.lbl_trophy1, R.id.lbl_achivementYn1 },
			{ R.id.lbl_plus2, R.id.lbl_trophy2, R.id.lbl_achivementYn2 },
			{ R.id.lbl_plus3, R.id.lbl_trophy3, R.id.lbl_achivementYn3 } };

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	private static void setTotals(float miles, int seconds, int calories) {
		UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
		profile.setTotalMiles(miles);
		profile.setTotalTimes(seconds);
		profile.setTotalCalories(calories);
	}

	/** The shown texts of one trophy cell, e.g. "+100" or "10.0 km". */
	private static String cell(ListView list, int row, int slot) {
		// Builds a fresh row view from the adapter, so it reflects whichever tab is current.
		View cells = list.getAdapter().getView(row, null, list);
		StringBuilder text = new StringBuilder();
		for (int id : CELLS[slot]) {
			TextView view = (TextView) cells.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				text.append(text.length() > 1 ? " " : "").append(view.getText());
			}
		}
		return text.toString();
	}

	private static void idleUntil(ListView list, int row, int slot, String text) throws InterruptedException {
		// Also waits while the adapter is unset or empty, since the list is filled after the
		// screen starts; gives up quietly after about three seconds.
		for (int i = 0; i < 150 && (list.getAdapter() == null || list.getAdapter().getCount() == 0
				|| !text.equals(cell(list, row, slot))); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void tabsListTheTrophiesUnderTheLevel() throws Exception {
		// 4 miles reach 4 distance trophies (190 exp), 2 hours 2 time trophies (40), 1500 kcal one (10)
		setTotals(4f, 2 * 3600, 1500);
		TrophyViewActivity screen = Robolectric.buildActivity(TrophyViewActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list_trophies);
		TextView myScore = (TextView) screen.findViewById(R.id.lbl_myScore);
		// The score label is empty until the level is computed, so the test idles until it has
		// text.
		for (int i = 0; i < 150 && myScore.getText().length() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// 240 exp: 120 into the 150 of the second level
		assertEquals("Intermediate License", ((TextView) screen.findViewById(R.id.lbl_trophyName)).getText().toString());
		// 190 + 40 + 10 = 240 exp. The first band holds 120, leaving 120 of the second band's 150.
		assertEquals("120", myScore.getText().toString());
		assertEquals("/150", ((TextView) screen.findViewById(R.id.lbl_totalScore)).getText().toString());
		assertEquals(R.drawable.licence_intermediate,
				shadowOf(((ImageView) screen.findViewById(R.id.img_trophy)).getDrawable()).getCreatedFromResId());
		View bar = screen.findViewById(R.id.barBackground);
		int initWidth = screen.getResources().getDrawable(R.drawable.info_big_progress_bar).getIntrinsicWidth();
		// 120 of 150 is 80 %. The filled bar starts at the drawable's intrinsic width and grows by
		// 80 % of the remaining width of barBackground.
		assertEquals(initWidth + (bar.getWidth() - initWidth) * 80 / 100, screen.findViewById(R.id.barNormal).getLayoutParams().width);

		// distance in km: 3.1 miles reached, 6.2 and 13.1 miles to go
		idleUntil(list, 1, 2, "21.1 km");
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("+10", cell(list, 0, 0));
		// Reached trophies show their exp, as "+100" here, while the ones still ahead show their
		// target distance in km.
		assertEquals("+100", cell(list, 1, 0));
		assertEquals("10.0 km", cell(list, 1, 1));

		screen.findViewById(R.id.btn_time).performClick();
		// Two hours reach two time trophies, so slot 1 shows its exp and slot 2 its 3-hour target.
		idleUntil(list, 0, 2, "3 Hour");
		assertEquals("+30", cell(list, 0, 1));
		// The tapped tab takes the selected background.
		assertEquals(R.drawable.tap_menu_btn_center_f, shadowOf(screen.findViewById(R.id.btn_time).getBackground()).getCreatedFromResId());

		screen.findViewById(R.id.btn_calorie).performClick();
		// 1500 kcal reaches only the first calorie trophy; the second shows its 2000 kcal target.
		idleUntil(list, 0, 1, "2000 BURN kcal");
		assertEquals("+10", cell(list, 0, 0));
		assertEquals(5, list.getAdapter().getCount());
	}

	private static void assertLevel(String name, int score, int size, int percent, int image) {
		// Built after setTotals, so it sees the totals under test.
		TrophyManager trophy = new TrophyManager(RuntimeEnvironment.getApplication());
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		trophy.setTrophyResource(view);
		assertEquals(name, trophy.getTrophiesName());
		assertEquals(score, trophy.getMyScore());
		assertEquals(size, trophy.getTotalScore());
		assertEquals(percent, trophy.getPercent());
		assertEquals(image, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void levelsFollowTheScoreBands() {
		setTotals(0f, 0, 0);
		assertLevel("Beginner License", 0, 120, 0, R.drawable.licence_beginner);
		// exactly 120 exp: 40 each from 1 mile, 2 hours and 2000 kcal
		setTotals(1f, 2 * 3600, 2000);
		// Reaching exactly the 120 boundary moves to the next level with score 0, not to 120 of
		// 120.
		assertLevel("Intermediate License", 0, 150, 0, R.drawable.licence_intermediate);
		// every distance and time trophy, 8440 exp: past the last band the loop searches
		setTotals(7000f, 240 * 3600, 0);
		// 1180 of 5400 is 21.85 %, reported as 22.
		assertLevel("Gold Trophy", 1180, 5400, 22, R.drawable.trophy_gold);

		// in miles, distance targets are shown as stored
		PribenixOnApplication.getInstance().getCurrentProfile().setMeasureUnit(1);
		TrophyManager trophy = new TrophyManager(RuntimeEnvironment.getApplication());
		// The manager is built after the unit switch, so its distance unit already reads miles.
		assertEquals("miles", trophy.UNIT_DIST);
		assertEquals("6.2", trophy.getDistanceList().get(4).getValue());
	}
}
