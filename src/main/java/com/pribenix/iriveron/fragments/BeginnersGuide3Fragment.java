/*
 * Third page of the beginner's guide, showing its layout; the public no-argument constructor lets
 * the platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class BeginnersGuide3Fragment extends PageFragment {

	public BeginnersGuide3Fragment() {
		super(R.layout.fragment_beginners_guide3);
	}

	public static BeginnersGuide3Fragment newInstance() {
		return new BeginnersGuide3Fragment();
	}
}
