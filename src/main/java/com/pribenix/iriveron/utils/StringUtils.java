/*
 * Turns numeric workout values into display text built from Android string resources, parsed as
 * HTML into Spanned text. Each small formatter class implements the Formatter interface: it casts
 * its Object argument to the type it expects and passes it to one of the private helpers,
 * floatFormatter, intFormatter or formatSecondsAsPace. Those helpers fetch resources through the
 * application singleton, so they can only run once that instance exists. Height and weight
 * formatting and a colon-to-quote pace conversion use the same resource lookup.
 */
package com.pribenix.iriveron.utils;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtils {

	/**
	 * From one hour on, the hours format gets hours, minutes and seconds, so 3725 gives 1, 2, 5.
	 * Otherwise the minutes format gets minutes and seconds, so 330 gives 5, 30.
	 */
	public static Spanned formatSecondsAsPace(final int secondsPerKilometer, int minuteFormat, int hoursFormat) {
		Resources res = PribenixOnApplication.getInstance().getResources();
		String formattedString;
		
		if (secondsPerKilometer >= 3600) {
			formattedString = res.getString(
					hoursFormat,
					secondsPerKilometer / 3600,
					(secondsPerKilometer / 60) % 60,
					secondsPerKilometer % 60);
		} else {
			formattedString = res.getString(
					minuteFormat,
					(secondsPerKilometer / 60) % 60,
					secondsPerKilometer % 60);			
		}
		// Html.fromHtml parses the formatted string, so the pace format resources may carry markup
		// such as styling tags, and it comes back as spans rather than literal text.
		return Html.fromHtml(formattedString);
	}	
	
	/**
	 * Callers pass values as Object, so each implementation decides which boxed types it accepts;
	 * a mismatched type throws ClassCastException and null throws NullPointerException on
	 * unboxing.
	 */
	public static interface Formatter {
		public Spanned format(Object parameter);	
	}
	
	private static Spanned floatFormatter(int formatStringId, float data) {
		Resources res = PribenixOnApplication.getInstance().getResources();
		String format = res.getString(formatStringId);
		// String.format uses the default locale, so the decimal separator and digits follow the
		// device locale.
		String formattedString = String.format(format, data);
		return Html.fromHtml(formattedString);
	}

	private static Spanned intFormatter(int formatStringId, int ... data) {
		Resources res = PribenixOnApplication.getInstance().getResources();
		String format = res.getString(formatStringId);
		String formattedString;
		// The array is unpacked into separate arguments because passing the int[] itself to
		// String.format would give the format one array argument instead of one value per
		// placeholder; zero or more than three values throw IllegalArgumentException.
		switch(data.length) {
		case 1:
			formattedString = String.format(format, data[0]);
			break;
		case 2:
			formattedString = String.format(format, data[0], data[1]);
			break;
		case 3:
			formattedString = String.format(format, data[0], data[1], data[2]);
			break;
		default:
			throw new IllegalArgumentException("Unexpected number of arguments ["+data.length+"]");
		}
		return Html.fromHtml(formattedString);
	}

	public static class speedFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			float value = (Float)parameter;
			return floatFormatter(R.string.feedback_speed_format, value);
		}		
	}

	public static class speedSmallFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			float value = (Float)parameter;
			return floatFormatter(R.string.feedback_speed_small_format, value);
		}		
	}

	public static class heartRateFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			int beatsPerMinute;
			// Float readings are truncated toward zero by the cast, so 72.9 bpm displays as 72;
			// any other non-Integer type throws ClassCastException.
			if (parameter instanceof Float) {
				float value = (Float)parameter;
				beatsPerMinute = (int) value;
			} else {
				beatsPerMinute = (Integer)parameter;
			}
			return intFormatter(R.string.feedback_heartrate_format, beatsPerMinute);
		}		
	}

	public static class totalDistanceFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			float value = (Float)parameter;
			return floatFormatter(R.string.feedback_distance_format, value);
		}		
	}

	public static class percentFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			int value = (Integer)parameter;
			return intFormatter(R.string.feedback_calories_format, value);
		}		
	}

	public static class stepsPerMinuteFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			int stepsPerMinute;
			if (parameter instanceof Float) {
				float value = (Float)parameter;
				stepsPerMinute = (int) value;
			} else {
				stepsPerMinute = (Integer)parameter;
			}
			return intFormatter(R.string.feedback_steps_per_minute_format, stepsPerMinute);
		}		
	}

	public static class caloriesFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			int cals;
			if (parameter instanceof Float) {
				float value = (Float)parameter;
				cals = (int) value;
			} else {
				cals = (Integer)parameter;
			}
			return intFormatter(R.string.feedback_calories_format, cals);
		}		
	}

	public static class caloriesRateFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			int cals = (Integer)parameter;
			return intFormatter(R.string.feedback_calories_format, cals);
		}		
	}

	public static class paceFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			int paceInSeconds;
			// The float is truncated to whole seconds before the pace split, so 330.8 is shown as
			// 5 minutes 30 seconds.
			if (parameter instanceof Float) {
				float value = (Float)parameter;
				paceInSeconds = (int) value;
			} else {
				paceInSeconds = (Integer)parameter;
			}
			return formatSecondsAsPace(paceInSeconds, R.string.feedback_pace_minutes_format, R.string.feedback_pace_hours_format);
		}		
	}

	public static class elevationFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			int elevation = (Integer)parameter;
			return intFormatter(R.string.feedback_elevation_format, elevation);
		}		
	}

	public static class elapsedTimeFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			int elapsedTime;
			if (parameter instanceof Float) {
				float value = (Float)parameter;
				elapsedTime = (int) value;				
			} else {
				elapsedTime = (Integer)parameter;
			}
			
			// The hours branch starts only above 3600, so exactly 3600 takes the minutes branch
			// and shows 60, 0. 3725 gives 1, 2, 5.
			if (elapsedTime > 3600) {
				return intFormatter(R.string.feedback_pace_hours_format, elapsedTime / 3600, (elapsedTime % 3600) / 60, elapsedTime % 60);
			} else {
				return intFormatter(R.string.feedback_pace_minutes_format, elapsedTime / 60, elapsedTime % 60);			
			}
		}		
	}

	public static class vo2Formatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			float vo2 = (Float)parameter;
			return floatFormatter(R.string.feedback_vo2_format, vo2);
		}		
	}

	public static CharSequence formatWeight(float currentWeight) {
		Resources res = PribenixOnApplication.getInstance().getResources();
		// The weight is passed to the format as it is, with no unit conversion here.
		return res.getString(R.string.weight_format, currentWeight);
	}

	public static CharSequence formatHeight(float currentHeight) {
		Resources res = PribenixOnApplication.getInstance().getResources();
		// The centimetre value becomes decimal feet, and the fraction becomes inches. For example,
		// 170 cm gives 5.577 ft, so 5 feet, and 0.577 × 12 = 6.93 rounds to 7 inches.
		float feetHeight = currentHeight*WorkoutUtils.CentimetersToFeetFactor;
		int feet = (int)feetHeight;
		int inches = Math.round((feetHeight - feet)*12);
		// 182 cm is about 5.971 ft, whose 11.65 inches round up to a whole foot: 6 feet 0 inches.
		if (inches == 12) { feet++; inches = 0; }
		return res.getString(R.string.height_format, feet, inches);
	}

	public static class calibrationFormatter implements Formatter {
		@Override
		public Spanned format(Object parameter) {
			float distanceInFeet = (Float)parameter;
			return floatFormatter(R.string.feedback_calibration_format, distanceInFeet);
		}		
	}

	/**
	 *  변경 적용 17:50:00 -> 17'50"
	 */
	public static String translatePaceFormat (String api){		
		ArrayList<String> arr = new ArrayList<String>();
		 
		// StringTokenizer treats runs of colons as one delimiter and drops empty tokens. Fewer
		// than two tokens makes arr.get(1) throw IndexOutOfBoundsException, and any token after
		// the second is ignored.
		StringTokenizer stk = new StringTokenizer(api, ":");
		
		while(stk.hasMoreTokens()){
			String strToken = stk.nextToken();
			arr.add(strToken);
		}
		
		String strTempRs = arr.get(0) + "'" + arr.get(1) + "\"";
		
		return strTempRs;
	}
}
