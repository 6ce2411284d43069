/*
 * Second page of the beginner's guide, showing its layout; the public no-argument constructor lets
 * the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class BeginnersGuide2Fragment extends PageFragment {

	public BeginnersGuide2Fragment() {
		super(R.layout.fragment_beginners_guide2);
	}

	public static BeginnersGuide2Fragment newInstance() {
		return new BeginnersGuide2Fragment();
	}
}
