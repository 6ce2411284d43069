/*
 * Fifth step of the welcome exercise pages, showing its layout; the public no-argument constructor
 * lets the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class WelcomeExerciseStep5Fragment extends PageFragment {

	public WelcomeExerciseStep5Fragment() {
		super(R.layout.fragment_welcome_exercise_step5);
	}

	public static WelcomeExerciseStep5Fragment newInstance() {
		return new WelcomeExerciseStep5Fragment();
	}
}
