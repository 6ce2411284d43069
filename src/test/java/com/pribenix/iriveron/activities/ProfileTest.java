/*
 * Tests the profile list and the birthday, height, weight and custom heart-rate editors by tapping
 * their keypads and buttons. Each test then reads both the stored default profile and the
 * in-memory current profile. setUp stores a known user, born 1985/3/7, 180 cm, 70 kg and female,
 * and every expected value is derived from that user. Editors save only values that pass their
 * checks; a refusal shows an alert and leaves storage untouched. Changes to the default locale are
 * undone after each test.
 */
package com.pribenix.iriveron.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.Arrays;
import java.util.Locale;

/** The profile list, the birthday, height and weight editors and the custom heart-rate zone. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Indexed by digit value, so type maps each character to its button with c - '0'; a non-digit
	 * character would fall outside the array.
	 */
	private static final int[] DIGITS = { R.id.btn_Number0, R.id.btn_Number1, R.id.btn_Number2, R.id.btn_Number3,
			R.id.btn_Number4, R.id.btn_Number5, R.id.btn_Number6, R.id.btn_Number7, R.id.btn_Number8, R.id.btn_Number9 };
	/**
	 * The default locale captured when the test instance is made, restored in tearDown because the
	 * birthday test switches it.
	 */
	private final Locale locale = Locale.getDefault();
	private UserProfile profile;

	@Before
	public void setUp() {
		AppHost.prepare();
		profile = PribenixOnApplication.getInstance().getCurrentProfile();
		// The birthday is stored as year/month/day without leading zeros, the form every save
		// below is checked against.
		profile.getUser().setBirthday("1985/3/7");
		profile.getUser().setHeight(180f);
		profile.getUser().setWeight(70f);
		profile.getUser().setGender("female");
		// Persisted so the stored default profile matches the current profile before any editor
		// opens.
		Profiles.insertOrUpdateProfile(profile);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	private static <T extends Activity> T start(Class<T> type) {
		T activity = Robolectric.buildActivity(type).setup().get();
		AppHost.assertButtonsShow(activity);
		return activity;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Selects a field, then types the number on the keypad. */
	private static void type(Activity activity, int field, String number) {
		// Selecting the field first makes the digits replace its value, as 175 replacing 180
		// shows.
		click(activity, field);
		for (char c : number.toCharArray()) {
			click(activity, DIGITS[c - '0']);
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String latestAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	private static UserProfile stored() {
		// Reads the profile back from storage, as distinct from the in-memory current profile the
		// tests also check.
		return Profiles.getDefaultProfile();
	}

	/** Checks the rows' values, opens the editors from them and picks a gender in the dialog. */
	private static void checkRows(Activity activity, int listId, int valueId, String... values) {
		ListView list = (ListView) activity.findViewById(listId);
		for (int i = 0; i < values.length; i++) {
			// position 0 is the header
			View row = list.getChildAt(i + 1 - list.getFirstVisiblePosition());
			// getChildAt counts from the first visible row, so subtracting it turns list position
			// i + 1 into a child index.
			assertEquals(values[i], ((TextView) row.findViewById(valueId)).getText().toString());
		}
		Class<?>[] editors = { ProfileAgeViewActivity.class, ProfileHeightViewActivity.class, ProfileWeightViewActivity.class };
		for (int i = 0; i < editors.length; i++) {
			// Items 1 to 3 open the age, height and weight editors in that order, and each started
			// intent is taken off the queue.
			list.performItemClick(null, i + 1, i + 1);
			assertEquals(editors[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		list.performItemClick(null, 4, 4);
		AlertDialog genders = ShadowAlertDialog.getLatestAlertDialog();
		// Item 4 opens the gender dialog with the stored female checked at position 1. Picking
		// position 0 saves male both in storage and in the current profile.
		assertEquals(1, genders.getListView().getCheckedItemPosition());
		genders.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("male", stored().getUser().getGender());
		assertEquals("male", PribenixOnApplication.getInstance().getCurrentProfile().getUser().getGender());
	}

	@Test
	public void profileRowsShowTheValuesAndOpenTheEditors() {
		SetupProfileViewActivity setup = start(SetupProfileViewActivity.class);
		checkRows(setup, R.id.profilelist, R.id.txt_subtitle, "03/07/1985", "180.0cm", "70.0kg", "Female");

		// checkRows left the gender as male, so female is stored again before the imperial pass.
		profile.getUser().setGender("female");
		profile.setMeasureUnit(1);
		Profiles.insertOrUpdateProfile(profile);
		FirstSetupActivity first = start(FirstSetupActivity.class);
		// The same user in imperial units: 180 cm is 70.87 in, shown as 5ft10in with the fraction
		// dropped, and 70 kg is 154.32 lb, shown as 154.3lb.
		checkRows(first, R.id.firstList, R.id.setup_menu_sub, "03/07/1985", "5ft10in", "154.3lb", "Female");
	}

	@Test
	public void birthdayFieldsFollowTheLanguageDateFormat() {
		// Each case gives the locale, the expected visibility of layYear1 and the four field
		// texts, with null where a field's parent is hidden. The year comes first for Korea, the
		// month before the day for the US, and the day before the month for the UK.
		Object[][] cases = { { Locale.US, View.GONE, new String[] { null, "3", "7", "1985" } },
				{ Locale.KOREA, View.VISIBLE, new String[] { "1985", "3", "7", null } },
				{ Locale.UK, View.GONE, new String[] { null, "7", "3", "1985" } } };
		int[] fields = { R.id.txtValue1, R.id.txtValue2, R.id.txtValue3, R.id.txtValue4 };
		for (Object[] c : cases) {
			Locale.setDefault((Locale) c[0]);
			ProfileAgeViewActivity age = start(ProfileAgeViewActivity.class);
			assertEquals(c[0].toString(), c[1], age.findViewById(R.id.layYear1).getVisibility());
			// layYear2 always takes the opposite visibility of layYear1, so the year shows either
			// before or after the other fields.
			assertEquals(c[0].toString(), (int) c[1] == View.GONE ? View.VISIBLE : View.GONE,
					age.findViewById(R.id.layYear2).getVisibility());
			String[] shown = new String[4];
			for (int i = 0; i < 4; i++) {
				if (((View) age.findViewById(fields[i]).getParent()).isShown()) {
					shown[i] = text(age, fields[i]);
				}
			}
			assertEquals(c[0].toString(), Arrays.asList((String[]) c[2]), Arrays.asList(shown));

			// saved unchanged, the date comes back as it was stored
			click(age, R.id.btnSetProfile);
			assertTrue(age.isFinishing());
			assertEquals("1985/3/7", stored().getUser().getBirthday());
		}
	}

	@Test
	public void birthdayKeypadAndButtonsEditAndAnImpossibleDateIsRefused() {
		ProfileAgeViewActivity age = start(ProfileAgeViewActivity.class);
		// month: a digit past 12 is ignored, plus steps
		type(age, R.id.txtValue2, "13");
		// Typing 1 then 3 would make 13, so the 3 is dropped and the month stays 1; the plus
		// button then makes it 2.
		assertEquals("1", text(age, R.id.txtValue2));
		click(age, R.id.btnPlus2);
		type(age, R.id.txtValue3, "29");
		type(age, R.id.txtValue4, "2001");
		assertEquals(Arrays.asList("2", "29", "2001"),
				Arrays.asList(text(age, R.id.txtValue2), text(age, R.id.txtValue3), text(age, R.id.txtValue4)));

		// 29 February 2001 does not exist because 2001 is not a leap year. The alert appears, the
		// editor stays open and the stored birthday is unchanged.
		click(age, R.id.btnSetProfile);
		assertEquals(age.getString(R.string.invalid_value), latestAlert());
		assertFalse(age.isFinishing());
		assertEquals("1985/3/7", stored().getUser().getBirthday());

		// 2000 is a leap year, so the same day is accepted and saved in year/month/day form in
		// both places.
		type(age, R.id.txtValue4, "2000");
		click(age, R.id.btnSetProfile);
		assertTrue(age.isFinishing());
		assertEquals("2000/2/29", stored().getUser().getBirthday());
		assertEquals("2000/2/29", PribenixOnApplication.getInstance().getCurrentProfile().getUser().getBirthday());
	}

	@Test
	public void heightIsEditedInCentimetresOrFeetAndInchesAndStoredInCentimetres() {
		ProfileHeightViewActivity cm = start(ProfileHeightViewActivity.class);
		assertEquals(View.GONE, cm.findViewById(R.id.layMile).getVisibility());
		assertEquals(Arrays.asList("180", "0"), Arrays.asList(text(cm, R.id.txtValue1), text(cm, R.id.txtValue2)));
		type(cm, R.id.txtValue1, "175");
		// 175 and 5 make 175.5 cm, the integer and decimal fields combined.
		type(cm, R.id.txtValue2, "5");
		click(cm, R.id.btnSetProfile);
		assertTrue(cm.isFinishing());
		assertEquals(175.5f, stored().getUser().getHeight(), 0.001f);

		profile.setMeasureUnit(1);
		ProfileHeightViewActivity feet = start(ProfileHeightViewActivity.class);
		assertEquals(View.GONE, feet.findViewById(R.id.layKm).getVisibility());
		// 175.5 cm is 69.09 in, shown as 5 ft 9 in; the plus button then raises the feet to 6.
		assertEquals(Arrays.asList("5", "9"), Arrays.asList(text(feet, R.id.txtValue3), text(feet, R.id.txtValue4)));
		click(feet, R.id.btnPlus3);
		// inches stop at 11
		type(feet, R.id.txtValue4, "12");
		// Typing 1 then 2 would give 12, so the 2 is dropped. That leaves 6 ft 1 in, or 73 in,
		// which is saved as 185.42 cm.
		assertEquals("1", text(feet, R.id.txtValue4));
		click(feet, R.id.btnSetProfile);
		assertTrue(feet.isFinishing());
		assertEquals(73 * 2.54f, stored().getUser().getHeight(), 0.001f);
		assertEquals(73 * 2.54f, PribenixOnApplication.getInstance().getCurrentProfile().getUser().getHeight(), 0.001f);
	}

	@Test
	public void weightIsEditedInKilogramsOrPoundsAndStoredInKilograms() {
		profile.setMeasureUnit(1);
		ProfileWeightViewActivity lb = start(ProfileWeightViewActivity.class);
		// 70 kg is 154.32 lb, split into 154 and the first decimal, 3.
		assertEquals(Arrays.asList("154", "3"), Arrays.asList(text(lb, R.id.txtValue1), text(lb, R.id.txtValue2)));
		type(lb, R.id.txtValue1, "150");
		// Typing 150 keeps the decimal 3, and minus turns 150.3 into 150.2 lb, stored as about
		// 68.13 kg.
		click(lb, R.id.btnMinus2);
		click(lb, R.id.btnSetProfile);
		assertTrue(lb.isFinishing());
		assertEquals(150.2f * 0.45359236f, stored().getUser().getWeight(), 0.001f);

		profile.setMeasureUnit(0);
		ProfileWeightViewActivity kg = start(ProfileWeightViewActivity.class);
		// The stored 68.13 kg shows as 68 and 1.
		assertEquals(Arrays.asList("68", "1"), Arrays.asList(text(kg, R.id.txtValue1), text(kg, R.id.txtValue2)));
		// reset brings back the stored weight; back removes a digit, and an emptied field falls to its minimum
		type(kg, R.id.txtValue1, "99");
		click(kg, R.id.btn_reset);
		assertEquals("68", text(kg, R.id.txtValue1));
		click(kg, R.id.txtValue2);
		click(kg, R.id.btn_back);
		assertEquals("", text(kg, R.id.txtValue2));
		// The emptied decimal saves as 0, so the stored weight is exactly 68.0 kg.
		click(kg, R.id.btnSetProfile);
		assertTrue(kg.isFinishing());
		assertEquals(68.0f, stored().getUser().getWeight(), 0.001f);
	}

	@Test
	public void customHeartRateZoneIsCheckedSavedAndReturnedToTheGoal() {
		ProfileHRViewActivity hr = start(ProfileHRViewActivity.class);
		assertEquals(Arrays.asList("87", "105"), Arrays.asList(text(hr, R.id.txtValue1), text(hr, R.id.txtValue2)));
		// 500 is the most either bound takes
		type(hr, R.id.txtValue1, "501");
		// Typing 5, 0, 1 stops at 50 because 501 is over the limit; plus then raises it to 51.
		assertEquals("50", text(hr, R.id.txtValue1));
		click(hr, R.id.btnPlus1);
		type(hr, R.id.txtValue2, "50");

		// A maximum of 50 below the minimum of 51 is refused with an alert, and nothing is written
		// to preferences.
		click(hr, R.id.btnSetProfile);
		assertEquals(hr.getString(R.string.invalid_value), latestAlert());
		assertFalse(hr.isFinishing());
		assertFalse(PribenixOnApplication.getSharedPreferences().contains("custom_min_value"));

		// Equal bounds of 51 are accepted. Both are saved as strings, and the editor finishes with
		// RESULT_FIRST_USER for its caller.
		type(hr, R.id.txtValue2, "51");
		click(hr, R.id.btnSetProfile);
		assertTrue(hr.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(hr).getResultCode());
		assertEquals("51", PribenixOnApplication.getSharedPreferences().getString("custom_min_value", null));
		assertEquals("51", PribenixOnApplication.getSharedPreferences().getString("custom_max_value", null));
	}
}
