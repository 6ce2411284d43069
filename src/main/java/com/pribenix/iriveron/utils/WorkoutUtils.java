/*
 * Holds unit label strings and numeric conversion factors, and converts between seconds and
 * colon-separated time strings. Zero-padding of each field goes through
 * PribenixOnApplication.lPad.
 */
package com.pribenix.iriveron.utils;

import com.pribenix.iriveron.PribenixOnApplication;

public class WorkoutUtils {
	
	//기본 단위
	public static final String UNIT_ELEVATION = 	"m";
	public static final String UNIT_BPM = 			"bpm";
	public static final String UNIT_KM = 			"km";
	public static final String UNIT_MILES = 		"miles";
	public static final String UNIT_KM_PER_HOUR = 	"km/h";
	public static final String UNIT_MILES_PER_HOUR = 	"mph";
	public static final String UNIT_KM_PACE = 			"/km";
	public static final String UNIT_MILES_PACE = 		"/mile";
	public static final String UNIT_CALORIE = 			"kcal";
	public static final String UNIT_CADENCE = 			"spm";
	public static final String UNIT_MAX = 				"max";
	public static final String UNIT_AVG = 				"avg";
	
	public static String changeSecondsToTime (int fullSeconds) {
		// Hours are not wrapped, so 3725 gives "01:02:05" and 90000 gives an hours field of 25.
		String strHours = PribenixOnApplication.lPad(Integer.toString(fullSeconds/3600), 2, "0");
		String strMinutes = PribenixOnApplication.lPad(Integer.toString((fullSeconds%3600)/60), 2, "0");
		String strSeconds = PribenixOnApplication.lPad(Integer.toString(fullSeconds%60), 2, "0");
		
		return(strHours + ":" + strMinutes + ":" + strSeconds);
	}
	
	public static int changeTimeToSeconds (String timeFullString) {
		// Fields are read by position after the colons are removed, so a shorter input counts as
		// the trailing fields. If lPad left-fills "1230" to "001230", then "12:30" becomes 12 × 60
		// + 30 = 750 seconds. Non-digit characters make parseInt throw NumberFormatException.
		timeFullString = PribenixOnApplication.lPad(timeFullString.replace(":", ""), 6, "0");
		
		int hour = Integer.parseInt(timeFullString.substring(0, 2)) * 3600;
		int minute = Integer.parseInt(timeFullString.substring(2, 4)) * 60;
		int second = Integer.parseInt(timeFullString.substring(4));
		
		return hour + minute + second;
	}
	
    public static String changeSecondsToTimeHhmm (int fullSeconds) {
    	String strHours = PribenixOnApplication.lPad(Integer.toString(fullSeconds/3600), 2, "0");
		// Seconds are dropped rather than rounded, so 3725 gives "01:02".
		String strMinutes = PribenixOnApplication.lPad(Integer.toString((fullSeconds%3600)/60), 2, "0");
		
		return(strHours + ":" + strMinutes);
    }
    
    public static String changeSecondsToTimeMmss (int fullSeconds) {
    	String strTw = "00:00";

        // Negative input returns "00:00". Minutes are not capped at 59, so 3725 gives "62:05".
        if (fullSeconds >= 0) {
        	String strMinutes = PribenixOnApplication.lPad(Integer.toString(fullSeconds/60), 2, "0");
        	String strSeconds = PribenixOnApplication.lPad(Integer.toString(fullSeconds%60), 2, "0");
        			
        	strTw = strMinutes + ":" + strSeconds;

        }
        return strTw;
    }
	
	public static final float MetersPerMile = 1609.344f;
	
    public static final float KilometerToMiles = 0.621371f;
    
	public static final float MilesToKilometer = 1.609344f;
	public static final float MilesToFeetFactor = 5280;
	public static final float MilesPerHourToKilometerPerHour = 1.609344f;
	public static final float MetersPerSecondToKilometerPerHour = 3.600000f;
	public static final float MetersPerSecondToMilesPerHour = 2.236936f;
	public static final float MetersToFeetFactor = 3.28084f;
	public static final float MetersToMilesFactor = 0.0006213712f;
	public static final float MetersToMiles = 0.000621f;
	public static final float MetersToKilometer = 0.001f;
	/**
	 * This is the metres-to-feet factor divided by 100; formatHeight uses it to turn centimetres
	 * into feet.
	 */
	public static final float CentimetersToFeetFactor = .0328084f;
	public static final float FeetToCentimetersFactor = 30.48f;
	public static final float KilogramsToPounds = 2.2046225f;
	public static final float PoundsToHundredthsOfKilograms = 0.453592f;	   
}
