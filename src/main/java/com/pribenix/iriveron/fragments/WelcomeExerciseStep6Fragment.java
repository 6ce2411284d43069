/*
 * Sixth step of the welcome exercise pages, showing its layout; the public no-argument constructor
 * lets the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class WelcomeExerciseStep6Fragment extends PageFragment {

	public WelcomeExerciseStep6Fragment() {
		super(R.layout.fragment_welcome_exercise_step6);
	}

	public static WelcomeExerciseStep6Fragment newInstance() {
		return new WelcomeExerciseStep6Fragment();
	}
}
