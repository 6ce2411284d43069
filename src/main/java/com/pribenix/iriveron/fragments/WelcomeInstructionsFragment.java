/*
 * Instructions page of the welcome pager, showing its layout; the public no-argument constructor
 * lets the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class WelcomeInstructionsFragment extends PageFragment {

	public WelcomeInstructionsFragment() {
		super(R.layout.fragment_welcome_instructions);
	}

	public static WelcomeInstructionsFragment newInstance() {
		return new WelcomeInstructionsFragment();
	}
}
