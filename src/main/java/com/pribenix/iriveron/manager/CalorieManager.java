/*
 * Estimates calories burned between successive calls from a MET value and the user's gender,
 * height, weight and age. The MET value comes from the workout type alone, or from the speed band
 * the current speed falls into. The caller passes a running total duration each time. The previous
 * total is kept, so each call counts only the time since the last call.
 */
package com.pribenix.iriveron.manager;

import android.util.Log;

import com.pribenix.iriveron.utils.CodeUtils;

public class CalorieManager
{
	private int workoutType;
	private int measureUnit;
	private String gender;
	private float height;
	private float weight;
	private int age;
	/**
	 * Total duration seen at the last calculateCalorie call; starts at 0.
	 */
	private int prevDuration;
	
	/**
	 * mets[i] applies from range[i] up to range[i+1], with the last entry open-ended; each mets
	 * array has the same length as its km/h and mph range arrays, and bounds ascend from 0.
	 */
	private float[] mets_walking = { 3.5f, 3.5f, 4.3f, 5.0f, 7.0f, 8.3f };
	private float[] range_walkingMph = { 0.0f, 3.0f, 3.5f, 4.0f, 4.5f, 5.0f };
	private float[] range_walkingKmh = { 0.0f, 4.8f, 5.6f, 6.4f, 7.2f, 8.0f };
	
	private float[] mets_hiking = { 6.0f, 7.8f };
	private float[] range_hikingMph = { 0.0f, 3.2f };
	private float[] range_hikingKmh = { 0.0f, 5.3f };
	
	private float[] mets_running = { 8.3f, 9.8f, 11.0f, 11.8f, 12.8f, 14.5f, 16.0f };
	private float[] range_runningMph = { 0.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f, 10.9f };
	private float[] range_runningKmh = { 0.0f, 9.7f, 11.3f, 12.9f, 14.5f, 16.0f, 17.5f };

	private float[] mets_cycling = { 7.5f, 8.0f, 10.0f, 12.0f, 15.8f };
	private float[] range_cyclingMph = { 0.0f, 12.0f, 14.0f, 16.0f, 20.0f };
	private float[] range_cyclingKmh = { 0.0f, 20.0f, 23.0f, 26.0f, 32.0f };
	
	/**
	 * Fixed MET values for activities whose rate does not depend on speed.
	 */
	private float mets_mountainBiking = 8.5f;
	
	private float[] mets_cross = { 6.8f, 6.8f, 9.0f, 12.5f, 15.0f };
	private float[] range_crossMph = { 0.0f, 2.5f, 4.0f, 5.0f, 8.0f };
	private float[] range_crossKmh = { 0.0f, 4.0f, 6.4f, 8.0f, 12.9f };
	
	private float mets_nordicSkiing = 13.3f;
	private float mets_skating = 7.0f;
	private float mets_downhillSkiing = 7.0f;
	private float mets_rockClimbing = 8.0f;
	private float mets_aerobicDance = 7.3f;
	private float mets_dancing = 7.8f;
	private float mets_boxing = 5.5f;
	private float mets_martialArts = 5.3f;
	private float mets_taiChi = 3.0f;
	private float mets_badminton = 5.5f;
	private float mets_shopping = 2.3f;
	
	public CalorieManager(int workoutType, int measureUnit, String gender, float height, float weight, int age)
	{
		this.workoutType = workoutType;
		this.measureUnit = measureUnit;
		this.gender = gender;
		this.height = height;
		this.weight = weight;
		this.age = age;
		prevDuration = 0;
	}
	
	/**
	 * duration is a running total, and the difference divided by 60 gives minutes: duration 120
	 * after 60 gives 1.0.
	 */
	public float calculateCalorie(float speed, int duration)
	{
		float mets = calculateMets(speed);
		float min = ((float)duration - prevDuration) / 60f;
		float result;
		
		Log.d("dev", "/////");
		Log.d("dev", "칼로리 - 분 : (" + (float)duration + " - " + (float)prevDuration + ") / 60 = " + min);
		Log.d("gps", "칼로리 - mets : " + mets);
		
		// Any gender other than "male" in any case, including "female", takes the second formula;
		// a null gender throws NullPointerException.
		if (gender.equalsIgnoreCase("male"))
		{
			// Worked case: mets 11.0, weight 70, height 175, age 30, 1 minute gives a denominator
			// of 88.4+840+938-171=1695.4 and 11*0.441*4900/1695.4 ≈ 14.02.
			result = (float)(mets * 0.441 * Math.pow(weight, 2) * min / (88.4 + (4.8 * height) + (13.4 * weight) - (5.7 * age)));
			Log.d("dev", "칼로리 - 공식(남) : (0.441 * " + mets + " * " + Math.pow(weight, 2) + " * " + min + " / (88.4 + 4.8 * " + height + " + 13.4 * " + weight + " - 5.7 * " + age);
		}
		else
		{
			result = (float)(mets * 0.441 * Math.pow(weight, 2) * min / (447.6 + (3.1 * height) + (9.2 * weight) - (4.3 * age)));
			Log.d("dev", "칼로리 - 공식(여) : (0.441 * " + mets + " * " + Math.pow(weight, 2) + " * " + min + " / (447.6 + 3.1 * " + height + " + 9.2 * " + weight + " - 4.3 * " + age);
		}
		
		// A negative result, such as from a duration lower than the last one, is reported as 0.
		if (result < 0)
			result = 0;
		
		// Updated even when the result was clamped, so the next call measures only from this
		// duration.
		prevDuration = duration;
		return result;
	}
	
	/**
	 * Speed-based types pick a range table and a MET table for the unit in use; fixed-rate types
	 * return their value at once.
	 */
	private float calculateMets(float speed)
	{
		float[] range = null;
		float[] mets = null;
		
		// measureUnit 0 selects km/h ranges, anything else mph
		switch (workoutType) 
		{
		case CodeUtils.WORKOUT_TYPE_RUNNING:
			// speed must be given in the same unit as the table chosen here.
			if (measureUnit == CodeUtils.MEASURE_UNIT_KM)
				range = range_runningKmh;
			else
				range = range_runningMph;
			mets = mets_running;
			break;

		case CodeUtils.WORKOUT_TYPE_HIKING:
			if (measureUnit == CodeUtils.MEASURE_UNIT_KM)
				range = range_hikingKmh;
			else
				range = range_hikingMph;
			mets = mets_hiking;
			break;
			
		// Treadmill walking uses the same tables as outdoor walking.
		case CodeUtils.WORKOUT_TYPE_WALKING:
		case CodeUtils.WORKOUT_TYPE_WALKING_TREADMILL:
			if (measureUnit == CodeUtils.MEASURE_UNIT_KM)
				range = range_walkingKmh;
			else
				range = range_walkingMph;
			mets = mets_walking;
			break;
			
		case CodeUtils.WORKOUT_TYPE_CROSS_COUNTRY:
			if (measureUnit == CodeUtils.MEASURE_UNIT_KM)
				range = range_crossKmh;
			else
				range = range_crossMph;
			mets = mets_cross;
			break;
			
		case CodeUtils.WORKOUT_TYPE_CYCLING:
			if (measureUnit == CodeUtils.MEASURE_UNIT_KM)
				range = range_cyclingKmh;
			else
				range = range_cyclingMph;
			mets = mets_cycling;
			break;
			
		// Indoor cycling uses the outdoor cycling tables.
		case CodeUtils.WORKOUT_TYPE_INDOOR_CYCLING:
			if (measureUnit == CodeUtils.MEASURE_UNIT_KM)
				range = range_cyclingKmh;
			else
				range = range_cyclingMph;
			mets = mets_cycling;
			break;
			
		// Treadmill running uses the outdoor running tables.
		case CodeUtils.WORKOUT_TYPE_RUNNING_TREADMILL:
			if (measureUnit == CodeUtils.MEASURE_UNIT_KM)
				range = range_runningKmh;
			else
				range = range_runningMph;
			mets = mets_running;
			break;

		case CodeUtils.WORKOUT_TYPE_MOUNTAIN_BIKING:
			return mets_mountainBiking;
			
		case CodeUtils.WORKOUT_TYPE_NORDIC_SKIING:
			return mets_nordicSkiing;
			
		case CodeUtils.WORKOUT_TYPE_SKATING:
			return mets_skating;
			
		case CodeUtils.WORKOUT_TYPE_DOWNHILL_SKIING:
			return mets_downhillSkiing;
			
		case CodeUtils.WORKOUT_TYPE_ROCK_CLIMBING:
			return mets_rockClimbing;
			
		case CodeUtils.WORKOUT_TYPE_AEROBIC_DANCE:
			return mets_aerobicDance;
			
		case CodeUtils.WORKOUT_TYPE_DANCING:
			return mets_dancing;
			
		case CodeUtils.WORKOUT_TYPE_BOXING:
			return mets_boxing;
			
		case CodeUtils.WORKOUT_TYPE_MARTIAL_ARTS:
			return mets_martialArts;
			
		case CodeUtils.WORKOUT_TYPE_TAI_CHI:
			return mets_taiChi;
			
		case CodeUtils.WORKOUT_TYPE_BADMINTON:
			return mets_badminton;
			
		case CodeUtils.WORKOUT_TYPE_SHOPPING:
			return mets_shopping;
			
		default:
			break;
		}
		
		// Band i covers range[i] <= speed < range[i+1], and the last band takes speeds from its
		// bound up. For example, running in km/h at 12.0 falls in 11.3–12.9 and gives 11.0. If no
		// band matches, range[0] is returned.
		float result = range[0];
		// Bands are scanned in ascending order and the first match wins; for running in mph, 11.5
		// passes every earlier band and lands in the last, giving 16.0.
		for (int i = 0; i < range.length; i++) {
			// 마지막 range 검색
			if (i == range.length - 1) {
				if (range[i] <= speed) {
					result = mets[i];
					break;
				}
			} else {
				if (range[i] <= speed && range[i+1] > speed) {
					result = mets[i];
					break;
				}
			}
		}
		
		return result;
	}
	
}
