/*
 * First step of the welcome exercise pages, showing its layout; the public no-argument constructor
 * lets the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class WelcomeExerciseStep1Fragment extends PageFragment {

	public WelcomeExerciseStep1Fragment() {
		super(R.layout.fragment_welcome_exercise_step1);
	}

	public static WelcomeExerciseStep1Fragment newInstance() {
		return new WelcomeExerciseStep1Fragment();
	}
}
