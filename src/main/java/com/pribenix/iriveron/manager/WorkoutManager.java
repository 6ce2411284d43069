/*
 * Turns workout and profile data into display strings and sets the matching Android views.
 * getFormatValue and both getGoalValueName overloads return a two-element array of value and
 * label, and they fall back to empty strings for cases they do not handle. getGoalPercent measures
 * progress toward the workout's goal. The remaining methods choose an icon for an exercise type,
 * move six digit images to show a time, and apply a text style. The stored Context is used only to
 * read resources.
 */
package com.pribenix.iriveron.manager;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.LevelListDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.WorkoutUtils;

public class WorkoutManager {

	Context context;

	public WorkoutManager(Context c) {
		context = c;
	}

	/**
	 * Keys that getFormatValue switches on to pick which workout figure to format.
	 */
	public enum WorkoutVal {

		// workout value
		time, calories, distance, avgspeed, pace, avgpace,

		// Heart Rate
		bpm, avgbpm, maxbpm,

		// Optional Information
		avgcadence, avgelevation
	}

	/**
	 * Returns {value, unit}. With no workout, only the unit is filled in, taken from the current
	 * profile. With a workout, the unit follows the workout's own measure unit.
	 */
	public String[] getFormatValue(WorkoutVal type, Workout workout) {
		String[] sReturn = { "", "" }; // value, unit

		if (workout == null) {
			// no workout: only the units are filled in
			UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
			switch (type) {
			case time:
				sReturn[1] = "";
				break;
			case calories:
				sReturn[1] = "kcal";
				break;
			case distance:
				sReturn[1] = (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? "km" : "miles");
				break;
			case avgspeed:
				sReturn[1] = (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? "km/h" : "mph");
				break;
			case pace:
				sReturn[1] = (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? "/km" : "/mile");
				break;
			case avgpace:
				sReturn[1] = (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? "/km" : "/mile");
				break;
			case bpm:
				sReturn[1] = "bpm";
				break;
			case avgbpm:
				sReturn[1] = "avg";
				break;
			case maxbpm:
				sReturn[1] = "max";
				break;
			case avgcadence:
				sReturn[1] = "spm";
				break;
			case avgelevation:
				sReturn[1] = "m";
				break;
			}

		} else {
			switch (type) {
			case time:
				sReturn[0] = WorkoutUtils.changeSecondsToTime(workout.getWorkoutElapsedTime());
				sReturn[1] = "";
				break;
			case calories:
				// Calories are truncated, not rounded: 245.8 gives "245".
				sReturn[0] = String.valueOf((int) workout.getCurrentCalories());
				sReturn[1] = "kcal";
				break;
			case distance:
				// The value is the getDistanceInMiles figure passed through roundValue with no
				// unit conversion in this method.
				sReturn[0] = PribenixOnApplication.roundValue(workout.getDistanceInMiles());
				sReturn[1] = (workout.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? "km" : "miles");
				break;
			case avgspeed:
				sReturn[0] = PribenixOnApplication.roundValue(workout.getAverageSpeed());
				sReturn[1] = (workout.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? "km/h" : "mph");
				break;
			case pace:
				sReturn[0] = WorkoutUtils
						.changeSecondsToTimeMmss(workout.getCurrentPaceInSeconds());
				sReturn[1] = (workout.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? "/km" : "/mile");
				break;
			case avgpace:
				// Average pace is cut to whole seconds before being formatted as mm:ss.
				sReturn[0] = WorkoutUtils.changeSecondsToTimeMmss((int) workout.getAveragePace());
				sReturn[1] = (workout.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? "/km" : "/mile");
				break;
			case bpm:
				sReturn[0] = String.valueOf(workout.getCurrentBPM());
				sReturn[1] = "bpm";
				break;
			case avgbpm:
				sReturn[0] = String.valueOf((int) workout.getAverageHeartRate());
				sReturn[1] = "avg";
				break;
			case maxbpm:
				sReturn[0] = String.valueOf(workout.getMaximumHeartRate());
				sReturn[1] = "max";
				break;
			case avgcadence:
				sReturn[0] = PribenixOnApplication.roundValue(workout.getAverageCadence());
				sReturn[1] = "spm";
				break;
			case avgelevation:
				sReturn[0] = PribenixOnApplication.roundValue(workout.getAverageElevation());
				sReturn[1] = "m";
				break;
			}
		}

		return sReturn;
	}

	/**
	 * Returns {goal value, label} for the profile's current goal; any goal type not listed leaves
	 * both strings empty.
	 */
	public String[] getGoalValueName(UserProfile profile) {

		String[] rCode = { "", "" }; // goal value, goal name
		final int goalType = profile.getCurrentGoalType();

		switch (goalType) {
		case CodeUtils.GOAL_TYPE_HEART_RATE:

			String[] type_of_heart_rate_zone = context.getResources().getStringArray(
					R.array.type_of_heart_rate_zone);
			// The heart-rate goal shows the zone's name looked up by index in a string resource
			// array, so the index must be within that array.
			rCode[0] = type_of_heart_rate_zone[profile.getHeartRateZoneTextIndex()];
			rCode[1] = "";
			break;

		case CodeUtils.GOAL_TYPE_DISTANCE:

			if (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
				// Goal distance is stored in miles and converted here for km profiles.
				rCode[0] = PribenixOnApplication.roundValue((profile.getGoalDistance() * WorkoutUtils.MilesToKilometer));
				rCode[1] = "km";
			} else {
				rCode[0] = PribenixOnApplication.roundValue((profile.getGoalDistance()));
				rCode[1] = "miles";
			}
			break;

		case CodeUtils.GOAL_TYPE_CALORIE:

			rCode[0] = String.valueOf(profile.getGoalCalories());
			rCode[1] = "kcal";
			break;

		case CodeUtils.GOAL_TYPE_TIME:

			rCode[0] = WorkoutUtils.changeSecondsToTime(profile.getGoalTime());
			rCode[1] = "";
			break;
		}

		return rCode;
	}

	/**
	 * Same mapping as the profile overload, but it reads the goal and unit saved on the workout.
	 */
	public String[] getGoalValueName(Workout workout) {

		String[] rCode = { "", "" }; // goal value, goal name
		final int goalType = workout.getGoalType();

		switch (goalType) {
		case CodeUtils.GOAL_TYPE_HEART_RATE:

			String[] type_of_heart_rate_zone = context.getResources().getStringArray(
					R.array.type_of_heart_rate_zone);
			rCode[0] = type_of_heart_rate_zone[workout.getHeartRateZoneTextIndex()];
			rCode[1] = "";
			break;

		case CodeUtils.GOAL_TYPE_DISTANCE:

			if (workout.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
				rCode[0] = PribenixOnApplication.roundValue((workout.getGoalDistance() * WorkoutUtils.MilesToKilometer));
				rCode[1] = "km";
			} else {
				rCode[0] = PribenixOnApplication.roundValue((workout.getGoalDistance()));
				rCode[1] = "miles";
			}
			break;

		case CodeUtils.GOAL_TYPE_CALORIE:

			rCode[0] = String.valueOf(workout.getGoalCalories());
			rCode[1] = "kcal";
			break;

		case CodeUtils.GOAL_TYPE_TIME:

			rCode[0] = WorkoutUtils.changeSecondsToTime(workout.getGoalTime());
			rCode[1] = "";
			break;
		}

		return rCode;
	}

	/**
	 * Progress toward the workout's goal as a rounded percentage with no upper cap: a 1800-second
	 * time goal with 450 seconds elapsed gives 25.
	 */
	public int getGoalPercent(Workout workout) {

		float total = 0;
		float cur = 0;
		int percent = 0;

		final int goalType = workout.getGoalType();

		switch (goalType) {
		case CodeUtils.GOAL_TYPE_DISTANCE:

			if (workout.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
				total = workout.getGoalDistance() * WorkoutUtils.MilesToKilometer;
			} else {
				total = workout.getGoalDistance();
			}
			// The current distance is taken from getDistanceInMiles for both units, while total is
			// converted for km.
			cur = workout.getDistanceInMiles();
			break;

		case CodeUtils.GOAL_TYPE_CALORIE:

			total = workout.getGoalCalories();
			cur = workout.getCurrentCalories();
			break;

		case CodeUtils.GOAL_TYPE_TIME:

			total = workout.getGoalTime();
			cur = workout.getWorkoutElapsedTime();
			break;
		}

		// For heart-rate or unknown goal types both numbers stay 0, and 0/0 is NaN, which
		// Math.round turns into 0. A zero goal with some progress gives Infinity, which rounds to
		// Integer.MAX_VALUE.
		percent = Math.round((cur / total) * 100);

		return percent;
	}

	/**
	 * Converts the profile's run mode to a position in the type_of_workout string array and
	 * returns the name at that position.
	 */
	public String getExerciseTypeName(UserProfile profile) {

		String[] type_of_workout = context.getResources().getStringArray(R.array.type_of_workout);
		return type_of_workout[CodeUtils.getWorkoutPosition(profile.getCurrentRunMode())];
	}

	/**
	 * Exercise types not listed leave the image unchanged.
	 */
	public void setExerciseTypeResource(int exerciseType, ImageView img) {
		switch (exerciseType) {
		case CodeUtils.WORKOUT_TYPE_WALKING:
			img.setImageResource(R.drawable.workout_icon_walk);
			break;
		case CodeUtils.WORKOUT_TYPE_WALKING_TREADMILL:
			img.setImageResource(R.drawable.workout_icon_walktm);
			break;
		case CodeUtils.WORKOUT_TYPE_HIKING:
			img.setImageResource(R.drawable.workout_icon_hiking);
			break;
		case CodeUtils.WORKOUT_TYPE_RUNNING:
			img.setImageResource(R.drawable.workout_icon_run);
			break;
		case CodeUtils.WORKOUT_TYPE_RUNNING_TREADMILL:
			img.setImageResource(R.drawable.workout_icon_runtm);
			break;
		case CodeUtils.WORKOUT_TYPE_CYCLING:
			img.setImageResource(R.drawable.workout_icon_cycle);
			break;
		case CodeUtils.WORKOUT_TYPE_MOUNTAIN_BIKING:
			img.setImageResource(R.drawable.workout_icon_mb);
			break;
		case CodeUtils.WORKOUT_TYPE_CROSS_COUNTRY:
			img.setImageResource(R.drawable.workout_icon_cross);
			break;
		case CodeUtils.WORKOUT_TYPE_NORDIC_SKIING:
			img.setImageResource(R.drawable.workout_icon_nordic);
			break;
		case CodeUtils.WORKOUT_TYPE_SKATING:
			img.setImageResource(R.drawable.workout_icon_skating);
			break;
		case CodeUtils.WORKOUT_TYPE_DOWNHILL_SKIING:
			img.setImageResource(R.drawable.workout_icon_downhill);
			break;

		case CodeUtils.WORKOUT_TYPE_ROCK_CLIMBING:
			img.setImageResource(R.drawable.workout_icon_climbing);
			break;
		case CodeUtils.WORKOUT_TYPE_AEROBIC_DANCE:
			img.setImageResource(R.drawable.workout_icon_aerobic);
			break;
		case CodeUtils.WORKOUT_TYPE_DANCING:
			img.setImageResource(R.drawable.workout_icon_dance);
			break;
		case CodeUtils.WORKOUT_TYPE_BOXING:
			img.setImageResource(R.drawable.workout_icon_boxing);
			break;
		case CodeUtils.WORKOUT_TYPE_MARTIAL_ARTS:
			img.setImageResource(R.drawable.workout_icon_martial);
			break;
		case CodeUtils.WORKOUT_TYPE_TAI_CHI:
			img.setImageResource(R.drawable.workout_icon_taichi);
			break;
		case CodeUtils.WORKOUT_TYPE_BADMINTON:
			img.setImageResource(R.drawable.workout_icon_badminton);
			break;

		case CodeUtils.WORKOUT_TYPE_SHOPPING:
			img.setImageResource(R.drawable.workout_icon_shopping);
			break;

		case CodeUtils.WORKOUT_TYPE_INDOOR_CYCLING:
			img.setImageResource(R.drawable.workout_icon_indoorcycle);
			break;
		}
	}

	/**
	 * Needs exactly six views, each holding a LevelListDrawable, or the cast fails. Any other
	 * array length returns without doing anything.
	 */
	public void setTimerResource(String curTime, final ImageView[] timerImg) {
		if (timerImg == null || timerImg.length != 6)
			return;

		// Colons are removed and the digits passed to lPad with width 6 and "0"; "01:23:45"
		// becomes "012345", one digit per view.
		String sTime = curTime.replace(":", "");
		sTime = PribenixOnApplication.lPad(sTime, 6, "0");

		for (int i = 0; i < 6; i++) {
			int stage = Integer.parseInt(sTime.substring(i, i + 1));

			LevelListDrawable digitDrawable = (LevelListDrawable) timerImg[i].getDrawable();
			// The level is set only when it differs from the digit, so views already showing the
			// right digit are left alone.
			if (digitDrawable.getLevel() != stage)
				digitDrawable.setLevel(stage);
		}
	}

	/**
	 * Applies bold-italic serif and the defaultTextTop colour; any exception is swallowed and the
	 * view keeps whatever was already set.
	 */
	public void setFontStyle(boolean isList, TextView txt) {
		try {
			Typeface type = Typeface.SERIF;
			txt.setTypeface(type, Typeface.BOLD_ITALIC);

			txt.setTextColor(context.getResources().getColor(R.color.defaultTextTop));

		} catch (Exception e) {

		}
	}

}
