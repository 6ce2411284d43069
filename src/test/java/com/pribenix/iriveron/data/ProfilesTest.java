/*
 * Checks the data layer on a fresh application. First use seeds 15 rows each into the distance,
 * time and calorie tables, writes the database file and makes a default profile. A saved profile
 * and its user read back unchanged through Profiles. Workout, event, sensor and GPS times are
 * written and read as UTC while the default zone is set away from UTC.
 */
package com.pribenix.iriveron.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.models.GPSReading;
import com.pribenix.iriveron.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	@Test
	public void firstUseCreatesSeededDatabaseAndDefaultProfile() throws Exception {
		PribenixOnApplication app = PribenixOnApplication.getInstance();
		DatabaseHelper helper = app.getDatabaseHelper();

		assertEquals(15, helper.getDistanceDao().countOf());
		assertEquals(15, helper.getTimeDao().countOf());
		assertEquals(15, helper.getCalorieDao().countOf());
		assertTrue(app.getDatabasePath("pribenixOn.db").exists());

		UserProfile profile = app.getCurrentProfile();
		assertEquals(UserProfile.DEFAULT_GOAL_TYPE, profile.getCurrentGoalType());
		assertEquals(UserProfile.DEFAULT_BIRTH_DATE, profile.getUser().getBirthday());
	}

	@Test
	public void savedProfileAndUserComeBack() {
		UserProfile profile = new UserProfile();
		profile.setToDefaults();
		User user = profile.getUser();
		user.setGender("female");
		Calendar birth = Calendar.getInstance();
		// 30 * 12 + 5 = 365 months before today, formatted as a date only, so getAgeInMonths must
		// give 365.
		birth.add(Calendar.MONTH, -(30 * 12 + 5));
		user.setBirthday(new SimpleDateFormat("yyyy/M/d").format(birth.getTime()));
		user.setHeight(165.5f);
		user.setWeight(58.2f);
		profile.setMeasureUnit(1);
		profile.setCurrentGoalType(9);
		profile.setGoalTime(1800);
		Profiles.insertOrUpdateProfile(profile);

		UserProfile loaded = Profiles.getDefaultProfile();
		// A count of 1 shows the save left no second profile.
		assertEquals(1, Profiles.getProfileCount());
		assertEquals("female", loaded.getUser().getGender());
		// Height and weight are floats, so they are compared within 0.001.
		assertEquals(165.5f, loaded.getUser().getHeight(), 0.001f);
		assertEquals(58.2f, loaded.getUser().getWeight(), 0.001f);
		assertEquals(1, loaded.getMeasureUnit());
		assertEquals(9, loaded.getCurrentGoalType());
		assertEquals(1800, loaded.getGoalTime());
		assertEquals(30 * 12 + 5, loaded.getUser().getAgeInMonths());
	}

	@Test
	public void workoutTimesAreWrittenAndReadInUtcInAnyZone() {
		TimeZone zone = TimeZone.getDefault();
		// Seoul is nine hours ahead of UTC, so any parsing or formatting in local time would shift
		// every value. The finally block restores the JVM default for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		try {
			String utc = "2026-03-01T10:00:00Z";
			// The instant of utc in epoch milliseconds.
			Date time = new Date(1772359200000L);
			Workout workout = new Workout();
			workout.setStartAt(utc);
			assertEquals(time, workout.getStartTime());
			workout.setStopTime(time);
			assertEquals(utc, workout.getStoppedAt());
			WorkoutEvent event = new WorkoutEvent();
			event.setStartAt(utc);
			assertEquals(time, event.getTimeStamp());
			SensorData data = new SensorData();
			data.setRecordedAt(time);
			assertEquals(utc, data.getRecordedAtString());
			GPSReading reading = new GPSReading();
			reading.setTimestampByString(utc);
			assertEquals(utc, reading.getTimestampString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
