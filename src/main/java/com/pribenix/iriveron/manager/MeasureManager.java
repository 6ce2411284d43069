package com.pribenix.iriveron.manager;

import com.pribenix.iriveron.object.FeetObject;

/**
 * 측정치 통합 관리
 * 1. 원위치값 (km, kg, cm, Ft:In)
 * 2. 변환값 (Mile, Lb, Ft:In, cm)
 */
public class MeasureManager {

	/**
	 * miles to km
	 * 
	 * @param mile
	 */
	public static float ChangeKm(float mile) {
		float convert = mile * 1.609F;
		return convert;
	}

	/**
	 * km to miles
	 * 
	 * @param km
	 */
	public static float ChangeMile(float km) {
		float convert = km / 1.609F;
		return convert;
	}

	/**
	 * lb to kg
	 * 
	 * @param lb
	 */
	public static float ChangeKg(float lb) {
		float convert = lb / 2.204F;
		return convert;
	}

	/**
	 * kg to lb
	 * 
	 * @param kg
	 */
	public static float ChangeLb(float kg) {
		float convert = kg * 2.204F;
		return convert;
	}

	/**
	 * feet to cm
	 * 
	 * @param feet
	 * @param inch
	 */
	public static float ChangeCm(int feet, int inch) {
		// For example, 5 ft 10 in gives 70 in × 2.54, which is 177.8 cm.
		float cm = (feet * 12 + inch) * 2.54F;
		return cm;
	}

	/**
	 * cm to feet
	 * 
	 * @param cm
	 */
	public static FeetObject ChangeFeet(float cm) {
		float a = cm / 2.54F;

		// The cast binds before the division, so fractional inches are dropped, not rounded. For
		// example, 180 cm gives 70.87 in, which becomes 70, so the result is 5 ft 10 in.
		int feet = (int) a / 12;
		int inches = (int) a % 12;
		FeetObject result = new FeetObject(feet, inches);
		return result;
	}
}
