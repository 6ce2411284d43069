/*
 * Second step of the welcome exercise pages, showing its layout; the public no-argument
 * constructor lets the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class WelcomeExerciseStep2Fragment extends PageFragment {

	public WelcomeExerciseStep2Fragment() {
		super(R.layout.fragment_welcome_exercise_step2);
	}

	public static WelcomeExerciseStep2Fragment newInstance() {
		return new WelcomeExerciseStep2Fragment();
	}
}
