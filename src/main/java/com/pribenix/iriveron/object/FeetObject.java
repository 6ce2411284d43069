/*
 * Holds a height split into whole feet and remaining inches.
 */
package com.pribenix.iriveron.object;

/**
 * A height in whole feet and inches, as returned by MeasureManager.ChangeFeet.
 */
public class FeetObject {
	
	/**
	 * Package-private fields with no getters, so only this package reads them.
	 */
	int feet;
	int inches;
	
	public FeetObject(int feet, int inches) {
		this.feet = feet;
		this.inches = inches;
	}
}
