/*
 * Base class that ties an ActivityHelper to a plain screen's lifecycle. It listens for headset
 * connections and music only while the screen is in front, and releases the dialog and service
 * bindings when the screen is destroyed. Subclasses must call these super methods, or the helper's
 * registrations are never paired.
 */
package com.pribenix.iriveron.activities;

import android.app.Activity;
import android.os.Bundle;

import com.pribenix.iriveron.utils.ActivityHelper;

/**
 * Base of the app's plain screens: gives each its ActivityHelper and runs the helper's headset,
 * music and tracker calls with the screen's lifecycle.
 */
public class BaseActivity extends Activity {

	public ActivityHelper activityHelper;

	/**
	 * Screens call onCreate(null) again to rebuild themselves; the helper, with its bindings,
	 * stays.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (activityHelper == null) {
			// ActivityHelper hands out the helper for this activity; later rebuilds keep it.
			activityHelper = ActivityHelper.getInstance(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so only the screen in front gets headset
		// connection events.
		activityHelper.registerForHealthsetConnections();
		activityHelper.resumeMusicUpdates();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityHelper.unregisterForHealthsetConnections();
		activityHelper.pauseMusicUpdates();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed first, so a dialog is not left showing on a finished screen.
		activityHelper.dismissProgressDialog();
		activityHelper.unbindMusicService();
		try {
			activityHelper.unbindWorkoutTracker();
		} catch (IllegalArgumentException e) {
			// the tracker was never bound
		}
	}

	public void showProgressDialog(String msg) {
		activityHelper.showProgressDialog(msg);
	}

	public void dismissProgressDialog() {
		activityHelper.dismissProgressDialog();
	}
}
