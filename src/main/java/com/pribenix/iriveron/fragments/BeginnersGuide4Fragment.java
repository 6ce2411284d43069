/*
 * Fourth page of the beginner's guide, showing its layout; the public no-argument constructor lets
 * the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class BeginnersGuide4Fragment extends PageFragment {

	public BeginnersGuide4Fragment() {
		super(R.layout.fragment_beginners_guide4);
	}

	public static BeginnersGuide4Fragment newInstance() {
		return new BeginnersGuide4Fragment();
	}
}
