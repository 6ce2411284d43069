/*
 * First page of the beginner's guide, showing its layout; the public no-argument constructor lets
 * the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class BeginnersGuideFragment extends PageFragment {

	public BeginnersGuideFragment() {
		super(R.layout.fragment_beginners_guide);
	}

	public static BeginnersGuideFragment newInstance() {
		return new BeginnersGuideFragment();
	}
}
