/*
 * Fourth step of the welcome exercise pages, showing its layout; the public no-argument
 * constructor lets the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class WelcomeExerciseStep4Fragment extends PageFragment {

	public WelcomeExerciseStep4Fragment() {
		super(R.layout.fragment_welcome_exercise_step4);
	}

	public static WelcomeExerciseStep4Fragment newInstance() {
		return new WelcomeExerciseStep4Fragment();
	}
}
