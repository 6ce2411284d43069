/*
 * Start page of the welcome pager, showing its layout; the public no-argument constructor lets the
 * platform rebuild it.
 */
package com.pribenix.iriveron.fragments;

import com.pribenix.iriveron.R;

public class WelcomeStartFragment extends PageFragment {

	public WelcomeStartFragment() {
		super(R.layout.fragment_welcome_start);
	}

	public static WelcomeStartFragment newInstance() {
		return new WelcomeStartFragment();
	}
}
