/*
 * Fifth page of the beginner's guide, showing its layout; the public no-argument constructor lets
 * the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class BeginnersGuide5Fragment extends PageFragment {

	public BeginnersGuide5Fragment() {
		super(R.layout.fragment_beginners_guide5);
	}

	public static BeginnersGuide5Fragment newInstance() {
		return new BeginnersGuide5Fragment();
	}
}
