/*
 * Contract for a panel that builds its view from an activity and a layout inflater.
 */
package com.pribenix.iriveron.panels;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

public interface SimplePanelInterface {
  public View getView(Activity activity, LayoutInflater inflater);
}
