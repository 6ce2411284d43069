/*
 * Sixth page of the beginner's guide, showing its layout; the public no-argument constructor lets
 * the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class BeginnersGuide6Fragment extends PageFragment {

	public BeginnersGuide6Fragment() {
		super(R.layout.fragment_beginners_guide6);
	}

	public static BeginnersGuide6Fragment newInstance() {
		return new BeginnersGuide6Fragment();
	}
}
