/*
 * Converts heights between feet-and-inches and centimetres using 2.54 cm per inch, for example 5
 * ft 10 in giving 70 × 2.54 = 177.8 cm.
 */
package com.pribenix.iriveron.utils;

public class ProfileUtils {
	public final static float PoundsToKilograms = 0.45359236f;
	public final static float KilogramsToPounds = 2.2046225f;
	
	public final static String UNIT_CM = "cm";
	public final static String UNIT_FEET = "ft";
	public final static String UNIT_INCH = "in";
	public final static String UNIT_KG = "kg";
	public final static String UNIT_POUND = "lb";

	public static float changeFeetInchToCentemeter(int feet, int inch){
		float cm = (feet * 12 + inch) * 2.54f;
		return cm;
	}
	
	/**
	 * Inches are truncated, not rounded: 180 cm is 70.87 in, which gives 70 and so {5, 10}.
	 */
	public static int [] changeCentemeterToFeetInch(float cm){
		int [] feet_inch = new int [2];
		
		float inch = cm/2.54f;

		feet_inch [0] = ((int)inch)/12;
		feet_inch [1] = ((int)inch)%12;
		
		return feet_inch;
	}
}
