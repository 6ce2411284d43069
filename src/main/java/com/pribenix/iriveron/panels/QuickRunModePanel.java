/*
 * Supplies the Quick Run mode screen as a panel by inflating its layout with no parent; the
 * activity argument is not used, and each call returns a new view.
 */
package com.pribenix.iriveron.panels;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.pribenix.iriveron.R;

/**
 *
 * Displays the Quick Run mode screen.
 *
 */
public class QuickRunModePanel implements SimplePanelInterface {
	
	public QuickRunModePanel() {
	}

  @Override
  public View getView(final Activity activity, LayoutInflater inflater) {
  
	View view = inflater.inflate(R.layout.panel_quick_run_mode, null);
    return view;
  }
}
