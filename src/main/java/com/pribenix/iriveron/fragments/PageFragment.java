/*
 * Base for the pager pages that only inflate one fixed layout.
 */
package com.pribenix.iriveron.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of the welcome and beginner's guide pagers: shows its layout and nothing more.
 */
public class PageFragment extends Fragment {

	/**
	 * Fixed at construction. Subclasses supply it from a public no-argument constructor, because
	 * the platform rebuilds fragments through that constructor.
	 */
	private final int layout;

	protected PageFragment(int layout) {
		this.layout = layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here; the pager adds the view to container itself.
		return inflater.inflate(layout, container, false);
	}
}
